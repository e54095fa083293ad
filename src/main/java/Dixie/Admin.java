package Dixie;

import java.io.File;

/*Where the data files of DixieMail live: the program's folder, its working directory.*/
class Admin {
  static String getPathname(String name){
    return new File(System.getProperty("user.dir"),name).getPath();
  }
}
