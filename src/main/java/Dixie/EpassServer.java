/*
 * Runs a line-based password-change conversation on port 106. After the greeting, each line read
 * is answered with "250 ok" and then parsed. "user" and "pass" store the lowercased argument, and
 * "newpass" changes the password through dixie only when the stored pair passes validUser. The
 * loop ends when the client closes the stream or sends an empty line.
 */
package Dixie;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;

/**
 * {@link Server} that listens for 'epass' traffic and responds accordingly.<br>
 *
 */
public class EpassServer extends Server {
  public void runServer(Socket localSocket) throws IOException, SocketException {
    // The "." values stay in place until user and pass arrive, so a newpass sent first is checked
    // against them.
    String userName=".";
    String oldPass=".";
    boolean working=true;

    BufferedReader from = new BufferedReader(new InputStreamReader(localSocket.getInputStream()));
    PrintWriter to = new PrintWriter(new OutputStreamWriter(localSocket.getOutputStream()),true);
    localSocket.setSoTimeout(socketTimeout);
    if (monitorConnect) log.write(new StringBuffer().append(serverName).append(": ").append(localSocket.getInetAddress().toString()).append(" connected").toString());
    sendAndDebug(to,"220 EPass Server OK!");
    while (working){
      String httpText=from.readLine();
      if (httpText==null) break; //the client closed the connection
      // The acknowledgement goes out before parsing, so it is the same for unknown commands and
      // for rejected password changes.
      sendAndDebug(to,"250 ok");
      // An empty line still passes through parsing below; the loop stops only after this
      // iteration.
      if (httpText.length()==0) working=false;

      /*Parse arguments*/
      String command=StringTools.firstWord(httpText).toLowerCase();
      String argument=StringTools.notFirstWord(httpText).toLowerCase();

      /*Read valid commands*/
      if (command.equals("user")){
        userName=argument;
      }
      else if (command.equals("pass")){
        oldPass=argument;
      }
      else if (command.equals("newpass")){
        // Checks the most recent user and pass values, so repeating either command replaces the
        // earlier one.
        if (log.validUser(userName,oldPass)){
          log.write(new StringBuffer().append(serverName).append(": User ").append(userName).append(" changed password").toString());
          log.changePassword(userName,argument);
        }
        else log.write(new StringBuffer().append(serverName).append(": User ").append(userName).append(" tried to changed password").toString());
      }
    }
  }

  public EpassServer(dixie log)
  {
    this.log=log;
    port=106;
    serverName="Epass";
    startServer();
  }
}
