/*
 * Lists the contacts the server returns for the current session, each with an icon for its
 * presence flag, and opens a ComposeForm for the one chosen. The list is loaded in the
 * constructor; if the reply has no rows, the main menu is shown instead.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class RecipientList extends List implements CommandListener {

	/**
	 * ComposeForm's Back command returns through this field to the list built last.
	 */
	static RecipientList instance;
	
	/** Constructor.  */
	public RecipientList() {

		super("Wybierz adresata",List.IMPLICIT);
		RecipientList.instance = this;

		// build and initialize the visual screen
		try {
			loadRecipients();
		} catch (Exception e) {
			// There isn't anything much here
			e.printStackTrace();
		}
	}

	/** Loads the recipients from the server, one per line with a presence flag in front */
	private void loadRecipients() throws Exception {
		HttpClient http = new HttpClient();
		int cursor = 0;

		this.setCommandListener(this);
		this.addCommand(new Command("Wstecz", Command.BACK, 1));
		this.addCommand(new Command("Wybierz", Command.OK, 2));

		String  content = http.fetchText("http://messenger.example/im/rcpt.php?session=" + MainMenu.instance.getSessionId());
		boolean moreResults= false;
        String icon;
		
		// Rows are split on newlines, and the first character of each row is the flag. For
		// example, "1 bob\n0 ann\n" adds "bob" with the present icon and "ann" with the circle
		// icon. The length()-1 bound stops before a single trailing character.
		while (cursor < content.length()-1) {
			moreResults = true;
			int end = content.indexOf("\n", cursor);
			// The last row may have no newline; it then runs to the end of the text.
			if (end < 0) end = content.length();
			String row = content.substring(cursor, end);
			System.err.println("ROW: " + row);  

			if (row.substring(0,1).compareTo("1") == 0) icon="/present.png"; 
            else icon="/circle.png";

			Image image = Image.createImage(icon);
			this.append(row.substring(2), image);
			cursor = end + 1;
		}
					
		if (!moreResults) Display.getDisplay(IM_MIDlet.instance).setCurrent(MainMenu.instance);
		
	}


	/** perform the action which happened against a specific command */
	public void commandAction(Command cmd, Displayable disp) {
	
		if (cmd.getCommandType() == Command.BACK) { 
			Display.getDisplay(IM_MIDlet.instance).setCurrent(MainMenu.instance);
			return;
		}
	
		// The selected name is lowercased before it is used as the recipient.
		String user = this.getString(this.getSelectedIndex()).toLowerCase();
		System.err.println("USER: " + user);  
		
		if (cmd.getCommandType() == Command.OK) {
			Display.getDisplay(IM_MIDlet.instance).setCurrent(new ComposeForm(user, false));
			return;
		}
	}
}
