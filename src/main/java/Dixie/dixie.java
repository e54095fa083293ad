/*
 * Main window and central service of the mail server. The constructor loads DixieMail.cfg into a
 * Properties table, builds the menus and log window, and opens the activity log. It then creates
 * the SMTP, POP3, pass and WWW servers, taking ports from properties where present. The servers
 * and the web status page call back into it for logging, user records and configuration changes.
 * User records are stored as users.<name>.password/.extension/.parameter keys, and every change is
 * written back to the file immediately. Servers are started and stopped by DM_ code, and stop()
 * waits until all four report stopped.
 */
package Dixie;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Registers itself as its own window listener in the constructor, so closing the frame reaches
 * windowClosing below.
 */
public class dixie extends CFrame {
	private static final String dixiePropsString = "DixieMail.cfg";
	public static String getDixiePropsString() { // Returns the name of the configuration file.
		return dixiePropsString;
	}
	// -----Program services-----
	public Config configuration;
	public Properties dixieProps; // The properties list of the server.
	private MenuBar menu; // The menubar of DixieMail that is updated.
	private Letters letters;
	public SmtpServer mailTask;
	private Pop3Server popTask;
	private EpassServer passTask;
	private WWWServer wwwTask;
	private FileWriter wout; // The log of all activity.
	private MainDialog f; // This is the dixie list window.
	private CheckboxMenuItem debugBox;
	private CheckboxMenuItem monitorBox;
	private CheckboxMenuItem showStatusBox;
	/**
	 * When true, write also echoes each log entry to the window; initFields sets it false.
	 */
	private boolean debugDixie;
	public final String extensionListProp;
	public final String languageHeader;
	public final String usersHeader;
	public final String extensionHeader;
	public final String passwordTrailer;
	public final String invalidExtension;
	public final String htmlHelp;
	private final String versionString;
	private final String authorString;
	private final String homepageString;
	private final String monitorProp;
	private final String debugProp;
	private final String monitorConnectProp;
	private final String clearLogProp;
	private final String extensionsProp;
	private final String optionsProp;
	private final String showSplashScreenProp;
	private final String hideMainWindowProp;
	private final String lastValue;
	private final String nullProperty;
	private final String generalHelpProp;
	private final String extensionTrailer;
	private final String parameterTrailer;
	private final String outgoingName;
	private final String servedDomainsName;
	private final String smtpPortName;
	private final String pop3PortName;
	private final String configFileDescription;
	/**
	 * setActive ignores any other code, and getActive returns false for it.
	 */
	public final static int DM_WWW = 1; // Value for WWW server for setActive and getActive.
	public final static int DM_SMTP = 2; // Value for SMTP server for setActive and getActive.
	public final static int DM_POP3 = 3; // Value for POP3 server for setActive and getActive.
	public final static int DM_PASS = 4; // Value for password server for setActive and getActive.

	public static void main(String[] argv) {
		new dixie("dixie.gif");
	}

	public void setServedDomains(String value) {
		if(value.length() == 0)
			value = "<none>";

		configuration.ServedDomains = value;
		dixieProps.put(servedDomainsName, value);
		saveProperties();
	}

	public void setOutgoingSMTP(String value) {
		if(value.length() == 0)
			value = "<none>";

		configuration.OutgoingServer = value;
		dixieProps.put(outgoingName, value);
		saveProperties();
	}

	// Shows or hides the main window.
	public void showMainWindow(boolean show) {
		this.setVisible(show);
	}

	public User getUser(String userName) {
		User u = new User();

		u.password = dixieProps.getProperty(usersHeader + userName + passwordTrailer, invalidExtension);
		u.parameter = getInfo(usersHeader + userName + parameterTrailer);
		u.extension = getInfo(usersHeader + userName + extensionTrailer);
		u.userName = userName;

		return u;
	}

	public String getPassword(String user) {
		return dixieProps.getProperty(usersHeader + user + passwordTrailer, invalidExtension);
	}

	public boolean validUser(String user, String password) {
		// No default is given here, so an unknown user yields null and fails for every password,
		// including the "." that getPassword would report.
		String stored = dixieProps.getProperty(usersHeader + user + passwordTrailer); // Unknown users have no stored password.
		if(stored != null && stored.equals(password))
			return true;
		else
			return false;
	}

	public void deleteUser(String user) {
		// Removing a key that is absent leaves the table unchanged, so deleting an unknown user
		// still just rewrites the file.
		dixieProps.remove(usersHeader + user + extensionTrailer);
		dixieProps.remove(usersHeader + user + passwordTrailer);
		dixieProps.remove(usersHeader + user + parameterTrailer);
		saveProperties();
	}

	public void addUser(User user) {
		// Clearing the old keys first replaces the record as a whole; every User field must be
		// non-null because Properties, being a Hashtable, rejects null values.
		deleteUser(user.userName);
		dixieProps.put(usersHeader + user.userName + passwordTrailer, user.password);
		dixieProps.put(usersHeader + user.userName + extensionTrailer, user.extension);
		dixieProps.put(usersHeader + user.userName + parameterTrailer, user.parameter);
		saveProperties();
	}

	public void changePassword(String user, String password) {
		deleteUser(user);
		// Resets extension and parameter to "." as well, so a user's earlier extension and
		// parameter are lost on a password change.
		dixieProps.put(usersHeader + user + passwordTrailer, password);
		dixieProps.put(usersHeader + user + extensionTrailer, invalidExtension);
		dixieProps.put(usersHeader + user + parameterTrailer, invalidExtension);
		saveProperties();
	}

	public void write(String data) {
		if(debugDixie)
			f.append(new StringBuffer().append(getTimestamp()).append(' ').append(getThreadID()).append(' ').append(data).toString());
		// Each entry is the GMT timestamp, the bracketed thread, then the text; with no log file
		// the entry goes only to the window.
		if(wout == null) { // The log file could not be opened; show the entry in the window instead.
			f.append(new StringBuffer().append(getTimestamp()).append(' ').append(getThreadID()).append(' ').append(data).toString());
			return;
		}
		try {
			wout.write(new StringBuffer().append(getTimestamp()).append(' ').append(getThreadID()).append(' ').append(data).append('\n').toString());
			// Flushing after every entry keeps the file current even if the program exits without
			// closing it.
			wout.flush();
		} catch(IOException e) {
			f.append(new StringBuffer().append((new java.util.Date()).toString()).append(" Could not write to log file").toString());
		}
	}

	public boolean getActive(int server) {
		boolean retval = false;

		switch(server) {
			case DM_WWW:
				// Each case reports the negation of that server's stopped flag; the servers exist
				// only once the constructor has finished, so calls before then fail.
				retval = !wwwTask.stopped;
				break;
			case DM_SMTP:
				retval = !mailTask.stopped;
				break;
			case DM_POP3:
				retval = !popTask.stopped;
				break;
			case DM_PASS:
				retval = !passTask.stopped;
				break;
		}
		return retval;
	}

	public void setActive(int server, boolean active) {
		if(active)
			switch(server) {
				case DM_WWW:
					wwwTask.startServer();
					break;
				case DM_SMTP:
					mailTask.startServer();
					break;
				case DM_POP3:
					popTask.startServer();
					break;
				case DM_PASS:
					passTask.startServer();
					break;
			}
		else
			switch(server) {
				case DM_WWW:
					wwwTask.stopServer();
					break;
				case DM_SMTP:
					mailTask.stopServer();
					break;
				case DM_POP3:
					popTask.stopServer();
					break;
				case DM_PASS:
					passTask.stopServer();
					break;
			}
	}

	public void start() {
		mailTask.startServer();
		popTask.startServer();
		passTask.startServer();
		wwwTask.startServer();
	}

	public void stop() {
		write("Stopping DixieMail Server...");
		mailTask.stopServer();
		popTask.stopServer();
		passTask.stopServer();
		wwwTask.stopServer();

		// Every stop is requested first so the servers shut down in parallel, then the flags are
		// polled every 100 ms; interrupts are swallowed, so this returns only once all four report
		// stopped.
		while(!mailTask.stopped || !popTask.stopped || !passTask.stopped || !wwwTask.stopped)
			try {
				Thread.sleep(100);
			} catch(InterruptedException e) { } // Ignore
	}

	public void windowClosing(WindowEvent e) { // Kill everything.
		// Waits for all servers to stop before hiding the window and exiting the JVM.
		stop();
		this.setVisible(false);
		System.exit(0);
	}

	String getVersionString() {
		return versionString;
	}

	String getAuthorString() {
		return authorString;
	}

	String getHomepageString() {
		return homepageString;
	}

	String getNullProperty() {
		return nullProperty;
	}

	String getInfo(String propname) {
		return dixieProps.getProperty(propname, getNullProperty());
	}

	void saveProperties() {
		StringTools.saveProps(dixieProps, dixiePropsString, configFileDescription);
	}

	private final String getString(String propname) {
		return dixieProps.getProperty(languageHeader + propname, nullProperty);
	}

	private final synchronized String getThreadID() {
		return new StringBuffer("[").append(Thread.currentThread().toString()).append(']').toString();
	}

	private final int getIntProperty(String name) {
		int i;
		String s = dixieProps.getProperty(name, nullProperty);

		try {
			i = Integer.parseInt(s);
		} catch(NumberFormatException nfe) {
			i = -1;
		}
		return i;
	}

	private final String getTimestamp() {
		TimeZone gmt = TimeZone.getTimeZone("GMT");
		// A fresh formatter is built on every call because SimpleDateFormat is not thread-safe and
		// write is called from several server threads.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		df.setTimeZone(gmt);

		return df.format(new Date());
	}

	private final void initFields() {
		debugDixie = false;
	}

	public dixie(String iconName) { // Loads up icon name and starts the servers.
		super();

		extensionListProp = "extensionList";
		languageHeader = "language.";
		usersHeader = "users.";
		extensionHeader = "extension.";
		passwordTrailer = ".password";
		invalidExtension = ".";
		htmlHelp = "htmlHelp";
		versionString = "DixieMail v1.7";
		authorString = "Pat Sample";
		homepageString = "http://homepage.example/";
		monitorProp = "monitorString";
		debugProp = "debugString";
		monitorConnectProp = "monitorConnect";
		clearLogProp = "clearLog";
		extensionsProp = "extensions";
		optionsProp = "options";
		showSplashScreenProp = "showSplash";
		hideMainWindowProp = "hideMainWindow";
		lastValue = "none";
		nullProperty = "<none>";
		generalHelpProp = "generalHelp";
		extensionTrailer = ".extension";
		parameterTrailer = ".parameter";
		outgoingName = "dixiemail.outgoing";
		servedDomainsName = "dixiemail.served";
		smtpPortName = "dixiemail.smtpPort";
		pop3PortName = "dixiemail.pop3Port";
		configFileDescription = "DixieMail Configuration";

		// The constant strings are assigned first because the property lookups and menu labels
		// below read them.
		initFields();
		configuration = new Config();

		// Start up DixieMail.
		dixieProps = StringTools.loadProps(dixiePropsString);
		// Properties are loaded just above, before any getString call, so the menu labels can be
		// found.
		setTitle(getVersionString());
		setIconImage(Toolkit.getDefaultToolkit().getImage(iconName));
		this.addWindowListener(this); // Allow this (dixie) to close the program.

		// Create the menubar and it's components.
		menu = new MenuBar();

		// Create Monitor menu.
		Menu subMenu = new Menu(getString(monitorProp));
		menu.add(subMenu);

		// Menu: Clear log
		MenuItem temp = new MenuItem(getString(clearLogProp));
		temp.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				f.clearLog();
			}
		});
		subMenu.add(temp);

		// Menu: Debug
		debugBox = new CheckboxMenuItem(getString(debugProp));
		// The debug setting is passed to the SMTP, POP3 and pass servers only; the WWW server is
		// not included.
		debugBox.addItemListener(new ItemListener() {
			public final void itemStateChanged(ItemEvent e) {
				boolean state = debugBox.getState();
				mailTask.setDebug(state);
				popTask.setDebug(state);
				passTask.setDebug(state);
				write(new StringBuffer().append(getString(debugProp)).append(" = ").append(state).toString());
			}
		});
		subMenu.add(debugBox);

		// Menu: Monitor Connections
		monitorBox = new CheckboxMenuItem(getString(monitorConnectProp));
		// Connection monitoring goes to the same three servers as the debug setting.
		monitorBox.addItemListener(new ItemListener() {
			public final void itemStateChanged(ItemEvent e) {
				boolean state = monitorBox.getState();
				mailTask.setMonitorConnect(state);
				popTask.setMonitorConnect(state);
				passTask.setMonitorConnect(state);
				write(new StringBuffer().append(getString(monitorConnectProp)).append(" = ").append(state).toString());
			}
		});
		subMenu.add(monitorBox);

		// Create Options menu.
		subMenu = new Menu(getString(optionsProp));

		// Menu: Show Splash Screen.
		temp = new MenuItem(getString(showSplashScreenProp));
		temp.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				new Splash();
			}
		});
		subMenu.add(temp);

		// Menu: Hide Main Window.
		temp = new MenuItem(getString(hideMainWindowProp));
		temp.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				showMainWindow(false);
			}
		});
		subMenu.add(temp);

		// Add Options menu.
		menu.add(subMenu);

		setMenuBar(menu);
		// Create the main window.
		f = new MainDialog();

		// Show the splash screen at startup.
		new Splash();

		// Show the window.
		add(f);

		// The main window was created above before the log file is opened, so a failed open can
		// still report through write's window fallback.
		pack();
		center();
		show();

		Letters.load();

		// Open the log of activity.
		try {
			// Opening with append false truncates the previous run's log at every start.
			wout = new FileWriter(Admin.getPathname("mail.log"), false); // Open a log for writing data.
		} catch(IOException e) {
			write("Could not open log file");
		}

		// Show the version string in the top of the window.
		f.append(new StringBuffer().append(versionString).append(" - ").append(authorString).append(" - ").append(homepageString).toString());

		// Retrieve outgoing mail server and served domains.
		configuration.OutgoingServer = dixieProps.getProperty(outgoingName, nullProperty);
		configuration.ServedDomains = dixieProps.getProperty(servedDomainsName, nullProperty);
		configuration.versionString = versionString;
		configuration.homepageString = homepageString;

		int portNumber = getIntProperty(smtpPortName);
		// Any negative result, including the -1 for a missing or non-numeric property, selects the
		// server's own default port.
		if(portNumber >= 0)
			mailTask = new SmtpServer(this, portNumber);
		else
			mailTask = new SmtpServer(this);
		portNumber = getIntProperty(pop3PortName);
		if(portNumber >= 0)
			popTask = new Pop3Server(this, portNumber);
		else
			popTask = new Pop3Server(this);
		// The pass and WWW servers take no port from the properties and are created last, after
		// the rest of the window and configuration are ready.
		passTask = new EpassServer(this);
		wwwTask = new WWWServer(this);
	}
}
