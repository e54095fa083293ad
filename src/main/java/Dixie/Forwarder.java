package Dixie;

/**
 * Every outgoing message gets sent out from a class of this type.
 * This class knows how to handle retries and return to senders if necessary
 *
 */
public class Forwarder implements Runnable {
  private dixie log;
/**
 * The recipient of the message.
 */
  private String to;
/**
 * The name of the sender.
 */
  private String from;
/**
 * The server name reported in the result of a returned message.
 */
  private String smtpServer;
/**
 * The text of the letter itself.
 */
  private String body;
/**
 * The result text to use with dixie in the event of success.
 */
  private String posRes;
/**
 * Prefix for the log lines of this thread.
 */
  private String forwarderThread;
/**
 * Container class of this letter, if any.
 */
  private Letters letters;
/**
 * If true, any messages that cannot be forwarded will be returned to the sender.
 */
  private boolean returnToSender;
/**
 * Configuration class.
 */
  private Config config;
  private String thisServer;
  private String cr;
/**
 * The Forwarder threads have their own retry loops.<br>
 * When done, they tell the Dixie log an individual result.
 */
  public void run(){
    boolean sending=true;
    boolean loggingRetries=false;
    String result="";
    // The domain is lower-cased to match the lower-cased served domains.
    String recipientDomain= smtp.domain(to).toLowerCase();
    // Mail to the user "dead" is logged and dropped with no delivery attempt.
    if (smtp.subnetUser(to).equals("dead")) {
      log.write(new StringBuffer().append(forwarderThread).append(": Sent mail to ").append(to).append(" to trash").toString());
      return;
    }
    while (sending){
      sending=false;
      boolean local=false;
      // findCommas gives the comma count, so the loop runs once per list entry.
      for (int iny=0;iny<=StringTools.findCommas(config.ServedDomains);iny++){
        String oneServedDomain=StringTools.commaParser(config.ServedDomains,iny).toLowerCase();
        // A ServedDomains equal to the null property means no domain is local.
        if (recipientDomain.equals(oneServedDomain)&&!config.ServedDomains.equals(log.getNullProperty())) {
          local=true;
          break;
        }
      }
/**
 * If local, then immediately try to re-deliver the message to see if the user is now available.
 */
      smtp mail;
      // Local mail goes to thisServer with the full address. Other mail goes to the subnet domain
      // with only the subnet user.
      if (local){
        mail=new smtp(thisServer,to,from,body);
        log.write(new StringBuffer().append(forwarderThread).append(": ").append(smtp.subnetDomain(to)).append("<local>: ").append(mail.errorResult()).toString());
      }
      else{
        mail=new smtp(smtp.subnetDomain(to),smtp.subnetUser(to),from,body);
	log.write(new StringBuffer().append(forwarderThread).append(": ").append(smtp.subnetDomain(to)).append("<subnet>: ").append(mail.errorResult()).toString());
      }
      if (mail.result())
        result=new StringBuffer().append(posRes).append("(Local/Subnet)").toString();

      /*A 421 reply means try again later*/
      else if (mail.errorResult().startsWith("421")) sending=true;
      else{
/**
 * Try to send the message verbatim (all to:)
 */
        if (!smtp.subnetDomain(to).equals(smtp.domain(to))){
          // This is only tried when the subnet domain differs. Otherwise mail still holds the
          // earlier result, and the checks below re-read it.
          mail=new smtp(smtp.domain(to),to,from,body);
          log.write(new StringBuffer().append(forwarderThread).append(": ").append(smtp.domain(to)).append("<domain>: ").append(mail.errorResult()).toString());
        }
        if (mail.result())
          result=posRes;
        else if (mail.errorResult().startsWith("421")) sending=true;
        else{
          // This is the last attempt: the configured gateway.
          log.write(new StringBuffer().append(forwarderThread).append(": Forward external to ").append(config.OutgoingServer).toString());
	  /*
	   * The message has to go out to the gateway or be returned
	   */
          mail=new smtp(config.OutgoingServer,to,from,body);
          if (mail.result())
            result=new StringBuffer().append(posRes).append("(gateway)").toString();
          else if (mail.errorResult().startsWith("421")) sending=true;
          else {
/**
 * Not delivered: return to the sender if asked, otherwise just report.
 */
            if (returnToSender){
              // The returned message is sent with returnToSender false, so a failed return is
              // never returned again.
              String oldResult=mail.errorResult();
	      /* The returned message goes out through another Forwarder,
	       * sent from nobody since nobody is not local
	      */
              new Forwarder(thisServer,from,"nobody@nowhere.net",new StringBuffer("X-Mail-Returned: ").append(oldResult).append(cr).append(body).toString(),log,new StringBuffer("Successfully returned to ").append(from).toString(),letters,false);
	      // The result names the smtpServer given to this Forwarder.
	      result=new StringBuffer().append(smtpServer).append(": ").append(oldResult).append(": - return to ").append(from).toString();
            }
            else result= "Failed. (No return tried)";
          }
        }
      }
      // Any 421 restarts the whole chain from local delivery after a 5-second wait. Interrupts are
      // ignored.
      if (sending){
        try {Thread.sleep(5000);} catch (InterruptedException ie) {}
        if (loggingRetries&&(log!=null)) log.write(new StringBuffer().append(forwarderThread).append(": resending").toString());
      }
    }
    log.write(new StringBuffer().append(forwarderThread).append(": ").append(result).toString());
  }
  private final void initFields()
  {
    forwarderThread="Fwd";
    returnToSender=false;
    // This loopback address is the server used for local delivery.
    thisServer="127.1.1.1";
    cr="\r\n";
  }
  /**
   * letters and smtpServer are only used when the message is returned to its sender.
   */
  public Forwarder(String smtpServer, String to,String from,String body,dixie log,String posRes,Letters letters, boolean returnToSender){
    initFields();
    this.smtpServer=smtpServer;
    this.to=to;
    this.from=from;
    this.body=body;
    this.log=log;
    this.posRes=posRes;
    this.letters=letters;
    this.returnToSender=returnToSender;
    config=log.configuration;
    // Creating a Forwarder starts the delivery thread, so callers need not keep a reference.
    Thread listener = new Thread(this);
    listener.start();
  }
}
