package Dixie;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * {@link Server} for the web pages: status, web mail and admin.
 */
public class WWWServer extends Server {
  private final String secret = Long.toHexString(new SecureRandom().nextLong()); // this run's own

  /** What the pages' links carry in place of the password: a digest of user, password and this run's secret. */
  public String token(String user, String password) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(
          new StringBuffer(secret).append('/').append(user).append('/').append(password).toString().getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The user is valid and the token is the one its login gave. */
  public boolean validToken(String user, String token) {
    String password = log.getPassword(user);
    return log.validUser(user, password) && token(user, password).equals(token);
  }

  /** As validToken, for a user named in dixiemail.admins (a comma list): only they see the status and admin pages. */
  public boolean validAdmin(String user, String token) {
    return StringTools.commaListHas(log.getInfo("dixiemail.admins"), user) && validToken(user, token);
  }

  public void runServer(Socket localSocket) throws IOException, SocketException {
    BufferedReader from = new BufferedReader(new InputStreamReader(localSocket.getInputStream()));
    OutputStream toBin = localSocket.getOutputStream();
    PrintWriter to = new PrintWriter(new OutputStreamWriter(toBin), true);
    localSocket.setSoTimeout(socketTimeout);

    String request = from.readLine(); // GET /page HTTP/1.0
    debugLog(new StringBuffer("< ").append(request).toString());
    String header = request;
    while (header != null && header.length() > 0) header = from.readLine(); // skip the header lines
    String page = StringTools.charParser(' ', request, 1);

    sendAndDebug(to, "HTTP/1.0 200 OK");
    sendAndDebug(to, "Content-Type: text/html");
    sendAndDebug(to, "");
    if (page.startsWith("/mail")) WWWMail.handleMail(this, page, to, toBin, "/mail");
    else if (page.startsWith("/admin")) WWWAdmin.handleAdmin(this, page, to, toBin, "/admin");
    else if (page.startsWith("/status")) WWWStatus.showStatus(this, page, to, toBin, "/status");
    else sendFile(toBin, "/index.html");
  }

  /** Copies a page file from the folder html of the program's folder. */
  public void sendFile(OutputStream toBin, String name) {
    try (FileInputStream in = new FileInputStream(Admin.getPathname("html" + name))) {
      in.transferTo(toBin);
      toBin.flush();
    } catch (IOException e) {
      debugLog(new StringBuffer("Could not send ").append(name).toString());
    }
  }

  public String getHostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (IOException e) {
      return "localhost";
    }
  }

  public WWWServer(dixie log) {
    this.log = log;
    port = 80;
    serverName = "WWW";
    startServer();
  }
}
