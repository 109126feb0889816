/*
 * Timer task that re-checks the MainMenu session and prints the result.
 */
import java.util.TimerTask;

public class KeepAliveTask extends TimerTask {

    public void run() {
		System.err.println(MainMenu.instance.checkSession());
    }
}
