/*
 * Text box with clipboard commands added. Copy stores the current text, and Clipboard opens one
 * list shared by all instances, where entries can be pasted at the caret, deleted or modified. The
 * box stays its own command listener; setCommandListener only records an outer listener, which
 * receives every command not handled here. Each change goes both to the shared list and, through
 * MIDlet, to the clipboard record store, so both keep the same newest-first order.
 */
package libo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class TextBox
  extends javax.microedition.lcdui.TextBox
  implements CommandListener
{
  private CommandListener listener;
  /**
   * Loaded from the store once, by the static initializer, and shared by every instance.
   */
  public static final List list = new List("Clipboard", List.IMPLICIT);
  
  /**
   * Several commands share a command type, so commandAction tells them apart by identity instead
   * of by type.
   */
  private static final Command clipboardCommand = new Command("Clipboard", Command.OK, 1);
  private static final Command backCommand = new Command("Back", Command.BACK, 1);
  private static final Command pasteCommand = new Command("Paste", Command.EXIT, 1);
  private static final Command modifyCommand = new Command("Modify", Command.OK, 1);
  private static final Command saveCommand = new Command("Save", Command.OK, 1);
  private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
  private static final Command addEntryCommand = new Command("Add", Command.OK, 1);
  private static final Command copyCommand = new Command("Copy", Command.OK, 1);
  private static final Command deleteCommand = new Command("Delete", Command.SCREEN, 1);
  private static final Command emptyCommand = new Command("Empty", Command.CANCEL, 1);
  
  public TextBox(String title, String text, int maxSize, int constraints)
  {
    super(title, text, maxSize, constraints);
    // Calls the superclass setter directly, because the overriding setter below only stores the
    // listener.
    super.setCommandListener(this);
    super.addCommand(clipboardCommand);
    super.addCommand(copyCommand);
    super.addCommand(emptyCommand);
  }
  
  // commands not handled here are passed on to this listener
  public void setCommandListener(CommandListener listener)
  {
    this.listener = listener;
  }
  
  public void commandAction(Command cmd, Displayable displayable)
  {
    if (cmd == emptyCommand)
    {
      setString("");
    }
    else if (cmd == clipboardCommand)
    {
      list.setCommandListener(this);
      // The list reports to the box that opened it, so Paste inserts into that box.
      MIDlet.display.setCurrent(list);
    }
    else if (cmd == pasteCommand)
    {
      if ((list.size() > 0) && (list.getSelectedIndex() >= 0)) {
        try
        {
          insert(list.getString(list.getSelectedIndex()), getCaretPosition());
        }
        catch (Exception e) {}
      }
      MIDlet.display.setCurrent(this);
    }
    else if (cmd == deleteCommand)
    {
      if ((list.size() > 0) && (list.getSelectedIndex() >= 0))
      {
        int index = list.getSelectedIndex();
        // Every stored entry equal to the deleted text is removed, while the list drops only the
        // selected row.
        MIDlet.replaceClipboardEntry(list.getString(index), null);
        list.delete(index);
      }
    }
    else if (cmd == backCommand)
    {
      MIDlet.display.setCurrent(this);
    }
    else if (cmd == copyCommand)
    {
      String text = getString();
      MIDlet.addClipboardEntry(text);
      // Inserted at index 0 to match the store, where the new entry is written first.
      list.insert(0, text, null);
    }
    else if (cmd == modifyCommand)
    {
      if ((list.size() > 0) && (list.getSelectedIndex() >= 0))
      {
        String text = list.getString(list.getSelectedIndex());
        
        // The editor holds the entry plus up to 4096 more characters.
        javax.microedition.lcdui.TextBox textbox = new javax.microedition.lcdui.TextBox("Modify", text, text.length() + 4096, TextField.ANY);
        
        textbox.addCommand(saveCommand);
        textbox.addCommand(cancelCommand);
        textbox.addCommand(addEntryCommand);
        textbox.setCommandListener(this);
        MIDlet.display.setCurrent(textbox);
      }
    }
    else if (cmd == saveCommand)
    {
      // Save uses the list selection made before Modify to find the row being edited.
      int index = list.getSelectedIndex();
      String newEntry = ((javax.microedition.lcdui.TextBox)displayable).getString();
      String oldEntry = list.getString(index);
      // Unchanged text skips the store rewrite.
      if (!oldEntry.equals(newEntry))
      {
        MIDlet.replaceClipboardEntry(oldEntry, newEntry);
        list.set(index, newEntry, null);
      }
      MIDlet.display.setCurrent(list);
    }
    else if (cmd == addEntryCommand)
    {
      String newEntry = ((javax.microedition.lcdui.TextBox)displayable).getString();
      // Add keeps the original entry and stores the edited text as a new entry at the top.
      MIDlet.addClipboardEntry(newEntry);
      list.insert(0, newEntry, null);
      MIDlet.display.setCurrent(list);
    }
    else if (cmd == cancelCommand)
    {
      MIDlet.display.setCurrent(list);
    }
    else if (listener != null)
    {
      listener.commandAction(cmd, displayable);
    }
  }
  
  static
  {
    MIDlet.loadClipboard(list);
    list.addCommand(pasteCommand);
    list.setSelectCommand(pasteCommand);
    list.addCommand(deleteCommand);
    list.addCommand(modifyCommand);
    list.addCommand(backCommand);
  }
}
