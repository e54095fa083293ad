/*
 * Runs one POP3 session on each accepted socket. runServer sends a greeting that carries a
 * timestamp, then reads commands line by line and answers with +OK or -ERR through sendAndDebug.
 * USER/PASS or APOP fixes the mailbox name and sets validUser. STAT, UIDL, LIST, DELE, TOP and
 * RETR are served only after that, and they use Letters to find, measure and mark messages. QUIT
 * calls delete on the recipient's first letter and saves Letters; a closed stream or an empty line
 * also ends the loop.
 */
package Dixie;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.zip.CRC32;

public class Pop3Server extends Server {
	void transmitMail(PrintWriter to, String str) throws IOException {
		// The octet count is the body length before dot-stuffing and line-end fixes.
		sendAndDebug(to, new StringBuffer("+OK ").append(str.length()).append(" octets").toString());
		debugLog(new StringBuffer("> ").append(str).toString());
		if (str.startsWith("\r"))
			debugLog("<cr>");
		if (str.startsWith("\n"))
			debugLog("<lf>");
		// Dot-stuffing keeps a body line that starts with '.' from being read as the terminator.
		to.print(StringTools.dotStuffer(str));
		// The final '.' line must start on a new line, so a missing CRLF is added first.
		if (!str.endsWith(cr))
			to.print(cr);
		to.print(new StringBuffer(".").append(cr).toString());
		to.flush();
	}

	void result(PrintWriter to, boolean res) throws IOException {
		if (res)
			sendAndDebug(to, "+OK");
		else
			sendAndDebug(to, "-ERR Try Again");
	}

	/**
	 * The first word of the argument is the message number; for 'retr 3', message 3 is fetched. A
	 * null argument returns null with no reply, a missing letter sends -ERR, and a non-numeric
	 * number throws, which ends the session.
	 */
	Letters locateLetter(PrintWriter to, String recipient, String argument) throws IOException {
		Letters tempLtrs;
		if (argument == null)
			return null;
		tempLtrs = Letters.locateLetter(recipient, Integer.parseInt(StringTools.firstWord(argument)));
		if (tempLtrs == null)
			result(to, false);
		return tempLtrs;
	}

	/**
	 * Joins the CRC32 of each character's low byte and the string's hashCode, both in unpadded
	 * hex, so the length of the id can vary.
	 */
	String uid(String text) {
		int i = 0;
		CRC32 crc = new CRC32();
		crc.reset();
		for (; i < text.length(); i++) {
			crc.update(text.charAt(i));
		}
		return new StringBuffer().append(Long.toHexString(crc.getValue())).append(Integer.toHexString(text.hashCode())).toString();
	}

	public void runServer(Socket localSocket) throws IOException, SocketException {
		PrintWriter to;
		BufferedReader from;
		String recipient = "nobody";
		boolean validUser = false;
		String httpText;
		String command;
		String argument;
		String passStuff;
		boolean working = true;
		String portName = "none";
		from = new BufferedReader(new InputStreamReader(localSocket.getInputStream()));
		to = new PrintWriter(new OutputStreamWriter(localSocket.getOutputStream()), true);
		// An idle client makes readLine throw after socketTimeout milliseconds, which ends the
		// session in Server.run.
		localSocket.setSoTimeout(socketTimeout);
		portName = localSocket.getInetAddress().toString();
		if (monitorConnect)
			log.write(new StringBuffer().append(serverName).append(": ").append(portName).append(" connected").toString());
		else
			debugLog(new StringBuffer().append(serverName).append(": ").append(portName).append(" connected").toString());
		// This bracketed timestamp goes out in the greeting and is also the prefix APOP hashes
		// with the stored password.
		passStuff = new StringBuffer("<").append(new Date().toString()).append('@').append(InetAddress.getLocalHost().toString()).append('>').toString();
		sendAndDebug(to, new StringBuffer("+OK ").append(InetAddress.getLocalHost().toString()).append(' ').append(passStuff).toString());
		while (working) {
			if ((httpText = from.readLine()) == null) // the client closed the connection
				break;
			// The whole line is lowercased, so the name and password passed to validUser are
			// lowercase too.
			httpText = httpText.toLowerCase();
			// An empty line still passes through the dispatch below as an empty command; the loop
			// ends afterwards.
			if (httpText.length() == 0)
				working = false;
			debugLog(httpText);
			command = StringTools.firstWord(httpText).toLowerCase();
			argument = StringTools.notFirstWord(httpText).toLowerCase();
			Letters tempLtrs;
			int inx, tLength;
			// USER always answers +OK and clears any earlier login; PASS then checks the password
			// against this name.
			if (command.equals("user")) {
				result(to, true);
				recipient = argument;
				validUser = false;
			} else if (command.equals("pass")) {
				if (log.validUser(recipient, argument)) {
					result(to, true);
					validUser = true;
				} else {
					result(to, false);
					log.write(new StringBuffer().append(serverName).append(": Illegal user: ").append(recipient).toString());
				}
			} else if (command.equals("apop")) {
				String totalPass;
				MessageDigest md5;
				String localMD5;
				String clientMD5;
				recipient = StringTools.firstWord(argument);
				validUser = false;
				// APOP digest input is the greeting timestamp followed by the stored password.
				totalPass = new StringBuffer().append(passStuff).append(log.getPassword(recipient)).toString();
				try {
					md5 = MessageDigest.getInstance("MD5");
					byte[] digestBytes = md5.digest(totalPass.getBytes("US-ASCII"));
					StringBuffer digest = new StringBuffer();
					for (int i = 0; i < digestBytes.length; i++) {
						int value = digestBytes[i];
						// Java bytes are signed, so -1 becomes 255 and prints as 'ff'; values
						// under 16 get a leading zero, giving 10 as '0a'.
						if (value < 0)
							value += 256;
						// each byte as two hex digits
						if (value < 16)
							digest.append('0');
						digest.append(Integer.toHexString(value));
					}
					localMD5 = digest.toString().toLowerCase();
					// The client's digest is the second word of the APOP argument.
					clientMD5 = StringTools.notFirstWord(argument).toLowerCase();
					if (localMD5.equals(clientMD5)) {
						result(to, true);
						validUser = true;
					} else {
						result(to, false);
						log.write(new StringBuffer().append(serverName).append(": Illegal user: ").append(recipient).append(' ').append(argument).toString());
						log.write(new StringBuffer().append(serverName).append(": apop recipient: '").append(recipient).append('\'').toString());
						log.write(new StringBuffer().append(serverName).append(": apop localMD5: '").append(localMD5).append('\'').toString());
						log.write(new StringBuffer().append(serverName).append(": apop clientMD5: '").append(clientMD5).append('\'').toString());
					}
				} catch (NoSuchAlgorithmException e) {
					System.err.println("MD5 algorithm not found, falling back to plain authentication");
				}
			} else if (command.equals("last")) {
				// LAST is always answered with 0.
				sendAndDebug(to, "+OK 0");
			} else if (command.equals("rset")) {
				Letters.unmarkDelete(recipient);
				result(to, true);
			} else if (command.equals("quit")) {
				result(to, true);
				if ((tempLtrs = Letters.first(recipient)) != null)
					tempLtrs.delete(recipient);
				Letters.save();
				working = false;
			} else if (command.equals("noop")) {
				result(to, true);
			} else if (validUser) {
				if (command.equals("stat")) {
					tempLtrs = Letters.first(recipient);
					tLength = 0;
					while (tempLtrs != null) {
						tLength += tempLtrs.getBody(true).length();
						tempLtrs = tempLtrs.nextLetter(recipient);
					}
					// Reports the letter count and the summed lengths of getBody(true), the same
					// lengths LIST gives per message.
					sendAndDebug(to, new StringBuffer("+OK ").append(Letters.number(recipient)).append(' ').append(tLength).append(" messages/octets").toString());
				} else if (command.equals("uidl")) {
					// Only the bare command lists every id; with an argument, the single message
					// named by that number is reported.
					if (httpText.equals("uidl")) {
						result(to, true);
						tempLtrs = Letters.first(recipient);
						inx = 1;
						while (tempLtrs != null) {
							sendAndDebug(to, new StringBuffer().append(inx).append(' ').append(tempLtrs.uid).toString());
							tempLtrs = tempLtrs.nextLetter(recipient);
							inx++;
						}
						sendAndDebug(to, ".");
					} else
						sendAndDebug(to, new StringBuffer("+OK ").append(argument).append(' ').append(Letters.messageNumber(recipient, Integer.parseInt(argument)).uid).toString());
				} else if (command.equals("list")) {
					if (httpText.equals("list")) {
						result(to, true);
						tempLtrs = Letters.first(recipient);
						inx = 1;
						while (tempLtrs != null) {
							sendAndDebug(to, new StringBuffer().append(inx).append(' ').append(tempLtrs.getBody(true).length()).toString());
							tempLtrs = tempLtrs.nextLetter(recipient);
							inx++;
						}
						sendAndDebug(to, ".");
					} else {
						tempLtrs = locateLetter(to, recipient, argument);
						if (tempLtrs != null)
							sendAndDebug(to, new StringBuffer("+OK ").append(argument).append(' ').append(tempLtrs.getBody(true).length()).toString());
					}
				} else if (command.equals("dele")) {
					tempLtrs = locateLetter(to, recipient, argument);
					if (tempLtrs != null) {
						tempLtrs.markDelete();
						result(to, true);
					}
				} else if (command.equals("top")) {
					tempLtrs = locateLetter(to, recipient, argument);
					if (tempLtrs != null)
						transmitMail(to, tempLtrs.top(Integer.parseInt(StringTools.notFirstWord(argument))));
				} else if (command.equals("retr")) {
					tempLtrs = locateLetter(to, recipient, argument);
					if (tempLtrs != null)
						transmitMail(to, tempLtrs.getBody(true));
				} else {
					log.write(new StringBuffer().append(serverName).append(": ").append(portName).append(' ').append(recipient).append(" tried: ").append(httpText).toString());
					result(to, false);
				}
			} else {
				log.write(new StringBuffer().append(serverName).append(": ").append(recipient).append(" tried: ").append(httpText).toString());
				result(to, false);
			}
		}
	}

	public Pop3Server(dixie log) {
		// Port 110 is the standard POP3 port.
		this(log, 110);
	}

	public Pop3Server(dixie dixieLog, int portNum) {
		log = dixieLog;
		port = portNum;
		serverName = "Pop3";
		// startServer does anything only while stopped is true, which Server's constructor sets.
		startServer();
	}
}
