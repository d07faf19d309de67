/*
 * Calls the Utils decoders directly on PDUs built by Pdus. It covers a broadcast message, 3GPP2
 * envelopes the decoder must refuse with null, a 3GPP PDU cut short, and several GSM bodies
 * joined.
 */
package com.motorola.appdirectedsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Utils as a library, and the envelope rules that the 3GPP2 decoder rests on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void decodesCdmaBroadcastMessage() {
        // Type 1 decodes with only a service category before the bearer data, while the type 0
        // cases below are refused when the teleservice or the originating address is missing.
        assertEquals("//ADSnews", Utils.decodePayloadStrFrom3gpp2SipPdu(
                Pdus.cdma(1, Pdus.SERVICE_CATEGORY, Pdus.bearerData("//ADSnews"))));
    }

    @Test
    public void rejectsMalformedPdus() throws Exception {
        byte[] text = Pdus.bearerData("//ADSx");
        assertNull("no originating address", Utils.decodePayloadStrFrom3gpp2SipPdu(
                Pdus.cdma(0, Pdus.TELESERVICE, text)));
        assertNull("no teleservice", Utils.decodePayloadStrFrom3gpp2SipPdu(
                Pdus.cdma(0, Pdus.ORIGINATING_ADDRESS, text)));
        assertNull("duplicate parameter", Utils.decodePayloadStrFrom3gpp2SipPdu(
                Pdus.cdma(0, Pdus.TELESERVICE, Pdus.ORIGINATING_ADDRESS, Pdus.TELESERVICE, text)));
        assertNull("unsupported parameter", Utils.decodePayloadStrFrom3gpp2SipPdu(
                Pdus.cdma(0, Pdus.TELESERVICE, Pdus.ORIGINATING_ADDRESS, Pdus.param(4, 0x00), text)));
        assertNull("ack without cause codes", Utils.decodePayloadStrFrom3gpp2SipPdu(
                Pdus.cdma(2, Pdus.param(5, 0x00))));
        assertNull("ack, which has no bearer data", Utils.decodePayloadStrFrom3gpp2SipPdu(
                Pdus.cdma(2, Pdus.param(7, 0x04))));
        assertNull("3GPP cut before the TPDU length", Utils.decodePayloadStrFrom3gppSipPdu(
                Arrays.copyOf(Pdus.gsmSip("//ADSHello"), 4)));
    }

    @Test
    public void decodeSmsBodyJoinsBodiesInOrder() throws Exception {
        assertEquals("Hello world", Utils.decodeSmsBody(
                new byte[][] {Pdus.gsm("Hello "), Pdus.gsm("world")}));
    }
}
