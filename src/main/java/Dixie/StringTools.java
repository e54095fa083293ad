package Dixie;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * String and file utilities used throughout DixieMail.
 */
public class StringTools {
  /** Loads a properties file; empty when the file is missing. */
  public static Properties loadProps(String file){
    Properties p = new Properties();
    try (FileInputStream in = new FileInputStream(file)) {
      p.load(in);
    } catch (IOException e) {}
    return p;
  }

  public static void saveProps(Properties p, String file, String description){
    try (FileOutputStream out = new FileOutputStream(file)) {
      p.store(out, description);
    } catch (IOException e) {}
  }

  /** The line up to its first space, the whole line when it has none. */
  public static String firstWord(String s){
    return charParser(' ', s, 0);
  }

  /** The line after its first space, "" when it has none. */
  public static String notFirstWord(String s){
    int inx = s.indexOf(' ');
    return inx < 0 ? "" : s.substring(inx + 1);
  }

  /** How many times c occurs in s. */
  public static int findChar(String s, char c){
    int found = 0;
    for (int inx = 0; inx < s.length(); inx++)
      if (s.charAt(inx) == c) found++;
    return found;
  }

  public static int findCommas(String s){
    return findChar(s, ',');
  }

  /** Field n (from 0) of s split at c, "" when there is none. */
  public static String charParser(char c, String s, int n){
    int start = 0;
    for (int inx = 0; inx < n; inx++) {
      start = s.indexOf(c, start) + 1;
      if (start == 0) return "";
    }
    int end = s.indexOf(c, start);
    return end < 0 ? s.substring(start) : s.substring(start, end);
  }

  public static String commaParser(String s, int n){
    return charParser(',', s, n);
  }

  /** Whether item is one of the fields of the comma list. */
  public static boolean commaListHas(String list, String item){
    return ("," + list + ",").indexOf("," + item + ",") >= 0;
  }

  /** What follows the first start up to the next end (or the end of text), "" when start is absent. */
  public static String getStuffBetween(String text, String start, String end){
    int inx = text.indexOf(start);
    if (inx < 0) return "";
    inx += start.length();
    int iny = text.indexOf(end, inx);
    return iny < 0 ? text.substring(inx) : text.substring(inx, iny);
  }

  /** The number in the text, 0 when it is none. */
  public static int getIntegerValue(String s){
    try {
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public static String urlEncoder(String s){
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  public static String urlDecoder(String s){
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }

  /** The text with the characters that are markup in a page written as entities. */
  public static String htmlEncoder(String s){
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /** A letter's lines as SMTP and POP3 send them: a dot that starts a line is doubled. */
  public static String dotStuffer(String s){
    return (s.startsWith(".") ? "." : "") + s.replace("\n.", "\n..");
  }

  /** A text file's whole content, "" when it is missing. */
  public static String getFile(String name){
    try {
      return new String(Files.readAllBytes(Paths.get(name)), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return "";
    }
  }

  public static void saveFile(String name, String data){
    try {
      Files.write(Paths.get(name), data.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {}
  }
}
