/*
 * Base class for the application: it holds the shared Display, the menu canvas and the settings,
 * and it builds the screens that the canvas menu opens. These are the download form with its URL
 * entry box, the settings form and the cookie editor. All of these screens report to the one
 * commandAction, which tells them apart first by screen and then by command type or priority.
 * State lives in static fields and is kept in record stores, one record each for settings, cookies
 * and the clipboard. TextBox reads and edits the clipboard store through the static clipboard
 * methods. The constructor must run before any static screen method, because those methods use m
 * and display.
 */
package libo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public abstract class MIDlet
  extends javax.microedition.midlet.MIDlet
  implements CommandListener
{
  /**
   * The running instance, set by the constructor. It is the command listener for the static
   * screens and provides the app property lookup in loadSettings.
   */
  public static MIDlet m;
  /**
   * Canvas shown again when a settings or download screen is closed; each setSys and showDownloads
   * call replaces it.
   */
  static Panel panel;
  static Display display;
  private static final Command backCommand = new Command("Back", Command.BACK, 1);
  /**
   * Maps each host to its cookie string. loadSettings fills it at start, and it is written back
   * only when Save is chosen in the cookie list.
   */
  private static Hashtable cookies = new Hashtable();
  
  /**
   * Download screen, built on the first showDownloads call and reused after that.
   */
  static Form loadForm;
  
  final static Command removeCommand = new Command("Remove", Command.CANCEL, 1);
  final static Command detailsCommand = new Command("Details", Command.HELP, 1);
  final static Command resumeCommand = new Command("Resume", Command.ITEM, 1);
  final static Command pauseCommand = new Command("Pause", Command.OK, 1);
  
  /**
   * Cookie list built by the Manage Cookies command; edits change this list and the cookies table
   * together.
   */
  private List cookieList;
  /**
   * Index in cookieList of the cookie being edited, or -1 when the editor adds a new cookie.
   */
  private int cookieIndex;
  
  /**
   * Returns the stored cookie for the host, or null when none is stored.
   */
  static String getCookie(String host)
  {
    return (String)cookies.get(host);
  }
  
  /**
   * Writes all cookies into record 1 of the cookie store as host and cookie UTF pairs, the format
   * that loadSettings reads back. Any store error is swallowed, so a failed save leaves the old
   * record in place.
   */
  private static void saveCookies()
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore("chen_cookie_rms", true);
      // With no cookies left, an existing record is blanked instead of rewritten; loadSettings
      // reads a blank record as zero pairs.
      if ((cookies.isEmpty()) && (rs.getNumRecords() > 0))
      {
        rs.setRecord(1, new byte[0], 0, 0);
        rs.closeRecordStore();
        return;
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      Enumeration enu = cookies.keys();
      while (enu.hasMoreElements())
      {
        String host = (String)enu.nextElement();
        String cookie = (String)cookies.get(host);
        dos.writeUTF(host);
        dos.writeUTF(cookie);
      }
      dos.flush();
      dos.close();
      byte[] bytes = baos.toByteArray();
      // Record 1 is replaced once it exists; otherwise addRecord creates it, since the first
      // record of a store gets id 1.
      if (rs.getNumRecords() > 0)
      {
        rs.setRecord(1, bytes, 0, bytes.length);
      }
      else
      {
        rs.addRecord(bytes, 0, bytes.length);
      }
      rs.closeRecordStore();
    }
    catch (Exception e) {}
  }
  
  /**
   * Shows the settings form. The order of the fields here is the order the OK branch of
   * commandAction reads them back with form.get(0), get(1) and get(2).
   */
  public static void setSys(Panel panel)
  {
    MIDlet.panel = panel;
    Form form = new Form("Settings");
    form.setCommandListener(m);
    form.addCommand(new Command("Save", Command.OK, 1));
    form.addCommand(backCommand);
    form.addCommand(new Command("Manage Cookies", Command.HELP, 1));
    form.append(new TextField("Save Path", Download.backupPath, 256, TextField.ANY));
    form.append(new TextField("Path", Download.savepath, 256, TextField.ANY));
    form.append(new TextField("Menu Key", String.valueOf(Panel.key), 10, TextField.ANY));
    display.setCurrent(form);
  }
  
  /**
   * Replaces the list contents with the stored clipboard entries, newest first, as
   * addClipboardEntry writes them. The store is opened without creating it, so when none exists
   * the exception is swallowed and the list stays as it was.
   */
  static void loadClipboard(List list)
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore("chen_cut_rms", false);
      byte[] bytes = rs.getRecord(1);
      if (bytes != null)
      {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
        list.deleteAll();
        // read entries until the end of the record
        try
        {
          for (;;)
          {
            String content = dis.readUTF();
            list.append(content, null);
          }
        }
        catch (Exception e)
        {
          dis.close();
        }
      }
      rs.closeRecordStore();
    }
    catch (Exception e) {}
  }
  
  /**
   * Puts the entry in front of all earlier entries by writing it first and then copying the old
   * record after it, so the record order matches the list, where TextBox inserts new text at index
   * 0. Null or empty text is ignored.
   */
  static void addClipboardEntry(String entry)
  {
    if ((entry == null) || (entry.length() <= 0)) {
      return;
    }
    try
    {
      RecordStore rs = RecordStore.openRecordStore("chen_cut_rms", true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeUTF(entry);
      if (rs.getNumRecords() > 0)
      {
        byte[] bytes = rs.getRecord(1);
        if (bytes != null)
        {
          DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
          try
          {
            for (;;)
            {
              dos.writeUTF(dis.readUTF());
            }
          }
          catch (Exception e)
          {
            dis.close();
          }
        }
        dos.flush();
        dos.close();
        // setRecord replaces the whole record with the rebuilt data, including the new entry.
        rs.setRecord(1, baos.toByteArray(), 0, baos.size());
      }
      else
      {
        dos.flush();
        dos.close();
        rs.addRecord(baos.toByteArray(), 0, baos.size());
      }
      rs.closeRecordStore();
    }
    catch (Exception e) {}
  }
  
  /**
   * Rewrites the clipboard record, putting newEntry in place of every entry equal to oldEntry. For
   * example, entries a, b, a with oldEntry a and newEntry c become c, b, c.
   */
  static void replaceClipboardEntry(String oldEntry, String newEntry)
  {
    if ((oldEntry == null) || (oldEntry.length() <= 0)) {
      return;
    }
    try
    {
      RecordStore rs = RecordStore.openRecordStore("chen_cut_rms", false);
      if (rs.getNumRecords() > 0)
      {
        byte[] bytes = rs.getRecord(1);
        if (bytes == null)
        {
          rs.closeRecordStore();
          return;
        }
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // a null newEntry removes the entry
        try
        {
          for (;;)
          {
            String current = dis.readUTF();
            if (!oldEntry.equals(current)) {
              dos.writeUTF(current);
            } else if (newEntry != null) {
              dos.writeUTF(newEntry);
            }
          }
        }
        catch (Exception e)
        {
          dis.close();
          dos.close();
          
          // The rewrite sits in the catch block because the copy loop ends only when readUTF runs
          // out of data.
          rs.setRecord(1, baos.toByteArray(), 0, baos.size());
        }
      }
      rs.closeRecordStore();
    }
    catch (Exception e) {}
  }
  
  /**
   * Refills the reused download form with the item of each current download, in list order, and
   * shows it.
   */
  static void showDownloads(Panel panel)
  {
    MIDlet.panel = panel;
    if (loadForm == null)
    {
      loadForm = new Form("D-Load x vamps");
      loadForm.addCommand(backCommand);
      loadForm.addCommand(removeCommand);
      loadForm.addCommand(detailsCommand);
      loadForm.addCommand(pauseCommand);
      loadForm.addCommand(resumeCommand);
      // commandAction recognises this New command by its STOP type and opens the URL box for it.
      loadForm.addCommand(new Command("New", Command.STOP, 1));
      loadForm.setCommandListener(m);
    }
    loadForm.deleteAll();
    for (int i = 0; i < Download.downloads.size(); i++) {
      loadForm.append(((Download)Download.downloads.elementAt(i)).item);
    }
    display.setCurrent(loadForm);
  }
  
  /**
   * The screen checks come first because the download form carries HELP, OK and CANCEL commands,
   * which would otherwise fall into the cookie, settings and panel branches. Any command that
   * matches no branch, such as Back from the settings form or the cookie list, ends by showing the
   * panel.
   */
  public void commandAction(Command cmd, Displayable displayable)
  {
    int type = cmd.getCommandType();
    if (displayable == loadForm)
    {
      if (type == Command.BACK)
      {
        display.setCurrent(panel);
      }
      else if (type == Command.STOP)
      {
        TextBox input = new TextBox("Enter URL", "", 1024, TextField.ANY);
        input.setCommandListener(m);
        input.addCommand(backCommand);
        input.addCommand(new Command("Download", Command.SCREEN, 1));
        display.setCurrent(input);
      }
      else
      {
        // Remove, Details, Pause and Resume are passed to the download item selected in the form.
        DownLoadItem item = DownLoadItem.getSelected();
        if (item != null) {
          item.commandAction(cmd, item);
        }
      }
      return;
    }
    // The URL box is the only libo.TextBox with this listener, so any of its commands other than
    // Back starts a download.
    if ((displayable instanceof TextBox))
    {
      if (cmd != backCommand)
      {
        String url = ((TextBox)displayable).getString();
        if (url != null)
        {
          if (!url.startsWith("http")) {
            url = "http://" + url;
          }
          new Download(url).start();
        }
      }
      display.setCurrent(loadForm);
      return;
    }
    // Manage Cookies from the settings form builds a new list of the cookie hosts each time it is
    // opened.
    if (type == Command.HELP)
    {
      cookieList = new List("Manage Cookies", List.IMPLICIT);
      cookieList.setCommandListener(this);
      cookieList.addCommand(new Command("Added", Command.SCREEN, 18));
      Command edit = new Command("Edit", Command.SCREEN, 20);
      cookieList.addCommand(edit);
      // Selecting an entry runs Edit.
      cookieList.setSelectCommand(edit);
      cookieList.addCommand(new Command("Delete", Command.SCREEN, 19));
      cookieList.addCommand(new Command("Save", Command.SCREEN, 21));
      cookieList.addCommand(backCommand);
      Enumeration enu = cookies.keys();
      while (enu.hasMoreElements()) {
        cookieList.append((String)enu.nextElement(), null);
      }
      display.setCurrent(cookieList);
      return;
    }
    Form form;
    if (type == Command.SCREEN)
    {
      // cookie list commands are told apart by their priority
      List current = (List)displayable;
      switch (cmd.getPriority())
      {
      case 18: 
        cookieIndex = -1;
        showCookieEditor("", "");
        return;
      case 19: 
        try
        {
          // The host is removed from both the table and the list. With nothing selected,
          // getSelectedIndex gives -1 and the resulting exception is ignored.
          cookies.remove(current.getString(current.getSelectedIndex()));
          cookieList.delete(current.getSelectedIndex());
        }
        catch (Exception e) {}
        return;
      case 20: 
        try
        {
          cookieIndex = current.getSelectedIndex();
          showCookieEditor(current.getString(cookieIndex), (String)cookies.get(current.getString(cookieIndex)));
        }
        catch (Exception e) {}
        return;
      case 21: 
        // Only this command stores cookie edits; adds, edits and deletes made without it last only
        // until the MIDlet exits.
        saveCookies();
      }
      return;
    }
    // Editor commands: priority 22 is Confirm, and any other ITEM command cancels. Both return to
    // the cookie list.
    if (type == Command.ITEM)
    {
      if (cmd.getPriority() == 22)
      {
        form = (Form)displayable;
        String host = ((TextField)form.get(0)).getString();
        String cookie = ((TextField)form.get(1)).getString();
        if (cookieIndex >= 0)
        {
          // The old host key is removed first, so renaming a host leaves no stale entry.
          cookies.remove(cookieList.getString(cookieIndex));
          cookieList.set(cookieIndex, host, null);
        }
        else
        {
          cookieList.append(host, null);
        }
        cookies.put(host, cookie);
      }
      display.setCurrent(cookieList);
      return;
    }
    // Save writes backupPath, savepath and key to record 1 of the settings store, in the same order
    // loadSettings reads them.
    if (type == Command.OK)
    {
      form = (Form)displayable;
      Download.backupPath = ((TextField)form.get(0)).getString();
      Download.savepath = ((TextField)form.get(1)).getString();
      try
      {
        // A menu key that does not parse as a number leaves the previous key in place.
        Panel.key = Integer.parseInt(((TextField)form.get(2)).getString());
      }
      catch (NumberFormatException e) {}
      try
      {
        RecordStore rs = RecordStore.openRecordStore("chen_set_rms", true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(Download.backupPath);
        dos.writeUTF(Download.savepath);
        dos.writeInt(Panel.key);
        dos.close();
        byte[] bytes = baos.toByteArray();
        if (rs.getNumRecords() > 0) {
          rs.setRecord(1, bytes, 0, bytes.length);
        } else {
          rs.addRecord(bytes, 0, bytes.length);
        }
        rs.closeRecordStore();
      }
      catch (Exception e) {}
    }
    display.setCurrent(panel);
  }
  
  /**
   * Opens the host and cookie form. Confirm reads the fields back by position 0 and 1, and
   * commandAction matches it by its priority 22.
   */
  private void showCookieEditor(String host, String cookie)
  {
    Form form = new Form("Edit Cookie");
    form.append(new TextField("Host：", host, 512, TextField.ANY));
    form.append(new TextField("Cookie：", cookie, 512, TextField.ANY));
    form.setCommandListener(this);
    form.addCommand(new Command("Confirm", Command.ITEM, 22));
    form.addCommand(new Command("Cancel", Command.ITEM, 23));
    display.setCurrent(form);
  }
  
  protected MIDlet()
  {
    // m is set before loadSettings because the fallback in loadSettings reads the menukey property
    // through m.
    m = this;
    display = Display.getDisplay(this);
    loadSettings();
  }
  
  /**
   * Non-http URLs go to platformRequest and its result is returned. Any throwable, including the
   * one raised after a download starts, is rethrown unchanged through sneakyThrow, so checked
   * exceptions pass out without being declared.
   */
  public final boolean qlatformRequest(String url)
  {
    try
    {
      // http links go to the built-in downloader and the caller gets an exception
      if (url.startsWith("http://"))
      {
        new Download(url).start();
        throw new Exception();
      }
      return platformRequest(url);
    }
    catch (Throwable t)
    {
      throw MIDlet.<RuntimeException>sneakyThrow(t);
    }
  }
  
  /**
   * The cast to the type parameter is unchecked after erasure, so thrown leaves as it is. The
   * RuntimeException return type only lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }
  
  /**
   * Reads the settings and then the cookies from their stores, without creating either store. If
   * the settings store is missing or unreadable, the menu key comes from the menukey app property,
   * or KEY_NUM0 when that property is absent or not a number. Paths that are still null afterwards
   * get default file URLs.
   */
  private static void loadSettings()
  {
    try
    {
      RecordStore set = RecordStore.openRecordStore("chen_set_rms", false);
      byte[] bytes = set.getRecord(1);
      if (bytes != null)
      {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
        Download.backupPath = dis.readUTF();
        Download.savepath = dis.readUTF();
        Panel.key = dis.readInt();
        dis.close();
      }
      set.closeRecordStore();
    }
    catch (Exception e)
    {
      try
      {
        Panel.key = Integer.parseInt(m.getAppProperty("menukey"));
      }
      catch (Exception e2)
      {
        Panel.key = Canvas.KEY_NUM0;
      }
    }
    try
    {
      RecordStore rs = RecordStore.openRecordStore("chen_cookie_rms", false);
      byte[] bytes = rs.getRecord(1);
      if (bytes != null)
      {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
        try
        {
          // Pairs are read until readUTF runs out of data; a pair cut short is dropped.
          for (;;)
          {
            String host = dis.readUTF();
            String cookie = dis.readUTF();
            cookies.put(host, cookie);
          }
        }
        catch (Exception e)
        {
          dis.close();
        }
      }
      rs.closeRecordStore();
    }
    catch (Exception e) {}
    if (Download.backupPath == null) {
      Download.backupPath = "file:///E:/opera5.rms";
    }
    if (Download.savepath == null) {
      Download.savepath = "file:///E:/";
    }
  }
  
  // writes every record store as: name, then (id, length, data) per record, ended by id 0
  static void backupRecords()
  {
    FileConnection fc = null;
    try
    {
      fc = (FileConnection)Connector.open(Download.backupPath, Connector.WRITE);
      try
      {
        // An existing file is emptied. truncate fails when the file does not exist, and the code
        // then falls back to create.
        fc.truncate(0L);
      }
      catch (Exception e)
      {
        fc.create();
      }
    }
    catch (Throwable t) {}
    DataOutputStream dos;
    try
    {
      // If opening the file failed, fc is still null, this call throws, and the method returns
      // without writing anything.
      dos = fc.openDataOutputStream();
    }
    catch (Exception e)
    {
      return;
    }
    try
    {
      String[] names = RecordStore.listRecordStores();
      int numRS = names.length;
      if (numRS > 0)
      {
        for (int i = 0; i < numRS; i++)
        {
          String name = names[i];
          dos.writeUTF(name);
          RecordStore rs = RecordStore.openRecordStore(name, false);
          
          RecordEnumeration re = rs.enumerateRecords(null, null, false);
          while (re.hasNextElement())
          {
            int record = re.nextRecordId();
            
            byte[] bytes = rs.getRecord(record);
            dos.writeInt(record);
            // An empty record is written as its id followed by length 0 and no bytes.
            if ((bytes != null) && (bytes.length > 0))
            {
              dos.writeInt(bytes.length);
              dos.write(bytes);
              dos.flush();
            }
            else
            {
              dos.writeInt(0);
            }
          }
          // Record ids start at 1, so 0 can mark the end of a store's records.
          dos.writeInt(0);
          rs.closeRecordStore();
        }
      }
    }
    catch (Throwable t) {}
    // Flush and close run even when writing stopped partway, which leaves whatever was written so
    // far.
    try
    {
      dos.flush();
      dos.close();
      fc.close();
    }
    catch (Exception e) {}
  }
  
  /**
   * Reads the backup file written by backupRecords fully into memory and closes it, then replays
   * each store. Missing stores are created and records are overwritten by id. Errors end the
   * restore silently, keeping the records already written.
   */
  static void restoreRecords()
  {
    InputStream is = null;
    FileConnection fc = null;
    try
    {
      fc = (FileConnection)Connector.open(Download.backupPath, Connector.READ);
    }
    catch (Throwable t)
    {
      return;
    }
    try
    {
      is = fc.openInputStream();
      
      byte[] b = new byte[(int)fc.fileSize()];
      int size = b.length;
      int sum = size;
      // read may return fewer bytes than asked, so the loop keeps reading into the next free
      // offset until the whole file size is filled.
      while (size > 0) {
        size -= is.read(b, sum - size, size);
      }
      is.close();
      fc.close();
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
      byte[] d = new byte[0];
      for (;;)
      {
        String s;
        try
        {
          s = dis.readUTF();
        }
        catch (Exception e)
        {
          // Running out of data where a store name should be ends the restore.
          break;
        }
        RecordStore rs = RecordStore.openRecordStore(s, true);
        for (;;)
        {
          int id = dis.readInt();
          if (id <= 0) {
            break;
          }
          int len = dis.readInt();
          // pad with empty records so that the stored id exists
          while (rs.getNextRecordID() <= id) {
            rs.addRecord(d, 0, 0);
          }
          // For a new store and id 3, the padding adds records 1 to 3 empty before record 3 is
          // set. A length of 0 leaves the padded record empty.
          if (len > 0)
          {
            b = new byte[len];
            dis.readFully(b);
            rs.setRecord(id, b, 0, b.length);
          }
        }
        rs.closeRecordStore();
      }
      dis.close();
    }
    catch (Throwable t) {}
    try
    {
      fc.close();
      is.close();
    }
    catch (Exception e) {}
  }
}
