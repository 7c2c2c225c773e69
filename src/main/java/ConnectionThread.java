/*
 * Exchanges length-prefixed byte frames with a peer over a connection that a subclass opens.
 * connect closes any earlier session and waits until the old worker has stopped. It then starts a
 * worker thread on run, but only if openConnection succeeds. Each worker cycle waits up to
 * timeoutMillis for queued data, sends every queued frame and then a zero-length terminator, and
 * reads frames until the peer sends a zero length. write and read only touch the queues while
 * state is 2.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;

public abstract class ConnectionThread extends Transport implements Runnable {
   public String address;
   public int port;
   public Connection connection;
   public DataInputStream input;
   public DataOutputStream output;
   public Vector receiveQueue = new Vector();
   public Vector sendQueue = new Vector();
   /**
    * Set in this class to 1 while opening, 2 while the worker loops, 3 by close, and 0 once the
    * worker has exited or opening failed.
    */
   public int state = 0;
   public boolean running = false;

   public int timeoutMillis = 2000;

   public abstract boolean openConnection();

   public void setTimeout(int millis) {
      timeoutMillis = millis;
   }

   /**
    * Frames leave oldest first as a four-byte length followed by the bytes. A frame is removed
    * only after it has been written. The closing zero is sent even when nothing was queued.
    * Example: one 3-byte frame goes out as 00 00 00 03, the three bytes, then 00 00 00 00.
    */
   public void flushSendQueue() throws Exception {
      while(sendQueue.size() > 0) {
         byte[] data = (byte[])sendQueue.elementAt(0);
         output.writeInt(data.length);
         output.write(data);
         sendQueue.removeElementAt(0);
      }

      output.writeInt(0);
      output.flush();
   }

   /**
    * Blocks until the peer sends a zero length. A negative length throws, and run catches that and
    * ends the session.
    */
   public void readIncoming() throws Exception {
      int length;
      while((length = input.readInt()) != 0) {
         if (length < 0) {
            throw new IOException("Invalid frame length: " + length);
         }

         receiveQueue.addElement(this.readFrame(length));
      }

   }

   /**
    * Reads in pieces of at most 4096 bytes until length bytes have arrived, because read may
    * return fewer bytes than asked. A 10000-byte frame therefore takes at least three reads.
    */
   private byte[] readFrame(int length) throws IOException {
      byte[] chunk = new byte[Math.min(length, 4096)];
      ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
      int remaining = length;
      while(remaining > 0) {
         int count = input.read(chunk, 0, Math.min(remaining, chunk.length));
         if (count < 0) {
            throw new EOFException();
         }

         buffer.write(chunk, 0, count);
         remaining -= count;
      }

      return buffer.toByteArray();
   }

   public void run() {
      this.state = 2;
      running = true;

      try {
         while(this.state == 2) {
            long start = System.currentTimeMillis();

            // wait for outgoing data or until the timeout passes
            while(0 == sendQueue.size() && System.currentTimeMillis() - start < timeoutMillis) {
               try {
                  Thread.sleep(50L);
               } catch (Exception ignored) {
               }
            }

            this.flushSendQueue();
            this.readIncoming();
            Thread.yield();
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }

      // Also reached after any exception. Clearing running afterwards lets a waiting connect
      // continue.
      this.close();
      this.state = 0;
      running = false;
   }

   public void connect(String address, int port) {
      // close sets state 3, which ends the current worker's loop; the empty loop below then spins
      // until that worker has finished run.
      this.close();

      while(running) {
      }

      this.address = address;
      this.port = port;
      this.state = 1;
      if (this.openConnection()) {
         new Thread(this).start();
      } else {
         this.state = 0;
      }

   }

   public int getState() {
      return this.state;
   }

   public boolean write(byte[] data) {
      if (this.state != 2) {
         return false;
      } else {
         try {
            sendQueue.addElement(data);
            return true;
         } catch (Exception e) {
            e.printStackTrace();
            return false;
         }
      }
   }

   public byte[] read() {
      if (this.state != 2) {
         return null;
      } else {
         try {
            if (this.state == 2 && receiveQueue.size() != 0) {
               byte[] data = (byte[])receiveQueue.elementAt(0);
               receiveQueue.removeElementAt(0);
               return data;
            } else {
               return null;
            }
         } catch (Exception e) {
            return null;
         }
      }
   }

   public void setKeepAlive(boolean keepAlive) {
   }

   /**
    * Setting state 3 first makes the run loop condition fail. Any frames not yet sent or read are
    * discarded.
    */
   public void close() {
      try {
         this.state = 3;
         this.closeStreams();
         receiveQueue.removeAllElements();
         sendQueue.removeAllElements();
         this.address = null;
      } catch (Exception ignored) {
      }

   }

   /**
    * Each close has its own try, so a failure in one does not skip the others.
    */
   public void closeStreams() {
      try {
         this.input.close();
      } catch (Exception ignored) {
      }

      try {
         this.output.close();
      } catch (Exception ignored) {
      }

      try {
         this.connection.close();
      } catch (Exception ignored) {
      }

      this.input = null;
      this.output = null;
      this.connection = null;
   }
}
