/*
 * Full-screen canvas that subclasses draw on and that passes keys to them, with a five-row pop-up
 * menu drawn over it. Pressing the key stored in key starts a KeyThread, and releasing that key
 * interrupts it. While the menu is open, every key goes to the menu; otherwise, other keys go to
 * DOWN and UP. Firing a menu row calls the matching static screen or record method of MIDlet.
 */
package libo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Panel
  extends Canvas
{
  /**
   * Whether the menu is drawn and takes all keys. This class only clears it, on any key other than
   * up, down or fire.
   */
  boolean menuOpen;
  private int mx;
  private int my;
  private int mw;
  private int mh;
  /**
   * Highlighted menu row, 0 to 4, in the order paint draws the labels.
   */
  private int selected;
  private static Font font = Font.getDefaultFont();
  public static int key = KEY_NUM0;
  private Thread keyThread;
  
  public Panel()
  {
    super.setFullScreenMode(true);
    // The menu is as wide as its widest label plus margins and five rows tall, and it is centred
    // on the screen.
    this.mw = (font.stringWidth("Backup") + 6);
    this.mh = (font.getHeight() * 5 + 6);
    this.mx = (super.getWidth() - this.mw >> 1);
    this.my = (super.getHeight() - this.mh >> 1);
  }
  
  protected void keyPressed(int keyCode)
  {
    if (this.menuOpen)
    {
      // Game actions 1, 6 and 8 are UP, DOWN and FIRE; any other key closes the menu. selected wraps
      // within 0..4.
      switch (getGameAction(keyCode))
      {
      default: 
        this.menuOpen = false;
        break;
      case Canvas.UP: 
        if (this.selected > 0) {
          this.selected -= 1;
        } else {
          this.selected = 4;
        }
        break;
      case Canvas.DOWN: 
        if (this.selected < 4) {
          this.selected += 1;
        } else {
          this.selected = 0;
        }
        break;
      case Canvas.FIRE: 
        switch (this.selected)
        {
        case 0: 
          MIDlet.showDownloads(this);
          break;
        case 2: 
          MIDlet.setSys(this);
          break;
        case 4: 
          MIDlet.backupRecords();
          break;
        case 3: 
          MIDlet.restoreRecords();
          break;
        case 1: 
          // Row 1 hides the application: the display is cleared and the MIDlet reports itself
          // paused.
          MIDlet.display.setCurrent(null);
          MIDlet.m.notifyPaused();
        }
        break;
      }
      repaint();
      return;
    }
    // The menu key is handled here and never reaches DOWN.
    if (keyCode == key)
    {
      this.keyThread = new KeyThread(this);
      this.keyThread.start();
      return;
    }
    DOWN(keyCode);
  }
  
  /**
   * Hooks for subclasses; they are empty here.
   */
  protected void DOWN(int keyCode) {}
  
  protected void UP(int keyCode) {}
  
  protected void draw(Graphics g) {}
  
  protected void keyReleased(int keyCode)
  {
    // Key releases while the menu is open are ignored.
    if (!this.menuOpen) {
      if ((key == keyCode) && (this.keyThread != null)) {
        this.keyThread.interrupt();
      } else {
        UP(keyCode);
      }
    }
  }
  
  protected void paint(Graphics g)
  {
    draw(g);
    if (this.menuOpen)
    {
      g.setClip(this.mx, this.my, this.mw, this.mh);
      g.translate(this.mx, this.my);
      g.setFont(font);
      g.setColor(0);
      g.fillRect(0, 0, this.mw, this.mh);
      // Rows are one font height plus one pixel apart, and the highlight bar is filled at the
      // selected row's offset.
      int gap = font.getHeight() + 1;
      g.setColor(0x999911);
      g.fillRect(0, gap * this.selected + 1, this.mw, gap);
      g.setColor(0xFFFFFF);
      g.drawString("D-Load", 3, 1, Graphics.TOP | Graphics.LEFT);
      g.drawString("Hidden", 3, 1 + gap, Graphics.TOP | Graphics.LEFT);
      g.drawString("Setting", 3, 1 + gap * 2, Graphics.TOP | Graphics.LEFT);
      g.drawString("Import", 3, 1 + gap * 3, Graphics.TOP | Graphics.LEFT);
      g.drawString("Backup", 3, 1 + gap * 4, Graphics.TOP | Graphics.LEFT);
    }
  }
}
