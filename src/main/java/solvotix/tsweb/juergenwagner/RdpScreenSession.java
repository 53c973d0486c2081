/*
 * Streams a remote desktop session to a browser connection as JavaScript calls and binary frames.
 * It splits the screen into a grid of tiles and ships only the tiles that painting marked as
 * changed. updateRegion and refreshRegion append tile numbers like ":3,:7," to pendingData and,
 * when a loop is parked on frameLock, hand that list to the image processor and wake the loop. The
 * static loops are the sending side: runCommandLoop and runTextCommandLoop encode listed tiles,
 * skip or reference tiles whose key is already known, and send a batch, while drainImageQueue
 * merges and sends the buffers that queueImageBytes and queueBuffer put in the processor's queue.
 * Scripts collect in outputBuffer and leave ahead of the next batch, and sendSound interleaves
 * audio. Threads meet on frameLock, commandLock, soundLock and processorLock, each paired with a
 * volatile waiting flag, and resizeLock guards the resizing flag so that queued data is dropped
 * while a resize or page refresh rebuilds the grid.
 */
package solvotix.tsweb.juergenwagner;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;
import com.selranex.socketjw.IconWriter;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.RdpClient;
import com.selranex.socketjw.TextUtil;
import com.selranex.socketjw.WebSocketServerHandler;
import com.selranex.socketjw.codec.Base64Encoder;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.zip.Deflater;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * Relies on members inherited from DrawingSurface: browserClient as the connection, context,
 * canvas, resize and requestRefresh; the constructor makes itself the context's sender and the
 * base's screenSession.
 */
public class RdpScreenSession extends DrawingSurface {
  /**
   * Atomic view of field t, used by addPendingBytes and resetPendingCounters; the next updater
   * does the same for field u.
   */
  private static final AtomicIntegerFieldUpdater<RdpScreenSession> pendingBytesUpdater;
  private static final AtomicIntegerFieldUpdater<RdpScreenSession> pendingCountUpdater;

  /**
   * Set by resizeSession in native mode when the client was told to reset its pages. clearPending
   * consumes it once.
   */
  private boolean resetPending = false;
  // Set by resizeSession: the server's painting around a resize is partly lost, so its first painting
  // after the resize asks for the whole desktop again.
  private boolean redrawPending = false;
  // looked up by name through the field updaters
  private volatile int t = 0;
  /**
   * Grows by each queued size through addPendingCount; throttleQueue holds producers while it is
   * above 50, and drainImageQueue never lowers it.
   */
  private volatile int u = 0;
  /**
   * True while a producer in throttleQueue is parked on processorLock; drainImageQueue tests it
   * and notifies once its queue and the output buffer are both empty.
   */
  public volatile boolean processorWaiting = false;
  public Object processorLock = new Object();
  /**
   * Scripts registered through addScript, each text stored once; initSession appends them to every
   * start script it builds.
   */
  private String scripts = "";
  /**
   * Set by requestCacheReset from any thread; the command loops consume it at the top of a pass
   * and call clearCache there, on their own thread.
   */
  private volatile boolean cacheResetRequested = false;
  /**
   * Set when a measuring window shows throughput well over maxSpeed; while set, the command loops
   * neither count tiles nor promote them into tileIds.
   */
  private boolean throttled = false;
  /**
   * Ceiling in bytes per second, where bytes are image lengths plus script characters as counted
   * through resetBytesSent; the constructor may replace it from maxspeed.bin.
   */
  private double maxSpeed = 130000.0D;
  /**
   * Length in ms of one throughput window; the throttle methods only measure once more than this
   * has passed since lastSpeedCheck.
   */
  private long speedCheckInterval = 1000L;
  /**
   * True while sendSound runs; the loops keep waiting on commandLock after a send while it is set,
   * and sendSound wakes them when it clears it.
   */
  public volatile boolean sending = false;
  /**
   * Placed right after the page script in the start script initSession builds.
   */
  public String extraScript = "";
  private volatile boolean active = false;
  /**
   * Index into WebSocketServerHandler.workers picked once in the constructor; the command loops
   * encode every tile with that worker.
   */
  private int encoderId = 0;
  /**
   * Copied from the options, then turned off together with nativeMode and binaryPayload when the
   * connection is an RdpClient or the request URI holds the flashsocket path; the final values are
   * written back to the options.
   */
  private boolean binaryEnabled = false;
  private boolean nativeMode = false;
  /**
   * Set only in binary native mode; when set, sendSound sends compressed raw bytes in a buffer
   * instead of a base64 script.
   */
  private boolean binaryPayload = false;
  public KeyboardHandler keyboard = new KeyboardHandler();
  /**
   * Picked in the constructor: NativeBinaryProcessor for binary native mode, BinaryImageProcessor
   * for binary without native mode, TextImageProcessor when binary is off. Its queue is emptied
   * whenever a resize is seen in progress.
   */
  private ImageProcessor imageProcessor = null;
  public InputBuffer inputBuffer = new InputBuffer();

  /**
   * True while a loop is parked on frameLock; producers test it before taking the monitor and
   * clear it after notifyAll, and resizeSession waits for it before rebuilding the grid.
   */
  private volatile boolean frameWaiting = false;
  private Object frameLock = new Object();
  /**
   * Read by the loops: above 5 the pause after a batch is 450 ms and throttleSend and
   * throttleString return true on overshoot; refreshRegion lowers it by one per call while no key
   * press is counted.
   */
  public int slowCount = 0;
  /**
   * All cached cursor scripts in index order followed by cursorExtra, rebuilt by setCursorImage
   * and setCursorExtra under cursorLock and replayed by initSession and redrawCursor.
   */
  private String cursorScript = "";
  /**
   * A one-element array that is both the buffer and its monitor; only slot 0 is ever reassigned,
   * so every thread locks the same object. appendOutput(null) takes and empties it in one step.
   */
  private volatile String[] outputBuffer = new String[]{""};
  /**
   * Per cursor index, whether that cursor came with flag 1; both cursor lists are filled to
   * cursorCapacity with defaults so that get and set by index work on filled slots.
   */
  private ArrayList editableFlags;
  private ArrayList cursorScripts;
  /**
   * True while sendSound waits on soundLock for the connection to become writable.
   */
  private volatile boolean soundWaiting = false;
  /**
   * True while a loop waits on commandLock for the connection to drain or for sendSound to finish.
   */
  private volatile boolean commandWaiting = false;
  private volatile boolean paused = false;
  /**
   * Four ints per tile: x, y, width, height. Entry 0 is the whole screen and tile n starts at n *
   * 4, so tile numbers in pending lists start at 1 and 0 means the full screen.
   */
  private int[] tileRects;
  /**
   * Last cursor index shown: -2 selects the cursor built from default.png, -1 is the case that may
   * send W.Xset(-1), other values index the cursor lists. initSession and redrawCursor replay it.
   */
  private int cursorId = -2;
  private Object commandLock = new Object();
  private Object soundLock = new Object();
  private Object cursorLock = new Object(); // guards cursorScript, which is reassigned

  /**
   * Tile key to sequence id for keys promoted after repeated full sends; a later tile with such a
   * key goes out as a reference script without image bytes.
   */
  private ConcurrentHashMap<String, Integer> tileIds = new ConcurrentHashMap<String, Integer>();
  /**
   * Number of full sends per tile key; on the eighth sighting the key is sent with an Eset call
   * and moved to tileIds. Cleared in cleanupAndFlush and flushPendingData once it passes 3000
   * entries.
   */
  private ConcurrentHashMap<String, Integer> tileCounts = new ConcurrentHashMap<String, Integer>();

  /**
   * Set by close; the loops and all wait loops test it to leave.
   */
  private boolean closed = false;
  /**
   * Pending tile list such as ":3,:7,", or ":0," for the whole screen; written under pendingLock
   * through setPendingData and tryMergePendingData.
   */
  private volatile String pendingData = "";
  private volatile long lastSpeedCheck = System.currentTimeMillis();
  /**
   * Bytes counted in the current window; resetBytesSent adds to it, and a call with 0 returns the
   * count and clears it.
   */
  private volatile int bytesSent = 0;

  public int width = 800;
  public int height = 600;
  /**
   * Starts at 100; the constructor and resizeSession step it by 2 until the tile count lies in the
   * allowed range.
   */
  private int tileSize = 100;
  /**
   * Tile count of the grid, columns times rows, with partial edge tiles included.
   */
  private int frameCount = 0;
  private int tilesPerRow = 0;
  /**
   * Last key sent for each tile number, one slot per tile plus slot 0; a tile whose new key equals
   * its slot is left out, and a full-screen send empties every slot.
   */
  private String[] tileKeys;
  private RdpScreenSession self;
  /**
   * Guarded by resizeLock; while true, queueing and drainImageQueue discard image data instead of
   * sending it.
   */
  private boolean resizing = false;
  /**
   * Next id for a key promoted into tileIds; it starts at 1, so stored ids are positive and the
   * waitTime > 0 test in the loops finds them.
   */
  private int tileSequence = 1;
  /**
   * Overshoot beyond the 1000 per mille cap, summed across windows; a calm window lowers it by
   * 1000 and caps what is left at 5000.
   */
  private int delayPenalty = 0;
  private boolean canvasFlash = false;
  private boolean polling = false;

  /**
   * When true the loops send every changed tile in full without counting or caching, and the pause
   * after a batch is 120 ms.
   */
  public volatile boolean lowLatency = false;
  /**
   * True while updateRegion or refreshRegion runs; flushPendingData does nothing and the loops
   * park instead of flushing while it is set.
   */
  private volatile boolean updating = false;
  private boolean cursorEditable = false;
  private String cursorExtra = "";
  /**
   * Size both cursor lists are filled to; setCursorImage grows it by 100 when it meets an index at
   * or past it.
   */
  private int cursorCapacity = 100;
  /**
   * Built once by setCursorIndex(-2) from default.png and put first in the scripts initSession and
   * redrawCursor build.
   */
  private String defaultCursorScript = null;
  /**
   * Last page script given to refreshPage, reused when an empty one arrives.
   */
  private String pageUrl = "";
  private Object pendingLock = new Object();
  /**
   * 0 after a read through getPendingData, 1 after any write through setPendingData;
   * tryMergePendingData writes only in state 0, so a list built from a read loses to a write made
   * in between.
   */
  private volatile int pendingState = 0;
  private Object resizeLock = new Object();
  /**
   * Key prefix of the preloaded entries the injected function script reads.
   */
  private static String imagePath = "html5/imgs/";

  /**
   * Adds delta to t atomically and returns the new value; drainImageQueue passes -1 for each
   * buffer it takes.
   */
  private int addPendingBytes(int delta) {
    return pendingBytesUpdater.addAndGet(this, delta);
  }

  /**
   * Adds delta to u atomically and returns the new value; throttleQueue passes -u to bring it back
   * to zero.
   */
  public final int addPendingCount(int delta) {
    return pendingCountUpdater.addAndGet(this, delta);
  }

  /**
   * Zeroes t and u; called wherever the image queue is emptied for a resize or page refresh and
   * when drainImageQueue finds the session closed.
   */
  private void resetPendingCounters() {
    pendingBytesUpdater.getAndSet(this, 0);
    pendingCountUpdater.getAndSet(this, 0);
  }

  /**
   * The first call after a native resize that set resetPending clears it and, if still in native
   * mode, zeroes both counters; further calls do nothing until the next such resize.
   */
  public final void clearPending() {
    if (this.resetPending) {
      this.resetPending = false;
      if (this.nativeMode)
        resetPendingCounters();
    }
  }

  public final boolean isCursorEditable() {
    return this.cursorEditable;
  }

  /**
   * Removes and returns the id stored for a key, or null when there is none; the next tile with
   * that key then goes back through counting.
   */
  public final Object takeTileId(String tileKey) {
    return this.tileIds.remove(tileKey);
  }

  /**
   * A positive val adds to the window's byte count, zero or less clears it, and either way the
   * count before the call is returned. Example: count 500, resetBytesSent(200) returns 500 and
   * leaves 700; resetBytesSent(0) then returns 700 and leaves 0.
   */
  private synchronized int resetBytesSent(int val) {
    int prev = this.bytesSent;
    if (val <= 0) {
      this.bytesSent = 0;
      return prev;
    }
    this.bytesSent += val;
    return prev;
  }

  /**
   * Synchronized so that increments from the loop threads are not lost.
   */
  private synchronized void nextTileSequence() {
    this.tileSequence++;
  }

  /**
   * Sends one sound chunk, then blocks until the connection is writable. Text mode sends the first
   * length bytes base64 coded inside a soundPlay script; binary payload mode compresses them
   * through the context and sends them as a buffer behind an N_RdpS header. When the connection is
   * closed or the session closed nothing is sent, but the wait and the wake-up still run.
   */
  public final void sendSound(byte[] binary, int length, int soundCount) {
    // While this is true the loops hold their next batch, so no frames are written until this
    // sound is out.
    this.sending = true;
    if (this.browserClient.isOpen() && !this.closed) {
      if (!this.binaryPayload) {
        String base64 = Base64Encoder.encode(binary, length);
        sendScript("W.soundPlay('" + base64 + "', '" + soundCount + "');", false);
      } else {
        // length may be less than binary.length, so only that prefix is copied before compressing.
        byte[] copy = new byte[length];
        System.arraycopy(binary, 0, copy, 0, length);
        byte[] compressed = this.context.compress(copy);

        ChannelBuffer buf = this.browserClient.toBuffer(compressed, "W.N_RdpS('" + soundCount + "');");

        this.browserClient.send(buf, false);
      }
    }

    // Polls every 500 ms until the connection is writable or the session closes; wakeAll cuts a
    // wait short.
    while ((!this.browserClient.isWritable()) && (!this.closed)) {
      synchronized (this.soundLock) {
        this.soundWaiting = true;
        try {
          this.soundLock.wait(500L);
        } catch (Exception e) {
        }
        this.soundWaiting = false;
      }
    }
    // Clearing sending and notifying commandLock lets a loop waiting behind this sound go on at
    // once rather than at its next timeout.
    this.sending = false;
    if (this.commandWaiting) {
      synchronized (this.commandLock) {
        if (this.commandWaiting) {
          try {
            this.commandLock.notifyAll();
          } catch (Exception e) {
          }
          this.commandWaiting = false;
        }
      }
    }
  }

  /**
   * Wraps bytes and a header script into a buffer, queues it for drainImageQueue and may then
   * block in throttleQueue. While a resize is in progress it instead empties the queue and resets
   * both counters and the byte count, so nothing is queued at the old size.
   */
  public final void queueImageBytes(byte[] bytes, String extraHdr, int size) {
    if (isResizing()) {
      this.imageProcessor.queue.clear();
      resetPendingCounters();
      resetBytesSent(0);
      return;
    }

    // Data for a connection that is not open is dropped without counting.
    if (this.browserClient.isOpen()) {
      this.imageProcessor.enqueue(this.browserClient.toBuffer(bytes, extraHdr));
      // size goes into both counters; only u is compared in throttleQueue.
      addPendingBytes(size);
      addPendingCount(size);
      throttleQueue();
    }
  }

  /**
   * Same as queueImageBytes for a buffer the caller has already built.
   */
  public final void queueBuffer(ChannelBuffer buf, int size) {
    if (isResizing()) {
      this.imageProcessor.queue.clear();
      resetPendingCounters();
      resetBytesSent(0);
      return;
    }

    if (this.browserClient.isOpen()) {
      this.imageProcessor.enqueue(buf);
      addPendingBytes(size);
      addPendingCount(size);
      throttleQueue();
    }
  }

  /**
   * Wakes a drain loop parked on frameLock, then holds the producer while u is over 50, waiting on
   * processorLock in 100 ms steps. drainImageQueue notifies that lock when its queue and the
   * output buffer are empty; the wait also ends when the session closes or the connection is no
   * longer open.
   */
  private void throttleQueue() {
    if (!this.closed) {
      if (this.frameWaiting) {
        synchronized (this.frameLock) {
          if (this.frameWaiting) {
            try {
              this.frameLock.notifyAll();
            } catch (Exception e) {
            }
            this.frameWaiting = false;
          }
        }
      }
    }
    // Counts waits that ended with an empty queue, not necessarily in a row; after more than 55 of
    // them, with a writable connection, u is set back to zero and the loop ends.
    int stable = 0;
    while (this.u > 50) {
      synchronized (this.processorLock) {
        this.processorWaiting = true;
        try {
          this.processorLock.wait(100L);
        } catch (Exception e) {
        }
        this.processorWaiting = false;
      }
      if (this.closed)
        break;
      if (!this.browserClient.isOpen())
        break;
      if (this.imageProcessor.queue.isEmpty())
        stable++;
      if ((stable > 55) && (this.browserClient.isWritable())) {
        addPendingCount(-this.u);
      }
    }
  }

  /**
   * Sending loop for queued buffers. Each pass sends queued scripts, spaces sends at least 1 ms
   * apart, merges queued buffers, sends them through throttleBuffer and then waits until the
   * connection is writable and no sound is being sent. With nothing left it wakes blocked
   * producers and parks on frameLock in 100 ms steps until work arrives. It returns once the
   * session is closed or a frame wait is interrupted.
   */
  public static void drainImageQueue(ImageProcessor processor, RdpScreenSession session) {
    int[] bytesSentHolder = new int[1];
    drain:
    while (true) {
      bytesSentHolder[0] = 0;
      // no tiles in native mode: the surface's dirty tiles are dropped
      processor.exchangeRegions("", false);

      // Queued scripts go out ahead of this pass's buffers.
      if (session.outputBuffer[0].length() > 0) {
        session.sendScript(session.appendOutput(null), false);
      }

      ChannelBuffer pendingBuf = null;
      int maxIterations = 0;
      long waitNs;
      // If the last send was under 1,000,000 ns ago, wait out the rest. Example: 300,000 ns since
      // the last send gives a wait of 700,000 ns; a producer in throttleQueue notifies frameLock
      // and ends it early.
      if ((!processor.queue.isEmpty()) && ((waitNs = System.nanoTime() - processor.lastSendTime) < 1000000L)) {
        synchronized (session.frameLock) {
          session.frameWaiting = true;
          try {
            int timeToWait = (int) (1000000L - waitNs);
            session.frameLock.wait(0L, timeToWait);
          } catch (Exception e) {
          }
          session.frameWaiting = false;
        }
      }

      // merge up to six queued buffers into one send
      ChannelBuffer next;
      // Each buffer taken lowers t by one; a null poll while the queue still reports entries tries
      // again.
      while (!processor.queue.isEmpty()) {
        if ((next = processor.queue.poll()) != null) {
          session.addPendingBytes(-1);
          if (pendingBuf == null) {
            pendingBuf = next;
          } else {
            // wrappedBuffer joins the buffers as one composite view without copying their bytes.
            pendingBuf = ChannelBuffers.wrappedBuffer(new ChannelBuffer[]{pendingBuf, next});
          }
          maxIterations++;
          if (maxIterations > 5) {
            break;
          }
        } else if (processor.queue.isEmpty()) {
          break;
        }
      }
      // A resize that began while merging wins: the merged data is discarded and nothing is sent
      // for this pass.
      if (session.isResizing()) {
        processor.queue.clear();
        session.resetPendingCounters();
        pendingBuf = null;
        session.resetBytesSent(0);
      }
      if (pendingBuf != null) {
        session.throttleBuffer(bytesSentHolder, pendingBuf, false);

        // Read by the 1 ms spacing check of the next pass.
        processor.lastSendTime = System.nanoTime();
        // Blocks until the socket drains and sendSound has finished, polling every 100 ms.
        while (((!session.browserClient.isWritable()) || (session.sending)) && (!session.closed)) {
          synchronized (session.commandLock) {
            session.commandWaiting = true;
            try {
              session.commandLock.wait(100L);
            } catch (Exception e) {
            }
            session.commandWaiting = false;
          }
        }
      }
      if (session.closed) {
        try {
          processor.queue.clear();
          session.resetPendingCounters();
          return;
        } catch (Exception e) {
          return;
        }
      }
      // With an open connection the outer loop runs again at once while work remains; with nothing
      // left, producers are woken first and the loop parks.
      if (session.browserClient.isOpen()) {
        if ((processor.queue.isEmpty()) && (session.outputBuffer[0].length() <= 0)) {
          if (session.processorWaiting) {
            synchronized (session.processorLock) {
              if (session.processorWaiting) {
                try {
                  session.processorLock.notifyAll();
                } catch (Exception e) {
                }
                session.processorWaiting = false;
              }
            }
          }

          // Parks in 100 ms steps until a buffer or script is queued, returning on close or on an
          // interrupt.
          while (true) {
            synchronized (session.frameLock) {
              session.frameWaiting = true;
              try {
                session.frameLock.wait(100L);
              } catch (Exception e) {
                return;
              }
              session.frameWaiting = false;
            }
            if ((!processor.queue.isEmpty()) || (session.outputBuffer[0].length() > 0)) {
              break;
            }
            if (session.closed)
              return;
          }
        }
        continue;
      }
      // The connection is not open: keep looking every 100 ms and resume the outer loop when work
      // appears, until the session closes.
      do {
        synchronized (session.frameLock) {
          session.frameWaiting = true;
          try {
            session.frameLock.wait(100L);
          } catch (Exception e) {
            return;
          }
          session.frameWaiting = false;
        }
        if ((!processor.queue.isEmpty()) || (session.outputBuffer[0].length() > 0)) {
          continue drain;
        }
      } while (!session.closed);
      return;
    }
  }

  /**
   * Used for a key that has an id in tileIds: only the rectangle and the key with an "a" in front
   * go out, the same form the Eset call used when the key was promoted.
   */
  private static String buildEmptySetScript(String tileKey, int x, int y, int w, int h) {
    return "W.Jset(" + x + "," + y + "," + w + "," + h + ",'a" + tileKey + "');";
  }

  /**
   * Text-mode tile script with the image inlined as base64; the last argument is the key prefix,
   * which both loops pass as empty.
   */
  private static String buildImageSetScript(byte[] imageBytes, int x, int y, int w, int h, String tileKey) {
    String base64 = Base64Encoder.encode(imageBytes);
    return "W.Cset(" + x + "," + y + "," + w + "," + h + ",'" + base64 + "','" + tileKey + "');";
  }

  /**
   * Binary-mode tile script with an empty image argument; the image bytes go out as frames beside
   * it through sendFrames.
   */
  private static String buildSetTileScript(int x, int y, int w, int h, String tileKey) {
    return "W.Cset(" + x + "," + y + "," + w + "," + h + ",'','" + tileKey + "');";
  }

  /**
   * Sends a batch, as script plus frames when indexCount > 0 and as a script alone otherwise, then
   * measures throughput once per window. Example: 520,000 bytes over 2,000 ms give 260,000 bytes
   * per second against 130,000, an overshoot of 1000 per mille, so out[0] grows by 1000, throttled
   * is set and slowCount > 5 is returned. It returns true when no window closed or the overshoot
   * was 50 or less.
   */
  private boolean throttleSend(int[] out, String script, boolean flush, Object[] items, int[] indexes, int indexCount) {
    if (this.browserClient != null) {
      if (indexCount > 0)
        this.browserClient.sendFrames(items, indexes, indexCount, script, false);
      else {
        this.browserClient.sendScript(script, false);
      }
      long now = System.currentTimeMillis();
      long dt = now - this.lastSpeedCheck;
      if (dt > this.speedCheckInterval) {
        this.lastSpeedCheck = now;
        int bytes = resetBytesSent(0);
        double bps = (double) bytes / dt * 1000.0D;
        if (bps > this.maxSpeed) {
          // Overshoot in parts per thousand of maxSpeed; above 1000 the excess goes into
          // delayPenalty and out[0] gets at most 1000. Example: 390,000 bytes per second gives
          // 2000, so both delayPenalty and out[0] grow by 1000.
          double over = Math.round((bps - this.maxSpeed) / this.maxSpeed * 1000.0D);
          if (over > 50.0D) {
            this.throttled = true;
            try {
              if (over > 1000.0D) {
                this.delayPenalty = (int) (this.delayPenalty + (over - 1000.0D));
                over = 1000.0D;
              }
              // The loops use out[0] as the least pause in ms after the batch, so an overshoot
              // turns into waiting.
              out[0] += (int) over;
            } catch (Exception e) {
            }

            return this.slowCount > 5;
          }

        } else if ((this.throttled) && (this.delayPenalty > 0)) {
          this.delayPenalty -= 1000;
          if (this.delayPenalty > 5000)
            this.delayPenalty = 5000;
        }
        else {
          this.throttled = false;
          this.delayPenalty = 0;
        }
      }
    }
    return true;
  }

  /**
   * Buffer variant used by drainImageQueue with the same window, overshoot and recovery rules; it
   * zeroes out[0] first and returns false on overshoot whatever slowCount is.
   */
  private boolean throttleBuffer(int[] out, ChannelBuffer buf, boolean checkWs) {
    if (this.browserClient != null) {
      out[0] = 0;

      this.browserClient.send(buf, false);

      long now = System.currentTimeMillis();
      long dt = now - this.lastSpeedCheck;
      if (dt > this.speedCheckInterval) {
        this.lastSpeedCheck = now;
        int bytes = resetBytesSent(0);
        double bps = (double) bytes / dt * 1000.0D;
        if (bps > this.maxSpeed) {
          double over = Math.round((bps - this.maxSpeed) / this.maxSpeed * 1000.0D);
          if (over > 50.0D) {
            this.throttled = true;
            try {
              if (over > 1000.0D) {
                this.delayPenalty = (int) (this.delayPenalty + (over - 1000.0D));
                over = 1000.0D;
              }
              out[0] += (int) over;
            } catch (Exception e) {
            }
            return false;
          }
        } else if ((this.throttled) && (this.delayPenalty > 0)) {
          this.delayPenalty -= 1000;
          if (this.delayPenalty > 5000)
            this.delayPenalty = 5000;
        }
        else {
          this.throttled = false;
          this.delayPenalty = 0;
        }
      }
    }
    return true;
  }

  /**
   * Script-only variant used by runTextCommandLoop, with the same window, overshoot and recovery
   * rules as throttleSend.
   */
  private boolean throttleString(int[] out, String script, boolean checkWs) {
    if (this.browserClient != null) {
      this.browserClient.sendScript(script, false);

      long now = System.currentTimeMillis();
      long dt = now - this.lastSpeedCheck;
      if (dt > this.speedCheckInterval) {
        this.lastSpeedCheck = now;
        int bytes = resetBytesSent(0);
        double bps = (double) bytes / dt * 1000.0D;
        if (bps > this.maxSpeed) {
          double over = Math.round((bps - this.maxSpeed) / this.maxSpeed * 1000.0D);
          if (over > 50.0D) {
            this.throttled = true;
            try {
              if (over > 1000.0D) {
                this.delayPenalty = (int) (this.delayPenalty + (over - 1000.0D));
                over = 1000.0D;
              }
              out[0] += (int) over;
            } catch (Exception e) {
            }

            return this.slowCount > 5;
          }

        } else if ((this.throttled) && (this.delayPenalty > 0)) {
          this.delayPenalty -= 1000;
          if (this.delayPenalty > 5000)
            this.delayPenalty = 5000;
        }
        else {
          this.throttled = false;
          this.delayPenalty = 0;
        }
      }
    }
    return true;
  }

  /**
   * Sends straight to the connection, bypassing outputBuffer; the connection is always called with
   * false whatever isBinary is.
   */
  public final void sendScript(String script, boolean isBinary) {
    if (this.browserClient != null)
      this.browserClient.sendScript(script, false);
  }

  /**
   * No AWT cursor is used; cursors reach the browser as scripts from setCursorImage and
   * setCursorIndex.
   */
  @Override
  protected final Cursor getCursor(int codeOrIndex)
  {
    return null;
  }

  /**
   * For index 0 and up, draws the cursor into a maxW x maxH image, encodes it as PNG or as an
   * icon, caches the resulting Kset and Oset script at its index and rebuilds cursorScript from
   * all cached entries. Index -1 only records the id and, when the context allows it, adds
   * Xset(-1); lower indexes add nothing but the Cid call. The result is queued in outputBuffer,
   * not sent directly.
   */
  public final void setCursorImage(boolean hasOpaque, Image img, int index, int maxW, int maxH, int flag, int left, int top)
  {
    String script = "";
    if (index >= 0) {
      // Type 2 is BufferedImage.TYPE_INT_ARGB, which keeps the cursor's alpha.
      BufferedImage cursorImage = new BufferedImage(maxW, maxH, 2);
      Graphics2D graphics = cursorImage.createGraphics();
      graphics.drawImage(img, 0, 0, null);
      graphics.dispose();
      if (!hasOpaque) {
        // near-transparent marker pixel close to the end of the image
        int[] rgb = cursorImage.getRGB(0, 0, maxW, maxH, null, 0, maxW);
        rgb[rgb.length - 4] = 16843009;
        cursorImage.setRGB(0, 0, maxW, maxH, rgb, 0, maxW);
      }
      // Stays true unless the flag stored for this index already equals flag; a failed lookup
      // leaves it true, so the flag is written.
      boolean changed = true;
      this.cursorEditable = (flag == 1);
      try {
        // Grows both lists once by 100 slots of defaults. Example: capacity 100 and index 130 make
        // the capacity 200 with both lists filled to 200.
        if (index >= this.cursorCapacity) {
          this.cursorCapacity += 100;
          this.editableFlags.ensureCapacity(this.cursorCapacity);
          this.cursorScripts.ensureCapacity(this.cursorCapacity);
          while (this.editableFlags.size() != this.cursorCapacity)
            this.editableFlags.add(new Boolean(false));
          while (this.cursorScripts.size() != this.cursorCapacity)
            this.cursorScripts.add(new String(""));
        }
        Object stored;
        if (((stored = this.editableFlags.get(index)) != null) && ((((Boolean) stored).booleanValue() ? 1 : 0) == flag)) {
          changed = false;
        }
      } catch (Exception ex) {
        System.out.println("Error in cursor editable info: " + ex.getMessage());
      }
      if (changed)
      {
        try {
          this.editableFlags.set(index, new Boolean(this.cursorEditable));
        } catch (Exception ex) {
          System.out.println("Error2 in cursor editable info: " + ex.getMessage());
        }
      }
      try {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        // PNG by default; with iconCursors the image goes through IconWriter, a few header bytes
        // are overwritten, two of them with left and top cast to byte, and the data is prefixed
        // with "X=".
        if (!this.context.iconCursors) {
          ImageWriter writer = ImageIO.getImageWritersByMIMEType("image/png").next();
          ImageOutputStream ios = ImageIO.createImageOutputStream(byteOut);
          writer.setOutput(ios);
          writer.write(null, new IIOImage(cursorImage, null, null), null);
          ios.flush();
          byteOut.flush();
          ios.close();
          writer.dispose();
          byte[] data = byteOut.toByteArray();
          script = Base64Encoder.encode(data);
        } else
          try {
            IconWriter.write(cursorImage, byteOut);

            byte[] data = byteOut.toByteArray();
            data[2] = 2;
            data[10] = (byte) left;
            data[12] = (byte) top;
            data[42] = -128;
            data[43] = 16;
            script = "X=" + Base64Encoder.encode(data);
          } catch (Exception ex) {
            System.out.println("Error icon cursor converting");
          }
        // Kset carries index, image, left and top, Oset the editable flag; this text is what is
        // cached per index and later replayed.
        script = "W.Kset(" + index + ",'" + script + "', '" + left + "', '" + top + "');" + "W.Oset(" + index + "," + flag + ");";
        try {
          this.cursorScripts.set(index, new String(script));
        } catch (Exception ex) {
          System.out.println("Error3 in cursor editable info: " + ex.getMessage());
        }
        // Rebuilt from every entry in index order under cursorLock, so initSession and
        // redrawCursor, which read under the same lock, never see a half-built string.
        synchronized (this.cursorLock) {
          this.cursorScript = "";
          for (String entry : (ArrayList<String>) this.cursorScripts) {
            if (entry != null)
              this.cursorScript += entry;
          }
          this.cursorScript += this.cursorExtra;
        }
      } catch (Exception ex) {
        System.out.println("Cursor image error: " + ex.getMessage());
      }
      // The id is recorded even when encoding failed and the script is incomplete.
      this.cursorId = index;
    } else if (index == -1) {
      this.cursorId = -1;
      if (this.context.sendHiddenCursor)
      {
        script = "W.Xset(-1);";
      }
    }
    // Cid with the current editable state goes first, then any cursor script; appendOutput may
    // wake a parked loop so it leaves without waiting for the next batch.
    int editable = this.cursorEditable ? 1 : 0;
    String initial = "W.Cid(" + editable + ");";
    initial = initial + script;
    appendOutput(initial);
  }

  /**
   * For -2 it first builds, once, a script for the cursor in the /default.png resource and queues
   * it; if the resource is missing nothing is built and the next -2 call tries again. It then sets
   * cursorEditable from the stored flag for an index of 0 and up, false when that lookup fails or
   * for -2, and unchanged otherwise, and queues Cid plus Xset(index).
   */
  public final void setCursorIndex(int index)
  {
    if (index == -2) {
      InputStream resource;
      if ((this.defaultCursorScript == null) && ((resource = Rdesktop.class.getResourceAsStream("/default.png")) != null))
        try {
          BufferedImage buf = ImageIO.read(resource);
          resource.close(); // ImageIO.read leaves the stream open

          ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
          String base64 = "";
          if (!this.context.iconCursors) {
            ImageWriter writer = ImageIO.getImageWritersByMIMEType("image/png").next();
            ImageOutputStream ios = ImageIO.createImageOutputStream(byteOut);
            writer.setOutput(ios);
            writer.write(null, new IIOImage(buf, null, null), null);
            ios.flush();
            byteOut.flush();
            ios.close();
            writer.dispose();
            byte[] data = byteOut.toByteArray();
            base64 = Base64Encoder.encode(data);
          } else
            try {
              IconWriter.write(buf, byteOut);
              byte[] data = byteOut.toByteArray();
              data[2] = 2;
              data[10] = 10;
              data[12] = 10;
              data[42] = -128;
              data[43] = 16;
              base64 = "X=" + Base64Encoder.encode(data);
            } catch (Exception e) {
              System.out.println("Error icon cursor converting");
            }
          // left and top are fixed at 10 here, where setCursorImage uses its arguments.
          String defaultCur = "W.Kset(-2, '" + base64 + "', 10, 10);W.Oset(-2, 0);";
          this.defaultCursorScript = defaultCur;
          appendOutput(defaultCur);
        } catch (Exception e) {
          System.out.println(e.getMessage());
        }
    }
    this.cursorId = index;
    if (index >= 0) {
      try {
        this.cursorEditable = ((Boolean) this.editableFlags.get(index)).booleanValue();
      } catch (Exception e)
      {
        this.cursorEditable = false;
      }
    } else if (index == -2)
      this.cursorEditable = false;
    int editable = this.cursorEditable ? 1 : 0;
    String script = "W.Cid(" + editable + ");";
    String initial = script + "W.Xset(" + index + ");";
    appendOutput(initial);
  }

  /**
   * A non-null script is appended and, if the connection is writable, flushPendingData may wake a
   * parked loop; "" is returned. null takes the whole buffer and empties it in one locked step.
   * Example: after appendOutput("a;") and appendOutput("b;"), appendOutput(null) returns "a;b;"
   * and leaves "".
   */
  public final String appendOutput(String script) {
    if (script != null) {
      synchronized (this.outputBuffer) {
        this.outputBuffer[0] += script;
      }
      if (this.browserClient.isWritable()) {
        flushPendingData();
      }
      return "";
    }
    String out;
    synchronized (this.outputBuffer) {
      out = this.outputBuffer[0];
      this.outputBuffer[0] = "";
    }
    return out;
  }

  /**
   * Sending loop that ships tile images as frames beside a script. Each pass handles a requested
   * cache reset, flushes queued scripts, takes a tile list from the processor, encodes every
   * listed tile, then per tile skips it, sends a reference or sends it in full, and sends the
   * batch through throttleSend. It then waits for the connection and any sound, pauses by load and
   * parks on frameLock until notified. It returns when the session closes or a frame wait is
   * interrupted.
   */
  public static void runCommandLoop(ImageProcessor processor, RdpScreenSession session) {
    // stats[0] receives the throttle delay in ms, stats[1] the length of the batch script.
    int[] stats = new int[2];
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    int encId = session.encoderId;
    while (true) {
      stats[0] = 0;
      if (session.cacheResetRequested) {
        session.cacheResetRequested = false;
        session.clearCache();
      }
      if (session.outputBuffer[0].length() > 0) {
        session.sendScript(session.appendOutput(null), false);
      }

      String command;
      int iLen;
      // An empty list means nothing to encode: with no update running and a writable connection,
      // pending tiles are handed over through cleanupAndFlush and the loop repeats; otherwise it
      // parks on frameLock with no timeout until a producer notifies.
      if ((iLen = (command = processor.exchangeRegions("", false)).length()) == 0) {
        if (!session.closed) {
          if ((!session.updating) && (session.browserClient.isWritable())) {
            if (session.pendingData.length() > 0) {
              session.cleanupAndFlush();
              continue;
            }
            synchronized (session.frameLock) {
              session.frameWaiting = true;
              try {
                session.frameLock.wait();
              } catch (Exception e) {
                return;
              }
              session.frameWaiting = false;
            }
            if (session.closed)
              return;
            continue;
          }
          synchronized (session.frameLock) {
            session.frameWaiting = true;
            try {
              session.frameLock.wait();
            } catch (Exception e) {
              return;
            }
            session.frameWaiting = false;
          }
          if (session.closed)
            return;
          continue;
        }
        return;
      }

      // command is a list of tile numbers like ":3,:7,"
      String[] parts = null;
      try {
        // Drops the last comma, then all colons. Example: ":3,:7," becomes "3,7" and parts
        // {"3","7"}; ":0," gives {"0"}.
        parts = command.substring(0, iLen - 1).replaceAll(":", "").split(",");
      } catch (Exception e) {
      }
      String tileKeyPrefix = "";
      int waitTime = -1;
      int count = parts.length;
      String script = "";
      int sentCount = 0;
      String[] encodedKeys = new String[count];
      int[] tileIndexes = new int[count];
      int[] rectOffsets = new int[count];
      Object[] images = new Object[count];
      int[] sentIndexes = new int[count];
      try {
        // First pass: every listed tile is encoded into its own byte array, reusing byteOut; tile
        // 0, or an entry that does not parse, encodes the whole screen instead.
        for (int i = 0; i < count; i++) {
          int tileIndex;
          try {
            tileIndex = Integer.parseInt(parts[i]);
          } catch (Exception e) {
            tileIndex = 0;
          }
          String encodedKey;
          byte[] data;
          if (tileIndex > 0) {
            // Tile n's rectangle is at tileRects[n * 4] to tileRects[n * 4 + 3]. Example: tile 7
            // reads offsets 28 to 31.
            int offset = tileIndex << 2;
            rectOffsets[i] = offset;
            // encode writes the image into byteOut and returns a string that starts the tile's
            // cache key.
            encodedKey = WebSocketServerHandler.workers[encId].encode(session.canvas.getRegion(session.tileRects[offset], session.tileRects[offset + 1], session.tileRects[offset + 2], session.tileRects[offset + 3]), byteOut);
            byteOut.flush();
            data = byteOut.toByteArray();
            byteOut.reset();
          } else {
            encodedKey = "";
            WebSocketServerHandler.workers[encId].encode(session.canvas.getRegion(0, 0, session.tileRects[2], session.tileRects[3]), byteOut);
            byteOut.flush();
            data = byteOut.toByteArray();
            byteOut.reset();
          }
          encodedKeys[i] = encodedKey;
          tileIndexes[i] = tileIndex;
          images[i] = data;
        }
        // Second pass: decide per tile between skipping, a reference and a full send.
        for (int i = 0; i < count; i++) {
          int tileIndex = tileIndexes[i];
          waitTime = -1;
          if (tileIndex > 0) {
            int offset = rectOffsets[i];
            String encodedKey = encodedKeys[i];
            byte[] data = (byte[]) images[i];
            // the cache key samples a few bytes of the encoded tile
            int step = data.length / 4 - 2;
            String key = encodedKey + (long) data[step] + (long) data[step << 1] + (long) data[step * 3]
                + (long) data[step * 3 + step / 2];
            // A tile whose key matches the last one sent for it is left out of the batch.
            if (!session.tileKeys[tileIndex].equals(key)) {
              try {
                // With no id stored, get returns null and intValue throws; the catch turns that
                // into -1, meaning no cached id.
                waitTime = session.tileIds.get(key).intValue();
              } catch (NullPointerException e) {
                waitTime = -1;
              }
              // Known id: only the reference script goes out, and only its length is counted.
              if (waitTime > 0) {
                String tileScript = buildEmptySetScript(key, session.tileRects[offset], session.tileRects[offset + 1], session.tileRects[offset + 2], session.tileRects[offset + 3]);
                script = script + tileScript;
                session.resetBytesSent(tileScript.length());
              } else if ((!session.lowLatency) && (!session.throttled)) {
                Object countObj;
                if ((countObj = session.tileCounts.get(key)) != null) {
                  int seen;
                  // A count of 7 means seven full sends so far; this eighth one goes out with
                  // Eset, the key gets the next sequence id and its count is removed.
                  if ((seen = ((Integer) countObj).intValue()) == 7) {
                    // sentIndexes lists which entries of images travel as frames with this batch.
                    sentIndexes[sentCount] = i;
                    sentCount++;
                    session.tileIds.put(key, session.tileSequence);
                    String tileScript = "W.Eset(" + session.tileRects[offset] + "," + session.tileRects[offset + 1] + ","
                        + session.tileRects[offset + 2] + "," + session.tileRects[offset + 3] + ",'" + tileKeyPrefix
                        + "','a" + key + "','');";
                    session.nextTileSequence();
                    script = script + tileScript;
                    session.resetBytesSent(data.length + tileScript.length());
                    session.tileCounts.remove(key);
                  } else {
                    seen++;
                    sentIndexes[sentCount] = i;
                    sentCount++;
                    String tileScript = buildSetTileScript(session.tileRects[offset], session.tileRects[offset + 1], session.tileRects[offset + 2], session.tileRects[offset + 3], tileKeyPrefix);
                    session.tileCounts.put(key, seen);
                    script = script + tileScript;
                    session.resetBytesSent(data.length + tileScript.length());
                  }
                } else {
                  sentIndexes[sentCount] = i;
                  sentCount++;
                  String tileScript = buildSetTileScript(session.tileRects[offset], session.tileRects[offset + 1], session.tileRects[offset + 2], session.tileRects[offset + 3], tileKeyPrefix);
                  session.tileCounts.put(key, 1);
                  script = script + tileScript;
                  session.resetBytesSent(data.length + tileScript.length());
                }
              } else {
                sentIndexes[sentCount] = i;
                sentCount++;
                String tileScript = buildSetTileScript(session.tileRects[offset], session.tileRects[offset + 1], session.tileRects[offset + 2], session.tileRects[offset + 3], tileKeyPrefix);
                script = script + tileScript;
                session.resetBytesSent(data.length + tileScript.length());
              }
              // Recorded after a send or a reference, so the same unchanged tile is skipped next
              // time.
              session.tileKeys[tileIndex] = key;
            }
          } else {
            // Full-screen send; emptying every key slot makes each tile in a later list differ
            // from its slot, so it is sent again.
            byte[] data = (byte[]) images[i];
            sentIndexes[sentCount] = i;
            sentCount++;
            String tileScript = buildSetTileScript(0, 0, session.tileRects[2], session.tileRects[3], tileKeyPrefix);
            script = script + tileScript;
            session.resetBytesSent(data.length + tileScript.length());
            for (int j = 0; j < session.tileKeys.length; j++) {
              session.tileKeys[j] = "";
            }
          }
        }
        waitTime = 0;
        stats[1] = script.length();
        if (stats[1] > 0) {
          // The batch starts with the frame count; queued scripts are then put in front of that.
          script = "W.uM('" + sentCount + "');" + script;
          if (session.outputBuffer[0].length() > 0) {
            script = session.appendOutput(null) + script;
          }
          // The pause depends on load: 450 ms after more than five slow marks, 120 ms in
          // low-latency mode, 70 ms when fewer than 50 characters of tiles are pending, else 40
          // ms. A longer throttle delay in stats[0] replaces it, and a false return leaves only
          // that delay.
          if (session.throttleSend(stats, script, false, images, sentIndexes, sentCount)) {
            if (session.slowCount > 5) {
              waitTime = 450;
            } else if (session.lowLatency) {
              waitTime = 120;
            } else if (session.pendingData.length() < 50) {
              waitTime = 70;
            } else {
              waitTime = 40;
            }
          }
          if (stats[0] > waitTime) {
            waitTime = stats[0];
          }
          script = "";
        } else if (session.outputBuffer[0].length() > 0) {
          session.sendScript(session.appendOutput(null), false);
        }
      } catch (Throwable e) {
      }
      // After a send, wait until the connection is writable and no sound is being sent, then sleep
      // whatever part of waitTime is left, if over 10 ms. Example: waitTime 70 with 25 ms spent
      // draining leaves a 45 ms sleep.
      if (stats[1] > 0) {
        long start = System.currentTimeMillis();
        while (((!session.browserClient.isWritable()) || (session.sending)) && (!session.closed)) {
          synchronized (session.commandLock) {
            session.commandWaiting = true;
            try {
              session.commandLock.wait(500L);
            } catch (Exception e) {
            }
            session.commandWaiting = false;
          }
        }
        int remaining;
        if ((remaining = waitTime - (int) (System.currentTimeMillis() - start)) > 10) {
          // A timed wait used as a sleep; no code here notifies this object.
          synchronized (script) {
            try {
              script.wait(remaining);
            } catch (Exception e) {
            }
          }
        }
      }

      if (session.closed)
        return;
      // Before parking, any tiles marked during the send are handed to the processor and the loop
      // repeats, so they are not left until the next notify.
      if ((!session.updating) && (session.browserClient.isOpen())) {
        if (session.pendingData.length() > 0) {
          session.cleanupAndFlush();
          continue;
        }
        synchronized (session.frameLock) {
          session.frameWaiting = true;
          try {
            session.frameLock.wait();
          } catch (Exception e) {
            return;
          }
          session.frameWaiting = false;
        }
        if (session.closed)
          return;
        continue;
      }
      synchronized (session.frameLock) {
        session.frameWaiting = true;
        try {
          session.frameLock.wait();
        } catch (Exception e) {
          return;
        }
        session.frameWaiting = false;
      }
      if (session.closed)
        return;
    }
  }

  /**
   * Same pass structure as runCommandLoop, but images travel inline as base64 inside the script,
   * no frame count is added and the batch goes through throttleString. The byte counts therefore
   * cover script lengths only.
   */
  public static void runTextCommandLoop(ImageProcessor processor, RdpScreenSession session)
  {
    int[] stats = new int[2];
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    int encId = session.encoderId;
    while (true) {
      stats[0] = 0;
      if (session.cacheResetRequested) {
        session.cacheResetRequested = false;
        session.clearCache();
      }
      if (session.outputBuffer[0].length() > 0) {
        session.sendScript(session.appendOutput(null), false);
      }

      String command;
      int iLen;
      if ((iLen = (command = processor.exchangeRegions("", false)).length()) == 0) {
        if (!session.closed) {
          if ((!session.updating) && (session.browserClient.isWritable())) {
            if (session.pendingData.length() > 0) {
              session.cleanupAndFlush();
              continue;
            }
            synchronized (session.frameLock) {
              session.frameWaiting = true;
              try {
                session.frameLock.wait();
              } catch (Exception e) {
                return;
              }
              session.frameWaiting = false;
            }
            if (session.closed)
              return;
            continue;
          }
          synchronized (session.frameLock) {
            session.frameWaiting = true;
            try {
              session.frameLock.wait();
            } catch (Exception e) {
              return;
            }
            session.frameWaiting = false;
          }
          if (session.closed)
            return;
          continue;
        }
        return;
      }

      // command is a list of tile numbers like ":3,:7,"
      String[] parts = null;
      try {
        parts = command.substring(0, iLen - 1).replaceAll(":", "").split(",");
      } catch (Exception e) {
      }
      String tileKeyPrefix = "";
      int waitTime = -1;
      int count = parts.length;
      String script = "";
      String[] encodedKeys = new String[count];
      int[] tileIndexes = new int[count];
      int[] rectOffsets = new int[count];
      Object[] images = new Object[count];
      try {
        for (int i = 0; i < count; i++) {
          int tileIndex;
          try {
            tileIndex = Integer.parseInt(parts[i]);
          } catch (Exception e) {
            tileIndex = 0;
          }
          String encodedKey;
          byte[] data;
          if (tileIndex > 0) {
            int offset = tileIndex << 2;
            rectOffsets[i] = offset;
            encodedKey = WebSocketServerHandler.workers[encId].encode(session.canvas.getRegion(session.tileRects[offset], session.tileRects[offset + 1], session.tileRects[offset + 2], session.tileRects[offset + 3]), byteOut);
            byteOut.flush();
            data = byteOut.toByteArray();
            byteOut.reset();
          } else {
            encodedKey = "";
            WebSocketServerHandler.workers[encId].encode(session.canvas.getRegion(0, 0, session.tileRects[2], session.tileRects[3]), byteOut);
            byteOut.flush();
            data = byteOut.toByteArray();
            byteOut.reset();
          }
          encodedKeys[i] = encodedKey;
          tileIndexes[i] = tileIndex;
          images[i] = data;
        }
        for (int i = 0; i < count; i++) {
          int tileIndex = tileIndexes[i];
          waitTime = -1;
          if (tileIndex > 0) {
            int offset = rectOffsets[i];
            String encodedKey = encodedKeys[i];
            byte[] data = (byte[]) images[i];
            // the cache key samples a few bytes of the encoded tile
            int step = data.length / 4 - 2;
            String key = encodedKey + (long) data[step] + (long) data[step << 1] + (long) data[step * 3]
                + (long) data[step * 3 + step / 2];
            if (!session.tileKeys[tileIndex].equals(key)) {
              try {
                waitTime = session.tileIds.get(key).intValue();
              } catch (NullPointerException e) {
                waitTime = -1;
              }
              if (waitTime > 0) {
                String tileScript = buildEmptySetScript(key, session.tileRects[offset], session.tileRects[offset + 1], session.tileRects[offset + 2], session.tileRects[offset + 3]);
                script = script + tileScript;
                session.resetBytesSent(tileScript.length());
              } else if ((!session.lowLatency) && (!session.throttled)) {
                Object countObj;
                if ((countObj = session.tileCounts.get(key)) != null) {
                  int seen;
                  // Eighth sighting: the Eset call carries the image inline and the key is
                  // recorded in tileIds with the next sequence id.
                  if ((seen = ((Integer) countObj).intValue()) == 7) {
                    session.tileIds.put(key, session.tileSequence);
                    String encodedImage = Base64Encoder.encode(data);
                    String tileScript = "W.Eset(" + session.tileRects[offset] + "," + session.tileRects[offset + 1] + ","
                        + session.tileRects[offset + 2] + "," + session.tileRects[offset + 3] + ",'" + tileKeyPrefix
                        + "','a" + key + "','" + encodedImage + "');";
                    session.nextTileSequence();
                    script = script + tileScript;
                    session.resetBytesSent(tileScript.length());
                    session.tileCounts.remove(key);
                  } else {
                    seen++;
                    String tileScript = buildImageSetScript(data, session.tileRects[offset], session.tileRects[offset + 1], session.tileRects[offset + 2], session.tileRects[offset + 3], tileKeyPrefix);
                    session.tileCounts.put(key, seen);
                    script = script + tileScript;
                    // Only the script length is counted, since the base64 image is part of it.
                    session.resetBytesSent(tileScript.length());
                  }
                } else {
                  String tileScript = buildImageSetScript(data, session.tileRects[offset], session.tileRects[offset + 1], session.tileRects[offset + 2], session.tileRects[offset + 3], tileKeyPrefix);
                  session.tileCounts.put(key, 1);
                  script = script + tileScript;
                  session.resetBytesSent(tileScript.length());
                }
              } else {
                String tileScript = buildImageSetScript(data, session.tileRects[offset], session.tileRects[offset + 1], session.tileRects[offset + 2], session.tileRects[offset + 3], tileKeyPrefix);
                script = script + tileScript;
                session.resetBytesSent(tileScript.length());
              }
              session.tileKeys[tileIndex] = key;
            }
          } else {
            byte[] data = (byte[]) images[i];
            // Full-screen send with the image inline, after which every key slot is emptied as in
            // the binary loop.
            String tileScript = buildImageSetScript(data, 0, 0, session.tileRects[2], session.tileRects[3], tileKeyPrefix);
            script = script + tileScript;
            session.resetBytesSent(tileScript.length());
            for (int j = 0; j < session.tileKeys.length; j++) {
              session.tileKeys[j] = "";
            }
          }
        }
        waitTime = 0;
        stats[1] = script.length();
        if (stats[1] > 0) {
          if (session.outputBuffer[0].length() > 0) {
            script = session.appendOutput(null) + script;
          }
          // Queued scripts still lead the batch here, without a frame count.
          if (session.throttleString(stats, script, false)) {
            if (session.slowCount > 5) {
              waitTime = 450;
            } else if (session.lowLatency) {
              waitTime = 120;
            } else if (session.pendingData.length() < 50) {
              waitTime = 70;
            } else {
              waitTime = 40;
            }
          }
          if (stats[0] > waitTime) {
            waitTime = stats[0];
          }
          script = "";
        } else if (session.outputBuffer[0].length() > 0) {
          session.sendScript(session.appendOutput(null), false);
        }
      } catch (Throwable e) {
      }
      if (stats[1] > 0) {
        long start = System.currentTimeMillis();
        while (((!session.browserClient.isWritable()) || (session.sending)) && (!session.closed)) {
          synchronized (session.commandLock) {
            session.commandWaiting = true;
            try {
              session.commandLock.wait(500L);
            } catch (Exception e) {
            }
            session.commandWaiting = false;
          }
        }
        int remaining;
        if ((remaining = waitTime - (int) (System.currentTimeMillis() - start)) > 10) {
          synchronized (script) {
            try {
              script.wait(remaining);
            } catch (Exception e) {
            }
          }
        }
      }

      if (session.closed)
        return;
      if ((!session.updating) && (session.browserClient.isOpen())) {
        if (session.pendingData.length() > 0) {
          session.cleanupAndFlush();
          continue;
        }
        synchronized (session.frameLock) {
          session.frameWaiting = true;
          try {
            session.frameLock.wait();
          } catch (Exception e) {
            return;
          }
          session.frameWaiting = false;
        }
        if (session.closed)
          return;
        continue;
      }
      synchronized (session.frameLock) {
        session.frameWaiting = true;
        try {
          session.frameLock.wait();
        } catch (Exception e) {
          return;
        }
        session.frameWaiting = false;
      }
      if (session.closed)
        return;
    }
  }

  /**
   * Builds the tile grid, picks the protocol mode and image processor, queues the start scripts
   * and starts the processor on its own thread. context.domain may hold a "min:max" pair for the
   * allowed tile count; a parsed pair with max above min replaces the default 55..75.
   */
  public RdpScreenSession(int w, int h, RdpContext context)
  {
    super(w, h, context);

    int minFrame = 55; int maxFrame = 75;
    // A value without a colon after its first character, or ending in a colon, is cleared to "".
    // Example: "40:60" sets the range 40..60, while "60:40" keeps 55..75 and leaves domain as it
    // is.
    if ((context.domain.length() > 0) && (!context.domain.endsWith(":")) && (context.domain.indexOf(":") > 0)) {
      int delPos = context.domain.indexOf(":");
      try {
        int min = Integer.parseInt(context.domain.substring(0, delPos));
        int max = Integer.parseInt(context.domain.substring(delPos + 1));
        if (max > min) {
          minFrame = min; maxFrame = max;
        }
      }
      catch (Exception e) {
      }
    } else {
      context.domain = "";
    }
    // The context and the base surface get this object as sender and screen session.
    this.screenSession = this;
    context.sender = this;
    this.self = this;
    this.width = w;
    this.height = h;

    if (context.connection != null) {
      this.browserClient = context.connection;
      // the page's mouse, key and helper commands reach this session through it
      context.connection.setListener(new SessionListener(context));
    }
    // Columns and rows round up so that partial edge tiles count. Example: 800x600 at size 100
    // gives 8 by 6, 48 tiles, below 55, so the loop below shrinks the size to 98: 9 columns by 7
    // rows, 63 tiles.
    int restX = this.width % this.tileSize;
    int restY = this.height % this.tileSize;
    this.tilesPerRow = ((this.width - restX + (restX != 0 ? this.tileSize : 0)) / this.tileSize);
    this.frameCount = (this.tilesPerRow * ((this.height - restY + (restY != 0 ? this.tileSize : 0)) / this.tileSize));

    System.out.println("Current depth: " + context.options.colorDepth + ">" + this.width + ":" + this.height);
    int noChange = 0;
    // Steps tileSize by 2 toward the range; once a step overshoots to the other side, noChange is
    // set, and the next step back ends the loop wherever the count lands, so the size cannot swing
    // back and forth.
    while ((this.frameCount < minFrame) || (this.frameCount > maxFrame)) {
      if (this.frameCount < minFrame) {
        this.tileSize -= 2;
        restX = this.width % this.tileSize;
        restY = this.height % this.tileSize;
        this.tilesPerRow = ((this.width - restX + (restX != 0 ? this.tileSize : 0)) / this.tileSize);
        this.frameCount = (this.tilesPerRow * ((this.height - restY + (restY != 0 ? this.tileSize : 0)) / this.tileSize));
        if (noChange != 0) {
          break;
        }if (this.frameCount > maxFrame) {
          noChange = 1;
        }
      }
      else {
        if (this.frameCount <= maxFrame)
          continue;
        this.tileSize += 2;
        restX = this.width % this.tileSize;
        restY = this.height % this.tileSize;
        this.tilesPerRow = ((this.width - restX + (restX != 0 ? this.tileSize : 0)) / this.tileSize);
        this.frameCount = (this.tilesPerRow * ((this.height - restY + (restY != 0 ? this.tileSize : 0)) / this.tileSize));
        if (noChange != 0) {
          break;
        }if (this.frameCount < minFrame)
          noChange = 1;
      }
    }
    System.out.println("Frames: " + this.frameCount + " by size: " + this.tileSize);
    // One key per tile plus slot 0, all empty, so the first list for any tile sends it.
    this.tileKeys = new String[this.frameCount + 1];
    for (int i = 0; i < this.tileKeys.length; i++) {
      this.tileKeys[i] = "";
    }
    // Slot 0 holds the whole screen and serves the ":0," request.
    this.tileRects = new int[this.frameCount + 1 << 2];
    this.tileRects[0] = 0;
    this.tileRects[1] = 0;
    this.tileRects[2] = this.width;
    this.tileRects[3] = this.height;
    int gridWidth = this.width;
    int gridHeight = this.height;
    int outWidth = gridWidth % this.tileSize;
    int outHeight = gridHeight % this.tileSize;
    int roundedWidth = gridWidth - outWidth + (outWidth != 0 ? this.tileSize : 0);
    int roundedHeight = gridHeight - outHeight + (outHeight != 0 ? this.tileSize : 0);
    int xTiles = roundedWidth / this.tileSize;
    int yTiles = roundedHeight / this.tileSize;
    for (int y = 0; y < yTiles; y++) {
      for (int x = 0; x < xTiles; x++) {
        // Tiles are numbered row by row from 1. Example: size 98 with 9 per row puts column 2 of
        // row 1 at tile 12, offset 48.
        int rectPos = (y * this.tilesPerRow + x + 1 << 2);
        this.tileRects[rectPos] = (x * this.tileSize);
        this.tileRects[(rectPos + 1)] = (y * this.tileSize);
        // Edge tiles are cut to what is left of the screen. Example: 800 wide at size 98, the
        // ninth column starts at 784 and is 16 wide.
        this.tileRects[(rectPos + 2)] = (x * this.tileSize + this.tileSize > this.width ? outWidth : this.tileSize);
        this.tileRects[(rectPos + 3)] = (y * this.tileSize + this.tileSize > this.height ? outHeight : this.tileSize);
      }
    }
    this.polling = context.options.polling;
    if (this.polling) {
      System.out.println("Polling used!");
    }
    this.canvasFlash = context.options.canvasFlash;
    if (this.canvasFlash) {
      System.out.println("Canvas flash used!");
    }

    // Both cursor lists start filled to 100 entries of defaults, matching cursorCapacity.
    this.editableFlags = new ArrayList(100);
    this.cursorScripts = new ArrayList(100);
    this.editableFlags.ensureCapacity(this.cursorCapacity);
    this.cursorScripts.ensureCapacity(this.cursorCapacity);
    while (this.editableFlags.size() != this.cursorCapacity)
      this.editableFlags.add(new Boolean(false));
    while (this.cursorScripts.size() != this.cursorCapacity) {
      this.cursorScripts.add(new String(""));
    }
    this.binaryEnabled = context.options.binaryEnabled;
    this.nativeMode = context.options.nativeMode;
    // Default deflater, replaced below depending on mode.
    context.deflater = new Deflater();
    if (this.binaryEnabled) {
      // An RdpClient connection turns binary, native mode and binaryPayload off, and a flashsocket
      // request URI does the same below.
      if ((this.browserClient != null) && ((this.browserClient instanceof RdpClient))) {
        this.binaryEnabled = false; this.nativeMode = false; this.binaryPayload = false;
        System.out.println("Polling does not allow binary!");
      }
      if ((this.binaryEnabled) && (this.browserClient != null) && (this.browserClient.getChannelContext() != null) && (this.browserClient.getChannelContext().getChannel() != null)) {
        Object attachment;
        if ((this.browserClient.getChannelContext().getChannel().getAttachment() != null) &&
          ((attachment = this.browserClient.getChannelContext().getChannel().getAttachment()) instanceof HttpRequest)) {
          String uri = ((HttpRequest) attachment).getUri();
          if (uri.contains(WebSocketServerHandler.flashsocketPath)) {
            this.binaryEnabled = false; this.nativeMode = false; this.binaryPayload = false;
            System.out.println("Flashsocket does not allow binary!");
          }
        }
      }
      if (this.binaryEnabled) {
        System.out.println("Use binary web socket!");
      }
      if (this.nativeMode) {
        // Native mode: fastPath is dropped when either NSIOServer compression switch is off; a
        // non-zero level without fastPath gets a deflater at that level, -1 meaning the default
        // level, and fastPath forces level 0.
        if ((NSIOServer.disableRdpCompression) || (NSIOServer.disableBrowserCompression)) {
          context.fastPath = false;
        }
        if ((context.compressionLevel != 0) && (!context.fastPath)) {
          if (context.compressionLevel == -1)
            context.deflater = new Deflater();
          else
            context.deflater = new Deflater(context.compressionLevel);
          System.out.println("Use native RDP JavaScript protocol with ZIP compression: " + context.compressionLevel);
        } else if (this.context.fastPath) {
          context.compressionLevel = 0;
          System.out.println("Use native RDP JavaScript protocol with Ncrush/MPPC compression!");
        } else {
          System.out.println("Use native RDP JavaScript protocol without compression!");
        }
        this.binaryPayload = true;
      } else {
        // Binary without native mode deflates at level 4.
        context.deflater = new Deflater(4);
      }
    }
    // The decided modes, including any downgrade, are written back into the shared options.
    context.options.binaryEnabled = this.binaryEnabled;
    context.options.nativeMode = this.nativeMode;
    // native mode keeps the surface too (page reloads)
    try {
      this.canvas.initImage();
    } catch (Throwable e) {
    }
    this.encoderId = WebSocketServerHandler.nextWorkerIndex();
    String objects = "1";
    if (!this.context.objectsEnabled) {
      objects = "0";
    }
    // The start scripts seeded here go out with the first loop pass.
    if (this.nativeMode)
      this.outputBuffer[0] = ("W.setNative(true," + context.options.colorDepth + ");");
    else {
      this.outputBuffer[0] = ("W.setNative(false, " + context.options.colorDepth + ");");
    }
    this.outputBuffer[0] += "W.setFrames('" + context.domain + "');";
    this.outputBuffer[0] += "W.setObjects(" + objects + ");W.initCursorPos();";
    if (this.binaryEnabled) {
      if (this.nativeMode) {
        // Native mode also sends the function script at once, ahead of the scripts queued above.
        this.imageProcessor = new NativeBinaryProcessor(this, this.self, "", false);
        injectFunctionScript();
      } else {
        this.imageProcessor = new BinaryImageProcessor(this, this.self, "", false);
      }
    }
    else this.imageProcessor = new TextImageProcessor(this, this.self, "", false);
    try {
      // If the thread cannot start, the error is printed and construction goes on.
      new Thread(this.imageProcessor, "dev@mail.example RDP image/commands processor").start();
    } catch (Throwable e) {
      System.out.println("Thread error: " + e.getMessage());
    }
    // maxspeed.bin sets maxSpeed when it holds more than three characters that parse to a number
    // over 5000; otherwise the current value, 130000, is written back into it.
    String loadedSpeed = TextUtil.readText(NSIOServer.getDataDir() + "maxspeed.bin");
    boolean isDamaged = false;
    int parsedSpeed = 0;
    if (loadedSpeed.length() > 3) {
      try {
        parsedSpeed = Integer.parseInt(loadedSpeed);
        if (parsedSpeed > 5000) {
          this.maxSpeed = parsedSpeed;
          System.out.println("Max speed set: " + this.maxSpeed);
        } else {
          isDamaged = true;
        }
      } catch (Exception e) {
        isDamaged = true;
      }
    } else {
      isDamaged = true;
    }
    if (isDamaged)
      TextUtil.writeText(NSIOServer.getDataDir() + "maxspeed.bin", String.valueOf((int) this.maxSpeed), true);
  }

  /**
   * Marks the tiles touched by the rectangle rectX, rectY, rectW, rectH as pending. Columns run
   * from floor(rectX / tileSize) up to ceil((rectX + rectW) / tileSize), exclusive, and rows
   * likewise. Example: size 98, tilesPerRow 9, a 100x50 rectangle at 150,20 covers columns 1
   * and 2 of row 0 and adds ":2,:3,".
   */
  public final void updateRegion(int rectX, int rectY, int rectW, int rectH)
  {
    // Marks an update in progress so that flushPendingData and the loops leave pendingData alone
    // meanwhile.
    this.updating = true;
    int rectRight = rectX + rectW;
    int rectBottom = rectY + rectH;
    int leftRest = rectX % this.tileSize;
    int topRest = rectY % this.tileSize;
    int rightRest = rectRight % this.tileSize;
    int bottomRest = rectBottom % this.tileSize;
    int alignedLeft = rectX - leftRest;
    int alignedTop = rectY - topRest;
    int alignedRight = rectRight - rightRest + (rightRest != 0 ? this.tileSize : 0);
    int alignedBottom = rectBottom - bottomRest + (bottomRest != 0 ? this.tileSize : 0);
    int xTiles = alignedRight / this.tileSize;
    int yTiles = alignedBottom / this.tileSize;
    int firstColumn = alignedLeft / this.tileSize;
    int firstRow = alignedTop / this.tileSize;
    String tileList;
    // The read sets pendingState to 0, so the merge below succeeds only if no setPendingData ran
    // in between.
    String previousList = tileList = getPendingData(0);
    for (int y = firstRow; y < yTiles; y++) {
      for (int x = firstColumn; x < xTiles; x++) {
        String tileEntry = ":" + (y * this.tilesPerRow + x + 1) + ",";
        // Each tile is listed once; ":3," cannot match inside ":13," since every entry starts with
        // its own colon.
        if (tileList.indexOf(tileEntry) < 0) {
          tileList = tileList + tileEntry;
        }
      }
    }
    // While a full-screen ":0," request is pending nothing is added, as it covers every tile. If
    // the merge loses and the list has since been emptied, only the entries added by this call are
    // stored.
    if ((!this.pendingData.equals(":0,")) && (!tryMergePendingData(tileList, 0))) {
      int currentLength = this.pendingData.length();
      int prevLength = previousList.length();
      if ((currentLength == 0) && (tileList.length() > prevLength)) {
        setPendingData(tileList.substring(prevLength));
      }
    }

    // The list goes straight to the processor only when a loop is parked on frameLock; otherwise a
    // loop takes pendingData itself before it parks.
    if ((this.browserClient.isWritable()) &&
      (!this.closed)) {
      if (this.frameWaiting)
        synchronized (this.frameLock) {
          String pending = setPendingData(null);
          this.imageProcessor.exchangeRegions(pending, true);
          if (this.frameWaiting) {
            try {
              this.frameLock.notifyAll();
            }
            catch (Exception e) {
            }
            this.frameWaiting = false;
          }
        }
    }
    this.updating = false;
  }

  /**
   * Marks tiles exactly like updateRegion, but first asks once for a full refresh after a resize,
   * and lowers slowCount by one while no key press is counted.
   */
  public final void refreshRegion(int rectX, int rectY, int rectW, int rectH) { this.updating = true;
    if (this.redrawPending) {
      this.redrawPending = false;
      requestRefresh();
    }
    if ((this.slowCount > 0) && (this.keyboard.pressCount == 0)) {
      this.slowCount -= 1;
    }
    int rectRight = rectX + rectW;
    int rectBottom = rectY + rectH;
    int leftRest = rectX % this.tileSize;
    int topRest = rectY % this.tileSize;
    int rightRest = rectRight % this.tileSize;
    int bottomRest = rectBottom % this.tileSize;
    int alignedLeft = rectX - leftRest;
    int alignedTop = rectY - topRest;
    int alignedRight = rectRight - rightRest + (rightRest != 0 ? this.tileSize : 0);
    int alignedBottom = rectBottom - bottomRest + (bottomRest != 0 ? this.tileSize : 0);
    int xTiles = alignedRight / this.tileSize;
    int yTiles = alignedBottom / this.tileSize;
    int firstColumn = alignedLeft / this.tileSize;
    int firstRow = alignedTop / this.tileSize;
    String tileList;
    String previousList = tileList = getPendingData(0);
    for (int y = firstRow; y < yTiles; y++) {
      for (int x = firstColumn; x < xTiles; x++) {
        String tileEntry = ":" + (y * this.tilesPerRow + x + 1) + ",";
        if (tileList.indexOf(tileEntry) < 0) {
          tileList = tileList + tileEntry;
        }
      }
    }
    if ((!this.pendingData.equals(":0,")) && (!tryMergePendingData(tileList, 0))) {
      int currentLength = this.pendingData.length();
      int prevLength = previousList.length();
      if ((currentLength == 0) && (tileList.length() > prevLength)) {
        setPendingData(tileList.substring(prevLength));
      }
    }

    if ((this.browserClient.isWritable()) &&
      (!this.closed)) {
      if (this.frameWaiting)
        synchronized (this.frameLock) {
          String pending = setPendingData(null);
          this.imageProcessor.exchangeRegions(pending, true);
          if (this.frameWaiting) {
            try {
              this.frameLock.notifyAll();
            }
            catch (Exception e) {
            }
            this.frameWaiting = false;
          }
        }
    }
    this.updating = false;
  }

  /**
   * In native mode, scans the page arguments again for the option whose argument holds a size like
   * "1024x768"; a new size is rounded down to even numbers and stored as the desired and requested
   * size, and any error is swallowed. It then runs refreshPage.
   */
  public final void applyPageRefresh(String pageUrl, String[] args)
  {
    if ((this.nativeMode) && (this.imageProcessor != null)) {
      try {
        Rdesktop desktop = this.context.desktop;
        Getopt optionParser = new Getopt("properJavaRDP", args, "bc:d:f::g:k:l:m:n:p:s:t:T:u:o:r:a:q:x:i:V:P:G:L:Y:h:z:A:S:H:M:D:F:O:B:C:J:N:e:W:@:K:E:I:R:Q:X:0:1:2:3:4:5:6:7:", new LongOpt[] { new LongOpt("debug_key", 0, null, 0) });

        int ch = -1;
        parse:
        while ((ch = optionParser.getopt()) != -1) {
          switch (ch) {
          case 103:
            String res = optionParser.getOptarg();
            int index;
            if ((index = res.indexOf(";")) >= 0) {
              String extra = res.substring(index + 1);
              res = res.substring(0, index);
              // After the first "y", the text is cut at two colons and the X:Y pair left gives the
              // offsets. Example: "1024x768;y:0:10:20" sets offsetX 10 and offsetY 20.
              if ((index = extra.indexOf("y")) >= 0) {
                try {
                  extra = extra.substring(index + 1);
                  if ((index = extra.indexOf(":")) >= 0) {
                    extra = extra.substring(index + 1);
                    if ((index = extra.indexOf(":")) >= 0) {
                      extra = extra.substring(index + 1);
                      if ((index = extra.indexOf(":")) >= 0) {
                        desktop.session.options.offsetX = Integer.parseInt(extra.substring(0, index));

                        desktop.session.options.offsetY = Integer.parseInt(extra.substring(index + 1)); } } }
                } catch (Exception e) {
                  e.printStackTrace(System.out);
                }
              }

            }

            // a size argument without "x" ends the option scan
            if ((index = res.indexOf("x", 0)) == -1) {
              break parse;
            }
            // The mask clears the lowest bit. Example: 1025x769 becomes 1024x768.
            int width = Integer.parseInt(res.substring(0, index)) & 0xFFFFFFFE;
            int height = Integer.parseInt(res.substring(index + 1)) & 0xFFFFFFFE;
            // An unchanged size only leaves the switch; the option scan goes on.
            if ((width == desktop.session.options.width) && (height == desktop.session.options.height)) {
              break;
            }
            if (desktop.session.mobileBrowser) {
              desktop.session.options.windowLeft = "-1"; desktop.session.options.windowTop = "-1";
            }
            desktop.session.options.width = width; desktop.session.options.height = height;
            desktop.session.options.requestedWidth = desktop.session.options.width; desktop.session.options.requestedHeight = desktop.session.options.height;
            System.out.println("Size was changed after page refresh: " + width + "x" + height);
            break;
          default:
            break;
          }
        }
      }
      catch (Exception e) {
      }
    }
    refreshPage(pageUrl);
  }

  /**
   * Restarts the page's session. In native mode it first sets resizing, resends the function
   * script and drops queued data; then it rebuilds the start script, wakes every waiter and, in
   * native mode, asks the desktop to reconnect at the current size, dropping queued data before
   * and after. An empty pageUrl reuses the last one. resizing stays set here; resizeSession,
   * setResizing and close clear it.
   */
  public final void refreshPage(String pageUrl) {
    boolean refresh = false;
    if ((this.nativeMode) && (this.imageProcessor != null)) {
      synchronized (this.resizeLock) {
        this.resizing = true;
        injectFunctionScript();

        this.imageProcessor.queue.clear();
        resetPendingCounters();
        refresh = true;
      }
    }
    if (pageUrl.length() == 0) {
      pageUrl = this.pageUrl;
    }
    this.pageUrl = pageUrl;
    initSession(pageUrl);

    wakeAll();
    if (refresh)
      synchronized (this.resizeLock) {
        this.imageProcessor.queue.clear();
        resetPendingCounters();
        Rdesktop desktop = this.context.desktop;
        desktop.tryReconnectAt(desktop.session.options.width, desktop.session.options.height, true, 0);
        this.imageProcessor.queue.clear();
        resetPendingCounters();
        System.out.println("Request own resize after page refresh!");
      }
  }

  /**
   * Used by the loops when tiles are pending: if tileCounts passed 3000 entries it is cleared, the
   * canvas image flushed and finalization and GC requested; then the pending list is handed to the
   * processor unless the session is closed. Exceptions are swallowed.
   */
  private void cleanupAndFlush()
  {
    try
    {
      if (this.tileCounts.size() > 3000) {
        this.tileCounts.clear();
        this.canvas.image.flush();
        Runtime rt = Runtime.getRuntime();
        rt.runFinalization();
        rt.gc();
      }
    } catch (Exception e) {
    }
    if (!this.closed)
      try {
        String pending = setPendingData(null);
        this.imageProcessor.exchangeRegions(pending, true);
      }
      catch (Exception e)
      {
      }
  }

  /**
   * Called from appendOutput: only when a loop is parked and no update is running does it do the
   * same cleanup, hand over the pending list, which may be empty, and wake the loop so the new
   * script goes out.
   */
  private synchronized void flushPendingData() {
    if ((this.frameWaiting) && (!this.updating)) {
      try {
        if (this.tileCounts.size() > 3000) {
          this.tileCounts.clear();
          this.canvas.image.flush();
          Runtime rt = Runtime.getRuntime();
          rt.runFinalization();
          rt.gc();
        }
      } catch (Exception e) {
      }
      if ((!this.closed) &&
        (this.frameWaiting))
        synchronized (this.frameLock) {
          String pending = setPendingData(null);
          this.imageProcessor.exchangeRegions(pending, true);
          if (this.frameWaiting) {
            try {
              this.frameLock.notifyAll();
            }
            catch (Exception e) {
            }
            this.frameWaiting = false;
          }
        }
    }
  }

  /**
   * Marks the session closed, drops queued work and wakes every waiter so the loops leave. Unless
   * torn down already, it sends PrepareClose, sleeps 1.5 s and then nulls the tile maps, canvas,
   * processor and input buffer before waking waiters again. A second call returns early because
   * tileIds is already null.
   */
  public final void close() {
    this.closed = true;
    if ((this.imageProcessor != null) && (this.imageProcessor.queue != null)) {
      try {
        this.imageProcessor.queue.clear();
      } catch (Exception e) {
      }
    }
    if (this.inputBuffer != null)
      this.inputBuffer.clear();
    wakeAll();

    setPendingData(null);
    if (this.tileIds == null) {
      return;
    }
    // Clears resizing so that isResizing reports false from now on.
    setResizing(false);
    this.browserClient.sendScript("W.PrepareClose();", false);
    try
    {
      // The structures the loops read are released only after this 1.5 s pause.
      Thread.sleep(1500L);

      this.tileKeys = null;

      this.tileCounts.clear();
      this.tileIds.clear();
      this.tileIds = null;
      this.tileCounts = null;
      this.editableFlags = null;
      this.canvas.image.flush();
      this.canvas = null;
      if ((this.imageProcessor != null) && (this.imageProcessor.queue != null)) {
        try {
          this.imageProcessor.queue.clear();
        } catch (Exception e) {
        }
      }
      this.imageProcessor.owner = null;
      this.imageProcessor = null;
      if (this.inputBuffer != null)
        this.inputBuffer.clear();
      this.inputBuffer = null;
    } catch (Exception e) {
    }
    wakeAll();
  }

  /**
   * Reads the list under pendingLock and sets pendingState to 0, which lets a following
   * tryMergePendingData store its result.
   */
  private String getPendingData(int mode) {
    synchronized (this.pendingLock) {
      this.pendingState = 0;
      return this.pendingData;
    }
  }

  /**
   * null takes and empties the list and returns the old value; any other value replaces it. Both
   * set pendingState to 1, so a merge fails until the next read.
   */
  private String setPendingData(String data) {
    synchronized (this.pendingLock) {
      this.pendingState = 1;
      if (data == null) {
        String out = this.pendingData;
        this.pendingData = "";
        return out;
      }

      this.pendingData = data;
      return data;
    }
  }

  /**
   * Stores data only if no write came since the last getPendingData and reports whether it did; a
   * successful merge keeps the state at 0.
   */
  private boolean tryMergePendingData(String data, int mode) {
    synchronized (this.pendingLock) {
      if (this.pendingState != 0) {
        return false;
      }
      this.pendingData = data;
      return true;
    }
  }

  /**
   * Only sets a flag; the command loops run clearCache at the start of their next pass.
   */
  public final synchronized void requestCacheReset()
  {
    this.cacheResetRequested = true;
  }

  /**
   * Forgets every promoted tile id and puts W.clearCache() in front of the queued scripts, so it
   * is sent before anything already queued.
   */
  private void clearCache() {
    this.tileIds.clear();
    synchronized (this.outputBuffer) {
      this.outputBuffer[0] = ("W.clearCache();" + this.outputBuffer[0]);
    }
  }

  /**
   * Builds the start script for a freshly loaded page: sends key-up for any modifier still held,
   * forgets tile counts and ids, and replaces outputBuffer with the default cursor, mode, page
   * script, extra script, screen size, cursors, key settings and registered scripts, then wakes
   * the loops.
   */
  private synchronized void initSession(String pageUrl)
  {
    // release modifier keys still held down
    if (this.keyboard.shiftDown)
      this.keyboard.sendKey(":.:Shift");
    if (this.keyboard.ctrlDown)
      this.keyboard.sendKey(":.:Ctrl");
    if (this.keyboard.altDown) {
      this.keyboard.sendKey(":.:Alt");
    }
    this.tileCounts.clear();
    this.tileIds.clear();
    String data = "";
    if (!this.nativeMode) {
      data = data + "W.dynDim(" + (this.context.dynamicDimensions ? "true" : "false") + ");";
    }
    data = data + "W.shD(" + this.context.shadowState + ");";
    data = data + "W.resizeScreen(" + this.context.options.screenWidth + "," + this.context.options.screenHeight + "," + this.context.options.availWidth + "," + this.context.options.availHeight + ",0," + this.context.options.width + "," + this.context.options.height + "," + this.context.options.requestedWidth + "," + this.context.options.requestedHeight + "," + this.context.options.windowLeft + "," + this.context.options.windowTop + "," + this.context.options.offsetX + "," + this.context.options.offsetY + ");";

    String nativeTxt = "1";
    String editable = "0";
    if (!this.context.objectsEnabled) {
      nativeTxt = "0";
    }
    if (this.context.options.handleNumLock) {
      editable = "1";
    }
    String numLock = "W.numlInp(" + editable + ");";

    String cursor = "";
    synchronized (this.cursorLock) {
      cursor = this.cursorScript;
    }
    synchronized (this.outputBuffer)
    {
      // Replaced, not appended, so scripts still queued for the old page are discarded.
      this.outputBuffer[0] = ((this.defaultCursorScript != null ? this.defaultCursorScript : "") + (this.nativeMode ? "W.setNative(true," + this.context.options.colorDepth + ");" : "W.setNative(false, " + this.context.options.colorDepth + ");") + pageUrl + this.extraScript + data + "W.setFrames('" + this.context.domain + "');W.setObjects(" + nativeTxt + ");W.recreatecursor();W.dummy();" + cursor + "W.Cid(" + (this.cursorEditable ? 1 : 0) + ");W.Xset(" + this.cursorId + ");W.initCursorPos();" + numLock + this.context.customScript + "W.actKeySet(\"" + this.context.activeKeySet + "\");" + this.scripts + "W.evalChDis();");
    }
    // Outside native mode the next pass sends the whole screen as tile 0.
    if (!this.nativeMode) {
      setPendingData(":0,");
    }
    notifyWaiters();
  }

  /**
   * Appends a script once; returns false when the text already occurs anywhere in scripts,
   * including inside a longer script.
   */
  public final synchronized boolean addScript(String script) {
    if (this.scripts.indexOf(script) < 0) {
      this.scripts += script;
      return true;
    }
    return false;
  }

  /**
   * Puts the cursor setup in front of the queued scripts and initCursorPos after them, then wakes
   * the loops.
   */
  public final void redrawCursor() {
    String cursor = "";
    synchronized (this.cursorLock) {
      cursor = this.cursorScript;
    }
    synchronized (this.outputBuffer)
    {
      this.outputBuffer[0] = ((this.defaultCursorScript != null ? this.defaultCursorScript : "") + "W.recreatecursor();W.dummy();" + cursor + "W.Cid(" + (this.cursorEditable ? 1 : 0) + ");W.Xset(" + this.cursorId + ");" + this.outputBuffer[0] + "W.initCursorPos();");
    }
    notifyWaiters();
  }

  /**
   * Wakes the command and frame waiters; the unlocked test skips the monitor when nobody waits,
   * and the test under the lock keeps two wakers from both notifying and clearing.
   */
  private void notifyWaiters() {
    if (this.commandWaiting)
      synchronized (this.commandLock) {
        if (this.commandWaiting) {
          try {
            this.commandLock.notifyAll();
          }
          catch (Exception e) {
          }
          this.commandWaiting = false;
        }
      }
    if (this.frameWaiting)
      synchronized (this.frameLock) {
        if (this.frameWaiting) {
          try {
            this.frameLock.notifyAll();
          }
          catch (Exception e) {
          }
          this.frameWaiting = false;
        }
      }
  }

  /**
   * notifyWaiters plus the sound waiter; refreshPage and close use it.
   */
  public final void wakeAll()
  {
    if (this.frameWaiting)
      synchronized (this.frameLock) {
        if (this.frameWaiting) {
          try {
            this.frameLock.notifyAll();
          }
          catch (Exception e) {
          }
          this.frameWaiting = false;
        }
      }
    if (this.soundWaiting)
      synchronized (this.soundLock) {
        if (this.soundWaiting) {
          try {
            this.soundLock.notifyAll();
          }
          catch (Exception e) {
          }
          this.soundWaiting = false;
        }
      }
    if (this.commandWaiting)
      synchronized (this.commandLock) {
        if (this.commandWaiting) {
          try {
            this.commandLock.notifyAll();
          }
          catch (Exception e) {
          }
          this.commandWaiting = false;
        }
      }
  }

  /**
   * Resizes the session to newWidth x newHeight. It first waits up to 300 x 100 ms = 30 s for a worker to park on
   * frameLock or commandLock. On timeout it clears resizing and returns false. Unlike the
   * constructor, the tile range here is fixed at 55..75.
   */
  public final boolean resizeSession(int newWidth, int newHeight) {
    int waitTrys = 0;
    while ((!this.frameWaiting) && (!this.commandWaiting) && (!this.closed) && (waitTrys < 300)) {
      try {
        System.out.println("Wait for process to stop!");
        Thread.sleep(100L);
      } catch (Exception e) {
      }
      waitTrys++;
    }
    if (this.closed) return false;
    synchronized (this.resizeLock) {
      if (waitTrys >= 300) {
        this.resizing = false;
        return false;
      }
      // Tiles listed for the old grid are dropped, since their numbers name other rectangles after
      // the rebuild.
      setPendingData(null);
      this.width = newWidth; this.height = newHeight;
      int restX = this.width % this.tileSize;
      int restY = this.height % this.tileSize;
      this.tilesPerRow = ((this.width - restX + (restX != 0 ? this.tileSize : 0)) / this.tileSize);
      this.frameCount = (this.tilesPerRow * ((this.height - restY + (restY != 0 ? this.tileSize : 0)) / this.tileSize));

      // Steps tileSize by 2, down while below 55 tiles and up while above 75, until the count lies
      // in range.
      while ((this.frameCount < 55) || (this.frameCount > 75)) {
        if (this.frameCount < 55) {
          this.tileSize -= 2;
          restX = this.width % this.tileSize;
          restY = this.height % this.tileSize;
          this.tilesPerRow = ((this.width - restX + (restX != 0 ? this.tileSize : 0)) / this.tileSize);
          this.frameCount = (this.tilesPerRow * ((this.height - restY + (restY != 0 ? this.tileSize : 0)) / this.tileSize));
        }
        else if (this.frameCount > 75) {
          this.tileSize += 2;
          restX = this.width % this.tileSize;
          restY = this.height % this.tileSize;
          this.tilesPerRow = ((this.width - restX + (restX != 0 ? this.tileSize : 0)) / this.tileSize);
          this.frameCount = (this.tilesPerRow * ((this.height - restY + (restY != 0 ? this.tileSize : 0)) / this.tileSize));
        }
      }

      this.tileKeys = new String[this.frameCount + 1];
      for (int i = 0; i < this.tileKeys.length; i++) {
        this.tileKeys[i] = "";
      }
      this.tileRects = new int[this.frameCount + 1 << 2];
      this.tileRects[0] = 0;
      this.tileRects[1] = 0;
      this.tileRects[2] = this.width;
      this.tileRects[3] = this.height;
      int gridWidth = this.width;
      int gridHeight = this.height;
      int outWidth = gridWidth % this.tileSize;
      int outHeight = gridHeight % this.tileSize;
      int roundedWidth = gridWidth - outWidth + (outWidth != 0 ? this.tileSize : 0);
      int roundedHeight = gridHeight - outHeight + (outHeight != 0 ? this.tileSize : 0);
      int xTiles = roundedWidth / this.tileSize;
      int yTiles = roundedHeight / this.tileSize;
      for (int y = 0; y < yTiles; y++) {
        for (int x = 0; x < xTiles; x++) {
          int rectPos = (y * this.tilesPerRow + x + 1 << 2);
          this.tileRects[rectPos] = (x * this.tileSize);
          this.tileRects[(rectPos + 1)] = (y * this.tileSize);
          this.tileRects[(rectPos + 2)] = (x * this.tileSize + this.tileSize > this.width ? outWidth : this.tileSize);
          this.tileRects[(rectPos + 3)] = (y * this.tileSize + this.tileSize > this.height ? outHeight : this.tileSize);
        }
      }
      resize(newWidth, newHeight);
      this.redrawPending = true;
      synchronized (this.outputBuffer) {
        String resizeScript = "W.shD(" + this.context.shadowState + ");";
        resizeScript = resizeScript + "W.resizeScreen(" + this.context.options.screenWidth + "," + this.context.options.screenHeight + "," + this.context.options.availWidth + "," + this.context.options.availHeight + ",0," + newWidth + "," + newHeight + "," + this.context.options.requestedWidth + "," + this.context.options.requestedHeight + "," + this.context.options.windowLeft + "," + this.context.options.windowTop + "," + this.context.options.offsetX + "," + this.context.options.offsetY + ");";

        // The resize calls go before whatever was already queued.
        resizeScript = resizeScript + this.outputBuffer[0];
        boolean mustResetPages = true;
        synchronized (this.context.stateLock) {
          // Pages are not reset when screenChanged is set, or when the connection is the same as
          // last time and shadowState equals 1; the flag is then cleared and the connection
          // remembered for the next resize.
          if ((this.context.screenChanged) || ((this.context.currentConnection == this.context.lastConnection) && (this.context.shadowState == 1))) {
            mustResetPages = false;
            if (!this.context.screenChanged)
              System.out.println("WARNING: same connection, shadowing by client!?");
            else
              try {
                if ((this.context != null) && (this.context.helperChannel != null) && (this.context.helperReady)) {
                  this.context.helperChannel.sendMessage("Sscreenchanged", null);
                }
              }
              catch (Exception e) {
              }
          }
          this.context.screenChanged = false;
          this.context.lastConnection = this.context.currentConnection;
        }
        // Native mode sends the resize at once with the update calls, adding JWupdateAllDims(3)
        // only when pages must reset, and leaves resetPending for clearPending; otherwise the
        // resize script replaces the buffer and leaves with the next pass.
        if (this.nativeMode) {
          sendScript(resizeScript + "if(W.JWupdateAllDims) { " + (mustResetPages ? "W.JWupdateAllDims(3);" : "") + "W.JWupdateAllDims(1); W.JWupdateAllDims(2); }", false);

          synchronized (this.context.stateLock) {
            this.resetPending = mustResetPages;
          }
        } else {
          this.outputBuffer[0] = resizeScript;
        }
      }
      // Clearing resizing lets queueImageBytes and queueBuffer accept data again.
      this.resizing = false;
    }
    return true;
  }

  public final void setResizing(boolean state) {
    synchronized (this.resizeLock) {
      this.resizing = state;
    }
  }

  public final boolean isResizing() {
    synchronized (this.resizeLock) {
      return this.resizing;
    }
  }

  /**
   * Stores the text placed after all cursor scripts and rebuilds cursorScript with it.
   */
  public final void setCursorExtra(String exStr) {
    synchronized (this.cursorLock) {
      this.cursorExtra = exStr;
      this.cursorScript = "";
      for (String entry : (ArrayList<String>) this.cursorScripts) {
        if (entry != null)
          this.cursorScript += entry;
      }
      this.cursorScript += this.cursorExtra;
    }
  }

  /**
   * Native mode only: sends a self-running script. When W has neither functionSetJW nor
   * JWupdateAllDims, it base64-decodes the preloaded stop entry from character 22 on, cuts off as
   * many leading characters as the decoded blank entry has, inflates the rest with pako and runs
   * it as a function body given W. It then creates functionSetJW with the compression level, the
   * compression type value or -1 without fastPath, and the bitmap cache size, 336 on mobile, and
   * deletes it; when JWupdateAllDims exists it is called with 3, 1 and 2 instead.
   */
  private void injectFunctionScript() {
    if ((this.browserClient != null) && (this.nativeMode))
      synchronized (this.outputBuffer) {
        String functionScript = "";
        functionScript = functionScript + "(function() { ";
        functionScript = functionScript + " \"use strict\"; ";
        functionScript = functionScript + " try { ";
        functionScript = functionScript + "  if(!W.functionSetJW && !W.JWupdateAllDims) { ";
        functionScript = functionScript + "    var deme = W.base64_decode_dec(W.preloadMenu[\"" + imagePath + "stop\"].substring(22)); ";
        functionScript = functionScript + "    var blank = W.base64_decode_dec(W.preloadMenu[\"" + imagePath + "bl" + "ank\"].substring(22)).length; ";
        functionScript = functionScript + "    deme = deme.substring(blank); ";
        functionScript = functionScript + "    deme = (W.ZipPako()).inflate(deme, {to:\"string\"}); ";
        functionScript = functionScript + "    new Function(\"W\", deme)(W); if(W.functionSetJW) { new W.functionSetJW(" + this.context.compressionLevel + ", " + "\"" + (this.context.fastPath ? this.context.compressionType.getValue() : -1) + "\", " + "\"" + (!this.context.mobileBrowser ? CacheManager.bitmapCacheSize : 336) + "\", W); " + "try { delete W.functionSetJW; } catch(a) { W.functionSetJW = \"undefined\"; } } ";

        functionScript = functionScript + "  } else if(W.JWupdateAllDims) { ";
        functionScript = functionScript + "    W.JWupdateAllDims(3); W.JWupdateAllDims(1); W.JWupdateAllDims(2); ";
        functionScript = functionScript + "  } else if(W.functionSetJW && !W.JWupdateAllDims) { new W.functionSetJW(" + this.context.compressionLevel + ", " + "\"" + (this.context.fastPath ? this.context.compressionType.getValue() : -1) + "\", " + "\"" + (!this.context.mobileBrowser ? CacheManager.bitmapCacheSize : 336) + "\", W); " + "try { delete W.functionSetJW; } catch(a) { W.functionSetJW = \"undefined\"; } }";

        functionScript = functionScript + " } catch(es) { } ";
        functionScript = functionScript + "})(); ";
        String out = functionScript;
        try {
          // The snippet is sent base64 coded and rebuilt in the page with W.base64_decode and
          // eval; if UTF-8 encoding fails the plain text is sent.
          out = Base64Encoder.encode(out.getBytes("UTF-8"));
          out = "eval('function F(){'+W.base64_decode('" + out + "')+'};F;')();";
        }
        catch (Exception e) {
        }
        this.browserClient.sendScript(out, false);
      }
  }

  /**
   * Builds a buffer from data and a header script through the connection.
   */
  public final ChannelBuffer toChannelBuffer(byte[] data, String prepandtext) {
    return this.browserClient.toBuffer(data, prepandtext);
  }

  /**
   * Native mode only: queues a short reset message, the single byte form or the three-byte form
   * when setScreenResizeProcess is true, behind an N_RdpRESET header. It goes through
   * queueImageBytes, so it is dropped while a resize is in progress.
   */
  public final void sendNativeReset(boolean setScreenResizeProcess) {
    if ((this.browserClient != null) && (this.nativeMode)) {
      byte[] data = { 1 };
      if (setScreenResizeProcess) {
        data = new byte[] { 39, 8, -128 };
      }
      try {
        // Compressed only when compressionLevel is not 0; a null result or an exception keeps the
        // raw bytes.
        byte[] arr = (this.context.compressionLevel != 0 ? RdpContext.compressWith(data, this.context) : null);
        if (arr != null)
          data = arr;
      }
      catch (Exception e) {
      }
      queueImageBytes(data, "W.N_RdpRESET();", 1);
    }
  }

  static {
    // The updaters bind to t and u by name at class initialization; renaming either field or
    // dropping volatile makes newUpdater throw there.
    pendingBytesUpdater = AtomicIntegerFieldUpdater.newUpdater(RdpScreenSession.class, "t");

    pendingCountUpdater = AtomicIntegerFieldUpdater.newUpdater(RdpScreenSession.class, "u");
  }
}
