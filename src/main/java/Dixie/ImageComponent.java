/*
 * A Canvas that draws a primary image, or an alternate one when switched, and tracks them in a
 * MediaTracker under ids 0 and 1. The stored size comes from imageSetup and from imageUpdate
 * callbacks, each of which overwrites it. paint resizes the canvas to the primary image once id 0
 * has finished loading. The constructor creates the tracker before setImage because setImage adds
 * to it.
 */
package Dixie;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;

/**
 * Display image.  Extends canvas.
 */
 
public class ImageComponent extends Canvas implements ImageObserver{
  Image image;
  Image altImage;
  MediaTracker imageTracker;
  private String label;
  private int imageHeight;
  private int imageWidth;
  private boolean setup;
  private boolean altSetup;
  private boolean useAlt;
  public void useAlt(boolean alternate){
    useAlt=alternate;
    repaint();
  }
  public String getLabel(){
    return label;
  }
  public void setLabel(String toSet){
    label=toSet;
  }
  /**
   * Every callback, including one for the alternate image, overwrites the stored size. Returning
   * false tells AWT that no further updates are needed.
   */
  public boolean imageUpdate(Image img, int infoflags, int x, int y, int wide, int high){
    imageHeight=high;
    imageWidth=wide;
    repaint();
    return false;
  }
  /**
   * Overrides Component.getHeight to report the image's height, not the component's.
   */
  public int getHeight(){
    imageSetup();
    return imageHeight;
  }
  public int getWidth(){
    imageSetup();
    return imageWidth;
  }
  public void setAltImage(Image i){
    // Removes the previous alternate image so that id 1 tracks only the current one.
    if (altSetup) imageTracker.removeImage(altImage,1);
    altImage=i;
    altSetup=true;
    imageTracker.addImage(altImage,1);
    imageSetup();
  }
  public void setImage(Image i){
    if (setup) imageTracker.removeImage(image,0);
    image=i;
    setup=true;
    imageTracker.addImage(image,0);
    imageSetup();
  }
  void imageSetup(){
    repaint();
    // Image.getHeight returns -1 while the size is still unknown; imageUpdate later replaces it.
    imageHeight=image.getHeight(this);
    imageWidth=image.getWidth(this);
  }
  public void paint(Graphics g){
    // The background is black, or red when the alternate view is asked for but no alternate image
    // is set.
    setBackground(Color.black);
    if (useAlt){
      if (altImage!=null) g.drawImage(altImage,0,0,this);
      else setBackground(Color.red);
    }
    else {
      g.drawImage(image,0,0,this);
    }
    // With true, checkID also starts loading id 0 if it has not begun.
    if (imageTracker.checkID(0,true))
      setSize(image.getWidth(this),image.getHeight(this));
  }
  /**
   * Skips Component's default background clearing and paints directly.
   */
  public void update(Graphics g){
    paint(g);
  }
  public Dimension getPreferredSize(){
    return new Dimension(imageWidth,imageHeight);
  }
  private final void initFields()
  {
    image=null;
    altImage=null;
    imageHeight=0;
    imageWidth=0;
    setup=false;
    altSetup=false;
    useAlt=false;
  }
  public ImageComponent(Image i){
    initFields();
    imageTracker = new MediaTracker(this);
    setImage(i);
  }
}
