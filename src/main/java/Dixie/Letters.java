package Dixie;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.zip.CRC32;

/**Letters are stored in a linked list of this class.<br>
 * Each letter keeps its recipient, properties and body; the whole list is saved to the mail file.
*/

public class Letters implements Runnable{
  public static final String nullProperty=".";
  private static final String mailFile="mail";
  private static final String cr="\r\n";
  /**
   * allGroups is the head of one list shared by all recipients. The static methods synchronize on
   * the class.
   */
  private static Letters allGroups=null;
  private static int numLetters=0;
  public Letters next;
  public String uid;
  public String to;
  public String properties;
  private String body;           //Contains the body
  private boolean markedForDelete; //Marked for deletion

  public static Letters getLetters(){return allGroups;}

  /**Load letters to memory*/
  public static synchronized void load(){
    try{
      // The file has three lines per letter: recipient, properties, and URL-encoded body.
      BufferedReader reader = new BufferedReader(new FileReader(Admin.getPathname(mailFile)));
      while (reader.ready()){
        String name= reader.readLine();
        String properties= reader.readLine();
        String text= StringTools.urlDecoder(reader.readLine());
        // Each add also starts a save.
        add(name,properties,text);
      }
      reader.close();
    }catch(FileNotFoundException e){ //no letters stored yet
    }catch(Exception e){
      e.printStackTrace(); //keep the letters not read from the next save, which writes over the mail file
      new File(Admin.getPathname(mailFile)).renameTo(new File(Admin.getPathname(mailFile+".bad")));
    }
  }

  /**
   * The write runs on a low-priority thread, so save returns before the file is written.
   */
  public static synchronized void save(){
    Letters temp = new Letters();
    Thread listener = new Thread(temp);
    listener.setPriority(Thread.MIN_PRIORITY);
    listener.start();
  }

  public static synchronized void add(String to, String properties, String text){
    // A null recipient or text adds nothing but still saves.
    if ((to==null)||(text==null)) {
      save();
      return;
    }
    Letters newLetter= new Letters();
    newLetter.to=to;
    newLetter.properties=properties;
    newLetter.next=null;
    // The body is stored without '\r', and getBody(true) puts CRLF back.
    newLetter.body=fixBody(text,false);
    newLetter.markedForDelete=false;
    // The uid comes from the stored body, so identical text gives an identical uid.
    newLetter.uid=getUid(newLetter.body);
    if (allGroups!=null){
      Letters tempLetter= allGroups;
      while (tempLetter.next!=null) tempLetter=tempLetter.next;
      tempLetter.next=newLetter;
    }
    else allGroups=newLetter;
    numLetters++;
   save();
  }

  /**
  * Returns a hex representation of the checksum on the argument.
  * @return String containing a representation of the checksum<br>
  *         of the incoming string.
  */
  public static String getUid(String text){
    CRC32 crc = new CRC32();
    int inx=0;
    crc.reset();
    while (inx<text.length()) crc.update(text.charAt(inx++));
    // The uid is the CRC32 in hex followed by the hashCode in hex. Neither is padded, so its
    // length varies.
    return new StringBuffer().append(Long.toHexString(crc.getValue())).append(Integer.toHexString(text.hashCode())).toString();
  }

  public static synchronized int number(String recipient){
    int num=0;
    Letters temp = first(recipient);
    while (temp!=null){
      num++;
      temp=temp.nextLetter(recipient);
    }
    return num;
  }

  public static synchronized Letters first(String recipient){
    // This is a dummy head whose next is the real head, so nextLetter also checks the first
    // letter.
    Letters temp = new Letters();
    temp.next=allGroups;
    return temp.nextLetter(recipient);
  }

  public static synchronized void write(){
    StringBuffer allLetters = new StringBuffer();
    Letters temp = allGroups;
    while (temp!=null){
      allLetters.append(new StringBuffer().append(temp.to).append('\n').toString());
      allLetters.append(new StringBuffer().append(temp.properties).append('\n').toString());
      allLetters.append(new StringBuffer().append(StringTools.urlEncoder(temp.body)).append('\n').toString());
      temp=temp.next;
    }
    try{
      // The whole list is written over the previous file.
      FileWriter wout = new FileWriter(Admin.getPathname(mailFile),false);
      wout.write(allLetters.toString());
      wout.close();
    }
    catch(Exception e){
      e.printStackTrace();
    }
  }

  public void run()
  {
    write();
  }

  public static synchronized void delete(String recipient){
    if (allGroups!=null){
      // When the head is marked, it is dropped and the new head is checked again.
      if ((allGroups.to.toLowerCase().equals(recipient.toLowerCase()))&&(allGroups.markedForDelete)) {
        allGroups=allGroups.next;
        delete(recipient);
      }
      else{
        Letters last=allGroups;
        Letters temp= allGroups.next;
        while (temp!=null){
          if ((temp.to.toLowerCase().equals(recipient.toLowerCase()))&&(temp.markedForDelete)){
            last.next=temp.next;
            // After unlinking, the walk restarts from the head.
            last=allGroups;
            temp=allGroups.next;
          }
          else{
            last=temp;
            temp=temp.next;
          }
        }
      }
    }
    save();
  }
/**Mark this message for deletion.**/
  public synchronized void markDelete(){
    markedForDelete=true;
  }
/**Clear the delete mark on all messages of the recipient.**/
  public static synchronized void unmarkDelete(String recipient){
    Letters temp= first(recipient);
    while (temp!=null){
      temp.markedForDelete=false;
      temp=temp.nextLetter(recipient);
    }
  }

  /**Return message number "number" of the recipient, or the last one found if there are fewer*/
  public static synchronized Letters messageNumber(String recipient, int number){
    Letters temp= first(recipient);
    int found=0;
    Letters lastFound=null;
    // Numbers start at 1. A number of 0 or less gives null, and asking past the end gives the
    // recipient's last letter.
    while ((temp!=null)&&(found<number)){
      found++;
      lastFound=temp;
      temp=temp.nextLetter(recipient);
    }
    return lastFound;
  }
/**Return the next letter of the recipient, if any.  This should be used to walk the linked list.
 * @return the next letter, or null.
**/
  public synchronized Letters nextLetter(String recipient){
    Letters temp=next;
    while (temp!=null){
      // Recipients are compared without regard to case.
      if (temp.to.toLowerCase().equals(recipient.toLowerCase())) return temp;
      temp=temp.next;
    }
    return null;
  }
/**Return the first line found starting with "search", "" if not found.
 * @return String representing the line.
**/
  public String findLineStartingWith(String search){
    String body=getBody(true);
    int iny=0;
/**One line at a time, from top to bottom, return a string that starts with search**/
    while (iny<StringTools.findChar(body,'\n')){
      String thisLine=StringTools.charParser('\n',body,iny);
      if (thisLine.startsWith(search)) return thisLine;
      iny++;
    }
/**Not found**/
    return "";
  }
/**Return the header and nLines lines of the body*/
  public synchronized String top(int nLines){
    StringBuffer result=new StringBuffer();
    int inx=0;
    int lastChars=0;
    int linesProcessed=0;
    boolean inHeader=true;

/**Add each of the header elements*/
    while ((inx<body.length())&&inHeader) {
      if (body.charAt(inx)=='\n'){
        // A line with no characters other than '\r' ends the header. That blank line is kept in
        // the result.
        if (lastChars==0) inHeader=false;
        else lastChars=0;
      }
      else if (body.charAt(inx)!='\r') lastChars++;
      result.append(body.charAt(inx++));
    }

/**Add each line up to nLines more*/
    while ((inx<body.length())&&(linesProcessed<nLines)){
      // nLines counts '\n' characters after the header. The result gets CRLF line ends.
      if (body.charAt(inx)=='\n') linesProcessed++;
      result.append(body.charAt(inx++));
    }
    return fixBody(result.toString(),true);
  }
  static Letters locateLetter(String recipient, int number){
    if (recipient==null) return null;
    return messageNumber(recipient,number);
  }
  String getBody(boolean withCr){return fixBody(body,withCr);}
  private final static String fixBody(String text,boolean withCr){
    StringBuffer result= new StringBuffer();
    for (int inx=0;inx<text.length();inx++){
      // With withCr, "a\r\nb" gives "a\r\nb". Without it, "a\r\nb" gives "a\nb".
      if (withCr&&(text.charAt(inx)=='\n')) result.append(cr);
      else if (text.charAt(inx)!='\r') result.append(text.charAt(inx));
    }
    return result.toString();
  }
}
