package Dixie;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;

/**
 *
 * SMTP server for Dixie.
 *
 *
 */
public class SmtpServer extends Server
{
  /**
   * Shared by every SmtpServer instance. It is compared with Thread.activeCount() when a client
   * connects, so it limits all live threads in the group, not only mail sessions.
   */
  static int maxMailServers = 10; //increase or decrease this number
                                  //to allow more or fewer simultaneous
                                  // connections to the email server.

  Config config;

  int getMaxMailServers() {return maxMailServers;}
  /**
   * This takes effect for connections accepted afterwards, because the limit is checked only at
   * connect time.
   */
  void setMaxMailServers(int newMax)
  {
   maxMailServers = newMax;
   log.write(serverName + ": " + "New maximum # mail servers: " + newMax);
  }

  /**
   * Loads the class named in info.extension, builds it with log and hands it the letter. It
   * returns true only when both construction and execute finish without an exception. Any failure,
   * including a missing class or one that is not an Extension, is logged and gives false.
   */
  boolean runExtension(User info, String letterText, String returnAddress)
  {
    boolean extensionRun = false;
    try {
      //init for extension class
      Class parmClass[] = new Class[1];
      // getConstructor matches parameter types exactly, so the extension needs a public
      // constructor whose one parameter is declared as log's runtime class.
      parmClass[0] = log.getClass(); //constructor in extension needs
                                    //only a 'dixie' reference
      Constructor xclass = Class.forName(info.extension).getConstructor(
                                                                parmClass);
      Object temp[] = { log };
      Extension runFunct = (Extension)xclass.newInstance(temp);
      //run extension
      runFunct.execute(log, thisDomain, info.userName, returnAddress,
                                                      letterText, info.parameter);
      extensionRun = true;//we successfully loaded and ran the extension
    }
    catch (Exception e) { // any trouble here means no dice.
      log.write(serverName + ": Extension " + info.extension + " failed: " + e);
    }
    return extensionRun;
  }

  public void runServer(Socket localSocket) throws IOException, SocketException
  {
    boolean          working = true;
    int              numberOfRecipients = 0;
    // At most 30 RCPT commands are accepted per message. Any more get 452 until RSET or DATA
    // clears the count.
    int              maxRecipients = 30;
    String[]         recipient = new String[maxRecipients];
    String           returnTo = "nobody";
    String headerAttach =  " - " +
                           config.versionString + ' ' +
                           config.homepageString +
                           cr;

    Letters letters = Letters.getLetters();
    BufferedReader from = new BufferedReader(new InputStreamReader(
                                               localSocket.getInputStream()));
    PrintWriter to = new PrintWriter(
                         new OutputStreamWriter(localSocket.getOutputStream()),
                         true);


    localSocket.setSoTimeout(socketTimeout);

    String portName = localSocket.getInetAddress().toString();
    InetAddress client = localSocket.getInetAddress();
    //only this machine and its local network may send mail on to other servers
    boolean relayAllowed = client.isLoopbackAddress() || client.isSiteLocalAddress() ||
                           NetworkInterface.getByInetAddress(client) != null;
    String thisServerName = InetAddress.getLocalHost().toString();

    // This is built once per connection and put in front of each message at DATA, so every
    // delivered copy starts with this Received line.
    StringBuffer header = new StringBuffer("Received: " +
                                           "from " + thisServerName +
                                           headerAttach);

    if (monitorConnect)
        log.write(serverName + ": " + portName + " connected");
    else
    {
        debugLog(serverName + ": " + portName);
        debugLog(serverName + ": " + thisServerName);
    }

    // Checked once, before the greeting. A refused client gets 421 and the command loop never
    // runs.
    if (Thread.activeCount() > maxMailServers)
    {
      sendAndDebug(to, "421 Too many connections - try later.");
      log.write(serverName + ": " + portName + " too many connections");
      working = false;
    }
    else
    sendAndDebug(to, "220 Welcome!");

    while (working) {
      String httpText = from.readLine();
      if (httpText == null) break;  // the client closed the connection
      // An empty line still goes through the command checks below before the loop stops. It gets
      // no reply because its first word is empty.
      if (httpText.length() == 0) working = false;  // an empty line ends
                                                    // the session.
      debugLog("< " + httpText);

      // pull commands apart
      String command = StringTools.firstWord(httpText).toLowerCase();
      // The argument is lowercased, so returnTo and the relay check see lowercased addresses.
      String argument = StringTools.notFirstWord(httpText).toLowerCase();
      String okResponse = "250 ok: " + httpText;

      if (command.equals("helo") ||
          command.equals("noop") )
        sendAndDebug(to, okResponse);
      else if (command.equals("rset"))  //reset the system
      {
        sendAndDebug(to, okResponse);
        // Only the recipient count is cleared; returnTo keeps the last MAIL value.
        numberOfRecipients = 0;
      }
      else if (command.equals("quit"))
      {
        sendAndDebug(to, "221 ok, later dude: " + httpText);
        working = false;
      }
      else if (command.equals("mail"))  //from:<email address>
      {
        sendAndDebug(to, okResponse);
        // This is not reset after DATA, so later messages on this connection reuse it until
        // another MAIL arrives.
        returnTo = smtp.wholeUser(argument);
      }
      else if (command.equals("rcpt")) //to:<email address>
      {
        // Clients outside this machine and its local network may only name a domain that
        // thisDomain starts with or that is listed in ServedDomains. Anything else gets 550.
        String rcptDomain = smtp.domain(smtp.wholeUser(argument));
        if (numberOfRecipients >= maxRecipients)
          sendAndDebug(to, "452 Too many recipients");
        else if (!relayAllowed && !thisDomain.startsWith(rcptDomain) &&
                 !StringTools.commaListHas(config.ServedDomains.toLowerCase(), rcptDomain))
          sendAndDebug(to, "550 Relaying denied: " + httpText);
        else
        {
          sendAndDebug(to, okResponse);
          // Parsed from the raw line rather than the argument, so the stored address keeps the
          // client's case. Delivery lowercases domains when it compares them.
          recipient[numberOfRecipients++] = smtp.wholeUser(httpText);
        }
      }
      else if (command.equals("data"))
      {
        sendAndDebug(to, "354 Enter your mail.");
        boolean loading = true;
        StringBuffer text = new StringBuffer();
        while (loading)
        {
          httpText = from.readLine();
          debugLog("< " + httpText);
          // A lone "." ends the text. One leading dot is removed from every other line, so "..x"
          // is stored as ".x".
          if (httpText.equals("."))  //a lone dot ends the mail
          {
            loading = false;
          }
          else text.append((httpText.startsWith(".") ? httpText.substring(1) :
                            httpText) + cr); //else add to mail, less a doubled dot
        }
        sendAndDebug(to, okResponse);

        // The header is inserted after reading, so dot removal never touches it.
        text.insert(0, header.toString());

        //deliver mail
        for (int inx = 0; inx < numberOfRecipients; inx++)
        {
          String recipientName = smtp.user(recipient[inx]);
          String recipientDomain = smtp.domain(recipient[inx]);
          boolean localMail = false;

          //dixie prefixes a piece of the mailservers domain name
          //if anything is, this is and thus will pick up its own
          //mail..
          if ( thisDomain.toLowerCase().startsWith(
                recipientDomain.toLowerCase())) localMail = true;

          // findCommas gives the comma count, so "a.org,b.org" (one comma) checks indexes 0 and 1.
          // The loop stops as soon as localMail is set.
          for (int iny = 0;
               (iny <= StringTools.findCommas(config.ServedDomains)) &&
               !localMail;
               iny++)
          {
            String oneServedDomain =
                     StringTools.commaParser(config.ServedDomains,
                                             iny).toLowerCase();

            // When ServedDomains equals log's null property it never matches, whatever its text.
            if (recipientDomain.toLowerCase().equals(oneServedDomain) &&
                   !config.ServedDomains.equals(log.getNullProperty())
               )
            localMail = true;  //they think they can just shove any domain
                               //down our throats..  nope, has to be in
                               // our list..
            // NOTE **************************** TODO ************
            // process aliases here.
          } // recipient domain loop

          if (localMail)
          {
            User info = log.getUser(recipientName);
            // Entries with an extension are handed to it. If it fails, the letter is stored for
            // the user unless the extension equals log's null property, in which case nothing is
            // stored.
            if (!info.extension.equals(User.invalidExtension)) //run module is given
            {
              if (runExtension(info, text.toString(), returnTo))
                debugLog("Executed extension: " + info.extension);
              else if (!info.extension.equals(log.getNullProperty()))
                Letters.add(recipientName, ".", text.toString()); //kept, not lost
            }
            else
            {
              Letters.add(recipientName, ".", text.toString());
              Letters.save();
              debugLog("Delivered to:" + recipientName);
            }
          }
          else
          {
            //we have an outgoing server..
            debugLog(serverName + ": Forwarding to " +
                             config.OutgoingServer);
            // Each non-local recipient gets its own Forwarder through config.OutgoingServer, with
            // returnTo as the sender.
            new Forwarder(config.OutgoingServer,
                          recipient[inx], returnTo, text.toString(),
                          log, "Outbound to " + recipientDomain,
                          letters, true);
          }
        }
        // Clears the recipients so the next message in this session needs new RCPT commands.
        numberOfRecipients = 0;
      }
      else if (!StringTools.firstWord(httpText).equals(""))
      {
        //this is a no-response condition.  We will no respond if this is
        //blank.
        debugLog(serverName + ": !" + portName + ": " + httpText);
        // Lines whose first word is empty get no reply at all.
        sendAndDebug(to, "502 Command not implemented");
      }
    }
  }

  /**
   * 25 is the standard SMTP port.
   */
  public SmtpServer(dixie logx) { this(logx, 25); }

  public SmtpServer(dixie logx, int portx)
  {
   // These fields are assigned before startServer, because runServer reads log, config and
   // serverName.
   log = logx;
   port = portx;
   serverName = "Smtp";
   config = logx.configuration;
   startServer();
  }
}
