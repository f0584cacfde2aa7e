package libo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

/**
 * One download: an HTTP GET of url written to savepath + file, run on a thread of its own and
 * shown in the D-Load form by its row, item.
 */
public class Download
  implements Runnable
{
  /** The backup file's URL ("Save Path" in Setting); loadSettings fills in the default. */
  static String backupPath;
  /** The folder that downloads are saved in ("Path" in Setting). */
  static String savepath;
  /** Every download, in the order started. */
  static Vector downloads = new Vector();
  
  static final int DOWNLOADING = 0;
  static final int PAUSED = 1;
  static final int DONE = 2;
  static final int FAILED = 3;
  private static final String[] STATES = { "downloading", "paused", "done", "failed" };
  
  final String url;
  final String file;
  final DownLoadItem item;
  volatile int state = PAUSED;
  volatile long received;
  /** -1 while the length is unknown. */
  long total = -1L;
  private String message;
  /** The thread that downloads now; a paused run sees it changed and stops. */
  private volatile Thread thread;
  
  public Download(String url)
  {
    this.url = url;
    String name = url.substring(url.lastIndexOf('/') + 1);
    int query = name.indexOf('?');
    file = (query < 0) ? name : name.substring(0, query);
    item = new DownLoadItem(this);
    downloads.addElement(this);
    if (MIDlet.loadForm != null) {
      MIDlet.loadForm.append(item);
    }
  }
  
  public void start()
  {
    state = DOWNLOADING;
    thread = new Thread(this);
    thread.start();
  }
  
  /**
   * The running thread drops what it reads from now on and closes the connection and the file,
   * keeping what it received before.
   */
  void pause()
  {
    if (state == DOWNLOADING)
    {
      thread = null;
      state = PAUSED;
    }
  }
  
  String status()
  {
    String status = received + ((total < 0L) ? "" : "/" + total) + " " + STATES[state];
    return (state == FAILED) ? status + ": " + message : status;
  }
  
  /**
   * A resumed download asks for the rest with a Range header and writes on at that offset; a
   * server that answers 200 sends the whole file again, which is written from the start.
   */
  public void run()
  {
    Thread me = Thread.currentThread();
    HttpConnection hc = null;
    FileConnection fc = null;
    InputStream is = null;
    OutputStream os = null;
    try
    {
      hc = (HttpConnection)Connector.open(url);
      String cookie = MIDlet.getCookie(hc.getHost());
      if (cookie != null) {
        hc.setRequestProperty("Cookie", cookie);
      }
      if (received > 0L) {
        hc.setRequestProperty("Range", "bytes=" + received + "-");
      }
      int code = hc.getResponseCode();
      if (code == HttpConnection.HTTP_OK) {
        received = 0L;
      } else if (code != HttpConnection.HTTP_PARTIAL) {
        throw new IOException("HTTP " + code);
      }
      long length = hc.getLength();
      total = (length < 0L) ? -1L : received + length;
      fc = (FileConnection)Connector.open(savepath + file, Connector.READ_WRITE);
      if (received == 0L) {
        try
        {
          fc.truncate(0L);
        }
        catch (Exception e)
        {
          fc.create();
        }
      }
      os = fc.openOutputStream(received);
      is = hc.openInputStream();
      byte[] buffer = new byte[4096];
      int n;
      while (((n = is.read(buffer)) > 0) && (thread == me))
      {
        os.write(buffer, 0, n);
        received += n;
        item.refresh();
      }
      if (thread == me) {
        state = DONE;
      }
    }
    catch (Throwable t)
    {
      // A paused run is no longer the download's thread and leaves its state alone.
      if (thread == me)
      {
        message = t.getMessage() == null ? t.toString() : t.getMessage();
        state = FAILED;
      }
    }
    try
    {
      if (os != null) {
        os.close();
      }
      if (fc != null) {
        fc.close();
      }
      if (is != null) {
        is.close();
      }
      if (hc != null) {
        hc.close();
      }
    }
    catch (Exception e) {}
    item.refresh();
  }
}
