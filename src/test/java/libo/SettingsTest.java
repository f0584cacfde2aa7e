/*
 * Checks the settings that a start reads, the Setting form and Manage Cookies. Each test wipes the
 * phone and writes a JAD with menukey 35, so a start can run with or without it. Without a
 * settings store the menu key is 48, or the JAD's menukey when one is given, and the paths take
 * their defaults. Setting's Save applies its three fields, the backup path, the save path and the
 * key, at once and for the next start, while Back discards them. Cookies change as soon as they
 * are confirmed, and only Save makes them last to the next start.
 */
package libo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import example.ExampleMIDlet;

/** Settings and cookies: what a start reads, the Setting form and Manage Cookies. */
public class SettingsTest
{
  private String jad;
  
  @Before
  public void wipe() throws Exception
  {
    Phone.wipe();
    File file = new File(Phone.HOME, "menukey.jad");
    FileWriter writer = new FileWriter(file);
    // The JAD attribute that a start with --propertiesjad reads the menu key from.
    writer.write("menukey: 35\n");
    writer.close();
    jad = file.getPath();
  }
  
  @Test
  public void withoutTheSettingsStoreTheKeyIsMenukeyElse48() throws Exception
  {
    Phone.start();
    assertEquals(48, Panel.key);
    // Nothing has been saved yet, so this second start still falls back on the JAD.
    Phone.start("--propertiesjad", jad);
    assertEquals(35, Panel.key);
    assertEquals("file:///E:/opera5.rms", Download.backupPath);
    assertEquals("file:///E:/", Download.savepath);
  }
  
  @Test
  public void settingSavesPathsAndKeyWhichTheNextStartReads() throws Exception
  {
    ExampleMIDlet midlet = Phone.start("--propertiesjad", jad);
    Phone.menu(2);
    Form form = (Form)Phone.current();
    assertEquals("file:///E:/opera5.rms", field(form, 0).getString());
    assertEquals("file:///E:/", field(form, 1).getString());
    assertEquals("35", field(form, 2).getString());
    field(form, 2).setString("42");
    Phone.command("Back");
    assertSame(midlet.panel, Phone.current());
    // Back dropped the edit, so the key is still 35.
    assertEquals(35, Panel.key);
    
    Phone.menu(2);
    form = (Form)Phone.current();
    field(form, 0).setString("file:///E:/b.rms");
    field(form, 1).setString("file:///E:/d/");
    field(form, 2).setString("42");
    Phone.command("Save");
    assertSame(midlet.panel, Phone.current());
    Phone.tap(Canvas.KEY_NUM1); // closes the menu that Setting was opened from
    // After the save, 35 is a plain key that reaches the panel's DOWN, and holding 42 opens the
    // menu.
    Phone.tap(35);
    assertEquals(35, midlet.panel.down);
    Phone.hold(42);
    assertTrue(((Panel)midlet.panel).menuOpen);
    
    // Clearing the statics shows that the next start reads the values from the store and does not
    // keep the old ones.
    Download.backupPath = Download.savepath = null;
    Phone.start("--propertiesjad", jad);
    assertEquals(42, Panel.key);
    assertEquals("file:///E:/b.rms", Download.backupPath);
    assertEquals("file:///E:/d/", Download.savepath);
  }
  
  @Test
  public void cookiesAreAddedEditedDeletedAndSaved() throws Exception
  {
    Phone.start();
    Phone.menu(2);
    Phone.command("Manage Cookies");
    List list = (List)Phone.current();
    addCookie("a.example", "x=1");
    addCookie("127.0.0.1", "y=2");
    assertEquals(2, list.size());
    // getCookie sees a confirmed cookie before any Save.
    assertEquals("x=1", MIDlet.getCookie("a.example"));
    
    list.setSelectedIndex(row(list, "a.example"), true);
    Phone.command("Edit");
    Form form = (Form)Phone.current();
    assertEquals("x=1", field(form, 1).getString());
    field(form, 0).setString("b.example");
    field(form, 1).setString("x=3");
    Phone.command("Confirm");
    assertSame(list, Phone.current());
    assertEquals(2, list.size());
    // An edit that changes the host replaces the old entry rather than adding a second one.
    assertEquals(-1, row(list, "a.example"));
    assertNull(MIDlet.getCookie("a.example"));
    assertEquals("x=3", MIDlet.getCookie("b.example"));
    
    Phone.command("Added");
    field((Form)Phone.current(), 0).setString("c.example");
    Phone.command("Cancel");
    assertSame(list, Phone.current());
    assertEquals(2, list.size());
    // Cancel leaves the list and the cookies as they were.
    assertNull(MIDlet.getCookie("c.example"));
    
    list.setSelectedIndex(row(list, "b.example"), true);
    Phone.command("Delete");
    assertEquals(1, list.size());
    assertNull(MIDlet.getCookie("b.example"));
    Phone.command("Save");
    // deleted after the save: the next start reads the saved cookie back
    list.setSelectedIndex(0, true);
    Phone.command("Delete");
    assertNull(MIDlet.getCookie("127.0.0.1"));
    
    Phone.start();
    assertEquals("y=2", MIDlet.getCookie("127.0.0.1"));
    // b.example was deleted before the Save, so it stays gone after the restart.
    assertNull(MIDlet.getCookie("b.example"));
  }
  
  /**
   * Needs the cookie list to be the current screen, and DownloadTest uses it as well.
   */
  static void addCookie(String host, String cookie) throws Exception
  {
    Phone.command("Added");
    Form form = (Form)Phone.current();
    field(form, 0).setString(host);
    field(form, 1).setString(cookie);
    Phone.command("Confirm");
  }
  
  private static TextField field(Form form, int index)
  {
    return (TextField)form.get(index);
  }
  
  /**
   * Returns the first row whose text matches, or -1 when there is none.
   */
  private static int row(List list, String text)
  {
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(text)) {
        return i;
      }
    }
    return -1;
  }
}
