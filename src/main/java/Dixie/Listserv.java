/*
 * Answers mail sent to a list address by treating each line of the letter as a command (help,
 * user, subscribe, unsubscribe, create, remove) and mailing back a report. execute copies its
 * arguments into fields and starts a thread whose run builds the reply in a buffer. Subscriptions
 * are appended to the listserv file, and a welcome text and the final report go out through
 * Forwarder. A successful user line sets an authorization flag that later create and remove lines
 * need; a failed one stops the scan.
 */
package Dixie;

public class Listserv extends Extension implements Runnable {
	private final void initFields() {
		// Class name handed to addExtension when a create line makes a new list.
		fwdExtension = "Dixie.ListFwd";
		listservHeader = "extension.listserv.";
	}

	dixie log;

	String thisDomain;
	String to;
	String from;
	String letter;
	String data;
	String fwdExtension;
	private String listservHeader;

	/**
	 * Stores the arguments in fields that run reads on a new thread, then returns at once; the
	 * reply is sent from that thread.
	 */
	public void execute(dixie dixieLog, String domain, String recipient, String sender, String letterText, String dataText) {
		log = dixieLog;
		thisDomain = domain;
		to = recipient;
		from = sender;
		letter = letterText;
		data = dataText;
		Thread listener = new Thread(this);
		listener.start();
	}

	public void run() {
		StringBuffer newLetter = new StringBuffer();
		boolean subscribed = false;
		boolean authorized = false;
		StringBuffer newData = null;
		// To is inserted first and From is then inserted ahead of it, so the reply starts with
		// 'From: <list address>', then 'To: <sender>', then the subject and a blank line.
		newLetter.insert(0, new StringBuffer("To: ").append(from).append(cr).toString());
		newLetter.insert(0, new StringBuffer("From: ").append(to).append(cr).toString());
		newLetter.append(new StringBuffer("Subject: Listserv Results (Auto Response)").append(cr).append(cr).toString());
		// An exception from the file, user or forwarding calls ends the scan and is dropped, but
		// the reply below is still sent with the lines gathered so far.
		try {
			// Determine whatever was sent in the letter
			for (int inx = 0; inx < numberOfLines(letter); inx++) {
				// Reread for each line, so a second subscribe in the same letter appends to the
				// file the first one saved.
				String listservData = StringTools.getFile("listserv");
				String thisLine = getLine(letter, inx);
				if (thisLine.startsWith("help")) {
					// help - give the user some help text
					newLetter.append(StringTools.getFile("listserv.hlp"));
				} else if (thisLine.startsWith("user")) {
					// user - Make sure to send authentication before anything
					// else
					if (StringTools.findCommas(argument(thisLine)) == 1) {
						// Only an argument with exactly one comma, e.g. 'admin,pw1', is checked,
						// as name and password; any other argument leaves authorized at its
						// earlier value.
						authorized = log.validUser(StringTools.commaParser(argument(thisLine), 0), StringTools.commaParser(argument(thisLine), 1));
					}
					newLetter.append(new StringBuffer(">").append(argument(thisLine)).append('<').append(cr).toString());
					if (authorized)
						newLetter.append(new StringBuffer("Authorization accepted").append(cr).toString());
					else {
						newLetter.append(new StringBuffer("Authorization denied!").append(cr).toString());
						newLetter.append(new StringBuffer("Remainder of letter will be ignored.").append(cr).toString());
						// Moving the index to the end stops the loop after this line; output from
						// earlier lines is kept.
						inx = numberOfLines(letter);
					}
				} else if (thisLine.startsWith("subscribe")) {
					// subscribe - record the sender under the group in the listserv file
					newLetter.append(new StringBuffer(">").append(getLine(letter, inx)).append(cr).toString());
					newLetter.append(new StringBuffer("You are now subscribed to ").append(argument(thisLine)).append(cr).toString());
					newData = new StringBuffer(listservData);
					newData.append(new StringBuffer().append(argument(thisLine)).append(' ').append(from).append(cr).toString());
					StringTools.saveFile("listserv", newData.toString());
					String welcomeData = StringTools.getFile("subscrib.txt");
					// The welcome letter goes out only when subscrib.txt has text.
					if (welcomeData.length() > 0) {
						new Forwarder(thisDomain, from, to, welcomeData, log, new StringBuffer("Listserv to ").append(from).append("(welcome)").toString(), null, false);
					}
				} else if (thisLine.startsWith("unsubscribe")) {
					// unsubscribe - only reports the result
					newLetter.append(new StringBuffer(">").append(getLine(letter, inx)).append(cr).toString());
					// The file is not changed here; the message follows subscribed, which only a
					// create line earlier in this letter sets.
					if (subscribed)
						newLetter.append(new StringBuffer("You are now unsubscribed from ").append(argument(thisLine)).append(cr).toString());
					else
						newLetter.append(new StringBuffer("Could not unsubscribe you from ").append(argument(thisLine)).append(": no such group.").append(cr).toString());
				} else if (thisLine.startsWith("create")) {
					// create - Create an extension --we must be authorized
					if (authorized) {
						subscribed = false;
						newLetter.append(new StringBuffer(">").append(getLine(letter, inx)).append(cr).toString());
						// A name that already has a user password cannot become a list;
						// subscribed, reset above for each create, records the clash.
						if (!log.getPassword(argument(thisLine)).equals(User.invalidPassword)) {
							newLetter.append(new StringBuffer("Could not create ").append(argument(thisLine)).append(": Already exists in users.").append(cr).toString());
							subscribed = true;
						}
						if (subscribed != true) {
							addExtension(argument(thisLine).trim(), fwdExtension, argument(thisLine));
							newLetter.append(new StringBuffer("Created ").append(argument(thisLine)).append(cr).toString());
						} else {
							newLetter.append(new StringBuffer("Could not create ").append(argument(thisLine)).append(": Already exists.").append(cr).toString());
						}
					} else
						newLetter.append(new StringBuffer("Sorry, need authorization.").append(cr).toString());
				} else if (thisLine.startsWith("remove")) {
					// remove - only reports the result --we must be authorized
					if (authorized) {
						newLetter.append(new StringBuffer(">").append(getLine(letter, inx)).append(cr).toString());
						// Like unsubscribe, the result follows the subscribed flag left by an
						// earlier create line.
						if (subscribed)
							newLetter.append(new StringBuffer("Removed ").append(argument(thisLine)).append(cr).toString());
						else
							newLetter.append(new StringBuffer("Could not remove ").append(argument(thisLine)).append('.').append(cr).toString());
					} else
						newLetter.append(new StringBuffer("Sorry, need authorization.").append(cr).toString());
				}
			}
		} catch (Exception e) {
		}
		// Send reply
		new Forwarder(thisDomain, from, to, newLetter.toString(), log, new StringBuffer("Listserv to ").append(from).toString(), null, false);
	}

	public Listserv(dixie dixieLog) {
		super(dixieLog);
		initFields();
		log = dixieLog;
	}
}
