package Dixie;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The client side of SMTP: sends one letter to a server on port 25 as soon as it is made.
 */
public class smtp {
  private static final String cr = "\r\n";
  private boolean accepted = false;
  private String lastAnswer = "";

  /** The letter was accepted by the server. */
  public boolean result(){
    return accepted;
  }

  /** The server's last answer line, or the error's text when no connection was made. */
  public String errorResult(){
    return lastAnswer;
  }

  /** Sends a line (none for the greeting) and reads the answer; true when it is a success. */
  private boolean command(PrintWriter to, BufferedReader from, String line) throws Exception {
    if (line != null) {
      to.print(new StringBuffer().append(line).append(cr).toString());
      to.flush();
    }
    lastAnswer = from.readLine();
    if (lastAnswer == null) lastAnswer = "";
    return lastAnswer.startsWith("2") || lastAnswer.startsWith("3");
  }

  /** Part of the address before '@', the whole when it has none. */
  public static String user(String address){
    return StringTools.charParser('@', address, 0);
  }

  /** Part of the address after '@', "" when it has none. */
  public static String domain(String address){
    return StringTools.charParser('@', address, 1);
  }

  /** The address of "MAIL FROM:<a@b>" or "RCPT TO:<a@b>". */
  public static String wholeUser(String text){
    if (text.indexOf('<') >= 0)
      return StringTools.getStuffBetween(text, "<", ">");
    return text.substring(text.indexOf(':') + 1).trim();
  }

  /** "user" of a routed address "user%host@relay"; the user of a plain one. */
  public static String subnetUser(String address){
    return StringTools.charParser('%', user(address), 0);
  }

  /** "host" of a routed address "user%host@relay"; the domain of a plain one. */
  public static String subnetDomain(String address){
    return user(address).indexOf('%') < 0 ? domain(address) : StringTools.charParser('%', user(address), 1);
  }

  public smtp(String server, String to, String from, String body){
    try (Socket socket = new Socket(server, 25)) {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
      if (command(out, in, null)
          && command(out, in, "HELO " + InetAddress.getLocalHost().getHostName())
          && command(out, in, "MAIL FROM:<" + from + ">")
          && command(out, in, "RCPT TO:<" + to + ">")
          && command(out, in, "DATA")
          && command(out, in, StringTools.dotStuffer(body) + (body.endsWith("\n") ? "" : cr) + ".")) {
        accepted = true;
        out.print("QUIT" + cr);
        out.flush();
      }
    } catch (Exception e) {
      lastAnswer = e.toString();
    }
  }
}
