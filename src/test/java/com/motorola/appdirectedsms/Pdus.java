/*
 * Builds test PDUs in both SIP forms the service accepts. GSM SMS-DELIVER bodies are packed with
 * the framework's 7-bit encoder. 3GPP2 messages are assembled from id-length-value parameters
 * around bearer data encoded by BearerData. param, cdma and concat are the byte-level pieces that
 * the public builders and the tests combine.
 */
package com.motorola.appdirectedsms;

import com.android.internal.telephony.GsmAlphabet;
import com.android.internal.telephony.cdma.sms.BearerData;
import com.android.internal.telephony.cdma.sms.UserData;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Test PDUs, made with the framework's own encoders. */
final class Pdus {
    static final byte[] TELESERVICE = param(0, 0x10, 0x02);
    static final byte[] SERVICE_CATEGORY = param(1, 0x00, 0x01);
    /** Digit mode 0, number mode 0, 4 DTMF digits 1 2 3 4, 6 bits of padding. */
    static final byte[] ORIGINATING_ADDRESS = param(2, 0x01, 0x04, 0x8d, 0x00);
    /** Reply sequence number 1 in the top 6 bits. */
    static final byte[] REPLY_OPTION = param(6, 0x04);

    /** SMSC length 0, then an SMS-DELIVER from 1234, sent 2026-12-16 10:00, body in GSM 7-bit. */
    static byte[] gsm(String body) throws Exception {
        return concat(new byte[] {0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x00,
                0x62, 0x21, 0x61, 0x01, 0x00, 0x00, 0x00}, GsmAlphabet.stringToGsm7BitPacked(body));
    }

    /** The SIP form: length, type, SMSC length 0, address type, TPDU length, TPDU. */
    static byte[] gsmSip(String body) throws Exception {
        byte[] cmt = gsm(body);
        // Dropping the SMSC byte and adding five head bytes makes the first byte equal the whole
        // array length; a 20-byte cmt gives 24, 0, 0, 0x91, 19 and then 19 bytes, 24 in all.
        byte[] head = {(byte) (cmt.length + 4), 0x00, 0x00, (byte) 0x91, (byte) (cmt.length - 1)};
        return concat(head, Arrays.copyOfRange(cmt, 1, cmt.length));
    }

    static byte[] bearerData(String text) {
        BearerData bearerData = new BearerData();
        bearerData.messageType = BearerData.MESSAGE_TYPE_DELIVER;
        bearerData.messageId = 1;
        bearerData.userData = new UserData();
        bearerData.userData.msgEncoding = UserData.ENCODING_7BIT_ASCII;
        bearerData.userData.msgEncodingSet = true;
        bearerData.userData.payloadStr = text;
        byte[] encoded = BearerData.encode(bearerData);
        // The encoded bytes are wrapped as a parameter with id 8 and a one-byte length, the same
        // layout param builds.
        return concat(new byte[] {8, (byte) encoded.length}, encoded);
    }

    /** A point-to-point message with teleservice, originating address, reply option and text. */
    static byte[] cdmaSip(String text) {
        return cdma(0, TELESERVICE, ORIGINATING_ADDRESS, REPLY_OPTION, bearerData(text));
    }

    static byte[] cdma(int messageType, byte[]... params) {
        // The message type comes first, then the parameters in the order given, with no check of
        // which ones are present, so tests can build malformed envelopes.
        return concat(new byte[] {(byte) messageType}, params);
    }

    static byte[] param(int id, int... value) {
        // Values are cut to their low 8 bits; param(6, 0x04) gives the bytes 6, 1, 4.
        byte[] bytes = new byte[value.length + 2];
        bytes[0] = (byte) id;
        bytes[1] = (byte) value.length;
        for (int i = 0; i < value.length; i++) {
            bytes[i + 2] = (byte) value[i];
        }
        return bytes;
    }

    static byte[] concat(byte[] first, byte[]... rest) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(first);
        for (byte[] part : rest) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
