import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class SettingsForm extends Form implements CommandListener {

	/** Input text field*/
	private TextField loginField;
	private TextField passwordField; 
	

	/** Constructor. */
	public SettingsForm() {
		super("Ustawienia");

		// build and initialize the visual screen
		try {
			buildForm();
		} catch (Exception e) { 
			// There isn't anything much here
			e.printStackTrace();
		}
	}

	/** Building the form */
	private void buildForm() throws Exception {

		loginField = new TextField("", "", 15, TextField.ANY);
		passwordField = new TextField("", "", 15, TextField.ANY);

		passwordField.setLabel("Hasło");
		passwordField.setConstraints(TextField.PASSWORD);
		passwordField.setMaxSize(20);
		loginField.setLabel("Login");
		loginField.setMaxSize(20); 

		// register the command listener
		this.setCommandListener(this);
	
		RecordStorage db = new RecordStorage();
		db.open();
		loginField.setString(db.readRecord(1));
		passwordField.setString(db.readRecord(2));
		db.close();
		
		db = null;
		
		// add the OK and Back commands
		this.addCommand(new Command("OK", Command.OK, 2));
		this.addCommand(new Command("Wstecz", Command.BACK, 1));
		
		// append in the fields
		this.append(loginField);
		this.append(passwordField);
	}

	/** perform the action which happened against a specific command */
	public void commandAction(Command cmd, Displayable disp) {

		if (cmd.getCommandType() == Command.OK) {
			RecordStorage db = new RecordStorage();
			
			db.deleteStore();
			db.open();
			db.writeRecord(loginField.getString());
			db.writeRecord(passwordField.getString());
			db.close();
			db = null;
			
			MainMenu.instance.setCredentials(loginField.getString(), passwordField.getString());
			Display.getDisplay(IM_MIDlet.instance).setCurrent(MainMenu.instance);
		}

		if (cmd.getCommandType() == Command.BACK) { 
			Display.getDisplay(IM_MIDlet.instance).setCurrent(MainMenu.instance);
		}

	}
}
