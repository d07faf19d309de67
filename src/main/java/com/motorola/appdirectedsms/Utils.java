/*
 * Extracts the text of an SMS carried in a SIP PDU, in one of three ways. For the 3GPP form, the
 * SIP bytes are rewritten into a PDU that SmsMessage.createFromPdu accepts, and the body is read
 * back. For the 3GPP2 form, a BitwiseInputStream walks the transport-layer envelope: a type byte,
 * then parameter records, each with an id, an octet length and a value. The parsePTPMsg,
 * parseBroadcastMsg and parseAckMsg loops hand each record to a decodeX helper that fills a fresh
 * SmsEnvelope. The raw bearer data is then passed to BearerData.decode. decodeSmsBody separately
 * joins the bodies of several platform PDUs.
 */
package com.motorola.appdirectedsms;

import android.os.SystemProperties;
import android.util.Log;

import com.android.internal.telephony.cdma.sms.BearerData;
import com.android.internal.telephony.cdma.sms.CdmaSmsAddress;
import com.android.internal.telephony.cdma.sms.SmsEnvelope;
import com.android.internal.telephony.gsm.SmsMessage;
import com.android.internal.util.BitwiseInputStream;
import com.android.internal.util.HexDump;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.http.util.EncodingUtils;

/**
 * Holds only constants and static methods, so there is no shared mutable state; each 3GPP2 decode
 * works on its own SmsEnvelope and stream.
 */
public class Utils {
    /**
     * These ids are the switch cases in the parse loops, and each id also selects the bit 1 << id
     * in their found-parameter masks, e.g. bearer data 8 gives 0x100.
     */
    private static final int PARAM_BEARER_DATA = 8;
    private static final int PARAM_BEARER_REPLY_OPTION = 6;
    private static final int PARAM_CAUSE_CODES = 7;
    private static final int PARAM_DESTINATION_ADDRESS = 4;
    private static final int PARAM_DESTINATION_SUBADDRESS = 5;
    private static final int PARAM_ORIGINATING_ADDRESS = 2;
    private static final int PARAM_ORIGINATING_SUBADDRESS = 3;
    private static final int PARAM_SERVICE_CATEGORY = 1;
    private static final int PARAM_TELESERVICE_ID = 0;
    private static final String TAG = "Utils";

    /**
     * Any exception from building or parsing the PDU, including a truncated input, is logged and
     * yields null instead of the body.
     */
    public static String decodePayloadStrFrom3gppSipPdu(byte[] data) {
        String payloadStr = null;
        try {
            // Create CMT PDU Data
            byte[] rawpdu = createCMTPdu(data);
            SmsMessage gsmSms = SmsMessage.createFromPdu(rawpdu);
            payloadStr = gsmSms.getMessageBody();
        } catch (Exception ex) {
            Log.e(TAG, "SIP Pdu decode failed: " + ex);
        }
        return payloadStr;
    }

    /**
     * Returns the user-data text, or null when there is no bearer data or user data, or when a
     * PduFormatException or a read past the end of the bits occurs. For example, an input of 0x00
     * followed by parameter records is parsed as point-to-point.
     */
    public static String decodePayloadStrFrom3gpp2SipPdu(byte[] data) {
        SmsEnvelope env = new SmsEnvelope();
        BitwiseInputStream inStream = new BitwiseInputStream(data);
        try {
            // The first octet is the message type; every later bit belongs to parameter records
            // that the chosen parser must consume exactly, or the next id is read from the wrong
            // position.
            env.messageType = inStream.read(8);
            switch (env.messageType) {
            case SmsEnvelope.MESSAGE_TYPE_POINT_TO_POINT:
                parsePTPMsg(env, inStream);
                break;
            case SmsEnvelope.MESSAGE_TYPE_BROADCAST:
                parseBroadcastMsg(env, inStream);
                break;
            case SmsEnvelope.MESSAGE_TYPE_ACKNOWLEDGE:
                parseAckMsg(env, inStream);
                break;
            default:
                Log.e(TAG, "createMsgFromSipPdu: messageType " + env.messageType
                        + "is not supported in CDMA mode.");
                throw new PduFormatException("wrong messageType"
                        + env.messageType);
            }
            // Acknowledge messages never set bearerData, and broadcast or point-to-point messages
            // may lack it, so no text exists to decode.
            if (env.bearerData == null) {
                return null;
            }
            Log.d(TAG, "env.bearerData = '"
                    + HexDump.toHexString(env.bearerData) + "'");
            BearerData bearerData = BearerData.decode(env.bearerData);
            if (bearerData != null && bearerData.userData != null) {
                return bearerData.userData.payloadStr;
            }
        } catch (PduFormatException ex) {
            Log.e(TAG, "SIP Pdu decode failed: " + ex);
        } catch (BitwiseInputStream.AccessException ex) {
            Log.e(TAG, "SIP Pdu decode failed: " + ex);
        }
        return null;
    }

    /**
     * Assumes the SIP PDU has two leading octets, an SMSC length with its SMSC bytes, one
     * address-type octet, then a length octet and that many message bytes. The output keeps the
     * SMSC length and bytes, plus the message bytes without their length octet. Example: [L, T, 0,
     * X, 3, a, b, c] becomes [0, a, b, c]. If the input ends early, read() returns -1 and new
     * byte[-1] throws, which the caller's catch turns into null.
     */
    private static byte[] createCMTPdu(byte[] sippdu) {
        ByteArrayInputStream inStream = new ByteArrayInputStream(sippdu);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream(
                sippdu.length);
        byte[] scBytes;
        byte[] rawPdu;

        /* Bypass message 'length' and 'type' */
        inStream.skip(2);

        /* SMSC */
        int scLength = inStream.read();
        // The SMSC length octet is copied through so the output starts with the SMSC information
        // that a GSM PDU expects.
        outStream.write(scLength);
        if (scLength > 0) {
            scBytes = new byte[scLength];
            inStream.read(scBytes, 0, scLength);
            outStream.write(scBytes, 0, scLength);
        }

        /* 'isOriginatingAddress' - type of address, to be stripped */
        inStream.skip(1);

        /* Sender */
        int rawPduLength = inStream.read();
        // The length octet read here is consumed but not written; only the bytes it counts go to
        // the output.
        rawPdu = new byte[rawPduLength];
        inStream.read(rawPdu, 0, rawPduLength);
        outStream.write(rawPdu, 0, rawPduLength);

        return outStream.toByteArray();
    }

    /**
     * Signals a structural error in a 3GPP2 envelope; only decodePayloadStrFrom3gpp2SipPdu catches
     * it, and it turns it into a null result.
     */
    private static class PduFormatException extends Exception {
        public PduFormatException(String s) {
            super(s);
        }
    }

    /**
     * Decodes the parameters of an acknowledge message into env.
     *
     * @exception PduFormatException
     *                Thrown on duplicate or unsupported parameters, or when
     *                the cause codes are missing.
     */
    private static void parseAckMsg(SmsEnvelope env, BitwiseInputStream inStream)
            throws PduFormatException, BitwiseInputStream.AccessException {
        // Bit i is set once parameter i has decoded successfully; it serves both the duplicate
        // check and the mandatory-field check after the loop.
        int foundSubParamMask = 0;

        while (inStream.available() > 0) {
            boolean decodeSuccess = false;
            int subparamId = inStream.read(8);
            int subparamIdBit = 1 << subparamId;
            if ((foundSubParamMask & subparamIdBit) != 0) {
                throw new PduFormatException("illegal duplicate parameter ("
                        + subparamId + ")");
            }
            // only the destination subaddress and cause codes are supported for ACK;
            // the subaddress is skipped and not recorded as found
            switch (subparamId) {
            case PARAM_DESTINATION_SUBADDRESS:
                decodeSubAddress(env, inStream, false);
                break;
            case PARAM_CAUSE_CODES:
                decodeSuccess = decodeCauseCodes(env, inStream);
                break;

            default:
                throw new PduFormatException("unsupported ACK msg parameter ("
                        + subparamId + ")");
            }
            // Only successful decodes are recorded. A cause-codes record too short to decode is
            // consumed but not marked, so it does not trip the duplicate check and cannot satisfy
            // the mandatory check.
            if (decodeSuccess) {
                foundSubParamMask |= subparamIdBit;
            }
        }
        // check for Mandatory feilds
        if ((foundSubParamMask & (1 << PARAM_CAUSE_CODES)) == 0) {

            throw new PduFormatException("missing CAUSE_CODES subparam");
        }

    }
    /**
     * Decodes the parameters of a broadcast message into env:
     * service category and bearer data.
     **/

    private static void parseBroadcastMsg(SmsEnvelope env,BitwiseInputStream inStream) throws PduFormatException, BitwiseInputStream.AccessException{
        boolean decodeSuccess;
        // Only service category and bearer data are accepted in a broadcast; any other id aborts
        // the whole decode.
        int foundSubParamMask = 0;
        while(inStream.available() > 0){
            int subparamId = inStream.read(8);

            int subparamIdBit = 1 << subparamId;
            if ((foundSubParamMask & subparamIdBit) != 0)
                throw new PduFormatException("illegal duplicate parameter ("+subparamId+ ")");
            switch(subparamId){
            case PARAM_SERVICE_CATEGORY:
                decodeSuccess = decodeServiceCategory(env,inStream);
                break;
            case PARAM_BEARER_DATA:
                decodeSuccess = decodeBearerData(env,inStream);
                break;
                default: throw new PduFormatException("unsupported Boradcast msg parameter ("+subparamId+ ")");
            }
            if(decodeSuccess)
                foundSubParamMask |= subparamIdBit;
        }
        // check for Mandatory fields
        if((foundSubParamMask & (1 << PARAM_SERVICE_CATEGORY)) == 0){
            throw new PduFormatException("missing SERVICE_CATEGORY subparam");
        }

    }

    /**
     * Skips a subaddress parameter; its contents are not decoded.
     **/
    private static boolean decodeSubAddress(SmsEnvelope env, BitwiseInputStream inStream, boolean isOriginalAddr) throws BitwiseInputStream.AccessException{
        // The length octet counts octets, so a value of 3 skips 24 bits and leaves the stream on
        // the next parameter id.
        int paramBits;
        paramBits = inStream.read(8) * 8;

        inStream.skip(paramBits);
        return true;
    }
    /**
     * Reads a CDMA address into env.origAddress. It needs at least 10 bits: digit mode, number
     * mode and an 8-bit digit count, plus type and plan bits when present. Example: 4 octets is 32
     * bits; with digit mode 0 there are no type or plan bits, so four 4-bit digits leave 32 - 10 -
     * 16 = 6 padding bits, which are skipped at the end. Returns false when the record is shorter
     * than 10 bits; its bits are still skipped.
     */
    private static boolean decodeAddress(SmsEnvelope env, BitwiseInputStream inStream, boolean isOriginalAddr) throws BitwiseInputStream.AccessException{
        boolean decodeSuccess = false;
        int paramBits;
        CdmaSmsAddress addr = new CdmaSmsAddress();
        byte data[];

        paramBits = inStream.read(8) * 8;
        if (paramBits >= 10) {
            paramBits -= 10;
            addr.digitMode = inStream.read(1);
            addr.numberMode = inStream.read(1);
            if (addr.digitMode != 0) {
                addr.ton = inStream.read(3); // addr.ton is not valid when addr.digitMode=0
                paramBits -= 3;
            } else {
                addr.ton = 0;
            }
            // The number plan exists only for 8-bit digits when number mode is not 1; otherwise it
            // is forced to 0 and no bits are read.
            if (addr.digitMode != 0 && addr.numberMode != 1) {
                addr.numberPlan = inStream.read(4);
                paramBits -= 4;
            } else {
                addr.numberPlan = 0;
            }

            addr.numberOfDigits = inStream.read(8);

            data = new byte[addr.numberOfDigits];

            Log.d(TAG,"MT SMS decode address !!!: ");

            // digits
            for (int i = 0; i < addr.numberOfDigits; i++) {

                // In 4-bit mode each digit is a DTMF code mapped to ASCII; in 8-bit mode the raw
                // octet is kept as is.
                if (addr.digitMode == 0) {
                    byte b = (byte) inStream.read(4);
                    data[i] = convertDtmfToAscii(b);
                } else {
                    data[i] = (byte) inStream.read(8);
                }
                Log.d(TAG,String.format("Addr[%d] : %2x", i, (data[i])));

            }

            if (addr.digitMode == 0) {

                // Deducts 4 or 8 bits per digit, so paramBits ends as the padding left in the
                // record.
                paramBits -= (addr.numberOfDigits << 2);
            } else {

                paramBits -= (addr.numberOfDigits << 3);
            }

            addr.origBytes = data;


            // The system property "ro.cdma.nbpcd", defaulting to "1", enables prefixing the
            // address below.
            String numberPcdModeHeader   = SystemProperties.get("ro.cdma.nbpcd","1");

            // For an 8-bit address with type 1 that lacks a leading plus, the digits are rebuilt
            // with "+" in front and the count rises by one. For example, "123" with count 3
            // becomes "+123" with count 4.
            if ("1".equals(numberPcdModeHeader)
                    &&(addr.digitMode == 1)
                    &&(addr.ton == 1)
                    &&(addr.origBytes.length > 0)
                    &&(addr.origBytes[0] != 0x2b)) { /* character '+' is missing */


                Log.v("SmsMessage for NBPCD", "PCD formatted address. Converting to ASCII:" + addr.origBytes);
                addr.origBytes = EncodingUtils.getAsciiBytes(
                        "+" + EncodingUtils.getAsciiString(addr.origBytes));
                Log.v("SmsMessage for NBPCD", "PCD formatted address used  getAsciiBytes Adding a +:" + addr.origBytes);

                addr.numberOfDigits++;

                Log.v("SmsMessage for NBPCD", "Increasing number of digits" + addr.numberOfDigits);}

            env.origAddress = addr;

            decodeSuccess = true;
        }

        if (!decodeSuccess || paramBits >= 8) {
            Log.e(TAG, "CAUSE_CODES decode "
                    + (decodeSuccess ? "succeeded" : "failed")
                    + " (extra bits = " + paramBits + ")");
        }
        // Skips trailing padding so the next id starts on the right bit; if the fields overran the
        // stated length, paramBits is negative and nothing is skipped.
        if (paramBits > 0) {
            inStream.skip(paramBits);
        }
        return decodeSuccess;
    }

    /**
     * Needs at least 2 octets and combines the first two into a big-endian 16-bit value, e.g. 0x10
     * and 0x01 give 0x1001. Extra octets are logged and skipped. A 1-octet record fails, and its 8
     * bits are skipped.
     */
    private static boolean decodeServiceCategory(SmsEnvelope env, BitwiseInputStream inStream) throws BitwiseInputStream.AccessException {
        boolean decodeSuccess = false;
        int paramBits;
        paramBits = inStream.read(8)*8;
        if(paramBits >= 16){
            paramBits -= 16;

            env.serviceCategory = (inStream.read(8)<<8 | inStream.read(8));
            decodeSuccess = true;
        }
        if(!decodeSuccess || paramBits > 0) {
            Log.e(TAG, "SERVICE_CATEGORY decode "
                    + (decodeSuccess ? "succeeded" : "failed")
                    + " (extra bits = " + paramBits + ")");
        }
        inStream.skip(paramBits);
        return decodeSuccess;
    }
    /**
     * Copies the whole record, length times 8 bits, as raw bytes into env.bearerData for
     * BearerData.decode later; since every bit is consumed, paramBits is set to 0 and nothing is
     * skipped.
     */
    private static boolean decodeBearerData(SmsEnvelope env, BitwiseInputStream inStream) throws BitwiseInputStream.AccessException {
        boolean decodeSuccess = false;
        int paramBits = 0;
        paramBits = (inStream.read(8)) * 8;
        if(paramBits >= 0){
            env.bearerData = inStream.readByteArray(paramBits);
            paramBits = 0;
            decodeSuccess = true;
        }
        if(!decodeSuccess || paramBits > 0){
            Log.e(TAG, "PARAM_BEARER_DATA decode "
                    + (decodeSuccess ? "succeeded" : "failed")
                    + " (extra bits = " + paramBits + ")");
        }
        return decodeSuccess;
    }
    /**
     * Uses the same layout as the service category: at least 2 octets forming a big-endian 16-bit
     * value, with any surplus skipped.
     */
    private static boolean decodeTeleserviceID(SmsEnvelope env, BitwiseInputStream inStream) throws BitwiseInputStream.AccessException {
        boolean decodeSuccess = false;
        int paramBits;

        paramBits = (inStream.read(8)) * 8;
        if(paramBits >= 16){
            paramBits -= 16;
            env.teleService = (inStream.read(8)<<8 | inStream.read(8));
            decodeSuccess = true;
        }
        if (!decodeSuccess || paramBits > 0) {
            Log.e(TAG, "PARAM_TELESERVICE_ID decode "
                    + (decodeSuccess ? "succeeded" : "failed")
                    + " (extra bits = " + paramBits + ")");
        }
        inStream.skip(paramBits);
        return decodeSuccess;
    }
    /**
     * Keeps only the upper six bits of the first octet, e.g. 0x2C >> 2 = 11; the low two bits and
     * any extra octets are dropped.
     */
    private static boolean decodeReplyOption(SmsEnvelope env, BitwiseInputStream inStream) throws BitwiseInputStream.AccessException{

        boolean decodeSuccess = false;
        int paramBits = 0;
        paramBits = inStream.read(8)*8;
        if(paramBits >= 8){
            paramBits -= 8;
            env.bearerReply = inStream.read(8) >> 2;
            decodeSuccess = true;
        }
        if(!decodeSuccess || paramBits > 0){
            Log.e(TAG, "PARAM_BEARER_REPLY_OPTION decode "
                    + (decodeSuccess ? "succeeded" : "failed")
                    + " (extra bits = " + paramBits + ")");
        }
        inStream.skip(paramBits);
        return decodeSuccess;
    }
    /**
     * The first octet splits into 6 bits for replySeqNo and 2 bits for errorClass; a nonzero class
     * adds a cause-code octet. Example: length 2 with class 2 leaves 16 - 8 - 8 = 0 bits. With
     * length 1 and a nonzero class, paramBits goes negative, so no skip happens.
     */
    private static boolean decodeCauseCodes(SmsEnvelope env, BitwiseInputStream inStream) throws BitwiseInputStream.AccessException{
        boolean decodeSuccess = false;
        int paramBits = 0;
        paramBits = inStream.read(8)*8;
        if(paramBits >= 8 ){
            paramBits -= 8;
            env.replySeqNo = (byte)inStream.read(6);
            env.errorClass = (byte)inStream.read(2);
            if(env.errorClass != 0x00){
                env.causeCode = (byte)inStream.read(8);
                paramBits -= 8;
            }
            decodeSuccess = true;
        }
        if(!decodeSuccess || paramBits > 0)
            Log.e(TAG, "CAUSE_CODES decode "
                    + (decodeSuccess ? "succeeded" : "failed")
                    + " (extra bits = " + paramBits + ")");
        if (paramBits > 0) {
            inStream.skip(paramBits);
        }
        return decodeSuccess;
    }
    /**
     * Accepts teleservice, service category, originating address and subaddress, reply option and
     * bearer data; any other id, such as destination address or cause codes, throws. Teleservice
     * and originating address are mandatory.
     */
    private static void parsePTPMsg(SmsEnvelope env, BitwiseInputStream inStream) throws PduFormatException, BitwiseInputStream.AccessException{
        boolean decodeSuccess;


        int foundSubParamMask =0;

        while(inStream.available() > 0){
            int subparamId = inStream.read(8);
            int subparamIdBit = 1 << subparamId;
            Log.d(TAG, String.format("Msg paramId %d : avai %d \n ",subparamId,inStream.available()));
            if ((foundSubParamMask & subparamIdBit) != 0) {
                throw new PduFormatException("!!!illegal duplicate parameter ("
                        + subparamIdBit      + ", "
                        + foundSubParamMask  + ")");
            }
            switch (subparamId) {
            case PARAM_TELESERVICE_ID:
                decodeSuccess = decodeTeleserviceID(env, inStream);
                break;
            case PARAM_SERVICE_CATEGORY:
                decodeSuccess = decodeServiceCategory(env, inStream);
                break;
            case PARAM_ORIGINATING_ADDRESS:
                decodeSuccess = decodeAddress(env, inStream, true);
                break;
            case PARAM_ORIGINATING_SUBADDRESS:
                decodeSuccess = decodeSubAddress(env, inStream,true);
                break;

            case PARAM_BEARER_REPLY_OPTION:
                decodeSuccess = decodeReplyOption(env, inStream);
                break;
            case PARAM_BEARER_DATA:
                decodeSuccess = decodeBearerData(env,inStream);
                break;
                default: throw new PduFormatException("unsupported PTP msg parameter ("+subparamId+ ")");

            }
            if(decodeSuccess)
                foundSubParamMask |= subparamIdBit;
        }
        // check for Mandatory fields
        if((foundSubParamMask & (1 << PARAM_ORIGINATING_ADDRESS))==0){
            throw new PduFormatException("missing ORIGINATING_ADDRESS subparam");
        }
        if((foundSubParamMask & (1 << PARAM_TELESERVICE_ID))==0){
            throw new PduFormatException("missing TELESERVICE_ID subparam");
        }

    }
    /**
     * Converts a single DTMF digit to its ASCII character.
     **/

    private static byte convertDtmfToAscii(byte dtmfDigit) {
        byte asciiDigit;

        // Each 4-bit code 0 to 15 has its own entry; the default is reached only by values outside
        // that range, which a 4-bit read never yields.
        switch (dtmfDigit) {
        case 10: asciiDigit = 0x30; break;
        case 11: asciiDigit = 0x2A; break;
        case 12: asciiDigit = 0x23; break;
        case 13: asciiDigit = 0x41; break;
        case 14: asciiDigit = 0x42; break;
        case 15: asciiDigit = 0x43; break;
        case 0: asciiDigit = 0x44; break;
        case 1: asciiDigit = 0x31; break;
        case 2: asciiDigit = 0x32; break;
        case 3: asciiDigit = 0x33; break;
        case 4: asciiDigit = 0x34; break;
        case 5: asciiDigit = 0x35; break;
        case 6: asciiDigit = 0x36; break;
        case 7: asciiDigit = 0x37; break;
        case 8: asciiDigit = 0x38; break;
        case 9: asciiDigit = 0x39; break;
        default: asciiDigit = 0x20;
        }
        return asciiDigit;
    }

    /**
     * Parses every PDU with the platform parser first, then appends the bodies in array order,
     * skipping entries that did not parse; an empty array returns an empty string.
     */
    public static String decodeSmsBody(byte[][] pdus) {
        int pduSize = pdus.length;

        android.telephony.SmsMessage[] message = new android.telephony.SmsMessage[pduSize];
        for (int i = 0; i < pduSize; i++) {
            message[i] = android.telephony.SmsMessage.createFromPdu(pdus[i]);
        }

        StringBuilder bodyTextBuilder = new StringBuilder();
        for (int i = 0; i < pduSize; i++) {
            android.telephony.SmsMessage sms = message[i];
            if (sms != null)
                bodyTextBuilder.append(sms.getMessageBody());
        }
        return bodyTextBuilder.toString();

    }
}
