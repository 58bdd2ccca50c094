/*
 * Runs one background thread that takes queued work items one at a time and fetches each as one or
 * more '|'-separated URLs. Sinks such as map tiles and HTTP requests are among the items,
 * alongside plain URL strings. Each row comes from the tile cache, a direct connection or a proxy
 * connection, and the rows go as an array to the sink's handleResponse or to the shared listener.
 * Producers call enqueueRequest or enqueueUrl, which add to the queue under this object's monitor
 * and notify it; run waits on that same monitor. requestStop clears the queue and wakes the thread
 * so the loop ends. The static counters and the busy flag, with a canvas repaint, report activity.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;

/**
 * Items are handled strictly in queue order, one at a time. The monitor of this instance guards
 * the queue and stopRequested in all the shown code.
 */
public final class Downloader extends Thread
{
  /**
   * Holds Strings and ByteSinks; every add, remove and clear here happens while holding this
   * object's lock.
   */
  private ObjectList taskQueue;
  private boolean stopRequested;
  private Entry proxy;
  /**
   * Holds the sink's name, or the URL string, of the item being fetched; the enqueue methods
   * compare against it with equals.
   */
  private Object currentItem;
  
  /**
   * Receives results only for plain URL items; sinks handle their own results.
   */
  public UrlResponseHandler listener;
  /**
   * Consulted only for MapTile items, and only while it is present and not disabled.
   */
  public TileStorage cache;
  
  private static Vector pendingRequests = new Vector();
  
  public static int bytesDownloaded;
  public static int bytesUploaded;
  public static int requestCount;
  /**
   * Set before the first network transfer of an item and cleared on success or on any caught
   * error, with a repaint on each change.
   */
  public boolean busy;
  
  public static Canvas canvas;
  
  /**
   * A null proxy makes every transfer use a direct connection.
   */
  public Downloader(Entry proxy) 
  {
    this.taskQueue = new ObjectList();
    this.proxy = proxy;
  }

  public final void run()
  {
    try
    {
      while (!this.isStopRequested())
      {
        Object item = null;
        
        // Wait for a request to be queued
        synchronized (this)
        {
          // If the queue is empty and no stop was requested, then wait until a notification
          if (taskQueue.isEmpty() && !this.stopRequested)
          {
            try
            {
              this.wait();
            }
            catch (InterruptedException e) { }
          }
          
          // Dequeue the top item
          item = taskQueue.removeFirst();
          if (item != null)
          {
            if (item instanceof ByteSink)
            {
              ((ByteSink)item).getName();
            }
            // currentItem is set under the lock so that enqueueRequest and enqueueUrl can refuse a
            // duplicate of the item being downloaded; a sink is known by the request it names, so
            // one that names a new request (a KML NetworkLink, a moved view) is queued again.
            this.currentItem = item instanceof ByteSink ? ((ByteSink)item).getName() : item;
          }
          else this.currentItem = null;
        }
        
        if (item != null)
        {
          download:
          {
          try
          {
            // Free memory before downloading
            Runtime.getRuntime().gc();

            String url = null;
            byte[][] data = null;
            boolean tileRequest = false;
            boolean errorOccurred = false;
            // Index of the row being fetched; the catch blocks use it to tell a failure on the
            // first row from a failure after earlier rows finished.
            int lastRowParsed = 0;
            
            try
            {
              // Prepare the request
              boolean cacheMode = false;
              if (item instanceof ByteSink) 
              {
                tileRequest = (item instanceof MapTile);
                // In cache mode the row list comes from the tile's cache URL instead of its name.
                if (tileRequest && this.cache != null && !this.cache.disabled)
                {
                  cacheMode = true;
                  url = ((MapTile)item).getCacheUrl();
                }
                else
                {
                  url = ((ByteSink)item).getName();
                }
              }
              else if (item instanceof String)
              {
                url = (String)item;
              }
              
              if (url != null)
              {
                // Split and download the data, one row at a time
                String[] urls = TextUtils.split(url, '|');
                data = new byte[urls.length][];
                errorOccurred = true;
                
                for (int i=lastRowParsed; i<urls.length; i++)
                {
                  lastRowParsed = i;
                  // An empty segment, as in "a||b", aborts the whole item; it lands in the generic
                  // catch with code 0.
                  if (urls[i].length() == 0) throw new Exception("Empty URL");
                  
                  // Try loading from the cache
                  if (cacheMode)
                  {
                    try
                    {
                      // A cache hit skips both the offline check and the network for that row.
                      data[i] = this.cache.loadTile(urls[i]);
                      continue; // Loaded OK!
                    }
                    catch (Exception e)
                    {
                      Logger.log(e, false, "Error loading file");
                      
                      // Fall back to downloading from the original source
                      url = ((ByteSink)item).getName();
                      urls = TextUtils.split(url, '|');
                      cacheMode = false;
                    }
                  }
                  
                  // Check if "Work Offline" mode is turned on
                  if (MapApp.offlineMode && tileRequest)
                  {
                    throw new Exception("Working offline");
                  }
                  
                  if (!this.busy)
                  {
                    this.busy = true;
                    if (canvas != null) canvas.repaint();
                  }
                  
                  // An HttpRequest is sent using its own name, method and body rather than
                  // urls[i].
                  if (item instanceof HttpRequest)
                  {
                    if (this.proxy == null)
                    {
                      data[i] = transfer(item);
                    }
                    else
                    {
                      // The proxy field is read for each row, so setProxy takes effect from the
                      // next row.
                      data[i] = transferViaProxy(item, this.proxy);
                    }
                  }
                  else
                  {
                    if (this.proxy == null)
                    {
                      data[i] = transfer(urls[i]);
                    }
                    else
                    {
                      data[i] = transferViaProxy(urls[i], this.proxy);
                    }
                  }
                }
                
                // If that's all finished, then pass on to handler
                errorOccurred = false;
                this.busy = false;
                if (canvas != null) canvas.repaint();
                // Plain URL results are dropped when no listener is set.
                if (item instanceof ByteSink)
                {
                  ((ByteSink)item).handleResponse(data);
                }
                else if (this.listener != null)
                {
                  this.listener.handleResponse(url, data);
                }
              }
              else
              {
                Logger.log("URL is null, not downloading anything.");
                // Leaves the labelled block, skipping the repaint and gc below but still clearing
                // currentItem.
                break download;
              }
            }
            catch (SecurityException se)
            {
              Logger.log(se, false, "Security exception caught");
              this.busy = false;
              if (canvas != null) canvas.repaint();
              // A failure after at least one earlier row has finished passes the partial array
              // instead of an error. For example, "a|b|c" failing on c delivers data[0] and
              // data[1] with data[2] null. A failure on row 0, or before the loop, gives
              // handleError, here with code 2.
              if (errorOccurred && lastRowParsed != 0 && data != null)
              {
                // Pass on the rows downloaded so far
                if (item instanceof ByteSink)
                  ((ByteSink)item).handleResponse(data);
                else if (this.listener != null)
                  this.listener.handleResponse(url, data);
              }
              else
              {
                if (item instanceof ByteSink)
                  ((ByteSink)item).handleError((byte) 2);
                else if (this.listener != null)
                  this.listener.handleError(url, (byte) 2);
              }
            }
            catch (ConnectionNotFoundException ioe)
            {
              Logger.log(ioe, false, "Connection error while downloading");
              this.busy = false;
              if (canvas != null) canvas.repaint();
              if (errorOccurred && lastRowParsed != 0 && data != null)
              {
                // Pass on the rows downloaded so far
                if (item instanceof ByteSink)
                  ((ByteSink)item).handleResponse(data);
                else if (this.listener != null)
                  this.listener.handleResponse(url, data);
              }
              else
              {
                if (item instanceof ByteSink)
                  ((ByteSink)item).handleError((byte) 1);
                else if (this.listener != null)
                  this.listener.handleError(url, (byte) 1);
              }
            }
            catch (IOException ioe)
            {
              Logger.log(ioe, false, "Connection error while downloading");
              this.busy = false;
              if (canvas != null) canvas.repaint();
              if (errorOccurred && lastRowParsed != 0 && data != null)
              {
                // Pass on the rows downloaded so far
                if (item instanceof ByteSink)
                  ((ByteSink)item).handleResponse(data);
                else if (this.listener != null)
                  this.listener.handleResponse(url, data);
              }
              else
              {
                if (item instanceof ByteSink)
                  ((ByteSink)item).handleError((byte) 1);
                else if (this.listener != null)
                  this.listener.handleError(url, (byte) 1);
              }
            }
            catch (Exception e)
            {
              Logger.log(e, false, "Other error while downloading");
              this.busy = false;
              if (canvas != null) canvas.repaint();
              if (errorOccurred && lastRowParsed != 0 && data != null)
              {
                // Pass on the rows downloaded so far
                if (item instanceof ByteSink)
                  ((ByteSink)item).handleResponse(data);
                else if (this.listener != null)
                  this.listener.handleResponse(url, data);
              }
              else
              {
                if (item instanceof ByteSink)
                  ((ByteSink)item).handleError((byte) 0);
                else if (this.listener != null)
                  this.listener.handleError(url, (byte) 0);
              }
            }
            if (canvas != null) canvas.repaint();
            Runtime.getRuntime().gc();
          }
          catch (Exception e)
          {
            Logger.log(e, false, "Exception while downloading");
          }
          }
          // Cleared after each item so the same URL or sink can be queued again.
          this.currentItem = null;
        }
      }
    }
    catch (Exception e)
    {
      Logger.log(e, true, "Exception while downloading");
      this.currentItem = null;
    }
  }
  
  /**
   * Sends one request and returns the whole response body. A String is fetched with GET; an
   * HttpRequest is sent with its own method and encoded body.
   */
  private static byte[] transfer(Object item) throws Exception
  {
    String url = null;
    if (item instanceof String)
    {
      url = (String)item;
      Logger.log("Downloading " + url);
    }
    else
    {
      url = ((HttpRequest)item).getName();
      Logger.log("Uploading " + url);
    }
    HttpConnection connection = null;
    InputStream input = null;
    OutputStream output = null;
    
    try
    {
      // A '$' stands for '|', which separates the rows of a queued item.
      String conUrl = TextUtils.replaceAll(url, "$", "|");
      // READ_WRITE is used only when a body has to be written; the final true asks for timeout
      // exceptions.
      connection = 
        (HttpConnection)
        Connector.open(
          conUrl,
          item instanceof HttpRequest ?
          Connector.READ_WRITE :
          Connector.READ, true);
      connection.setRequestMethod(
        item instanceof HttpRequest ? 
        ((HttpRequest)item).getHttpMethod() : 
        HttpConnection.GET);
      if (url.startsWith("http://maps-partner.example"))
      {
        connection.setRequestProperty("Referer", "http://maps-partner.example");
      }
      if (MapApp.nokiaUserAgent)
      {
        // Just set the User-Agent and Profile fields to be those of a Nokia 6600
        connection.setRequestProperty("User-Agent", "Nokia6600/1.0 (4.03.24) SymbianOS/6.1 Series60/2.0 Profile/MIDP-2.0 Configuration/CLDC-1.0");
        connection.setRequestProperty("Profile", "nds.nokia.com/uaprof/N6600r100.xml");
        connection.setRequestProperty("X-WAP-Profile", "nds.nokia.com/uaprof/N6600r100.xml");
      }
      // All request headers are set before any stream is opened, since an HttpConnection accepts
      // them only in its setup state.
      connection.setRequestProperty("Cache-Control", "No-Transform");

      byte[] postBody = null;
      if (item instanceof HttpRequest)
      {
        HttpRequest request = (HttpRequest)item;
        
        // Set additional fields
        connection.setRequestProperty("Content-Type", request.getContentType());
        
        // Set the content length
        postBody = request.encodeBody();
        connection.setRequestProperty("Content-Length", Integer.toString(postBody.length));
        
        // Log whether a cookie is set
        String cookie = connection.getRequestProperty("Cookie");
        // Only whether a cookie exists is logged, never its value.
        Logger.log("Cookie is: " + (cookie != null ? "(hidden)" : null));
      }

      // Counts attempts, including ones that fail afterwards.
      requestCount++;
      if (item instanceof HttpRequest)
      {
        output = connection.openOutputStream();
        output.write(postBody);
        Logger.log("Uploaded " + postBody.length + " bytes");
        bytesUploaded += postBody.length;
      }
      else if (MapApp.isTouchDevice)
      {
        output = connection.openOutputStream();
        output.flush();
      }
      
      // A status of 400 or above becomes a plain Exception, not an IOException, so run reports it
      // with code 0.
      if(connection.getResponseCode() >= 400)
      {
        throw new Exception("Not Found (error code "+connection.getResponseCode()+")");
      }
      else
      {
        input = connection.openInputStream();
      }
      
      int totalDataRead = 0;
      int count = 0;
      byte[] data = null;
      // getLength gives -1 when the server sends no length, which selects the read-until-end
      // branch below.
      int length = (int)connection.getLength();
      // With a known length, short reads repeat until the buffer is full. A stream that ends before
      // that is an error.
      if (length > 0)
      {
        count = 0;
        data = new byte[length];
        while (totalDataRead != length && count != -1)
        {
          // For example, a length of 1000 might arrive as reads of 600 and then 400, ending the
          // loop with totalDataRead 1000.
          count = input.read(data, totalDataRead, length-totalDataRead);
          if (count > 0) totalDataRead += count;
        }
        if (totalDataRead != length) throw new IOException("Connection closed after " + totalDataRead + " of " + length + " bytes");
        bytesDownloaded += totalDataRead;
      }
      else
      {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        length = 0;
        int i;
        // With no known length the body is read byte by byte until end of stream, and its size is
        // counted along the way.
        while ((i = input.read()) != -1)
        {
          baos.write(i);
          length++;
        }
        bytesDownloaded += length;
        data = baos.toByteArray();
        baos.close();
      }
      
      Logger.log("Downloaded " + length + " bytes");
      return data;
    }
    finally
    {
      // Close failures are swallowed so they do not hide an exception already leaving the try
      // block.
      if (input != null) { try { input.close(); } catch (IOException ioe) { } }
      if (output != null) { try { output.close(); } catch (IOException ioe) { } }
      if (connection != null) { try { connection.close(); } catch (IOException ioe) { } }
    }
  }
  
  /**
   * Has the same contract as transfer, but goes through an HttpProxyConnection built from the
   * given entry. Headers and the POST body are stored on that connection before sendRequest sends
   * everything.
   */
  private static byte[] transferViaProxy(Object item, Entry proxy) throws Exception
  {
    String url = null;
    if (item instanceof String)
    {
      url = (String)item;
      Logger.log("Downloading " + url + " using proxy");
    }
    else
    {
      url = ((HttpRequest)item).getName();
      Logger.log("Uploading " + url + " using proxy");
    }
    HttpProxyConnection connection = null;
    InputStream input = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    
    try
    {
      // Counted before the connection is built, so attempts that fail during setup are included.
      requestCount++;
      
      connection = new HttpProxyConnection(proxy);
      if (item instanceof HttpRequest)
      {
        HttpRequest request = (HttpRequest)item;

        // Set additional fields
        connection.addHeader("Content-Type", request.getContentType());
        
        // Set the content length
        byte[] postBody = request.encodeBody();
        connection.addHeader("Content-Length", Integer.toString(postBody.length));
        connection.postBody = postBody;
      }
      connection.sendRequest(url, item instanceof HttpRequest ? ((HttpRequest)item).getHttpMethod() : HttpConnection.GET);

      // Read the response
      input = connection.input;
      // As with direct transfers, an error status becomes a generic exception and maps to code 0.
      if (connection.responseCode >= 400)
      {
        throw new Exception("Not Found (Error code " + connection.responseCode + ")");
      }
      
      int count = 0;
      // A content length of zero or less is treated as unknown, and the body is read until end of
      // stream.
      if (connection.contentLength <= 0)
      {
        // Arbitrary content-length: read until EOF
        int i;
        while ((i = input.read()) != -1)
        {
          baos.write(i);
          count++;
        }
      }
      else
      {
        // Download only the specified number of bytes. A stream that ends before them is an error.
        for (count = 0; count < connection.contentLength; count++)
        {
          int b = input.read();
          if (b == -1) throw new IOException("Connection closed after " + count + " of " + connection.contentLength + " bytes");
          baos.write(b);
        }
      }
      bytesDownloaded += count;
      Logger.log("Downloaded " + count + " bytes");
      return baos.toByteArray();
    }
    finally
    {
      // The buffer is closed even on failure; the connection is closed only if its constructor
      // succeeded.
      try { baos.close(); } catch (IOException ioe) { }
      
      // Only close if connection was opened
      if (connection != null)
      {
        connection.close();
      }
    }
  }
  
  public final synchronized void setProxy(Entry proxy)
  {
    this.proxy = proxy;
  }
  
  private synchronized boolean isStopRequested()
  {
    return this.stopRequested;
  }
  
  /**
   * Clearing first means no pending item runs after the stop. notify wakes a waiting run loop so
   * it can see the flag; an item already downloading still finishes.
   */
  public final synchronized void requestStop()
  {
    this.clearQueue();
    this.stopRequested = true;
    this.notify();
  }
  
  public final synchronized void clearQueue()
  {
    this.taskQueue.clear();
  }
  
  /**
   * A sink is skipped if its name matches the item being fetched, or if find reports it as already
   * queued; otherwise it is added and the thread is woken.
   */
  public final synchronized void enqueueRequest(ByteSink sink)
  {
    String name;
    if ((name = sink.getName()) != null && name.equals(
        this.currentItem)) return;
    
    // Only allow one occurrence of the request in the queue
    if (taskQueue.find(sink) == null)
    {
      taskQueue.add(sink);
      this.notify();
    }
  }
  
  /**
   * The url must not be null, since equals is called on it. Unlike enqueueRequest, this skips only
   * the URL being downloaded and may queue the same URL more than once.
   */
  public final synchronized void enqueueUrl(String url)
  {
    // Skip the URL currently being downloaded
    if (!url.equals(this.currentItem))
    {
      taskQueue.add(url);
      this.notify();
    }
  }
}
