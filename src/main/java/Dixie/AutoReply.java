package Dixie;

/**
 * Automatic reply system.
 * Reads a message file and emails it to anyone who emails the account attached to the AutoReply
 * @see User
 */
public class AutoReply extends Extension{
    public void execute(dixie log, String thisDomain, String to, String from, String letter, String data) {
        StringBuffer newLetter= new StringBuffer(StringTools.getFile(data));
        // Both headers go in at position 0, so this To line ends up below the From line added
        // next. The doubled cr is the blank line that ends the header.
        newLetter.insert(0,new StringBuffer("To: ").append(from).append(cr).append(cr).toString()); //Headerify
        newLetter.insert(0,new StringBuffer("From: ").append(to).append(cr).toString());

        // The recipient and sender are swapped, so the reply goes back to the original sender and
        // comes from the account that received the mail.
        new Forwarder(thisDomain,from,to,newLetter.toString(),log, new StringBuffer("AutoReply to ").append(from).toString(),null,false);
    }

    public AutoReply(dixie log){

    }
}
