/*
 * Main menu list that also holds the login state: credentials from the record store, the server
 * session id, a logged-in flag and the unread count. Selecting entry 0 logs in or out over HTTP; a
 * successful login schedules a KeepAliveTask that calls checkSession every two minutes.
 * checkSession updates the flag, the unread count shown on entry 1 and the label of entry 0. Other
 * screens reach this object through the static instance.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener{

    /** Back reference for this class. */
    static MainMenu instance = null;

            /**
             * A single timer for the life of the menu; each login schedules a new task on it.
             */
            private Timer timer = null; 
            /**
             * Null until the first successful login; cancelled on logout and before a new login
             * replaces it.
             */
            private TimerTask keepAliveTask = null;

            String login = "";
            String password = "";
            int unreadCount=0;
            /**
             * 1 when logged in and 0 otherwise; set by login, logout and checkSession.
             */
            int loggedIn = 0;
            String sessionId = ""; 

	/** Constructor. */
   	public MainMenu() {
	   	
		super("PaPla",List.IMPLICIT);
		MainMenu.instance = this;

		// Record 1 holds the login and record 2 the password, in the order SettingsForm writes
		// them; a missing record reads as an empty string.
		RecordStorage db = new RecordStorage();
		db.open();
		login = db.readRecord(1);
		password = db.readRecord(2);
		db.close();
		db = null;
		
        timer = new Timer();

		// build and initialize the visual screen
		try {
		    buildMenu();
		} catch (Exception e) {
		    // There isn't anything much here
		    e.printStackTrace();
		}
	}


	/** Building the form */
	private void buildMenu() throws Exception {

		setCommandListener(this);
		
		// loggedIn is still 0 during construction, so entry 0 always starts with the login label.
		if (loggedIn == 0)
			append("Zaloguj się", null);
		else  
			append("Wyloguj się", null);
		
		append("Skrzynka odb.", null);
        append("Wyślij wiad.", null);
		append("Ustawienia", null);
		append("Koniec", null);
		
		addCommand(new Command("Koniec", Command.EXIT, 1));
	}
	
	
	/** perform the action which happened against a specific command */
	public void commandAction(Command cmd, Displayable disp) {
		
		if (cmd.getCommandType() == Command.EXIT) {
		    IM_MIDlet.exit();
		    return;
		}

		// Entries are handled by position, so the append order in buildMenu must match these
		// cases.
		switch (this.getSelectedIndex()) { 
			case 0:
				if (loggedIn == 1) {
					// The label changes and the keep-alive task stops only when the server
					// confirms the logout.
					if (logout()) {
						this.set(0, "Zaloguj się", null);
						keepAliveTask.cancel();
					}
				}
				else {
					if (login()) {
						this.set(0, "Wyloguj się", null);
						// Cancelling the old task first means repeated logins never leave two
						// keep-alive tasks running.
						if (keepAliveTask != null) keepAliveTask.cancel();
						keepAliveTask = new KeepAliveTask();
						// The first check runs after 100 ms, then every 120 000 ms.
						timer.schedule(keepAliveTask, 100, 120 * 1000);
					}
					else {
						Alert alert = new Alert("");
						alert.setType(AlertType.ERROR);
						alert.setString("Blad podczas logowania!");
						IM_MIDlet.instance.display.setCurrent(alert);
					} 
				}
				break;

			case 1:
				if (loggedIn == 0) {
					Alert alert = new Alert("");
					alert.setType(AlertType.ERROR);
					alert.setString("Funkcja dostepna jedynie po zalogowaniu!");
					IM_MIDlet.instance.display.setCurrent(alert);
				}
				else {
					// Refreshes unreadCount so the inbox opens only when the server reports at
					// least one message.
					checkSession();
					if (unreadCount == 0) {
						Alert alert = new Alert("");
						alert.setType(AlertType.INFO);
						alert.setString("Brak nowych wiadomosci!");
						IM_MIDlet.instance.display.setCurrent(alert);
					} else {
						Display.getDisplay(IM_MIDlet.instance).setCurrent(new InboxForm());
					}
				}
				break;
			
			case 2:
				if (loggedIn == 0) {
					Alert alert = new Alert("");
					alert.setType(AlertType.ERROR);
					alert.setString("Funkcja dostepna jedynie po zalogowaniu!");
					IM_MIDlet.instance.display.setCurrent(alert);
				} 
				else { 
					Display.getDisplay(IM_MIDlet.instance).setCurrent(new RecipientList());
				}
				break;
			
			case 3:
				Display.getDisplay(IM_MIDlet.instance).setCurrent(new SettingsForm());
				break;
				
			case 4:
			    IM_MIDlet.exit();
				break;
				
    	}
    }

   	public void setCredentials(String login, String password) {
		this.login = login;
		this.password = password;
	}

	public boolean login() {
		HttpClient http = new HttpClient();
		// Both credentials are URL-encoded, so a password "a b" is sent as a%20b.
		String url = "http://messenger.example/im/login.php?user=" + http.urlEncode(login) + "&pass=" + http.urlEncode(password);

		try {
			String  content = http.fetchText(url);
			// A 32-character reply becomes the session id; any other length counts as a rejected
			// login and clears the state.
			if (content.length() != 32 ) {  
				loggedIn = 0;
				sessionId = "";
				return false;
			} else {
				loggedIn = 1;
				sessionId = content;
				return true;
			}
		}
		catch(Exception e) { 
			loggedIn = 0;
			sessionId = "";
			return false;
		}
	}

	
	public boolean logout() {
		HttpClient http = new HttpClient();
		String url="http://messenger.example/im/logout.php?session=" + sessionId;
		
		try {
			String  content = http.fetchText(url);
			// The server confirms a logout by echoing the session id; any other reply leaves the
			// user logged in.
			if (content.compareTo(sessionId) == 0) {
				sessionId = "";
				loggedIn = 0;
				return true; 
			} else {
				return false;
			}
		}
		catch (Exception e) { 
			return false;
		}
	}

	   public boolean checkSession() {
	        HttpClient http = new HttpClient();
	        String url = "http://messenger.example/im/session.php?session=" + sessionId;
	        String content = null; 

	        try {
	            content = http.fetchText(url);
	            System.err.println("KEEP:" + content);
	            System.err.println("SESJ:" + sessionId);
	    
	            // Any reply other than "-1" means the session is alive and is read as the unread
	            // count: "3" labels entry 1 with (3), while "0" or non-numeric text restores the
	            // plain label.
	            if (content.compareTo("-1") != 0) {
	                loggedIn = 1;
	                int count = 0;
	    
	                // a non-numeric answer counts as no unread messages
	                try { count = Integer.parseInt(content); }
	                catch (Exception e) { count = 0; }
	    
	                if (count > 0) {
	                    this.set(1, "Skrzynka odb. (" + count + ")", null);
	                } else {
	                    this.set(1, "Skrzynka odb.", null);
	                }
	    
	                unreadCount = count;
	                this.set(0, "Wyloguj się", null);
	                return true;    
	            }
	                
	            this.set(0, "Zaloguj się", null);
	            loggedIn = 0;
	            // An expired session brings the menu to the front, even when the call comes from
	            // the timer task.
	            Display.getDisplay(IM_MIDlet.instance).setCurrent(instance);
	            return false;
	        }

	        catch(Exception e) { 
	            // A network failure marks the user as logged out but, unlike an expired session,
	            // does not switch screens.
	            this.set(0, "Zaloguj się", null);
	            loggedIn = 0;
	            return false;    
	        }
	    }

    public String getSessionId() { return sessionId; }
}
