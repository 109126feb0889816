/*
 * Checks the jobs that talk to the server: login, logout, the keep-alive, the inbox and reply.
 * Before each test the server is started with a 60 s timeout and the MIDlet is restarted, with no
 * login. The keep-alive is inspected through MidletHost.keepAlive, whose HeldTimer records each
 * scheduled task and its period but does not run them. runKeepAlive runs the tasks by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

/** The jobs that talk to the messenger server, against its stand-in. */
public class ServerTest {

    @Before
    public void start() throws Exception {
        MidletHost.startServer(60000);
        MidletHost.startMidlet();
    }

    @Test
    public void loginFailsWithWrongPasswordAndSucceedsWithRight() {
        // A wrong password makes login.php answer "0". The app shows the alert and item 0 keeps
        // its login label.
        MidletHost.login("alice", "zle");
        assertEquals("Blad podczas logowania!", MidletHost.alertText());
        assertEquals("Zaloguj się", MainMenu.instance.getString(0));

        MidletHost.login("alice", "tajne");
        assertEquals("Wyloguj się", MainMenu.instance.getString(0));

        // Choosing item 0 while logged in logs out. The next login's user name has a space and its
        // password has '@' and '&', so both must be encoded to match.
        MidletHost.choose(0);
        MidletHost.login("jan nowak", "p@ss&word");
        assertEquals("Wyloguj się", MainMenu.instance.getString(0));
    }

    @Test
    public void logoutEndsTheSessionAtTheServer() throws Exception {
        MidletHost.login("alice", "tajne");
        String session = MainMenu.instance.getSessionId();
        MidletHost.choose(0);
        assertEquals("Zaloguj się", MainMenu.instance.getString(0));
        // logout.php removes the session, so session.php answers "-1" for the old id.
        assertEquals("-1", new HttpClient().fetchText("http://messenger.example/im/session.php?session=" + session));
        // TimerTask.cancel returns false on a task that is already cancelled. HeldTimer keeps
        // tasks a day off, so false here means the app cancelled the keep-alive at logout.
        assertFalse("the keep-alive still runs after logout", MidletHost.keepAlive.tasks.get(0).cancel());

        MidletHost.login("alice", "tajne");
        // The second login schedules a new task. cancel returning true shows that task was still
        // live.
        assertEquals(2, MidletHost.keepAlive.tasks.size());
        assertTrue(MidletHost.keepAlive.tasks.get(1).cancel());
    }

    @Test
    public void keepAliveShowsUnreadCountAndExpiredSessionLogsOut() throws Exception {
        // A fresh server with a 1500 ms timeout replaces the one from setup, on the same port the
        // JVM's proxy points at.
        MidletHost.startServer(1500);
        MidletHost.login("alice", "tajne");
        MidletHost.send("bob", "sekret", "alice", "hej");
        // The task calls session.php, which counts bob's one unread message for alice. The call
        // also refreshes the session's lastUsed.
        MidletHost.runKeepAlive();
        assertEquals(120 * 1000, MidletHost.keepAlive.period);
        assertEquals("Skrzynka odb. (1)", MainMenu.instance.getString(1));

        // Sleeping 2000 ms is more than the 1500 ms timeout, so liveSession drops the session,
        // session.php answers "-1" and the app logs out.
        Thread.sleep(2000);
        MidletHost.runKeepAlive();
        assertEquals("Zaloguj się", MainMenu.instance.getString(0));
    }

    @Test
    public void inboxShowsMessagesInTurnThenBackUpdatesTheCount() throws Exception {
        MidletHost.login("alice", "tajne");
        MidletHost.choose(1);
        // With nothing stored, receive.php answers "" and the app shows this alert instead of an
        // inbox.
        assertEquals("Brak nowych wiadomosci!", MidletHost.alertText());

        MidletHost.send("bob", "sekret", "alice", "pierwsza");
        MidletHost.send("bob", "sekret", "alice", "druga");
        // receive.php returns the oldest unread message and marks it read. Its last field is "0"
        // while another unread remains, and in that case the form offers Nastepna.
        MidletHost.choose(1);
        InboxForm inbox = (InboxForm) MidletHost.current();
        assertEquals("bob", ((StringItem) inbox.get(0)).getText());
        // Item 1 is the server's send time in yyyy-MM-dd HH:mm:ss.
        assertTrue(((StringItem) inbox.get(1)).getText().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("pierwsza", ((StringItem) inbox.get(2)).getText());
        assertTrue(MidletHost.commandLabels(inbox).contains("Nastepna"));

        MidletHost.press("Nastepna", Command.ITEM);
        // The second message is the last unread, so its last field is "1" and Nastepna is removed.
        assertEquals("druga", ((StringItem) inbox.get(2)).getText());
        assertFalse(MidletHost.commandLabels(inbox).contains("Nastepna"));

        MidletHost.press("Wstecz", Command.BACK);
        assertSame(MainMenu.instance, MidletHost.current());
        // Both messages are now read, so the count suffix is gone.
        assertEquals("Skrzynka odb.", MainMenu.instance.getString(1));
    }

    @Test
    public void replyIsAddressedToTheSenderAndBackReturnsToTheInbox() throws Exception {
        MidletHost.login("alice", "tajne");
        MidletHost.send("bob", "sekret", "alice", "czesc");
        MidletHost.choose(1);
        InboxForm inbox = (InboxForm) MidletHost.current();
        // Odpowiedz opens a compose form addressed to the sender of the message shown.
        MidletHost.press("Odpowiedz", Command.OK);
        ComposeForm compose = (ComposeForm) MidletHost.current();
        assertEquals("Do: bob", ((StringItem) compose.get(0)).getText());
        MidletHost.press("Wstecz", Command.BACK);
        // Back from that form returns to the same InboxForm instance.
        assertSame(inbox, MidletHost.current());
    }
}
