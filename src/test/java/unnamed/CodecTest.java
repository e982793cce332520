/*
 * Round-trips the wire format in both directions between the client's TokenCodec and Gateway's own
 * encode and decode. The first test uses a fixed SyncML request with accented and CJK text in a
 * subject. It then uses a body of at least 70000 characters, which must come back unchanged
 * whichever side encodes it. The client's encoding starts with byte 1, the same leading byte as
 * the two-byte input that decodes to an empty string.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import stub.Gateway;

/** The wire format both ways: the client's TokenCodec against the stand-in gateway's reading and writing of it. */
public class CodecTest {

    /**
     * The subject holds characters outside ASCII, so text that needs several bytes per character
     * is carried through each encoder and decoder.
     */
    private static final String REQUEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr>"
            + "<VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>42</SessionID><MsgID>101</MsgID></SyncHdr><SyncBody>"
            + "<Get><CmdID>10101</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">"
            + "application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./AccountView/</LocURI></Target></Item></Get>"
            + "<Put><CmdID>10201</CmdID><Item><Data><OzMail xmlns=\"syncml:ozmail\"><Message><Header><Subject>Grüße aus Zürich, 東京"
            + "</Subject></Header></Message></OzMail></Data></Item></Put></SyncBody></SyncML>";

    @Test
    public void clientRequestsAndGatewayRepliesSurviveTheCodec() {
        byte[] wire = new TokenCodec().encode(REQUEST, 0);
        assertEquals(1, wire[0]);
        assertEquals(REQUEST, Gateway.decode(wire));
        assertEquals(REQUEST, TokenCodec.decode(Gateway.encode(REQUEST)));

        StringBuilder body = new StringBuilder();
        // Appends numbered lines, each with accented letters, a euro sign and a dash, until the
        // builder reaches at least 70000 characters.
        for (int i = 0; body.length() < 70000; i++) {
            body.append("Zeile ").append(i).append(": ä ö ü € — ");
        }
        String big = "<Results>" + body + "</Results>";
        assertEquals(big, TokenCodec.decode(Gateway.encode(big)));      // literal runs kept under the client's signed limit
        assertEquals(big, Gateway.decode(new TokenCodec().encode(big, 0)));  // and the client's own runs too
        // A leading byte with a single zero after it must decode to the empty string.
        assertEquals("", TokenCodec.decode(new byte[] {1, 0}));
    }
}
