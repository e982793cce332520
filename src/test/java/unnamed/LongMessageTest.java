/*
 * Reads message 28 of Joe's Inbox, whose body is longer than 3072 characters, 1024 characters at a
 * time, and checks both the requests and the text shown. Each step forward asks for the next
 * offset with maxsize 1024. Together with the opening fetch that makes four body requests, so the
 * body ends within 4096 characters. Going back from the last page asks for offset 1024 and then 0,
 * and the view shows the matching numbered lines again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.MailData;

/**
 * Paging in a long body: each Next page fetches the 1024 units after the page shown, which
 * then shows the chunk before with the new one; the last offers no next page; Previous page
 * fetches the chunk before the page again.
 */
public class LongMessageTest extends GatewayTestBase {

    private void press(final String button) {
        // Text 121 lies below the body, so it is reached moving down; the other item is sought
        // upward.
        Emulator.focus(button, button.equals(Emulator.string(121)) ? Emulator.DOWN : Emulator.UP);
        Emulator.key(Emulator.FIRE);
        // The step ends when the pressed item is gone or no longer focused; on the last page the
        // 121 item disappears altogether.
        Emulator.waitFor("the next view", () -> !Emulator.texts().contains(button) || !Emulator.focused().contains(button));
        MailboxRun.waitForView();
    }

    private String slice(String body, int from) {
        // Takes at most 1024 characters from the offset, fewer at the end: for a 3500-character
        // body, offset 3072 gives 428.
        return body.substring(from, Math.min(body.length(), from + 1024));
    }

    @Test
    public void longBodyReadInChunksForwardAndBack() {
        gw = GatewayRun.gateway();
        MailboxRun.signInToInbox();
        MailData.Mail m = gw.data.account(MailboxRun.JOE).folder("Inbox").find("28");
        assertTrue(m.body.length() > 3072);

        int before = gw.requests.size();
        MailboxRun.open(m.subject);
        assertTrue(MailboxRun.shown().contains("1. This is a long message"));
        assertFalse(MailboxRun.shown().contains("5. This is a long message"));
        assertFalse(Emulator.texts().contains(Emulator.string(128)));
        assertTrue(Emulator.texts().contains(Emulator.string(121)));

        for (int offset = 1024; offset < m.body.length(); offset += 1024) {
            press(Emulator.string(121));
            assertTrue(MailboxRun.last(gw), MailboxRun.last(gw).contains("<PropParam name=\"offset\">" + offset + "</PropParam><PropParam name=\"maxsize\">1024</PropParam>"));
            String shown = MailboxRun.shown().replace("\n", "");
            // Line breaks and spaces are dropped on both sides because the view wraps text
            // differently, and only the chunk's first 200 characters are compared.
            String words = slice(m.body, offset).replace("\r\n", "").replace(" ", "");
            assertTrue("chunk at " + offset, shown.replace(" ", "").contains(words.substring(0, 200)));
            // Text 128 is expected only from offset 2048 on: at 1024 the view still includes the
            // body's start, since the chunk before is shown with the new one.
            assertEquals("a previous page from the third chunk on", offset >= 2048, Emulator.texts().contains(Emulator.string(128)));
        }
        assertTrue(MailboxRun.shown().contains("14. This is a long message"));
        assertFalse("the last page", Emulator.texts().contains(Emulator.string(121)));
        assertEquals(4, MailboxRun.count(gw, before, "<LocURI>./MessageView/28</LocURI><Filter>"));

        press(Emulator.string(128));
        // The first step back asks again for the chunk before the shown page, at offset 1024; the
        // second asks for offset 0.
        assertTrue(MailboxRun.last(gw).contains("<PropParam name=\"offset\">1024</PropParam><PropParam name=\"maxsize\">1024</PropParam>"));
        assertTrue(MailboxRun.shown().contains("5. This is a long message"));
        assertTrue(Emulator.texts().contains(Emulator.string(121)));
        assertTrue(Emulator.texts().contains(Emulator.string(128)));
        press(Emulator.string(128));
        assertTrue(MailboxRun.last(gw).contains("<PropParam name=\"offset\">0</PropParam>"));
        assertTrue(MailboxRun.shown().contains("1. This is a long message"));
        assertFalse("back on the first page", Emulator.texts().contains(Emulator.string(128)));
    }
}
