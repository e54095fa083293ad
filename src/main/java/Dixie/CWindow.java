package Dixie;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * This class extends window so that it includes centering and sets the icon.
 */
 
public class CWindow extends Window
{

  public void center(){
	Dimension splashDim = getSize();										//Center the set
    Dimension screenDim = getToolkit().getScreenSize();
    // This is half the leftover space on each side. A window larger than the screen gets a
    // negative position.
    int hpos=(screenDim.height-splashDim.height) / 2;
    int wpos=(screenDim.width-splashDim.width) / 2;
    setLocation(wpos,hpos);	
  }
  
  CWindow(Frame f, String iconName){
	super(f);
	// The icon is set on the owner frame, not on this window.
	f.setIconImage(Toolkit.getDefaultToolkit().getImage(iconName));			//Load the Icon
  }
}
