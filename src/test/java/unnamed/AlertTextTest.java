package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The new-mail alert text "OZMAIL CI=id MC=count SE=sender SB=subject" as the program reads
 * it on the home screen: counts added (or, for types 2 and 3, replaced), unreadable texts and
 * unknown accounts changing nothing, and the notice a push launch gives for an unknown account.
 */
public class AlertTextTest {

    @Test
    public void alertTextsCountForTheAccountTheyNameAndNothingElse() throws Exception {
        Emulator.startInMemory();
        Emulator.storeAccount("1", "ann", "ann", "@example.net", "a1b2c3d4e5f60718");
        Emulator.storeAccount("3", "dave", "dave", "@example.net", "d4e5f60718293a4b");
        Emulator.restart();
        Emulator.waitForHome();

        alert("OZMAIL CI=a1b2c3d4e5f60718 MC=2 SE=Ann Net SB=Lunch");
        // The home row of the account shows the new count.
        Emulator.waitForText("(2)");
        // Text before "OZMAIL" is ignored. The count is added: 2 plus 1 gives 3.
        alert("Mail: OZMAIL CI=a1b2c3d4e5f60718 MC=1 SE=Ann Net SB=Again");
        assertCounts("3", "0");
        alert("OZMAIL CI=d4e5f60718293a4b MC=5 SE=Mia SB=Volunteer day");
        // For this account's type the count is replaced, not added: 5 then 2 leaves 2.
        alert("OZMAIL CI=d4e5f60718293a4b MC=2 SE=Mia SB=Volunteer day");
        assertCounts("3", "2");
        Emulator.waitForText("(3)");

        Object home = Emulator.currentScreen();
        // Empty or plain text, missing fields, an empty id, a count that is not a number or is 0,
        // and fields out of order are all ignored.
        String[] unreadable = {"", "hello", "OZMAIL", "OZMAIL CI=a1b2c3d4e5f60718", "OZMAIL CI=a1b2c3d4e5f60718 MC=1 SE=Ann Net",
            "OZMAIL CI= MC=1 SE=Ann SB=x", "OZMAIL CI=a1b2c3d4e5f60718 MC=many SE=Ann SB=x", "OZMAIL CI=a1b2c3d4e5f60718 MC=0 SE=Ann SB=x",
            "OZMAIL MC=1 CI=a1b2c3d4e5f60718 SE=Ann SB=x"};
        for (String text : unreadable) {
            alert(text);
            assertCounts("3", "2");
        }
        alert("OZMAIL CI=0000000000000000 MC=1 SE=Ann SB=x");   // an account not on the phone
        assertCounts("3", "2");
        assertSame(home, Emulator.currentScreen());
        assertEquals(256, Emulator.state());

        // Started by the push registry (MicroEmulator's lists no connections, so the flag is set
        // here as the start would): the unknown account's alert offers to turn its notifications off.
        Object controller = Emulator.get(Emulator.cls("MailController"), "instance");
        controller.getClass().getField("hasPendingConnection").setBoolean(controller, true);
        alert("OZMAIL CI=0000000000000000 MC=1 SE=Ann SB=x");
        Emulator.waitForText("Turn off its new-mail notifications?");
        javax.microedition.lcdui.Command[] offered = (javax.microedition.lcdui.Command[]) Emulator.call(Emulator.currentScreen(), "commandsShown");
        assertEquals(1, offered.length);
        assertEquals(Emulator.string(193), offered[0].getLabel());
        // The alert clears the flag, so only this one alert is treated as a push launch.
        assertTrue(!(Boolean) Emulator.get(controller, "hasPendingConnection"));
        assertCounts("3", "2");
    }

    /** Hands the text to the program as its SMS listener does. */
    private static void alert(String text) {
        Emulator.call(Emulator.get(Emulator.cls("MailController"), "instance"), "showAlert", text);
    }

    private static void assertCounts(String ann, String dave) {
        Class<?> store = Emulator.cls("AccountStore");
        // Field 11 of an account record holds the new-mail count as text.
        assertEquals(ann, ((String[]) Emulator.call(store, "getRecord", 0))[11]);
        assertEquals(dave, ((String[]) Emulator.call(store, "getRecord", 1))[11]);
    }
}
