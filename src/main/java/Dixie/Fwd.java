/*
 * Forwards a received letter on a separate thread. execute copies its arguments into the inherited
 * fields and starts run. run builds a new letter with Received, To and From headers, turns the
 * original To: and From: header lines into "Received: Originally ..." lines, and copies body lines
 * unchanged. The result goes to a Forwarder addressed to the user's parameter.
 */
package Dixie;

  /**
  * {@link Extension} that appends incoming message to an outgoing message, then forwards
  * outgoing message to the recipient.
  *
  */
public class Fwd extends Extension implements Runnable{

  public void execute(dixie log, String thisDomain, String to, String from, String letter, String data) {
    // These fields must be set before the thread starts, because run reads them.
    this.log=log; this.thisDomain=thisDomain; this.to=to; this.from=from; this.letter=letter; this.data=data;
    Thread listener = new Thread(this);
    listener.start();
  }

  String lastValue;

  public void run(){
    StringBuffer newLetter = new StringBuffer();
    boolean inMessage=false;
    boolean wroteSubject=false;
    String subjectLine="Subject: Forward";
    newLetter.append(new StringBuffer("Received: By DixieMail Forwarding Extension (").append(to).append(')').append(cr).toString());
    newLetter.append(new StringBuffer("To: ").append(to).append(cr).toString());
    newLetter.append(new StringBuffer("From: ").append(from).append(cr).toString());
    for (int inx=0;inx<numberOfLines(letter);inx++) {
      String thisLine=getLine(letter,inx);
      if (inMessage) newLetter.append(new StringBuffer().append(thisLine).append(cr).toString());
      else if (thisLine.startsWith("To: ")||thisLine.startsWith("From: ")) newLetter.append(new StringBuffer("Received: Originally ").append(thisLine).append(cr).toString());
      else newLetter.append(new StringBuffer().append(thisLine).append(cr).toString());
      // The first blank line switches to body mode; it was already copied by the branch above.
      if (thisLine.trim().length()==0) inMessage=true;
    }
    log.write(new StringBuffer().append(extensionName).append(": to ").append(to).toString());
    // The recipient is data, the user's parameter, and thisDomain is passed as the reported server
    // name.
    new Forwarder(thisDomain,data,from,newLetter.toString(),log, new StringBuffer("Fwd to ").append(from).toString(),null,false);
  }

  public Fwd(dixie log){
    this.log=log;
    extensionName="Fwd";
  }
}
