import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator, headless and in-process, and drives it through its own classes. */
public class MidletHost {

    /** Starts IM_MIDlet as the host does (a fresh memory record store each time) and waits for its menu. */
    static void startMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (IM_MIDlet.instance != null) IM_MIDlet.exit();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "IM_MIDlet"});
        long end = System.currentTimeMillis() + 10000;
        while (current() == null || current() != MainMenu.instance) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the menu did not show");
            Thread.sleep(20);
        }
        Field timer = MainMenu.class.getDeclaredField("timer");
        timer.setAccessible(true);
        ((Timer) timer.get(MainMenu.instance)).cancel();
        keepAlive = new HeldTimer();
        timer.set(MainMenu.instance, keepAlive);
    }

    /**
     * Holds the tasks that the menu schedules instead of running them on their own thread,
     * so that no keep-alive of this or an earlier MIDlet runs in the middle of a test.
     */
    static class HeldTimer extends Timer {
        final Vector<TimerTask> tasks = new Vector<TimerTask>();
        long period;

        HeldTimer() { super(true); }

        /** Holds the task a day off, so that its cancel() tells whether the app has cancelled it. */
        public void schedule(TimerTask task, long delay, long period) {
            tasks.add(task);
            this.period = period;
            super.schedule(task, 24L * 60 * 60 * 1000, period);
        }
    }

    static HeldTimer keepAlive;

    /** Runs what the menu has scheduled, as its timer would every period. */
    static void runKeepAlive() {
        if (keepAlive.tasks.isEmpty()) throw new AssertionError("nothing is scheduled");
        for (TimerTask task : keepAlive.tasks) task.run();
        settle();
    }

    static MessengerServer server;

    /** Starts a fresh stand-in (accounts alice:tajne, bob:sekret, "jan nowak":"p@ss&word") and points the JVM's HTTP proxy at it. */
    static void startServer(long timeoutMillis) throws Exception {
        if (server != null) server.stop();
        Map<String, String> accounts = new LinkedHashMap<String, String>();
        accounts.put("alice", "tajne");
        accounts.put("bob", "sekret");
        accounts.put("jan nowak", "p@ss&word");
        server = new MessengerServer(18765, timeoutMillis, accounts);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "18765");
    }

    /** Logs in through the menu, as the user does after setting the credentials in Ustawienia. */
    static void login(String user, String pass) {
        MainMenu.instance.setCredentials(user, pass);
        choose(0);
    }

    /** Another user sends a message through the server. */
    static void send(String from, String pass, String to, String text) throws Exception {
        HttpClient http = new HttpClient();
        String session = http.fetchText("http://messenger.example/im/login.php?user=" + from + "&pass=" + pass);
        http.fetchText("http://messenger.example/im/sendmsg.php?session=" + session + "&rcpt=" + to + "&msg=" + http.urlEncode(text));
    }

    /** The labels of the commands that a screen shows (the host keeps them package-private). */
    static String commandLabels(Displayable screen) throws Exception {
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        String labels = "";
        for (Object command : (Vector<?>) getCommands.invoke(screen)) labels += ((Command) command).getLabel() + " ";
        return labels.trim();
    }

    static Displayable current() {
        IM_MIDlet midlet = IM_MIDlet.instance;
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** Selects a menu item as the user does. */
    static void choose(int item) {
        MainMenu menu = MainMenu.instance;
        menu.setSelectedIndex(item, true);
        menu.commandAction(List.SELECT_COMMAND, menu);
        settle();
    }

    /** Presses a command of the screen shown now. */
    static void press(String label, int type) {
        Displayable screen = current();
        ((CommandListener) screen).commandAction(new Command(label, type, 1), screen);
        settle();
    }

    /** Waits until the host has shown the screen that the last action set (it does so on its event thread). */
    static void settle() {
        IM_MIDlet midlet = IM_MIDlet.instance;
        if (midlet == null) return;
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() { done.countDown(); }
        });
        try {
            if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("the host's event thread did not answer");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static String alertText() {
        return ((Alert) current()).getString();
    }
}
