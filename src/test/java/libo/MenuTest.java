package libo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import example.ExampleMIDlet;

/** The menu key: a long press opens the menu, a short one is a plain key; Hidden. */
public class MenuTest
{
  private ExampleMIDlet midlet;
  
  @Before
  public void start() throws Exception
  {
    Phone.wipe();
    midlet = Phone.start();
  }
  
  @Test
  public void longPressOpensTheMenuAndShortPressIsAPlainKey() throws Exception
  {
    Phone.tap(Panel.key);
    Thread.sleep(200);
    assertFalse(((Panel)midlet.panel).menuOpen);
    assertEquals(Panel.key, midlet.panel.down);
    assertEquals(Panel.key, midlet.panel.up);
    
    midlet.panel.down = 0;
    Phone.hold(Panel.key);
    assertTrue(((Panel)midlet.panel).menuOpen);
    assertEquals(0, midlet.panel.down);
    Phone.tap(Canvas.KEY_NUM1);
    assertFalse("any other key closes the menu", ((Panel)midlet.panel).menuOpen);
  }
  
  @Test
  public void hiddenOpensNoScreen() throws Exception
  {
    // MicroEmulator ignores Display.setCurrent(null), and its notifyPaused does nothing
    Phone.menu(1);
    assertSame(midlet.panel, Phone.current());
  }
}
