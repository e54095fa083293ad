/*
 * Serves the web administration page. It reads the action, user name, token and data from
 * successive slash-separated fields of the requested path and checks the user and token with
 * validAdmin. It then applies a delete, add-user or add-extension action and lists every account
 * and extension in the property store, with forms for adding more. Each link and form it writes
 * carries the same user and token in its path, so the next request is checked again without a new
 * login. A rejected request that names a user gets index.html, and one with no user gets the login
 * form.
 */
package Dixie;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

public class WWWAdmin
{
  static final String extName  = "extension";
  static final String parmName = "parameter";
  static final String userName = "user";
  static final String passName = "password";
  static final String deleteAction = "delete";
  static final String loginAction = "login";
  static final String addUserAction = "adduser";
  static final String addExtensionAction = "addextension";

  public static void handleAdmin( WWWServer www, String requestedPage,
                                  PrintWriter to, OutputStream toBin,
                                  String adminHome)
  {
    dixie  log = www.log;
    String page = StringTools.charParser('/', requestedPage, 2);
    String user = StringTools.charParser('/', requestedPage, 3);
    String pass = StringTools.charParser('/', requestedPage, 4);
    String data = StringTools.charParser('/', requestedPage, 5);

    //the login form sends its fields as a query string in the user segment
    if (page.equals(loginAction))
    {
      data = user;
      user = StringTools.getStuffBetween(data, userName+"=", "&");
      pass = www.token(user, StringTools.urlDecoder(StringTools.getStuffBetween(data, passName+"=", "&")));
    }

    String userURL = '/' + user + '/' + pass + '/'; //the token, not the password

    if (www.validAdmin(user, pass))
    {
      // The action runs after the header but before the listing, so the table below already
      // reflects the deletion or addition.
      www.sendFile(toBin, "/stdhdr.html");

      //we have a valid user logged in and are at the admin page
      if (page.equals(deleteAction))
      log.deleteUser(data);

      else if (page.equals(addUserAction))
      {
        String newUser = StringTools.getStuffBetween(data, userName+"=", "&");
        String newPass = StringTools.getStuffBetween(data, passName+"=", "&");

        // Adding a user goes through changePassword with the name and password taken from the
        // form's query string, neither of them URL-decoded.
        log.changePassword(newUser, newPass);
      } else if (page.equals(addExtensionAction))
      {
        User newuser = new User();

        newuser.userName = StringTools.getStuffBetween(data, userName+"=", "&");
        newuser.extension = StringTools.getStuffBetween(data, extName+"=", "&");
        // Only the parameter is URL-decoded; the name and extension are stored exactly as they
        // appear in the query string.
        newuser.parameter = StringTools.urlDecoder(StringTools.getStuffBetween(data, parmName+"=", "&"));
        newuser.password = User.invalidPassword; //this is NOT a real user..

        log.addUser(newuser);
      }

      www.sendAndDebug(to,
              "<TABLE CELLSPACING=0 BORDER CELLPADDING=0 WIDTH=\"100%\">"+
              "<TR><TD WIDTH=\"20%\" VALIGN=\"TOP\"><B>Type</B></TD>"+
              "<TD WIDTH=\"20%\" VALIGN=\"TOP\"><B>Name</B></TD>"+
              "<TD WIDTH=\"20%\" VALIGN=\"TOP\"><B>Extension</B></TD>"+
              "<TD WIDTH=\"20%\" VALIGN=\"TOP\"><B>Parameter</B></TD>"+
              "<TD WIDTH=\"20%\" VALIGN=\"TOP\"><B>Options</B></TD></TR>");

      // Every property key is scanned. Only keys made of usersHeader, a name and passwordTrailer
      // describe an account or extension, and all other properties are skipped.
      Enumeration en = log.dixieProps.keys();
      while (en.hasMoreElements())
      {
        String key = (String)en.nextElement();

        if (key.startsWith(log.usersHeader) && key.endsWith(log.passwordTrailer))
        {
          // Stripping the header and trailer leaves the bare name: a key made of usersHeader, bob
          // and passwordTrailer yields bob.
          String userName = key.substring(log.usersHeader.length(),
                                key.length() - log.passwordTrailer.length());
          User info = log.getUser(userName);

          // Entries whose stored password is the invalid marker were created by the add-extension
          // form and show their extension and parameter; real users show dashes instead.
          if (info.password.equals(User.invalidPassword))
          {
            // type=extension.  It isn't a real user.
            www.sendAndDebug(to,
                    "<TD WIDTH=\"20%\" VALIGN=\"TOP\">"+"Extension</TD>" +
                    "<TD WIDTH=\"20%\" VALIGN=\"TOP\">"+
                                                 StringTools.htmlEncoder(userName) + "</TD>" +
                    "<TD WIDTH=\"20%\" VALIGN=\"TOP\">"+
                                                 StringTools.htmlEncoder(info.extension) + "</TD>" +
                    "<TD WIDTH=\"20%\" VALIGN=\"TOP\">"+
                                                 StringTools.htmlEncoder(info.parameter) + "</TD>" +
                    "<TD WIDTH=\"20%\" VALIGN=\"TOP\">" +
                           "<a href=\"" + adminHome + "/" + deleteAction + userURL +
                                                StringTools.htmlEncoder(userName) + "\">Delete</a></TD></TR>");
          } else
          {
            // type=user.  A real user.
            www.sendAndDebug(to,
                    "<TD WIDTH=\"20%\" VALIGN=\"TOP\">"+"User</TD>" +
                    "<TD WIDTH=\"20%\" VALIGN=\"TOP\">"+
                                                 StringTools.htmlEncoder(userName) + "</TD>" +
                    "<TD WIDTH=\"20%\" VALIGN=\"TOP\">"+"-</TD>" +
                    "<TD WIDTH=\"20%\" VALIGN=\"TOP\">"+"-</TD>" +
                    "<TD WIDTH=\"20%\" VALIGN=\"TOP\">" +
                           "<a href=\"" + adminHome + "/" + deleteAction + userURL +
                                                    StringTools.htmlEncoder(userName) + "\">Delete</a></TD></TR>");
          }
        } //if
      } //while


      // Both forms use GET with the token in the action path, so the browser appends the field
      // values to that path and they arrive as the data field of the next request.
      www.sendAndDebug(to,
               "</TR></TABLE><br><hr>" +
               "<TABLE CELLSPACING=0 BORDER=0 CELLPADDING=0 WIDTH=\"100%\">" +
               "<TR><TD WIDTH=\"50%\" VALIGN=\"TOP\"><b>Add User</b><br>"+
               "<form name=\"query\" action=\""+ adminHome + "/" + addUserAction + userURL +
                          "\" method=\"get\">" +
               "<LABEL for=\"user\">User:</LABEL>" +
               "<INPUT type=\"text\" name=\"" + userName + "\"><br>" +
               "<LABEL for=\"password\">Password:</LABEL>" +
               "<INPUT type=\"text\" name=\"" + passName + "\"><br>" +
               "<INPUT type=\"submit\" value=\"Add User\"></form>" +
               "</td>" +

               "<TD WIDTH=\"50%\" VALIGN=\"TOP\"><b>Add Extension</b><br>"+
               "<form name=\"query\" action=\""+ adminHome + "/" + addExtensionAction + userURL +
               "\" method=\"get\">" +
               "<LABEL for=\"user\">User:</LABEL>" +
               "<INPUT type=\"text\" name=\"" + userName + "\"><br>" +
               "<LABEL for=\"extension\">Extension Name:</LABEL>" +
               "<INPUT type=\"text\" name=\"" + extName + "\"><br>" +
               "<LABEL for=\"parameter\">Parameter:</LABEL>" +
               "<INPUT type=\"text\" name=\"" + parmName + "\"><br>" +
               "<INPUT type=\"submit\" value=\"Add Extension\">" +
               "</td></table></form><br>");

      www.sendAndDebug(to, "<b>Available Extensions:</b><br>");
      // The extension list is a comma-separated property, and n commas mean n+1 entries, so the
      // loop runs up to findCommas inclusive. Each entry's help text is stored under
      // extensionHeader + name + '.' + htmlHelp.
      for (int inx = 0; inx <= StringTools.findCommas(log.getInfo(log.extensionHeader + log.extensionListProp)); inx++)
      {
        String extensionName = StringTools.commaParser(
               log.getInfo(log.extensionHeader + log.extensionListProp), inx);
        www.sendAndDebug(to, extensionName + " - " +
                             log.getInfo(log.extensionHeader + extensionName + '.' +
                                                              log.htmlHelp) + "<br>");
      }

      www.sendFile(toBin, "/stdend.html");
    }
    else if (user.length() != 0) //they tried to login..
    {
      // A user name without a valid token means a failed login, which is answered with the home
      // page rather than the login form.
      www.sendFile(toBin, "/index.html");
    }
    else
    {
      //user is empty
      www.sendFile(toBin, "/login.html");
      // The login form is followed by the closing fragment, which the failed-login branch does not
      // send.
      www.sendFile(toBin, "/stdend.html");
    }
  } // handleAdmin definition
} // class definition
