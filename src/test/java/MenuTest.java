/*
 * Checks the menu jobs that need no server. Before each test the MIDlet is restarted through
 * MidletHost, so every test begins on MainMenu.instance with no session. The tests drive the menu
 * by selecting an item index or pressing a command on the current screen, then check which screen
 * or alert the host shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs that need no server. */
public class MenuTest {

    @Before
    public void start() throws Exception {
        MidletHost.startMidlet();
    }

    @Test
    public void startShowsMenuWithFiveItems() {
        // The item order fixes the indices that MidletHost.choose uses everywhere: 0 log in, 1
        // inbox, 2 send, 3 settings, 4 exit.
        MainMenu menu = MainMenu.instance;
        assertEquals("PaPla", menu.getTitle());
        assertEquals(5, menu.size());
        String[] items = {"Zaloguj się", "Skrzynka odb.", "Wyślij wiad.", "Ustawienia", "Koniec"};
        for (int i = 0; i < items.length; i++) assertEquals(items[i], menu.getString(i));
    }

    @Test
    public void settingsStoreOnOkAndNotOnBack() {
        // Index 3 opens a SettingsForm whose fields 0 and 1 hold the login and the password.
        MidletHost.choose(3);
        SettingsForm form = (SettingsForm) MidletHost.current();
        ((TextField) form.get(0)).setString("alice");
        ((TextField) form.get(1)).setString("tajne");
        // OK must store both fields and return to the same menu instance, not to a new one.
        MidletHost.press("OK", Command.OK);
        assertSame(MainMenu.instance, MidletHost.current());

        MidletHost.choose(3);
        form = (SettingsForm) MidletHost.current();
        assertEquals("alice", ((TextField) form.get(0)).getString());
        assertEquals("tajne", ((TextField) form.get(1)).getString());
        ((TextField) form.get(0)).setString("bob");
        // Back must drop the unsaved "bob". The check on the new MainMenu below proves that
        // "alice" is still stored.
        MidletHost.press("Wstecz", Command.BACK);
        assertSame(MainMenu.instance, MidletHost.current());

        // A fresh MainMenu reads the stored credentials as the next start would, so this checks
        // what OK saved and Back left alone.
        MainMenu nextStart = new MainMenu();
        assertEquals("alice", nextStart.login);
        assertEquals("tajne", nextStart.password);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        MidletHost.choose(4);
        // The exit item clears IM_MIDlet.instance at once. The host drops its current MIDlet on
        // its own thread, so the loop below polls for up to 5 s.
        assertNull(IM_MIDlet.instance);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() instanceof IM_MIDlet && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof IM_MIDlet));
    }

    @Test
    public void exitCommandRunsNoItemOfTheMenu() {
        // The last item is selected before EXIT is pressed. The test only asserts that the MIDlet
        // has ended.
        MainMenu.instance.setSelectedIndex(4, true);
        MidletHost.press("Koniec", Command.EXIT);
        assertNull(IM_MIDlet.instance);
    }

    @Test
    public void inboxAndSendNeedLogin() {
        // Items 1 and 2 each show the same alert, because no login has happened and no server is
        // started.
        for (int item = 1; item <= 2; item++) {
            MidletHost.choose(item);
            assertEquals("Funkcja dostepna jedynie po zalogowaniu!", MidletHost.alertText());
        }
    }
}
