import java.util.TimerTask;

public class KeepAliveTask extends TimerTask {

    public void run() {
		boolean res;
		res=MainMenu.instance.checkSession();
		System.err.println(res);
    }
}
