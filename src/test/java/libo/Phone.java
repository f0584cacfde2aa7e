package libo;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import example.ExampleMIDlet;

/**
 * Runs the example in MicroEmulator's headless mode inside the test's JVM, with record stores and
 * the file root E: under user.home (target/home, set by the build), and works it as a user would:
 * keys, commands and typed text.
 */
class Phone
{
  static final File HOME = new File(System.getProperty("user.home"), ".microemulator");
  static final File E = new File(HOME, "filesystem/E:");
  /** The menu item that the panel highlights: a new panel starts at 0 and keeps the last one used. */
  private static int item;
  
  /** Removes every record store and file that an earlier start left. */
  static void wipe()
  {
    delete(HOME);
    assertTrue(E.mkdirs());
  }
  
  private static void delete(File file)
  {
    File[] files = file.listFiles();
    for (int i = 0; (files != null) && (i < files.length); i++) {
      delete(files[i]);
    }
    file.delete();
  }
  
  /** Starts the example, as the emulator does, with its arguments ahead of the MIDlet's class. */
  static ExampleMIDlet start(String... args) throws Exception
  {
    String[] all = new String[args.length + 8];
    String[] base = { "--quiet", "--appclassloader", "system", "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem" };
    System.arraycopy(base, 0, all, 0, base.length);
    System.arraycopy(args, 0, all, base.length, args.length);
    all[all.length - 1] = ExampleMIDlet.class.getName();
    Headless.main(all);
    ExampleMIDlet midlet = (ExampleMIDlet)MIDletBridge.getCurrentMIDlet();
    item = 0;
    for (int i = 0; (i < 100) && (current() != midlet.panel); i++) {
      Thread.sleep(50);
    }
    return midlet;
  }
  
  static DisplayAccess access()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }
  
  /** Waits until the display has handled every event put before this call. */
  static void settle() throws InterruptedException
  {
    final CountDownLatch done = new CountDownLatch(1);
    MIDlet.display.callSerially(new Runnable()
    {
      public void run()
      {
        done.countDown();
      }
    });
    assertTrue(done.await(10, TimeUnit.SECONDS));
  }
  
  static Displayable current() throws InterruptedException
  {
    settle();
    return access().getCurrent();
  }
  
  static void tap(int keyCode) throws InterruptedException
  {
    access().keyPressed(keyCode);
    access().keyReleased(keyCode);
    settle();
  }
  
  /** Holds keyCode for longer than the hold that opens the menu. */
  static void hold(int keyCode) throws InterruptedException
  {
    access().keyPressed(keyCode);
    Thread.sleep(800);
    access().keyReleased(keyCode);
    settle();
  }
  
  /**
   * Opens the menu with a long press of the menu key (closing it first where an item left it
   * open), moves down to the item and opens it: 0 D-Load, 1 Hidden, 2 Setting, 3 Import, 4 Backup.
   */
  static void menu(int item) throws InterruptedException
  {
    Panel panel = (Panel)current();
    if (panel.menuOpen) {
      tap(Canvas.KEY_NUM1);
    }
    hold(Panel.key);
    for (; Phone.item != item; Phone.item = (Phone.item + 1) % 5) {
      tap(panel.getKeyCode(Canvas.DOWN));
    }
    tap(panel.getKeyCode(Canvas.FIRE));
  }
  
  /** Runs the current screen's command with this label, as its soft key does. */
  static void command(String label) throws InterruptedException
  {
    Displayable displayable = current();
    Vector commands = access().getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); i++)
    {
      Command cmd = ((CommandUI)commands.elementAt(i)).getCommand();
      if (cmd.getLabel().equals(label))
      {
        access().commandAction(cmd, displayable);
        settle();
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + displayable);
  }
}
