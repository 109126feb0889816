/*
 * Lets the user type a message of up to 255 characters for one recipient and sends it with an HTTP
 * GET through HttpClient, using the session id held by MainMenu. The constructor stores the
 * recipient and whether the form was opened from the inbox, then builds the items. commandAction
 * either returns to the screen the form came from, or checks, URL-encodes and sends the text and
 * reports the outcome in an Alert.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class ComposeForm extends Form implements CommandListener {
	
	/**
	 * Every constructor call overwrites this, so it refers to the compose form built most
	 * recently.
	 */
	static ComposeForm instance;
	private List list; 
	/**
	 * True when the form was opened from InboxForm to answer a message; it decides which screen
	 * Back returns to.
	 */
	private boolean replyMode;
	/**
	 * Shown after the "Do: " prefix and sent, URL-encoded, as the rcpt parameter.
	 */
	private String recipient;  
	private StringItem recipientItem;
	private TextField bodyField;
	
	
	 public ComposeForm(String rcpt, boolean replyMode) {
	 
	     super("Wyslij wiadomosc");
	     
	     ComposeForm.instance = this;
	     this.replyMode = replyMode;
	     this.recipient = rcpt;
	     
	     // build and initialize the visual screen
	     try {
	         // Any exception here is only printed, so the form can be left without some of its
	         // items or commands.
	         buildForm();
	        } catch (Exception e) {
	            // There isn't anything much here
	            e.printStackTrace();
	        }
	    }

	 	/** Building the form */
		private void buildForm() throws Exception {
			
			recipientItem = new StringItem("","");
			// The field is created with a 15-character limit, which is raised to 255 below;
			// setMaxSize may assign a smaller maximum if the device cannot hold 255.
			bodyField = new TextField("", "", 15, TextField.ANY);
						
			bodyField.setLabel("Tresc");
			bodyField.setMaxSize(255);
			recipientItem.setText("Do: " + recipient);
			
			this.addCommand(new Command("Wstecz", Command.BACK, 1));
			this.addCommand(new Command("Wyslij", Command.OK, 2));
			
			this.append(recipientItem);
			this.append(bodyField);

			// Without this registration, Back and Send would never reach commandAction.
			this.setCommandListener(this);
		}
		
		
		/** perform the action which happened against a specific command */
		public void commandAction(Command cmd, Displayable disp) {
			
		    System.err.println("PRESS:" + cmd.getCommandType());
			
			// Commands are dispatched by type, not by label: Back has type BACK and Send has type
			// OK.
			if (cmd.getCommandType() == Command.BACK) {
				if(!replyMode) { 
					System.err.println("CCCCCC");
				    // Goes back to the recipient picker through RecipientList.instance, which
				    // refers to the list built last.
				    Display.getDisplay(IM_MIDlet.instance).setCurrent(RecipientList.instance);
				} else {
					System.err.println("DDDDDDD");
				    // In reply mode the form was opened from the inbox, which still shows the
				    // message being answered.
				    Display.getDisplay(IM_MIDlet.instance).setCurrent(InboxForm.instance);
				} 
	   			return;
			}
			
			if (cmd.getCommandType() == Command.OK) {
				Alert alert = new Alert("");
				
				HttpClient http = new HttpClient();

                // An empty body is rejected before any network call; showing an Alert this way
                // returns to this form when it is dismissed.
                if (bodyField.getString().length()==0) {
                	alert.setType(AlertType.ERROR);
                    alert.setString("Wprowadz teskt wiadomosci!");
                    IM_MIDlet.instance.display.setCurrent(alert);
                    return;
                }

                System.err.println("URL " + bodyField.getString());
                // Each UTF-8 byte other than an ASCII letter or digit is escaped, so a space
                // becomes %20 and 'ł' (bytes C5 82) becomes %c5%82.
                String encodedMessage = http.urlEncode(bodyField.getString());

                try {
                	// The request blocks inside the command callback until fetchText returns. The
                	// recipient is encoded, while the session id is inserted as it is.
                	String content = http.fetchText("http://messenger.example/im/sendmsg.php?session="+ MainMenu.instance.getSessionId() + "&rcpt=" + http.urlEncode(recipient) + "&msg=" + encodedMessage);
                	// Only a reply of exactly "1" counts as delivered; any other text, including
                	// an empty reply, shows the failure alert.
                	if(content.compareTo("1") == 0) {
                      	alert.setType(AlertType.INFO);
                       	alert.setString("Wiadomosc zostala wyslana");
                       	// The text is cleared only on success, so after a failure the user can
                       	// retry without retyping.
                       	bodyField.setString("");
                    } else {
                     	alert.setType(AlertType.ERROR);
                      	alert.setString("Wyslanie wiadomosci nie jest mozliwe");
                	}
                                        
                	IM_MIDlet.instance.display.setCurrent(alert);
                } catch (Exception e) {
                	alert.setType(AlertType.ERROR);
                	alert.setString("Wystapil blad podczas wysylania wiadomosci");
                	IM_MIDlet.instance.display.setCurrent(alert);
                }   
				return;
			} 
		}    
}
