/*
 * Serves the web interface's administrator status page. It splits the request path into page,
 * user, password and data segments. A login form post has its password turned into a token by the
 * WWW server. When validAdmin accepts the user and token, the named action is applied to the dixie
 * instance. The page is then rendered as header file, status text, host details, action forms and
 * footer file. Every form URL carries the user and token, so each follow-up request is checked
 * again.
 */
package Dixie;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class WWWStatus {

	/**
	 * Names of the actions read from the page segment and written into the form URLs below, so
	 * each form's target matches one branch of the dispatch; valueName is the query field the text
	 * inputs submit.
	 */
	private static final String valueName = "value";
	private static final String loginAction = "login";
	private static final String userName = "user";
	private static final String passName = "password";
	private static final String setSMTP = "setsmtp";
	private static final String setServed = "setserved";
	private static final String showWindow = "showwin";
	private static final String startSmtp = "startSmtp";
	private static final String stopSmtp = "stopSmtp";
	private static final String startPop3 = "startPop3";
	private static final String stopPop3 = "stopPop3";
	private static final String startPass = "startPass";
	private static final String stopPass = "stopPass";
	private static final String stopWWW = "stopWWW";

	public static void showStatus(WWWServer www, String requestedPage, PrintWriter to, OutputStream toBin, String statusHome) {
		String page;
		String user;
		String pass;
		String data;
		String userURL;
		int inx = 0; // For increment purposes only.
		dixie log = www.log;

		// Extract relevant information.
		page = StringTools.charParser('/', requestedPage, 2); // Get the page being displayed.
		// The forms below post to statusHome/action/user/token/ with method get, so the browser's
		// query string lands after the last slash and is read from the data segment.
		user = StringTools.charParser('/', requestedPage, 3);
		pass = StringTools.charParser('/', requestedPage, 4);
		data = StringTools.charParser('/', requestedPage, 5);

		// A login post puts the whole form query in the user segment, so it is moved into data and
		// split into the user name and password fields.
		if(page.equals(loginAction)) { // Logging in.
			data = user;
			user = StringTools.getStuffBetween(data, userName + '=', "&");
			// The URL-decoded password is exchanged for a token at once, so from here on pass
			// holds that token rather than the password itself.
			pass = www.token(user, StringTools.urlDecoder(StringTools.getStuffBetween(data, passName + '=', "&")));
		}

		// Make user/token part of URL for status URLs.
		userURL = new StringBuffer("/").append(user).append('/').append(pass).append('/').toString();

		// Actions run only after validation; any page value matching none of the names, such as a
		// plain status view, changes nothing and just renders the current state.
		if(www.validAdmin(user, pass)) { // Valid administrator - show real data.
			// Take action if requested.
			if(page.equals(setSMTP))
				log.setOutgoingSMTP(StringTools.getStuffBetween(data, valueName + "=", "&"));
			else if(page.equals(setServed))
				log.setServedDomains(StringTools.urlDecoder(StringTools.getStuffBetween(data, valueName + "=", "&")));
			else if(page.equals(showWindow))
				log.showMainWindow(true);
			else if(page.equals(startSmtp))
				log.setActive(dixie.DM_SMTP, true);
			else if(page.equals(startPop3))
				log.setActive(dixie.DM_POP3, true);
			else if(page.equals(startPass))
				log.setActive(dixie.DM_PASS, true);
			else if(page.equals(stopSmtp))
				log.setActive(dixie.DM_SMTP, false);
			else if(page.equals(stopPop3))
				log.setActive(dixie.DM_POP3, false);
			else if(page.equals(stopPass))
				log.setActive(dixie.DM_PASS, false);
			else if(page.equals(stopWWW))
				log.setActive(dixie.DM_WWW, false);

			www.sendFile(toBin, "/stdhdr.html");
			// The configured server and domain values are HTML-encoded because they are whatever
			// an administrator last typed into the forms below.
			www.sendAndDebug(to, new StringBuffer("Version: ").append(log.getVersionString()).append("<br>Author: ").append(log.getAuthorString()).append("<br>Outgoing SMTP: ").append(StringTools.htmlEncoder(log.configuration.OutgoingServer)).append("<br>SMTP Max Servers: ").append(log.mailTask.getMaxMailServers()).append("<br>SMTP Served Domains: ").append(StringTools.htmlEncoder(log.configuration.ServedDomains)).append("<br>DixieMail Homepage: <a href=\"").append(log.getHomepageString()).append("\">").append(log.getHomepageString()).append("</a><br>").toString());
			try {
				InetAddress localHost = InetAddress.getLocalHost();
				www.sendAndDebug(to, new StringBuffer("Location: ").append(localHost.getHostAddress()).append("<br>Names:<ul><li>").append(localHost.getHostName()).append("</li>").toString());
				try {
					// Walks the addresses returned for the host's own address by index until the
					// index passes the array's end; the resulting ArrayIndexOutOfBoundsException
					// is the only way out and closes the list.
					while(true)
						www.sendAndDebug(to, new StringBuffer("<li>").append(InetAddress.getAllByName(localHost.getHostAddress())[inx++]).append("</li>").toString());
				} catch(ArrayIndexOutOfBoundsException arrayex) {
					www.sendAndDebug(to, "</ul>");
				}
			} catch(UnknownHostException uh) {
				www.sendAndDebug(to, "Note: Could not get local host information<br>");
			}
			// WWW has a stop form but no start form, since a stopped WWW server cannot receive the
			// request that would restart it.
			www.sendAndDebug(to, new StringBuffer("<form action=\"").append(statusHome).append("/").append(setSMTP).append(userURL).append("\" method=\"get\"><LABEL for=\"user\">Outgoing SMTP:</LABEL><INPUT type=\"text\" name=\"value\"><INPUT type=\"submit\" value=\"Set\"></form>").append("<form action=\"").append(statusHome).append("/").append(setServed).append(userURL).append("\" method=\"get\"><LABEL for=\"user\">Served Domains (Separated by commas):</LABEL><INPUT type=\"text\" name=\"value\"><INPUT type=\"submit\" value=\"Set\"></form>").append("<form action=\"").append(statusHome).append("/").append(showWindow).append(userURL).append("\" method=\"get\"><INPUT type=\"submit\" value=\"Show Server Window\"></form>").append("<TABLE CELLSPACING=0 BORDER CELLPADDING=0 WIDTH=\"100%\"><TR><TD WIDTH=\"33%\">SMTP Server Active: ").append(log.getActive(dixie.DM_SMTP)).append("</td><TD WIDTH=\"33%\"><form action=\"").append(statusHome).append("/").append(stopSmtp).append(userURL).append("\" method=\"get\"><INPUT type=\"submit\" value=\"Stop SMTP\"></form></TD>").append("<TD WIDTH=\"33%\"><form action=\"").append(statusHome).append("/").append(startSmtp).append(userURL).append("\" method=\"get\"><INPUT type=\"submit\" value=\"Start SMTP\"></form></td></tr><tr>").append("<TD WIDTH=\"33%\">POP3 Server Active: ").append(log.getActive(dixie.DM_POP3)).append("</td></TD><TD WIDTH=\"33%\"><form action=\"").append(statusHome).append("/").append(stopPop3).append(userURL).append("\" method=\"get\"><INPUT type=\"submit\" value=\"Stop POP3\"></form></TD>").append("<TD WIDTH=\"33%\"><form action=\"").append(statusHome).append("/").append(startPop3).append(userURL).append("\" method=\"get\"><INPUT type=\"submit\" value=\"Start POP3\"></form></td></tr><tr>").append("<TD WIDTH=\"33%\">Pass Server Active: ").append(log.getActive(dixie.DM_PASS)).append("</td><TD WIDTH=\"33%\"><form action=\"").append(statusHome).append("/").append(stopPass).append(userURL).append("\" method=\"get\"><INPUT type=\"submit\" value=\"Stop Pass\"></form></TD>").append("<TD WIDTH=\"33%\"><form action=\"").append(statusHome).append("/").append(startPass).append(userURL).append("\" method=\"get\"><INPUT type=\"submit\" value=\"Start Pass\"></form></td></tr><tr>").append("<TD WIDTH=\"33%\">WWW Server Active: ").append(log.getActive(dixie.DM_WWW)).append("</td></TD><TD WIDTH=\"33%\"><form action=\"").append(statusHome).append("/").append(stopWWW).append(userURL).append("\" method=\"get\"><INPUT type=\"submit\" value=\"Stop WWW\"></form></td><TD WIDTH=\"33%\">Once stopped, WWW cannot be restarted via the web interface.</TD></TABLE>").toString());

			www.sendFile(toBin, "/stdend.html");
		} else if(user.length() != 0) // Invalid user.
			www.sendFile(toBin, "/index.html");
		else { // This should display the login page.
			// An empty user segment means no login was attempted, so the login form is sent; a
			// non-empty user that failed validation gets index.html instead, without the footer.
			www.sendFile(toBin, "/login.html");
			www.sendFile(toBin, "/stdend.html");
		}

	}

}
