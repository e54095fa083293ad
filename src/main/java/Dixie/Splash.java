/*
 * Shows start.gif in a centred window and keeps it up for about splashTime milliseconds on its own
 * thread, which refocuses and repaints the window before hiding it.
 */
package Dixie;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Panel;

public class Splash implements Runnable
{
  private Image image;
  private CWindow mf;
  private ImageComponent screen;
  private int splashTime;

  public void run()
  {
    try
    {
      for (int inx = 0; inx < 100; inx ++)
      {
        mf.requestFocus();
        screen.repaint();
        // With splashTime at 1000, each of the 100 passes sleeps 10 ms, so the splash lasts about
        // one second plus repaint time.
        Thread.sleep(splashTime / 100);
      }
    }
    catch (InterruptedException e)
    {
      // sleep.. ignore
      // occurance...
    }
    // This is also reached after an interrupt, so the window is hidden even when the wait is cut
    // short.
    mf.setVisible(false);
  }

  private final void initSplashTime()
  {
    splashTime = 1000;
  }

  Splash()
  {
    initSplashTime();
    CFrame frame = new CFrame();
    Panel panel = new Panel();

    mf = new CWindow(frame, "start.gif");
    panel.setLayout(new BorderLayout());
    image = mf.getToolkit().getImage("start.gif");
    panel.add(screen = new ImageComponent(image));

    screen.setVisible(true);
    screen.repaint();
    mf.add(panel);
    mf.pack();
    mf.center();
    mf.setVisible(true);

    // keep the splash up on its own thread and hide it afterwards
    Thread listener = new Thread(this);
    listener.start();
  }
}
