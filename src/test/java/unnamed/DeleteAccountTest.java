/*
 * Deletes accounts from the home list. In the first test Joe signs in, reads a message and saves a
 * draft, so the program keeps user-data entries keyed by his login. The test then checks that the
 * confirmation names him and that No keeps the record and sends nothing. Yes must remove the
 * record, send a notification-off profile without credentials and drop every kept entry. The
 * second test checks that no Delete command is offered when no row is given. The third test
 * removes a never-signed-in account without any gateway request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** An account is deleted from the account list after a question naming it. */
public class DeleteAccountTest extends GatewayTestBase {

    @Test
    public void noKeepsTheAccountYesRemovesItWithItsDraftsAndMessagesAndTurnsItsNotificationsOff() {
        gw = GatewayRun.signInJoe();
        Emulator.key(Emulator.FIRE);                    // read the newest message: it is kept on the phone
        Emulator.waitForText(gw.data.messages("joe@example.com", "Inbox").get(0).body.substring(0, 6));
        Object core = Emulator.get(Emulator.get(Emulator.cls("MailController"), "instance"), "core");
        Emulator.call(core, "saveDraft", "", new String[] {"ann@example.net"}, "Plans", "Later.", null, null, 0, null, null, null,
                true);                                  // and a draft
        // The read message and the draft are stored after these steps return, so the kept keys for
        // joe are polled until there are at least three.
        Emulator.waitFor("the draft kept", new Emulator.Condition() {
            public boolean holds() {
                return keptFor("joe@example.com").size() >= 3;
            }
        });
        Emulator.key(Emulator.SOFT_RIGHT);
        MailboxRun.waitForList();
        AccountRun.home();
        // The gateway still has notifications set to "all" here, so the "off" checked after Yes
        // can only come from the delete.
        assertEquals("all", gw.data.account("joe@example.com").notification);

        AccountRun.onAccount("joe", Emulator.string(148));
        // Waits on just the first 12 characters of the question, with %U replaced by the name. The
        // next line then checks the full text as the only one shown.
        Emulator.waitForText(Emulator.string(50).replace("%U", "joe").substring(0, 12));
        assertEquals(Arrays.asList(Emulator.string(50).replace("%U", "joe")), Emulator.shownTexts());
        // The request count is taken before No, so the check after No proves that declining sent
        // nothing to the gateway.
        int before = gw.requests.size();
        Emulator.key(Emulator.SOFT_RIGHT);              // No
        Emulator.waitForHome();
        assertEquals(Arrays.asList("joe", Emulator.string(147)), Emulator.texts());
        assertEquals(1, AccountRun.count());
        assertEquals(before, gw.requests.size());

        AccountRun.onAccount("joe", Emulator.string(148));
        Emulator.waitForText(Emulator.string(50).replace("%U", "joe").substring(0, 12));
        Emulator.key(Emulator.SOFT_LEFT);               // Yes
        // With its only account gone, the program does not come back to the account list; the wait
        // is for state 256 with string 137 among the texts.
        Emulator.waitFor("the provider list, joe being the last account", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.state() == 256 && Emulator.texts().contains(Emulator.string(137));
            }
        });
        assertEquals(0, AccountRun.count());
        assertEquals("off", gw.data.account("joe@example.com").notification);
        // The last request must be the notification-off profile, and it carries no Cred element.
        String off = gw.requests.get(gw.requests.size() - 1);
        assertTrue(off.contains("<Profile category=\"notification\"><ProfileEntry id=\"status\">off</ProfileEntry>"));
        assertFalse(off.contains("<Cred>"));
        assertEquals("no drafts or read messages of joe left", new ArrayList<String>(), keptFor("joe@example.com"));
    }

    @Test
    public void noAccountRowFocusedOffersNoDelete() {
        Emulator.startWithAccounts("alice");
        Object list = Emulator.get(Emulator.get(Emulator.cls("MailController"), "instance"), "menu");
        // Calls getCommands with null as the row, and the list's deleteCommand must not be among
        // the commands returned.
        assertFalse(Arrays.asList((Object[]) Emulator.call(list, "getCommands", (Object) null)).contains(Emulator.get(list, "deleteCommand")));
    }

    @Test
    public void anAccountThatNeverSignedInIsRemovedWithoutTheGateway() {
        // These accounts never signed in, so deleting alice must leave the request list empty, as
        // the last check asserts.
        gw = AccountRun.startWithStoredAccounts("alice", "bob");
        AccountRun.onAccount("alice", Emulator.string(148));
        Emulator.waitForText(Emulator.string(50).replace("%U", "alice").substring(0, 12));
        Emulator.key(Emulator.SOFT_LEFT);               // Yes
        Emulator.waitFor("the account list without alice", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.texts().equals(Arrays.asList("bob", Emulator.string(147)));
            }
        });
        assertEquals(1, AccountRun.count());
        // Field 4 of the remaining record holds the account name.
        assertEquals("bob", AccountRun.record(0)[4]);
        assertEquals(0, gw.requests.size());
    }

    // The keys of the drafts and read messages the program keeps for a login.
    private static List<String> keptFor(String login) {
        List<String> out = new ArrayList<String>();
        for (String key : AccountRun.storedKeys()) {
            if (key.startsWith(login + "\n")) {
                out.add(key);
            }
        }
        return out;
    }
}
