import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The main MIDlet class.
 *
 * Entry point of the application; it shows the main menu when started
 * and closes the application on request.
 */
public class IM_MIDlet extends MIDlet {

    /** Back pointer to the MIDlet instance for the application. */
    static IM_MIDlet instance = null;

    
    /**
     * The main menu, shown when the application starts.
     */
	private MainMenu mainMenu = new MainMenu();
    
    Display display;
    
    /**
     * Constructor.
     */
    public IM_MIDlet() {
        // set the instance member to be this Midlet instance
        instance = this;
    }

    public void startApp() {
    	display = Display.getDisplay(this);
    	Display.getDisplay(this).setCurrent(mainMenu);
    }



    public void pauseApp() {

    }

    
   public void destroyApp(boolean unconditional) {

    }



   /**
    * Exit
    */
   public static void exit() {
       instance.destroyApp(true);
       IM_MIDlet.instance.notifyDestroyed();
       instance = null;
   }
}
