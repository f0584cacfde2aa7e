/*
 * Paints one download as two lines in the default font, the file name over the status string, and
 * keeps in a static field which row has the focus. Traversal events set and clear that field, and
 * the form's commands, matched by identity against MIDlet's shared Command objects, act on that
 * row's download: pause it, restart it from where it stopped, drop it from the download list, or
 * show its details in an alert. That alert returns to the load form once dismissed.
 */
package libo;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * A download's row in the D-Load form: the file name over bytes received and state. The row that
 * has the focus is the one that the form's Pause, Resume, Remove and Details commands act on.
 */
public class DownLoadItem
  extends CustomItem
  implements ItemCommandListener
{
  private static final Font font = Font.getDefaultFont();
  /**
   * Shared by every row: the row that last took the focus, or null once that row has lost it.
   */
  private static DownLoadItem selected;
  private final Download download;
  
  DownLoadItem(Download download)
  {
    // A null label leaves the row without a label, so only the painted content shows.
    super(null);
    this.download = download;
  }
  
  static DownLoadItem getSelected()
  {
    return selected;
  }
  
  void refresh()
  {
    repaint();
  }
  
  protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout)
  {
    // Returning false tells the form that the row has no inner traversal, so one move brings the
    // focus in and the next takes it out. Recording the row here is what makes it the target of
    // the commands.
    selected = this;
    return false;
  }
  
  protected void traverseOut()
  {
    // If another row has already taken the selection, it is left as it is.
    if (selected == this) {
      selected = null;
    }
  }
  
  protected int getMinContentWidth()
  {
    return font.stringWidth(download.file);
  }
  
  protected int getMinContentHeight()
  {
    return font.getHeight() * 2;
  }
  
  protected int getPrefContentWidth(int height)
  {
    // The status grows as bytes arrive, for example "50000/100000 downloading", so the preferred
    // width can exceed the file name's width.
    return Math.max(getMinContentWidth(), font.stringWidth(download.status()));
  }
  
  protected int getPrefContentHeight(int width)
  {
    return getMinContentHeight();
  }
  
  protected void paint(Graphics g, int w, int h)
  {
    g.setFont(font);
    g.setColor(0);
    g.drawString(download.file, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.drawString(download.status(), 0, font.getHeight(), Graphics.TOP | Graphics.LEFT);
  }
  
  public void commandAction(Command cmd, Item item)
  {
    if (cmd == MIDlet.pauseCommand)
    {
      download.pause();
    }
    else if (cmd == MIDlet.resumeCommand)
    {
      // Only a paused download restarts, so Resume does nothing to one that is done or failed.
      if (download.state == Download.PAUSED) {
        download.start();
      }
    }
    else if (cmd == MIDlet.removeCommand)
    {
      // Pausing first makes a running thread see that it is no longer current, so it stops writing
      // before the row goes.
      download.pause();
      Download.downloads.removeElement(download);
      MIDlet.showDownloads(MIDlet.panel);
    }
    else if (cmd == MIDlet.detailsCommand)
    {
      Alert alert = new Alert("Details", download.url + "\n" + Download.savepath + download.file + "\n"
        + download.status(), null, AlertType.INFO);
      alert.setTimeout(Alert.FOREVER);
      // With a FOREVER timeout the alert stays until it is dismissed, and the display then returns
      // to the load form.
      MIDlet.display.setCurrent(alert, MIDlet.loadForm);
    }
  }
}
