/*
 * Serves the web mail pages. It reads the action, user, token and letter number from
 * slash-separated fields of the path, checks the token with validToken, and handles sending, the
 * compose form and deletion before drawing the navigation links. For show, send, login and delete
 * it then prints one letter when the number names an existing one, or otherwise the letter count
 * and the list of subjects. Sending builds an smtp message from the form's query string in
 * processLetter.
 */
package Dixie;

import java.io.OutputStream;
import java.io.PrintWriter;

public class WWWMail
{
  static final String showAction  = "show";
  static final String createAction = "create";
  static final String deleteAction = "delete";
  static final String loginAction = "login";
  static final String subjectName = "subject";
  static final String bodyName = "body";
  static final String sendAction = "send";
  static final String passName = "password";
  static final String userName = "user";

  public static void handleMail( WWWServer www, String requestedPage,
                                 PrintWriter to, OutputStream toBin,
                                 String mailHome )
  {
    dixie          log = www.log;
    String tempLtrs = "";
    String userURL = "";
    Letters letters = Letters.getLetters();
    String page = StringTools.charParser('/', requestedPage, 2);
    String user = StringTools.charParser('/', requestedPage, 3);
    String pass = StringTools.charParser('/', requestedPage, 4);
    String data = StringTools.charParser('/', requestedPage, 5);
    // Letter numbers start at 1; a number of 0 selects the subject list rather than one letter.
    int num = StringTools.getIntegerValue(data);

    //the login form sends its fields as a query string in the user segment
    if (page.equals(loginAction))
    {
      data = user;
      user = StringTools.getStuffBetween(data, userName+"=", "&");
      // As on the admin page, the login query string sits in the user field, and the decoded
      // password is swapped for a token.
      pass = www.token(user, StringTools.urlDecoder(StringTools.getStuffBetween(data, passName+"=", "&")));
    }


    userURL = '/' + user + '/' + pass + '/'; //the token, not the password
    if (www.validToken(user, pass))
    {
      www.sendFile(toBin, "/stdhdr.html");

      if (page.equals(sendAction))
      {
        String fullUser = user;
        // A bare name gets the server's host name appended, so bob becomes bob@ followed by
        // getHostName(). A name that already contains '@' is used as it is.
        if (user.indexOf('@') == -1)
        fullUser = user + '@' + www.getHostName();

        smtp mail = processLetter(www, to, data, fullUser);
        // The error text from smtp is HTML-escaped before it is written into the page.
        www.sendAndDebug(to, mail.result() ? "Message sent!" : "Message not sent: " + StringTools.htmlEncoder(mail.errorResult()));
      } else if (page.equals(createAction))
      {
        // The compose form submits by GET to the send action with the token in its path, so its
        // to, subject and body fields come back in the data field that processLetter parses.
        www.sendAndDebug(to,
               "<form name=\"query\" action=\"" +
               "/mail/" + sendAction + userURL + "\" method=\"get\">");

        www.sendAndDebug(to,
               "<LABEL for=\"to\">To:</LABEL>" +
               "<INPUT type=\"text\" name=\"to\"><br>" +
               "<LABEL for=\"subject\">Subject:</LABEL>" +
               "<INPUT type=\"text\" name=\"subject\"><br>" +
               "<LABEL for=\"body\">Message:</LABEL>" +
               "<textarea rows=\"20\" cols=\"70\" name =\"body\"></textarea><br>" +
               "<INPUT type=\"submit\" value=\"Send\"></form>");
      } else if (page.equals(deleteAction))
      {
        Letters tempLtr = Letters.locateLetter(user, num);
        if (tempLtr != null)
        {
          // The letter is marked and then removed from this user's store; a number that names no
          // letter is ignored.
          tempLtr.markDelete();
          tempLtr.delete(user);
        }
        num = 0; // show main menu
      }

      if (!page.equals(createAction))
      {
        www.sendAndDebug(to,
               "<a href=\"/mail/" + createAction + userURL +
               "\">Create and send Letter</a><br>");
      }

      www.sendAndDebug(to,
               "<a href=\"/mail/" +showAction + userURL +
               "\">Main Menu</a><br>");

      if (page.equals(showAction) || page.equals(sendAction) || page.equals(loginAction) || page.equals(deleteAction)) // show a letter or the list
      {
        // A number that matches no letter falls through to the subject list instead of producing
        // an error.
        if (num != 0 && Letters.locateLetter(user, num) != null) // prints letter num.
        {
          www.sendAndDebug(to, "<hr>");
          tempLtrs = Letters.locateLetter(user, num).getBody(true);
          StringBuffer buf = new StringBuffer();

          // For example, a<b followed by a newline comes out as a&lt;b<br>.
          for (int inx = 0; inx < tempLtrs.length(); inx++)
          {
            // reformat \n to <br> tag, escape markup characters.
            char ch = tempLtrs.charAt(inx);
            if (ch == '\n')
            buf.append("<br>");
            else
            {
              if (ch == '<') buf.append("&lt;");
              else if (ch == '>') buf.append("&gt;");
              else if (ch == '&') buf.append("&amp;");
              else buf.append(ch);
            }
          }

          //print the small letter..
          www.sendAndDebug(to, buf.toString() +
                   "<br><hr><a href=\"/mail/" + deleteAction + userURL +
                   num + "\">Delete this letter</a>");
        } else
        {
          // all other pages
          www.sendAndDebug(to,
                 "You have: " + Letters.number(user) + " letters.<br><hr>");
          showSubjects(letters, www, to, user, userURL);
        }
      }

      www.sendFile(toBin, "/stdend.html");
    } else if (user.length() != 0) //they tried to login..
             {
               www.sendFile(toBin, "/index.html");
             } else
               {
                 //user is empty
                 www.sendFile(toBin, "/login.html");
                 www.sendFile(toBin, "/stdend.html");
               }
  }

  /**
   * Takes the to, body and subject values from the query string and URL-decodes them. It then
   * builds a message whose header lines are followed by a blank line and then the body. The smtp
   * object is returned so the caller can read its result and error text.
   */
  static smtp processLetter(WWWServer www, PrintWriter to,
                            String data, String from )
  {
    String recipient = StringTools.getStuffBetween(data, "to=", "&");
    String body = StringTools.getStuffBetween(data, bodyName+"=", "&");
    String subject = StringTools.getStuffBetween(data, subjectName+"=", "&");

    recipient = StringTools.urlDecoder(recipient).replaceAll("[\r\n]+", " "); //one header line each
    body = StringTools.urlDecoder(body);
    subject = StringTools.urlDecoder(subject).replaceAll("[\r\n]+", " ");

    return new smtp(www.getHostName(),
             recipient, from,
             "To: " + recipient + www.cr +
             "From: " + from + www.cr +
             "Subject: " + subject + www.cr + www.cr +
             body);
  }

  static void showSubjects(Letters letters, WWWServer www,
                           PrintWriter to, String user,
                           String userURL )
  {
    // Letters are numbered from 1 to Letters.number(user), matching the num field that show and
    // delete expect. A <br> goes between entries but not after the last one.
    for (int inx = 0; inx < Letters.number(user); inx ++)
    {
      int ltr = inx + 1;
      www.sendAndDebug(to, "<a href=\"/mail/" +
                           showAction + userURL + ltr + "\">Letter " +
                           ltr + ' ');
      //go get the subject from the letter.
      www.sendAndDebug(to, ":  " + StringTools.htmlEncoder(Letters.locateLetter(user, ltr).
                                          findLineStartingWith("Subject")));

      www.sendAndDebug(to,"</a>");
      if (inx < Letters.number(user) - 1) www.sendAndDebug(to, "<br>");
    }
  }
}
