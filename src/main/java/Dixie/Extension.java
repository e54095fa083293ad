package Dixie;

import java.awt.Menu;

/*Extension(s)*/
public class Extension {
  /** Line terminator */
  String cr;
  /** Name of this extension */
  String extensionName;
  /** Handles to dixie class */
  dixie log;

  /**
   * These fields let subclasses hand their execute arguments to a thread's run method.
   */
  String thisDomain;
  String to;
  String from;
  String letter;
  String data;
  Menu subMenu;
  String addName,addClass;

  /**
   * Returns line num, counting from 0. Lines are split at '\n' and '\r' is dropped. A num past the
   * last line gives "".
   */
  String getLine(String lines, int num){
    int currentLine=0;
    StringBuffer thisLine = new StringBuffer();
    for (int inx=0;inx<lines.length();inx++){
      if (lines.charAt(inx)=='\n') {
        currentLine++;
      }
      else if (lines.charAt(inx)!='\r'){
        if (currentLine==num) thisLine.append(lines.charAt(inx));
      }
    }
    return thisLine.toString();
  }

  /**
   * The count is the number of '\n' plus one for non-empty text. "a\nb" gives 2, "a\n" gives 2
   * with an empty last line, and "" gives 0.
   */
  int numberOfLines(String lines){
    int currentLines=0;
    if (lines.length()>0) currentLines++;
    for (int inx=0;inx<lines.length();inx++){
      if (lines.charAt(inx)=='\n') {
        currentLines++;
      }
    }
    return currentLines;
  }

  /**
  * Returns the argument to the command from an smtp line.<br>
  * Can be called from the implementing extension as a utility.
  *
  * @param thisLine The line to check.
  * @return String containing argument.
  * @see Extension
  */
  String argument(String thisLine){
    int iny=0;
    // Only the first 255 characters of the line are looked at, including the command and spaces.
    // "RCPT abc" gives "abc".
    int maxArg=255;
    StringBuffer retVal = new StringBuffer();

    while (iny<thisLine.length()&&iny<maxArg&&thisLine.charAt(iny)!=' ') iny++; //Cruise to first space
    while (iny<thisLine.length()&&iny<maxArg&&thisLine.charAt(iny)==' ') iny++; //Cruise to next nonspace
    while (iny<thisLine.length()&&iny<maxArg) retVal.append(thisLine.charAt(iny++));
    return retVal.toString();
  }

  /**
   * Adds a new {@link User} through dixie.
   *
   * @param name Name of user.
   * @param extension Name of extension.
   * @param parm Parameter to pass to the extension, if any.
   * @see Extension
   * @see User
   */
  void addExtension(String name, String extension, String parm){
    User user = new User();
    user.userName=name;
    user.extension=extension;
    user.parameter=parm;
    user.password=User.invalidPassword;
    log.addUser(user);
 log.write(new StringBuffer("Added extension: ").append(name).append(" = ").append(extension).append(" + ").append(parm).toString());
  }

  /**
   * Performs the task this extension is meant to do.
   * Override for your implementations
   *
   * @param log Reference to running dixie version.
   * @param to To line
   * @param from From line
   * @param letter Full message
   * @param data Data from the specific user's "parameter" feature.
   * @see Extension
   */
  public void execute(dixie log, String thisDomain, String to, String from, String letter, String data){
    /*Override!*/
  }
  private final void initFields()
  {
    // All headers built by extensions end lines with CRLF.
    cr="\r\n";
    extensionName="Extension";
  }
  public Extension(){
    initFields();
  }
  public Extension(dixie log){
    initFields();
    this.log=log;
  }
}
