package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The software update, checked by hand from the account list or started by a 205/405 status on a reply. */
public class UpgradeTest extends GatewayTestBase {

    /**
     * The listener adds to this list while waitFor reads it, so the list is synchronized. It lives
     * for the whole class, so links from every test pile up in it.
     */
    private static final List<String> toHost = Collections.synchronizedList(new ArrayList<String>());

    static {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                toHost.add(text);
            }
        });
    }

    @Test
    public void checkingByHandSaysUpToDateOrOffersTheOptionalUpdateThatLaterPutsOff() {
        gw = AccountRun.startWithStoredAccounts("alice");
        Emulator.command(Emulator.string(150));         // Check for updates
        Emulator.waitForText(Emulator.string(56).substring(0, 12));
        // The check is the first request, and it carries no account name and no credentials.
        String get = gw.requests.get(0);
        assertTrue(get.contains("<LocURI>./SoftwareUpgrade</LocURI>"));
        assertFalse(get.contains("<LocName>") || get.contains("<Cred>"));
        Emulator.key(Emulator.SOFT_LEFT);               // OK
        Emulator.waitForHome();

        gw.upgradeStatus = "205";
        gw.upgradeVersion = "2.0.0";
        Emulator.command(Emulator.string(150));
        Emulator.waitForText(Emulator.string(46).substring(0, 12));
        // An optional update offers Download, s199, on the left and Later, s189, on the right.
        assertEquals(Arrays.asList(Emulator.string(199), Emulator.string(189)), commands());
        Emulator.key(Emulator.SOFT_RIGHT);              // Later
        Emulator.waitForHome();
        // Even Later keeps the offered version in text setting 10.
        assertEquals("2.0.0", offeredVersion());
        assertTrue(Emulator.programRunning());
    }

    @Test
    public void downloadKeepsTheNewVersionHandsTheLinkToTheHostAndEndsTheProgram() {
        gw = AccountRun.startWithStoredAccounts("alice");
        gw.upgradeStatus = "205";
        gw.upgradeVersion = "2.0.0";
        Emulator.command(Emulator.string(150));
        Emulator.waitForText(Emulator.string(46).substring(0, 12));
        final Class<?> store = Emulator.cls("AccountStore");
        Emulator.key(Emulator.SOFT_LEFT);               // Download
        Emulator.waitForEnd();
        // The new version is stored before the program ends.
        assertEquals("2.0.0", Emulator.call(store, "getTextSetting", (short) 10));
        Emulator.waitFor("the link handed to the host", new Emulator.Condition() {
            public boolean holds() {
                return toHost.toString().contains(gw.upgradeUrl);
            }
        });
    }

    @Test
    public void aForcedUpdateOnAnyReplyOffersDownloadOrExit() {
        gw = GatewayRun.startBoth();
        gw.upgradeStatus = "405";
        gw.upgradeVersion = "3.0.0";
        GatewayRun.addJoesAccount();                    // its reply has status 405
        Emulator.waitForText(Emulator.string(6).substring(0, 12));
        // The 405 on the account's reply makes the next request the update request.
        assertTrue(gw.requests.get(gw.requests.size() - 1).contains("<LocURI>./SoftwareUpgrade</LocURI>"));
        // A forced update offers Exit in place of Later.
        assertEquals(Arrays.asList(Emulator.string(199), Emulator.string(197)), commands());
        Emulator.key(Emulator.SOFT_RIGHT);              // Exit
        Emulator.waitForEnd();
    }

    @Test
    public void anOptionalUpdateOnAnyReplyIsOfferedAndLaterThenGoesOnWithTheReply() {
        gw = GatewayRun.startBoth();
        gw.upgradeStatus = "205";
        gw.upgradeVersion = "2.0.0";
        GatewayRun.addJoesAccount();                    // its reply has status 205 and version 2.0.0
        Emulator.waitForText(Emulator.string(46).substring(0, 12));
        Emulator.key(Emulator.SOFT_RIGHT);              // Later
        // After Later, s59 shows up before the held reply is acted on.
        Emulator.waitForText(Emulator.string(59).substring(0, 12));
        assertEquals("2.0.0", offeredVersion());
        Emulator.key(Emulator.SOFT_LEFT);               // go on with the reply that had the status
        MailboxRun.waitForList();
        assertEquals(1, AccountRun.count());
        // Joe's account is still stored from the reply that carried the status.
        assertEquals("Joe Example", AccountRun.record(0)[12]);
    }

    @Test
    public void anOptionalUpdateOfTheVersionTheProgramKnowsIsNotOffered() throws Exception {
        gw = GatewayRun.startBoth();
        // Text setting 10 is preset to the version offered, so no update request may follow.
        Emulator.cls("AccountStore").getMethod("setSetting", short.class, String.class).invoke(null, (short) 10, "2.0.0");
        gw.upgradeStatus = "205";
        gw.upgradeVersion = "2.0.0";
        GatewayRun.addJoesAccount();
        MailboxRun.waitForList();
        for (String request : gw.requests) {
            assertFalse(request.contains("./SoftwareUpgrade"));
        }
        // upgradeAnnounced is not empty, so the status did come; only the request was left out.
        assertFalse(gw.upgradeAnnounced.isEmpty());     // the reply did carry the status
    }

    private static String offeredVersion() {
        return (String) Emulator.call(Emulator.cls("AccountStore"), "getTextSetting", (short) 10);
    }

    // The labels of the left and right soft keys' commands of the current form.
    private static List<String> commands() {
        List<String> labels = new ArrayList<String>();
        for (javax.microedition.lcdui.Command c : (javax.microedition.lcdui.Command[]) Emulator.call(Emulator.currentScreen(),
                "commandsShown")) {
            labels.add(c.getLabel());
        }
        labels.add(((javax.microedition.lcdui.Command) Emulator.call(Emulator.currentScreen(), "rightCommand")).getLabel());
        return labels;
    }
}
