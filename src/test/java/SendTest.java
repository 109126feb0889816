/*
 * Checks sending a message to a recipient chosen from the list. Before each test the server is
 * started with a 60 s session timeout and the MIDlet is restarted, then alice logs in. composeTo
 * goes from the menu to the RecipientList and on to a ComposeForm. sendText shows a form, types
 * the text, presses Wyslij and returns the alert's text. Reading the result then needs a logout
 * (choose(0)) and a login as the recipient.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** Sending a message to a recipient chosen from the list, against the messenger server's stand-in. */
public class SendTest {

    @Before
    public void start() throws Exception {
        // 60000 ms is long enough that no session expires during a test.
        MidletHost.startServer(60000);
        MidletHost.startMidlet();
        MidletHost.login("alice", "tajne");
    }

    /** Wyślij wiad., then Wybierz on the recipient at that row of the list. */
    private ComposeForm composeTo(int row) throws Exception {
        MidletHost.choose(2);
        RecipientList list = (RecipientList) MidletHost.current();
        // commandLabels joins the labels with spaces in the order the screen holds them, so both
        // the set and the order are checked.
        assertEquals("Wstecz Wybierz", MidletHost.commandLabels(list));
        list.setSelectedIndex(row, true);
        MidletHost.press("Wybierz", Command.OK);
        return (ComposeForm) MidletHost.current();
    }

    /**
     * Item 0 of a ComposeForm is the "Do:" StringItem and item 1 is the text field.
     */
    private static String sendText(ComposeForm compose, String text) {
        // The form is put back on screen first, because an earlier alert or another screen may be
        // current. settle waits until the host's event thread has shown it.
        Display.getDisplay(IM_MIDlet.instance).setCurrent(compose);
        MidletHost.settle();
        ((TextField) compose.get(1)).setString(text);
        MidletHost.press("Wyslij", Command.OK);
        return MidletHost.alertText();
    }

    @Test
    public void messageReachesTheChosenRecipientAsTyped() throws Exception {
        ComposeForm compose = composeTo(0);
        // Row 0 is bob because rcpt.php lists the accounts in insertion order (alice, bob, "jan
        // nowak") and skips the logged-in user.
        assertEquals("Do: bob", ((StringItem) compose.get(0)).getText());
        // The comma, '?' and '%' must survive the URL encoding. The server turns each %XX into one
        // byte.
        assertEquals("Wiadomosc zostala wyslana", sendText(compose, "Czesc, co tam? 100% ok!"));
        // A successful send empties the text field.
        assertEquals("", ((TextField) compose.get(1)).getString());

        MidletHost.choose(0);
        MidletHost.login("bob", "sekret");
        // checkSession is called directly instead of waiting for the held keep-alive. It appends
        // the unread count to the label of item 1.
        MainMenu.instance.checkSession();
        assertEquals("Skrzynka odb. (1)", MainMenu.instance.getString(1));
        MidletHost.choose(1);
        InboxForm inbox = (InboxForm) MidletHost.current();
        assertEquals("alice", ((StringItem) inbox.get(0)).getText());
        // In an InboxForm, item 0 is the sender and item 2 the text.
        assertEquals("Czesc, co tam? 100% ok!", ((StringItem) inbox.get(2)).getText());
    }

    @Test
    public void lineBreaksPolishLettersAndNamesWithSpacesArriveIntact() throws Exception {
        ComposeForm compose = composeTo(1);
        assertEquals("Do: jan nowak", ((StringItem) compose.get(0)).getText());
        assertEquals("Wiadomosc zostala wyslana", sendText(compose, "zażółć\nlinia 2"));

        MidletHost.choose(0);
        // The '&' in the password must be percent-encoded, or the server's split on '&' would cut
        // the value short.
        MidletHost.login("jan nowak", "p@ss&word");
        MidletHost.choose(1);
        String text = ((StringItem) ((InboxForm) MidletHost.current()).get(2)).getText();
        // The server decodes query bytes and answers as ISO-8859-1. The assertion therefore
        // expects each UTF-8 byte to appear as one character, and re-encoding recovers "zażółć".
        assertEquals("zażółć\nlinia 2", new String(text.getBytes("ISO-8859-1"), "UTF-8"));
    }

    @Test
    public void recipientListThatFailsToLoadStillGoesBack() throws Exception {
        // With the server stopped, the recipient list cannot load, yet it must still offer both
        // commands and let Back return to the menu.
        MidletHost.server.stop();
        MidletHost.choose(2);
        assertEquals("Wstecz Wybierz", MidletHost.commandLabels(MidletHost.current()));
        MidletHost.press("Wstecz", Command.BACK);
        assertSame(MainMenu.instance, MidletHost.current());
    }

    @Test
    public void emptyTextAndUnknownRecipientAreRefusedAndBackReturnsToTheList() throws Exception {
        ComposeForm compose = composeTo(0);
        // An empty text is refused with an alert.
        assertEquals("Wprowadz teskt wiadomosci!", sendText(compose, ""));

        // The form is built directly with a name that is no account, so sendmsg.php answers "0".
        ComposeForm unknown = new ComposeForm("nikt", false);
        assertEquals("Wyslanie wiadomosci nie jest mozliwe", sendText(unknown, "hej"));

        Display.getDisplay(IM_MIDlet.instance).setCurrent(compose);
        MidletHost.settle();
        MidletHost.press("Wstecz", Command.BACK);
        // Back from the compose form returns to the same RecipientList.instance it was opened
        // from.
        assertSame(RecipientList.instance, MidletHost.current());

        MidletHost.choose(0);
        MidletHost.login("bob", "sekret");
        MainMenu.instance.checkSession();
        // No count is appended, which shows that neither refused attempt stored a message for bob.
        assertEquals("Skrzynka odb.", MainMenu.instance.getString(1));
    }
}
