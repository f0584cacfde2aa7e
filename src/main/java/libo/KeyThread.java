package libo;

/**
 * Started by Panel when the menu key goes down. Held for HOLD milliseconds, the key opens the
 * panel's menu; released sooner, Panel interrupts this thread and the press reaches the panel's
 * DOWN and UP as a plain key.
 */
class KeyThread
  extends Thread
{
  private static final long HOLD = 500L;
  private final Panel panel;
  
  KeyThread(Panel panel)
  {
    this.panel = panel;
  }
  
  public void run()
  {
    try
    {
      Thread.sleep(HOLD);
    }
    catch (InterruptedException e)
    {
      panel.DOWN(Panel.key);
      panel.UP(Panel.key);
      return;
    }
    panel.menuOpen = true;
    panel.repaint();
  }
}
