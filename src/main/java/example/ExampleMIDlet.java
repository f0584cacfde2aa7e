package example;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import libo.Panel;
import libo.TextBox;

/**
 * The library's caller: a MIDlet that shows a panel. The panel draws a line of text and the last
 * key that reached it, and opens a text box on the 5 key; hold the menu key for the library's menu.
 */
public class ExampleMIDlet
  extends libo.MIDlet
{
  public final ExamplePanel panel = new ExamplePanel();
  
  protected void startApp()
  {
    Display.getDisplay(this).setCurrent(panel);
  }
  
  protected void pauseApp() {}
  
  protected void destroyApp(boolean unconditional) {}
  
  public static class ExamplePanel
    extends Panel
    implements CommandListener
  {
    /** The last key codes that reached DOWN and UP, 0 before any. */
    public int down;
    public int up;
    public final TextBox box = new TextBox("Write", "", 256, TextField.ANY);
    
    ExamplePanel()
    {
      box.addCommand(new Command("Done", Command.OK, 1));
      box.setCommandListener(this);
    }
    
    protected void DOWN(int keyCode)
    {
      down = keyCode;
      if (keyCode == KEY_NUM5) {
        Display.getDisplay(m).setCurrent(box);
      }
      repaint();
    }
    
    protected void UP(int keyCode)
    {
      up = keyCode;
      repaint();
    }
    
    protected void draw(Graphics g)
    {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(0);
      g.drawString("Hold " + getKeyName(key) + ": menu. 5: write", 2, 2, Graphics.TOP | Graphics.LEFT);
      g.drawString("DOWN " + down + "  UP " + up, 2, 22, Graphics.TOP | Graphics.LEFT);
    }
    
    public void commandAction(Command cmd, Displayable displayable)
    {
      Display.getDisplay(m).setCurrent(this);
    }
  }
}
