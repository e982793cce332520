package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Back from a composer: with nothing typed it leaves at once; with text typed it asks first
 * (s54): No keeps the text in the composer, Yes drops it and goes back where the composer was
 * opened from. Nothing is sent or kept.
 */
public class DiscardTest extends GatewayTestBase {

    @Test
    public void backAsksBeforeDroppingTypedText() {
        gw = GatewayRun.signInJoe();
        ComposeRun.compose(159, 259);
        // With nothing typed, Back leaves without asking.
        Emulator.key(Emulator.SOFT_RIGHT);
        MailboxRun.waitForList();

        ComposeRun.compose(159, 259);
        ComposeRun.fill(ComposeRun.BODY, "Half a thought");
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitForText(Emulator.string(54));                          // Discard this message?
        // On the question the right soft key is No; Yes is given from the commands.
        Emulator.key(Emulator.SOFT_RIGHT);                                  // No
        Emulator.waitForText(Emulator.string(ComposeRun.BODY));
        assertEquals(259, Emulator.state());
        assertEquals("Half a thought", ComposeRun.text(ComposeRun.BODY));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitForText(Emulator.string(54));
        Emulator.command(Emulator.string(193));                             // Yes
        MailboxRun.waitForList();

        MailboxRun.open("Tickets");
        // A reply comes filled in, so Back asks even though nothing was typed.
        ComposeRun.compose(168, 261);                                       // a reply comes filled in
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitForText(Emulator.string(54));
        Emulator.command(Emulator.string(193));
        // Yes returns to the message view, where the reply was opened.
        MailboxRun.waitForView();
        // Discarding keeps no draft and sends nothing.
        assertTrue(ComposeRun.drafts().isEmpty());
        assertEquals(0, ComposeRun.puts(gw));
    }
}
