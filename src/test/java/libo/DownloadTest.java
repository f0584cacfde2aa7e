/*
 * Runs downloads through the D-Load form against a local JDK HttpServer. The server records the
 * request's Cookie header and serves DATA, from the Range offset with 206 or else whole with 200.
 * It writes up to the halfway point, flushes and waits on stall before writing the rest, which
 * lets a test pause in the middle of the file. Each test starts a fresh phone, and the @After
 * method opens the latch so that no handler is left waiting.
 */
package libo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import example.ExampleMIDlet;

/**
 * D-Load and qlatformRequest, against an HTTP server on 127.0.0.1. It serves /file.bin whole or
 * from a Range, /whole.bin always whole (200), and stalls both halfway while stall is closed.
 */
public class DownloadTest
{
  /**
   * 100000 bytes, filled from a fixed seed, so every run compares against the same data.
   */
  private static final byte[] DATA = new byte[100000];
  private HttpServer server;
  private String host;
  private volatile String cookie;
  /**
   * A count of zero makes await return at once; a test that wants the stall replaces it with a
   * latch of count 1.
   */
  private volatile CountDownLatch stall = new CountDownLatch(0);
  private ExampleMIDlet midlet;
  
  @Before
  public void start() throws Exception
  {
    new Random(7).nextBytes(DATA);
    // Port 0 lets the system pick a free port, which host then records.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler()
    {
      public void handle(HttpExchange exchange)
      {
        try
        {
          String path = exchange.getRequestURI().getPath();
          String range = exchange.getRequestHeaders().getFirst("Range");
          cookie = exchange.getRequestHeaders().getFirst("Cookie");
          if (!path.equals("/file.bin") && !path.equals("/whole.bin"))
          {
            exchange.sendResponseHeaders(404, -1);
            return;
          }
          // Non-digits are stripped from "bytes=50000-", which leaves 50000. whole.bin ignores
          // Range and always starts at 0.
          int from = (range != null && path.equals("/file.bin")) ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
          // The length sent is the remaining length, so the download's total works out as 50000 +
          // 50000 = 100000.
          exchange.sendResponseHeaders(from > 0 ? 206 : 200, DATA.length - from);
          OutputStream os = exchange.getResponseBody();
          // A first request writes bytes 0 to 50000 and then stalls. A request from 50000 gets
          // half = from, so it writes nothing before the latch and everything after it.
          int half = Math.max(from, DATA.length / 2);
          os.write(DATA, from, half - from);
          os.flush();
          stall.await();
          os.write(DATA, half, DATA.length - half);
          os.close();
        }
        catch (Exception e) {}
        exchange.close();
      }
    });
    server.start();
    host = "127.0.0.1:" + server.getAddress().getPort();
    Phone.wipe();
    midlet = Phone.start();
  }
  
  @After
  public void stop()
  {
    stall.countDown();
    server.stop(0);
  }
  
  /** D-Load (where it is not open yet), New, the URL typed without http://, Download: the new row. */
  private Download download(String path) throws Exception
  {
    // Menu item 0 is D-Load. It is opened only when not already shown, so a second download in a
    // test joins the same form.
    if (Phone.current() != MIDlet.loadForm) {
      Phone.menu(0);
    }
    Phone.command("New");
    ((TextBox)Phone.current()).setString(host + path);
    Phone.command("Download");
    assertSame(MIDlet.loadForm, Phone.current());
    Download download = (Download)Download.downloads.lastElement();
    assertSame(download.item, MIDlet.loadForm.get(MIDlet.loadForm.size() - 1));
    // the phone gives the row the focus, as a move onto it does
    download.item.traverse(javax.microedition.lcdui.Canvas.DOWN, 200, 200, new int[4]);
    return download;
  }
  
  private static void await(Download download, int state) throws InterruptedException
  {
    // Polls for up to 200 × 50 ms = 10 s and then asserts, with the status as the failure message.
    for (int i = 0; (i < 200) && (download.state != state); i++) {
      Thread.sleep(50);
    }
    assertEquals(download.status(), state, download.state);
  }
  
  private static byte[] saved(String name) throws Exception
  {
    return Files.readAllBytes(new File(Phone.E, name).toPath());
  }
  
  @Test
  public void newDownloadArrivesWholeWithTheHostsCookie() throws Exception
  {
    Phone.menu(2);
    Phone.command("Manage Cookies");
    SettingsTest.addCookie("127.0.0.1", "k=v");
    Phone.command("Back");
    Download download = download("/file.bin");
    await(download, Download.DONE);
    assertArrayEquals(DATA, saved("file.bin"));
    assertEquals("k=v", cookie);
    // A known length gives "100000/100000 done".
    assertEquals(DATA.length + "/" + DATA.length + " done", download.status());
  }
  
  @Test
  public void pauseThenResumeGivesTheWholeFile() throws Exception
  {
    for (String name : new String[] { "file.bin", "whole.bin" })
    {
      stall = new CountDownLatch(1);
      Download download = download("/" + name);
      // Waits until the first half has arrived and the server has stalled.
      for (int i = 0; (i < 200) && (download.received < DATA.length / 2); i++) {
        Thread.sleep(50);
      }
      Phone.command("Pause");
      assertEquals(Download.PAUSED, download.state);
      // Releasing the latch lets the server send the rest, which the paused thread must drop, so
      // received stays at 50000.
      stall.countDown();
      Thread.sleep(300);
      assertEquals("what came after the pause is dropped", DATA.length / 2, download.received);
      assertEquals(DATA.length / 2, saved(name).length);
      // file.bin answers the Range with 206 and the rest is written on. whole.bin answers 200, and
      // the download starts again from 0 over the same file.
      Phone.command("Resume");
      await(download, Download.DONE);
      assertArrayEquals(name, DATA, saved(name));
    }
  }
  
  @Test
  public void failureDetailsAndRemove() throws Exception
  {
    Download missing = download("/missing.bin");
    await(missing, Download.FAILED);
    // A 404 becomes the failure message "HTTP 404".
    assertTrue(missing.status(), missing.status().endsWith("failed: HTTP 404"));
    Phone.command("Details");
    Alert alert = (Alert)Phone.current();
    assertEquals("http://" + host + "/missing.bin\nfile:///E:/missing.bin\n" + missing.status(), alert.getString());
    Phone.command("OK");
    assertSame(MIDlet.loadForm, Phone.current());
    
    // This folder is absent under the freshly wiped E:, so opening the file fails.
    Download.savepath = "file:///E:/none/";
    Download folder = download("/file.bin");
    await(folder, Download.FAILED);
    
    // Moves the focus back to the first row so that Remove acts on it.
    missing.item.traverse(javax.microedition.lcdui.Canvas.UP, 200, 200, new int[4]);
    Phone.command("Remove");
    assertFalse(Download.downloads.contains(missing));
    Form form = (Form)Phone.current();
    // The form shown after Remove must hold one row for each remaining download.
    assertEquals(Download.downloads.size(), form.size());
    assertSame(folder.item, form.get(form.size() - 1));
  }
  
  @Test
  public void qlatformRequestDownloadsHttpAndHandsOnTheRest() throws Exception
  {
    try
    {
      // An http URL is expected to start a download and also to throw.
      midlet.qlatformRequest("http://" + host + "/file.bin");
      fail("an http:// URL ends in an exception");
    }
    catch (Exception expected) {}
    Download download = (Download)Download.downloads.lastElement();
    await(download, Download.DONE);
    assertArrayEquals(DATA, saved("file.bin"));
    
    final String[] asked = new String[1];
    // Records the text that the emulator shows when a non-http URL is handed on to the platform.
    Message.addListener(new MessageListener()
    {
      public void showMessage(int level, String title, String text, Throwable throwable)
      {
        asked[0] = text;
      }
    });
    int downloads = Download.downloads.size();
    // tel:123 returns false, adds no download and reaches the emulator's message.
    assertFalse(midlet.qlatformRequest("tel:123"));
    Thread.sleep(300);
    assertTrue(asked[0], asked[0].endsWith("tel:123"));
    assertEquals(downloads, Download.downloads.size());
  }
}
