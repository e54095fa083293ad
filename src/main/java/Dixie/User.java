package Dixie;

class User
{
  // '.' marks a field as unset
  public static final String invalidPassword = "."; // also marks an extension entry rather than a real user
  /**
   * SmtpServer runs an extension only when the extension field differs from this value.
   */
  public static final String invalidExtension = ".";
  public static final String invalidParameter = ".";

  public String userName = "";
  public String parameter = invalidParameter;
  public String extension = invalidExtension;
  public String password = invalidPassword;

  public User() {}
} // dumby class for web..
