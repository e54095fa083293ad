package Dixie;

import static org.junit.Assert.*;

import java.awt.CheckboxMenuItem;
import java.awt.Container;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Drives one DixieMail, started as main starts it, in the working folder target/testrun over its sockets.
 * Its own SMTP is on port 2525; a listener here on port 25 of this machine plays every other SMTP
 * server it sends to (subnet hosts, domains, the gateway 127.0.0.4, and 127.1.1.1 for local redelivery).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DixieTest {
  static final String settings = """
      dixiemail.smtpPort=2525
      dixiemail.pop3Port=1110
      dixiemail.served=served.test
      dixiemail.outgoing=127.0.0.4
      dixiemail.admins=bob
      users.bob.password=pw
      users.bob.extension=.
      users.alice.password=pw
      users.alice.extension=.
      users.carol.password=old
      users.carol.extension=.
      users.dora.password=pw
      users.dora.extension=.
      users.pat.password=pw
      users.pat.extension=.
      users.quinn.password=pw
      users.quinn.extension=.
      users.gil.password=pw
      users.gil.extension=.
      users.ida.password=p@ss
      users.ida.extension=.
      users.broken.password=.
      users.broken.extension=Dixie.Missing
      users.fwd.password=.
      users.fwd.extension=Dixie.Fwd
      users.fwd.parameter=zed@127.0.0.2
      users.auto.password=.
      users.auto.extension=Dixie.AutoReply
      users.auto.parameter=reply.txt
      users.listserv.password=.
      users.listserv.extension=Dixie.Listserv
      users.listserv.parameter=.
      users.team.password=.
      users.team.extension=Dixie.ListFwd
      users.team.parameter=team
      """;
  static final List<StringBuffer> received = new CopyOnWriteArrayList<>(); // each connection to port 25
  static boolean busy = true; // the first recipient named busy is answered 421
  static ServerSocket listener;
  static dixie d;

  @BeforeClass
  public static void start() throws Exception {
    Path run = Paths.get(System.getProperty("basedir"), "run");
    for (String name : new String[] {"DixieMail.cfg", "listserv.hlp", "html/index.html", "html/login.html", "html/stdhdr.html", "html/stdend.html"}) {
      Files.createDirectories(Paths.get(name).toAbsolutePath().getParent());
      Files.copy(run.resolve(name), Paths.get(name), StandardCopyOption.REPLACE_EXISTING);
    }
    Files.writeString(Paths.get("DixieMail.cfg"), settings, java.nio.file.StandardOpenOption.APPEND);
    Files.writeString(Paths.get("mail"), "dora\n.\n" + StringTools.urlEncoder("Subject: stored\r\n\r\n100% + earlier\r\n") + "\neve\n.\n%zz\neve\n.\nkept-after\n");
    Files.deleteIfExists(Paths.get("mail.bad"));
    Files.writeString(Paths.get("listserv"), "teamx wes@127.0.0.7\r\nteam yan@127.0.0.2\r\nteam zed@127.0.0.3\r\n");
    Files.writeString(Paths.get("reply.txt"), "Gone fishing.\r\n");
    Files.writeString(Paths.get("subscrib.txt"), "Welcome to the list.\r\n");
    Files.deleteIfExists(Paths.get("mail.log"));
    listener = new ServerSocket(25);
    new Thread(() -> {
      try {
        while (true) {
          Socket s = listener.accept();
          StringBuffer record = new StringBuffer(s.getLocalAddress().getHostAddress()).append('\n');
          received.add(record);
          new Thread(() -> serve(s, record)).start();
        }
      } catch (IOException e) {} // closed at the end
    }).start();
    d = new dixie("dixie.gif");
  }

  /** Closing the window runs stop(), which must bring all four servers down. */
  @AfterClass
  public static void closingStopsTheServers() throws Exception {
    d.stop();
    for (int server = dixie.DM_WWW; server <= dixie.DM_PASS; server++) assertFalse(d.getActive(server));
    logged("Stopping DixieMail Server...", "Smtp: Stopped", "Pop3: Stopped", "Epass: Stopped", "WWW: Stopped");
    listener.close();
    d.dispose();
  }

  /** A small SMTP server: records what it is sent, refuses recipients named fail, is busy once. */
  static void serve(Socket s, StringBuffer record) {
    try (s) {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
      Writer out = new OutputStreamWriter(s.getOutputStream());
      out.write("220 test\r\n");
      out.flush();
      boolean data = false;
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        record.append(line).append('\n');
        String answer = "250 ok";
        if (data && !line.equals(".")) continue;
        if (data) data = false;
        else if (line.startsWith("DATA")) { answer = "354 go"; data = true; }
        else if (line.startsWith("RCPT") && line.contains("fail")) answer = "550 no such user";
        else if (line.startsWith("RCPT") && line.contains("busy") && busy) { busy = false; answer = "421 busy"; }
        out.write(answer + "\r\n");
        out.flush();
      }
    } catch (IOException e) {}
  }

  /** Sends commands (made from the greeting) to a server of this machine; returns all it answers. */
  static String talk(int port, UnaryOperator<String> commands) throws IOException {
    try (Socket s = new Socket("127.0.0.1", port)) {
      s.setSoTimeout(20000);
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
      String line = port == 80 ? "" : in.readLine();
      s.getOutputStream().write(commands.apply(line).getBytes());
      s.shutdownOutput();
      StringBuffer reply = new StringBuffer();
      for (; line != null; line = in.readLine()) reply.append(line).append('\n');
      return reply.toString();
    }
  }

  static String talk(int port, String commands) throws IOException {
    return talk(port, greeting -> commands);
  }

  static String get(String page) throws IOException {
    return talk(80, "GET " + page + " HTTP/1.0\r\nHost: test\r\n\r\n");
  }

  /** The "/user/token/" that the links of a login carry. */
  static String session(String user, String password) throws IOException {
    return StringTools.getStuffBetween(get("/mail/login/?user=" + user + "&password=" + password), "/mail/create", "\"");
  }

  static String letter(String from, String to, String text) {
    return "HELO test\r\nMAIL FROM:<" + from + ">\r\nRCPT TO:<" + to + ">\r\nDATA\r\n" + text + "\r\n.\r\n";
  }

  static String send(String from, String to, String text) throws IOException {
    return talk(2525, letter(from, to, text) + "QUIT\r\n");
  }

  /** Waits until one of the texts holds all parts; returns its index. */
  static int await(Callable<List<String>> texts, String... parts) throws Exception {
    for (int tries = 0; tries < 200; tries++, Thread.sleep(100)) {
      List<String> all = texts.call();
      for (int inx = 0; inx < all.size(); inx++)
        if (Arrays.stream(parts).allMatch(all.get(inx)::contains)) return inx;
    }
    throw new AssertionError("never seen: " + Arrays.toString(parts));
  }

  /** Index of the connection to port 25 that got all parts. */
  static int sent(String... parts) throws Exception {
    return await(() -> received.stream().map(String::valueOf).toList(), parts);
  }

  static void logged(String... parts) throws Exception {
    await(() -> List.of(StringTools.getFile("mail.log")), parts);
  }

  static String mailbox(String user) {
    StringBuffer all = new StringBuffer();
    for (Letters l = Letters.first(user); l != null; l = l.nextLetter(user)) all.append(l.getBody(true));
    return all.toString();
  }

  static TextArea logArea() {
    return (TextArea) ((Container) ((Container) d.getComponent(0)).getComponent(0)).getComponent(0);
  }

  static void click(MenuItem item) {
    for (ActionListener l : item.getActionListeners()) l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, ""));
  }

  static void check(MenuItem item, boolean state) {
    CheckboxMenuItem box = (CheckboxMenuItem) item;
    box.setState(state);
    for (ItemListener l : box.getItemListeners()) l.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box, state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
  }

  @Test
  public void j01StartsTheServersAndLoadsStoredLetters() throws Exception {
    assertEquals("DixieMail v1.7", d.getTitle());
    assertTrue(logArea().getText().startsWith("DixieMail v1.7 - Pat Sample"));
    assertEquals("Monitor", d.getMenuBar().getMenu(0).getLabel());
    assertEquals("Options", d.getMenuBar().getMenu(1).getLabel());
    logged("Smtp: Started on port 2525", "Pop3: Started on port 1110", "Epass: Started on port 106", "WWW: Started on port 80");
    assertTrue(StringTools.getFile("mail.log").matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} .*"));
    assertTrue(talk(1110, "USER dora\r\nPASS pw\r\nRETR 1\r\nQUIT\r\n").contains("100% + earlier"));
    assertTrue(StringTools.getFile("mail.bad").contains("kept-after")); // not read, kept from the save
  }

  @Test
  public void j02MenusSwitchLoggingClearAndHide() throws Exception {
    Menu monitor = d.getMenuBar().getMenu(0);
    check(monitor.getItem(1), false);
    check(monitor.getItem(2), false);
    logged("Debug = false", "Monitor Connections = false");
    assertFalse(Server.debug);
    assertFalse(Server.monitorConnect);
    check(monitor.getItem(1), true);
    check(monitor.getItem(2), true);
    assertTrue(Server.debug && Server.monitorConnect);
    click(monitor.getItem(0));
    assertEquals("", logArea().getText());
    click(d.getMenuBar().getMenu(1).getItem(1));
    assertFalse(d.isVisible());
    d.showMainWindow(true);
  }

  @Test
  public void j03SmtpDeliversEachLetterToItsOwnRecipients() throws Exception {
    String reply = talk(2525, letter("x@127.0.0.5", "bob@served.test", "Subject: one\r\n\r\nfirst")
        + "RCPT TO:<alice@127.1.1.1>\r\nDATA\r\nsecond\r\n.\r\nNOOP\r\nRSET\r\nXYZZY\r\nQUIT\r\n");
    assertTrue(reply.startsWith("220 "));
    assertTrue(reply.contains("502 Command not implemented") && reply.contains("221 "));
    assertTrue(mailbox("bob").contains("first") && !mailbox("bob").contains("second"));
    assertTrue(mailbox("alice").startsWith("Received: from "));
    assertTrue(mailbox("alice").contains("second"));
    await(() -> List.of(StringTools.getFile("mail")), "alice\n.\n", StringTools.urlEncoder("second"));
    assertTrue(talk(2525, "HELO test\r\nMAIL FROM:<x@127.0.0.5>\r\n" + "RCPT TO:<bob>\r\n".repeat(31) + "QUIT\r\n").contains("452 "));
  }

  @Test
  public void j04RelaysRetriesWhenBusyAndTrashesDead() throws Exception {
    talk(2525, letter("x@127.0.0.5", "busy@127.0.0.6", "Subject: out\r\n\r\nrelayed") + "RCPT TO:<dead@127.0.0.6>\r\nDATA\r\nnone\r\n.\r\nQUIT\r\n");
    logged("Sent mail to dead@127.0.0.6 to trash");
    int first = sent("127.0.0.6", "RCPT TO:<busy>");
    assertTrue(sent("127.0.0.6", "RCPT TO:<busy>", "Received: from", "relayed") > first);
    logged("127.0.0.6<subnet>: 421", "Outbound to 127.0.0.6(Local/Subnet)");
  }

  @Test
  public void j05Pop3ReadsMail() throws Exception {
    send("x@127.0.0.5", "pat", "Subject: one\r\n\r\npat-one");
    send("x@127.0.0.5", "pat", "Subject: two\r\n\r\npat-two\r\n..dotted");
    String reply = talk(1110, "USER pat\r\nPASS pw\r\nSTAT\r\nLIST\r\nLIST 2\r\nUIDL\r\nUIDL 1\r\nTOP 1 0\r\nRETR 2\r\nNOOP\r\nLAST\r\nQUIT\r\n");
    assertTrue(reply.contains("+OK 2 ") && reply.contains("pat-two\n..dotted\n") && !reply.contains("pat-one"));
    assertTrue(reply.contains("\n1 " + Letters.first("pat").uid + "\n"));
  }

  @Test
  public void j06EpassChangesPassword() throws Exception {
    talk(106, "USER carol\r\nPASS old\r\nNEWPASS new\r\n\r\n");
    logged("Epass: User carol changed password");
    assertTrue(d.validUser("carol", "new"));
  }

  @Test
  public void j07StatusPageShowsAndSetsTheServers() throws Exception {
    String page = get("/status/login/?user=bob&password=pw");
    assertTrue(page.contains("Version: DixieMail v1.7<br>Author: Pat Sample<br>Outgoing SMTP: 127.0.0.4"));
    assertFalse(page.contains("/bob/pw/"));
    String bob = session("bob", "pw");
    assertTrue(get("/status/setserved" + bob + "?value=served.test%2Cother.test").contains("SMTP Served Domains: served.test,other.test"));
    assertTrue(StringTools.getFile("DixieMail.cfg").contains("dixiemail.served=served.test,other.test"));
    get("/status/setserved" + bob + "?value=served.test");
    assertTrue(get("/status/setsmtp" + bob + "?value=").contains("Outgoing SMTP: &lt;none&gt;"));
    get("/status/setsmtp" + bob + "?value=127.0.0.4");
    get("/status/stopPop3" + bob + "?");
    await(() -> List.of(get("/status/show" + bob)), "POP3 Server Active: false", "SMTP Server Active: true");
    get("/status/startPop3" + bob + "?");
    assertTrue(talk(1110, "QUIT\r\n").startsWith("+OK"));
  }

  @Test
  public void j08WebMailListsShowsSendsAndDeletes() throws Exception {
    send("x@127.0.0.5", "gil", "Subject: <b>web</b>\r\n\r\na<b>c");
    String page = get("/mail/login/?user=gil&password=pw");
    assertTrue(page.contains("You have: 1 letters") && !page.contains("/gil/pw/"));
    String gil = session("gil", "pw");
    assertTrue(get("/mail/show" + gil).contains("Subject: &lt;b&gt;web&lt;/b&gt;"));
    assertTrue(get("/mail/show" + gil + "1").contains("a&lt;b&gt;c"));
    assertTrue(get("/mail/send" + gil + "?to=alice%40served.test&subject=hi%0D%0Athere&body=hello+there%0D%0A.hidden").contains("Message sent!"));
    sent("RCPT TO:<alice@served.test>", "From: gil@", "Subject: hi there\n", "hello there\n..hidden\n");
    assertTrue(get("/mail/send" + gil + "?to=fail%40served.test&subject=hi&body=b").contains("Message not sent: 550"));
    assertTrue(get("/mail/delete" + gil + "1").contains("You have: 0 letters"));
    assertTrue(get("/mail/show" + gil + "1").contains("You have: 0 letters"));
    assertTrue(get("/mail/login/?user=ida&password=p%40ss").contains("You have: 0 letters"));
  }

  @Test
  public void j09AdminAddsAndDeletesUsersAndExtensions() throws Exception {
    String bob = session("bob", "pw");
    get("/admin/adduser" + bob + "?user=hal&password=hp");
    assertTrue(d.validUser("hal", "hp"));
    String page = get("/admin/addextension" + bob + "?user=fwd2&extension=Dixie.Fwd&parameter=Zed+%3Czed%40127.0.0.2%3E");
    assertEquals("Zed <zed@127.0.0.2>", d.getUser("fwd2").parameter);
    assertTrue(page.contains(">hal</TD>") && page.contains(">fwd2</TD>") && page.contains(">Zed &lt;zed@127.0.0.2&gt;</TD>"));
    for (String extension : new String[] {"AutoReply", "Fwd", "ListFwd", "Listserv"})
      assertTrue(page.contains("Dixie." + extension + " - Parameter"));
    get("/admin/delete" + bob + "hal");
    get("/admin/delete" + bob + "fwd2");
    assertFalse(d.validUser("hal", "hp"));
    assertEquals("<none>", d.getUser("fwd2").extension);
  }

  @Test
  public void j10FwdForwardsToItsParameter() throws Exception {
    send("x@127.0.0.5", "fwd@served.test", "To: fwd@served.test\r\nFrom: x@127.0.0.5\r\nSubject: f\r\n\r\nforward me");
    sent("127.0.0.2", "RCPT TO:<zed>", "Received: Originally To: fwd@served.test", "Received: Originally From: x@127.0.0.5", "forward me");
    logged("Fwd: to fwd");
  }

  @Test
  public void j11AutoReplyMailsTheFileBack() throws Exception {
    send("amy@127.0.0.5", "auto@served.test", "Subject: hi\r\n\r\nhello");
    sent("127.0.0.5", "RCPT TO:<amy>", "From: auto\n", "Gone fishing.");
  }

  @Test
  public void j12ListservCreatesAndSubscribes() throws Exception {
    send("ned@127.0.0.5", "listserv@served.test", "Subject: cmds\r\n\r\nuser bob,pw\r\ncreate mylist\r\nsubscribe mylist\r\nhelp");
    sent("127.0.0.5", "RCPT TO:<ned>", "From: listserv\n", "Authorization accepted", "Created mylist", "You are now subscribed to mylist", "subscribe LIST");
    sent("127.0.0.5", "RCPT TO:<ned>", "Welcome to the list.");
    assertTrue(StringTools.getFile("listserv").contains("mylist ned@127.0.0.5\r\n"));
    assertEquals("Dixie.ListFwd", d.getUser("mylist").extension);
    assertEquals("mylist", d.getUser("mylist").parameter);
  }

  @Test
  public void j13ListFwdSendsToEverySubscriber() throws Exception {
    send("x@127.0.0.5", "team@served.test", "Subject: t\r\n\r\nto the team");
    sent("127.0.0.2", "RCPT TO:<yan>", "to the team");
    sent("127.0.0.3", "RCPT TO:<zed>", "to the team");
    Thread.sleep(500);
    assertFalse(received.toString().contains("RCPT TO:<wes>")); // subscribed to teamx only
  }

  @Test
  public void ruleLocalRecipients() throws Exception {
    send("x@127.0.0.5", "quinn", "Subject: r\r\n\r\nno-domain");
    send("x@127.0.0.5", "quinn@127.1.1", "Subject: r\r\n\r\nown-address");
    assertTrue(mailbox("quinn").contains("no-domain") && mailbox("quinn").contains("own-address"));
    send("x@127.0.0.5", "broken", "Subject: r\r\n\r\nextension-missing");
    logged("Smtp: Extension Dixie.Missing failed");
    assertTrue(mailbox("broken").contains("extension-missing"));
    d.setServedDomains(""); // no served domains: <none>
    try {
      send("x@127.0.0.5", "quinn%127.0.0.8@served.test", "Subject: r\r\n\r\nnot-local");
      sent("127.0.0.8", "RCPT TO:<quinn>", "not-local");
    } finally {
      d.setServedDomains("served.test");
    }
  }

  @Test
  public void ruleForwarderTriesSubnetDomainGatewayThenReturns() throws Exception {
    send("sam@127.0.0.5", "fail%127.0.0.2@127.0.0.3", "Subject: r\r\n\r\nundeliverable");
    int subnet = sent("127.0.0.2", "RCPT TO:<fail>");
    int domain = sent("127.0.0.3", "RCPT TO:<fail%127.0.0.2@127.0.0.3>");
    int gateway = sent("127.0.0.4", "RCPT TO:<fail%127.0.0.2@127.0.0.3>");
    int returned = sent("127.0.0.5", "RCPT TO:<sam>", "X-Mail-Returned: 550 no such user", "undeliverable");
    assertTrue(subnet < domain && domain < gateway && gateway < returned);
  }

  @Test
  public void ruleSmtpRefusesTooManyConnections() throws Exception {
    List<Socket> open = new ArrayList<>();
    String greeting = "";
    while (!greeting.startsWith("421") && open.size() < 20) {
      Socket s = new Socket("127.0.0.1", 2525);
      open.add(s);
      greeting = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
    }
    for (Socket s : open) s.close();
    assertEquals("421 Too many connections - try later.", greeting);
  }

  @Test
  public void rulePop3LoginDeleteResetAndTop() throws Exception {
    send("x@127.0.0.5", "quinn", "Subject: one\r\n\r\nquinn-one");
    send("x@127.0.0.5", "quinn", "Subject: two\r\n\r\nline1\r\nline2");
    int before = Letters.number("quinn");
    String[] reply = talk(1110, "STAT\r\nUSER quinn\r\nPASS bad\r\nSTAT\r\nQUIT\r\n").split("\n");
    assertArrayEquals(new String[] {"-ERR Try Again", "+OK", "-ERR Try Again", "-ERR Try Again", "+OK"}, Arrays.copyOfRange(reply, 1, 6));
    assertTrue(talk(1110, "USER quinn\r\nPASS pw\r\nUSER pat\r\nSTAT\r\nQUIT\r\n").contains("-ERR"));
    String apop = talk(1110, greeting -> {
      try {
        byte[] md5 = MessageDigest.getInstance("MD5").digest((greeting.substring(greeting.indexOf('<')) + "pw").getBytes());
        return String.format("APOP quinn %032x\r\nDELE 1\r\nRSET\r\nQUIT\r\n", new BigInteger(1, md5));
      } catch (Exception e) { throw new RuntimeException(e); }
    });
    assertFalse(apop.contains("-ERR"));
    assertEquals(before, Letters.number("quinn"));
    String top = talk(1110, "USER quinn\r\nPASS pw\r\nDELE 1\r\nTOP " + before + " 1\r\nQUIT\r\n");
    assertTrue(top.contains("line1") && !top.contains("line2"));
    assertEquals(before - 1, Letters.number("quinn"));
    assertTrue(mailbox("quinn").contains("line2"));
  }

  @Test
  public void ruleWrongOrNoPasswordIsRefused() throws Exception {
    talk(106, "USER alice\r\nPASS wrong\r\nNEWPASS new\r\n\r\n");
    logged("Epass: User alice tried to changed password");
    assertTrue(d.validUser("alice", "pw"));
    for (String page : new String[] {"/status", "/mail", "/admin"}) {
      assertTrue(get(page + "/login/?user=bob&password=wrong").contains("<h1>DixieMail</h1>"));
      assertEquals(!page.equals("/mail"), get(page + "/login/?user=alice&password=pw").contains("<h1>DixieMail</h1>")); // no admin
      assertTrue(get(page + "/").contains("<form action=\"login/\""));
    }
  }

  @Test
  public void ruleListservNeedsAuthorization() throws Exception {
    send("uma@127.0.0.5", "listserv@served.test", "Subject: c\r\n\r\ncreate nolist\r\nuser bob,bad\r\nsubscribe nolist");
    sent("RCPT TO:<uma>", "Sorry, need authorization.", "Authorization denied!", "Remainder of letter will be ignored.");
    assertFalse(StringTools.getFile("listserv").contains("nolist"));
    assertEquals("<none>", d.getUser("nolist").extension);
  }
}
