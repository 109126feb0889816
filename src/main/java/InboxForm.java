/*
 * Shows one received message at a time (sender, send time and text), fetched from the server with
 * the MainMenu session id. Building the form loads the first message at once. Next loads another
 * message, Reply opens a ComposeForm in reply mode addressed to the shown sender, and Back
 * refreshes the session and returns to the main menu. The Next command is shown only while the
 * server reports that more messages follow.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class InboxForm extends Form implements CommandListener {

	/**
	 * Set by the constructor; ComposeForm uses it to return here after a reply.
	 */
	static InboxForm instance;
	private StringItem senderItem;
	private StringItem  sentItem;
	private StringItem messageItem;
	private int count = 0;
	/**
	 * Kept in a field so loadMessage can remove and re-add this same Command object.
	 */
	private Command nextCommand;

	/** Constructor. */
	public InboxForm() {
		super("Skrzynka odb.");
		InboxForm.instance = this;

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

		senderItem = new StringItem("","");
		sentItem = new StringItem("","");
		messageItem = new StringItem("","");

		messageItem.setLabel("Wiadomosc");
		sentItem.setLabel("Wyslano");
		senderItem.setLabel("Nadawca");

		// register the command listener
		this.setCommandListener(this);

		nextCommand = new Command("Nastepna", Command.ITEM, 2);
		this.addCommand(nextCommand);

		this.addCommand(new Command("Odpowiedz", Command.OK, 2));
		this.addCommand(new Command("Wstecz", Command.BACK, 1));
		
		// append in the fields
		this.append(senderItem);
		this.append(sentItem);
		this.append(messageItem);

		// The first message is fetched during construction, so the form already shows text when
		// MainMenu displays it.
		loadMessage();		 
	}

	/** perform the action which happened against a specific command */
	public void commandAction(Command cmd, Displayable disp) {
		
		String label = cmd.getLabel();
		
		System.err.println(label);

		// Reply and Next are matched by label, so renaming either Command means changing these
		// comparisons too.
		if (label.compareTo("Odpowiedz") == 0) {
			// The displayed sender text becomes the recipient, and true makes ComposeForm come
			// back to this form.
			Display.getDisplay(IM_MIDlet.instance).setCurrent(new ComposeForm(senderItem.getText(), true));
			return;
		}
		
		if (label.compareTo("Nastepna") == 0) {
			loadMessage();
			return;
		}
		
		if (cmd.getCommandType() == Command.BACK) {
			// Refreshes the unread count and the login entry of the menu before the menu is shown.
			MainMenu.instance.checkSession();
			Display.getDisplay(IM_MIDlet.instance).setCurrent(MainMenu.instance);
			return;
		}
	}


	/** Loads the next message: sender, time, text and a last-message flag, separated by tabs */
	private boolean  loadMessage() {

		HttpClient http = new HttpClient();
		int cursor = 0;
        String last="";

		try {
			String  content = http.fetchText("http://messenger.example/im/receive.php?session=" + MainMenu.instance.getSessionId());

			// Example: "user1\t12:00\thi\t1" gives sender "user1", sent "12:00", msg "hi" and last
			// "1". If a tab is missing, indexOf returns -1, substring throws, and the catch
			// returns false.
			String sender = content.substring(cursor, content.indexOf("\t", cursor));
			cursor = content.indexOf("\t", cursor) + 1;
			System.err.println("sender:" + sender);

			String sent = content.substring(cursor, content.indexOf("\t", cursor));
			cursor = content.indexOf("\t", cursor) + 1;
			System.err.println("ts:" + sent);

			String msg = content.substring(cursor, content.indexOf("\t", cursor));
			cursor = content.indexOf("\t", cursor) + 1;
			System.err.println("msg:" + msg);

			last = content.substring(cursor);
			System.err.println("last:" + last);

			senderItem.setText(sender);
			sentItem.setText(sent);
			messageItem.setText(msg);

			// Removing the command first keeps it from being added twice. It is added back unless
			// the last field equals "1", so the final message hides Next.
			this.removeCommand(nextCommand);
			if (last.compareTo("1") != 0) this.addCommand(nextCommand);

		} catch(Exception e) { return false; }
		return true;
	}
	
	
}
