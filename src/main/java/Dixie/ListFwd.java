/*
 * Sends a letter to a list on its own thread. run reads the "listserv" file and, for each line
 * beginning with the user's parameter and a space, starts a Forwarder to the text after that first
 * word.
 */
package Dixie;

/**
 * A variant of the forwarding extension that forwards letters to a user-defined list.
 */
public class ListFwd extends Extension implements Runnable{
  /**
   * These fields shadow the inherited Extension fields of the same names.
   */
  dixie log; String thisDomain; String to; String from; String letter; String data;

  public void execute(dixie log, String thisDomain, String to, String from, String letter, String data) {
    this.log=log; this.thisDomain=thisDomain; this.to=to; this.from=from; this.letter=letter; this.data=data;
    Thread listener = new Thread(this);
    listener.start();
  }

  public void run(){
    String ListFwdData=StringTools.getFile("listserv");
    try{
      for (int iny=0;iny<numberOfLines(ListFwdData);iny++) {
	String lData=getLine(ListFwdData,iny);
        if (lData.startsWith(data+' ')) {
	  new Forwarder(thisDomain,argument(lData),from,letter,log, new StringBuffer("ListFwd to ").append(from).toString(),null,false);
	}
      }
    }catch(Exception e){}
  }

  public ListFwd(dixie log){
    this.log=log;
  }
}
