/*
 * Works the clipboard that libo.TextBox shares, the way a user would. Copy puts text at the front
 * of the list. Clipboard shows that list, where Paste adds the selected entry to the box and
 * Modify edits an entry, with Save replacing it, Add putting the edit in front as a new entry and
 * Cancel dropping it. Delete removes an entry and Back returns to the box. After each change, the
 * shared list and the stored copy are compared.
 */
package libo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

import example.ExampleMIDlet;

/** The clipboard that every libo.TextBox shares, kept in chen_cut_rms. */
public class ClipboardTest
{
  @Test
  public void copyPasteModifyDeleteAndEmpty() throws Exception
  {
    Phone.wipe();
    ExampleMIDlet midlet = Phone.start();
    // On key 5 the example panel shows its text box.
    Phone.tap(Canvas.KEY_NUM5);
    TextBox box = midlet.panel.box;
    assertSame(box, Phone.current());
    box.setString("one");
    Phone.command("Copy");
    box.setString("two");
    Phone.command("Copy");
    assertClipboard("two", "one");
    
    box.setString("ab");
    Phone.command("Clipboard");
    List list = TextBox.list;
    assertSame(list, Phone.current());
    // Newest first, so index 1 is "one", and with "ab" in the box the paste gives "abone".
    list.setSelectedIndex(1, true);
    Phone.command("Paste");
    assertSame(box, Phone.current());
    assertEquals("abone", box.getString());
    
    Phone.command("Clipboard");
    list.setSelectedIndex(0, true);
    Phone.command("Modify");
    ((javax.microedition.lcdui.TextBox)Phone.current()).setString("TWO");
    Phone.command("Save");
    assertSame(list, Phone.current());
    assertClipboard("TWO", "one");
    Phone.command("Modify");
    ((javax.microedition.lcdui.TextBox)Phone.current()).setString("three");
    // Add leaves "TWO" in place and puts "three" in front of it.
    Phone.command("Add");
    assertClipboard("three", "TWO", "one");
    list.setSelectedIndex(0, true);
    Phone.command("Modify");
    ((javax.microedition.lcdui.TextBox)Phone.current()).setString("four");
    Phone.command("Cancel");
    assertSame(list, Phone.current());
    assertClipboard("three", "TWO", "one");
    list.setSelectedIndex(1, true);
    Phone.command("Delete");
    assertClipboard("three", "one");
    
    Phone.command("Back");
    assertSame(box, Phone.current());
    Phone.command("Empty");
    assertEquals("", box.getString());
    Phone.command("Done");
    // Done belongs to the example panel, which returns to itself when the box hands the command
    // on.
    assertSame("a command the box does not know reaches its listener", midlet.panel, Phone.current());
  }
  
  /** The shared list and, read back by the library, the store hold entries, newest first. */
  private static void assertClipboard(String... entries)
  {
    List stored = new List("", List.IMPLICIT);
    // The list is filled afresh from the store, so this check covers what was saved and not only
    // the shared list.
    MIDlet.loadClipboard(stored);
    for (List list : new List[] { TextBox.list, stored })
    {
      assertEquals(entries.length, list.size());
      for (int i = 0; i < entries.length; i++) {
        assertEquals(entries[i], list.getString(i));
      }
    }
  }
}
