/*
 * Keeps one TCP client connection to a server given as a "host:port" string and splits incoming
 * bytes into framed packets on a background reader thread. connect and connectTo close any current
 * socket, open a new one with a 20 s timeout and hand it to attachSocket. attachSocket stores the
 * streams, unpauses, and starts the reader if none is running. run() idles while paused; otherwise
 * it reads a header and body and appends each finished frame, as raw bytes, to packetQueue, and
 * pollPacket takes frames in arrival order and parses them through the PacketFactory. send writes
 * directly under the output's lock, and closeStreams and disconnect pause the reader and close
 * everything, reporting progress and failures to the ClientListener.
 */
package ru.calbeto.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

import ru.calbeto.net.packet.Packet;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.net.packet.PacketFactory;
import ru.calbeto.net.packet.PacketListener;
import ru.calbeto.event.MessageListener;
import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.util.BinaryReader;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;

public class SocketConnection implements Runnable {
   /**
    * Global switch: while set, connect throws before creating a socket, so the attempt ends in the
    * general catch with that message sent to onWarning.
    */
   public static boolean connectionDisabled;
   private Socket socket;
   private InputStream input;
   private OutputStream output;
   /**
    * The 20 s that connect passes to Socket.connect.
    */
   final int connectTimeout = 20000;
   /**
    * Raw byte arrays of complete frames; run() appends at the end and pollPacket removes from
    * index 0, both while holding the vector's own lock.
    */
   volatile Vector packetQueue = new Vector();
   protected volatile boolean connected = false;
   volatile boolean stopRequested = false;
   /**
    * readLock covers one frame read, waitLock is what a paused reader waits on, socketLock groups
    * a close with a disconnect, and pauseLock guards paused.
    */
   Object readLock = new Object();
   Object waitLock = new Object();
   Object socketLock = new Object();
   private Object pauseLock = new Object();
   protected PacketFactory parser;
   /**
    * Time of the last attempt that passed both throttle checks in connect; 0 means none yet, which
    * lets the first call through.
    */
   long lastAttemptTime = 0L;
   long lastConnectTime;
   String lastAddress = "";
   /**
    * True only while connect is inside its attempt; the outer finally clears it on every exit,
    * including the early returns.
    */
   boolean connecting = false;
   ClientListener listener;
   MessageListener messageListener;
   /**
    * Read and written under pauseLock; true means the reader must not touch the streams.
    */
   private volatile boolean paused;
   /**
    * The single reader thread, or null when none is running; attachSocket checks it before
    * starting another.
    */
   protected Thread readerThread;

   /**
    * Gives the numeric prefix used in warning messages, as plain decimal text.
    */
   String formatCode(int code) {
      return String.valueOf(code);
   }

   /**
    * Starts paused, so the reader does nothing until attachSocket unpauses it with real streams.
    */
   public SocketConnection(PacketFactory parser, ClientListener listener, MessageListener messageListener) {
      this.parser = parser;
      this.listener = listener;
      this.messageListener = messageListener;
      this.setPaused(true);
   }

   /**
    * Runs on the caller's thread and blocks for up to connectTimeout; on success control passes to
    * attachSocket, and every failure ends in a listener.onWarning call rather than an exception.
    */
   public void connect(String address) {
      Logger.logDebug("Connection: Try connect to: " + address);
      long now = System.currentTimeMillis();
      // First throttle: the attempt is skipped entirely only for a repeat of the same address
      // (case-insensitive) within 5 s of the last attempt.
      if (FormatUtils.isEmpty(this.lastAddress) || !this.lastAddress.equalsIgnoreCase(address) || this.lastAttemptTime == 0L || now - this.lastAttemptTime >= 5000L) {
         this.connecting = true;

         try {
            long previousAttemptTime = this.lastAttemptTime;
            this.lastAddress = address;
            // Second throttle, against any address, applied after lastAddress is updated: with an
            // attempt at time T, a call at T+10000 returns here and a call at T+25000 goes on.
            // Math.abs also stops a clock moved backwards from opening a window.
            if (Math.abs(now - previousAttemptTime) < 20000L) {
               return;
            }

            // Recorded only once the attempt really goes ahead, so skipped calls don't push the
            // window forward.
            this.lastAttemptTime = now;

            try {
               synchronized(this.socketLock) {
                  try {
                     this.closeStreams();
                  } catch (Exception e) {
                     Logger.logDebug("Connection: Ошибка при очистке списка сокетов \"отложенных\" для закрытия: ", e);
                  }

                  Logger.logDebug("Connection: connect()");
                  this.disconnect();
                  Logger.logDebug("Connection: force disconnected");
               }

               // connected is cleared only after the old socket is fully closed, and before any
               // way of failing below.
               this.listener.onConnecting();
               this.connected = false;
               if (connectionDisabled) {
                  throw new Exception("Установлен флаг disable - соединение не устанавливаем");
               }

               this.socket = new Socket();
               // extractHost and parsePort run here inside the try, so a bad address ends in one
               // of the catches. A port such as 70000 makes InetSocketAddress throw
               // IllegalArgumentException, which is reported with code 222.
               this.socket.connect(new InetSocketAddress(this.extractHost(address), this.parsePort(address)), this.connectTimeout);
               this.connected = true;
            } catch (UnknownHostException e) {
               Logger.logDebug("Connection: connect(): ConnectionNotFoundException", e);
               // Each catch reports a code and the exception message and returns; the inner
               // finally still runs first and closes whatever was half opened.
               this.listener.onWarning(this.formatCode(221) + " " + e.getMessage());
               return;
            } catch (IllegalArgumentException e) {
               Logger.logDebug("Connection: connect(): IllegalArgumentExceptione:", e);
               this.listener.onWarning(this.formatCode(222) + " " + e.getMessage());
               return;
            } catch (IOException e) {
               Logger.logDebug("Connection: connect(): IOExceptione", e);
               this.listener.onWarning(this.formatCode(220) + " " + e.getMessage());
               return;
            } catch (SecurityException e) {
               Logger.logDebug("Connection: connect(): SecurityExceptione:", e);
               this.listener.onWarning(this.formatCode(218) + " " + e.getMessage());
               return;
            } catch (Exception e) {
               Logger.logDebug("Connection: connect(): Exceptione", e);
               this.listener.onWarning(e.getMessage());
               return;
            } finally {
               // closeStreams also nulls the socket, so after any failure the check below sees a
               // null socket.
               if (!this.connected) {
                  Logger.logDebug("Connection: connect(): closeStreams()");
                  this.closeStreams();
                  Logger.logDebug("Connection: connect(): closeStreams() - done");
               }

            }

            // Reached only without an exception; the check still guards the hand-off in case the
            // socket is null or not connected.
            if (this.socket != null && this.socket.isConnected()) {
               if (AppConfig.isDebug()) {
                  Logger.logDebug("Connection: OK: " + address);
               }

               try {
                  // A failure to store the endpoints is only logged and does not stop the new
                  // socket from being attached.
                  ServerConfig.setEndpoints(this.extractHost(address), "" + this.parsePort(address));
               } catch (ConnectionException e) {
                  Logger.logException(e);
               }

               this.attachSocket(address, this.socket);
            } else {
               if (AppConfig.isDebug()) {
                  Logger.logDebug("Connection: FAIL: " + address);
               }

               this.listener.onWarning("Не смогли подключиться к сокету: " + address);
            }
         } finally {
            this.connecting = false;
         }

         Logger.logDebug("Connection: connect(): exit");
      }

   }

   /**
    * Makes a freshly connected socket the live one. If getting either stream throws IOException,
    * connected is still false, so the finally closes everything and warning 220 is sent.
    */
   void attachSocket(String address, Socket newSocket) {
      try {
         this.connected = false;
         if (AppConfig.isDebug()) {
            Logger.logDebug("Подключились: " + newSocket.getInetAddress());
         }

         this.socket = newSocket;
         this.setPaused(false);
         this.input = newSocket.getInputStream();
         this.output = newSocket.getOutputStream();
         // One reader thread serves all connections; it waits while paused and clears readerThread
         // when it exits, so a later attach starts a new one, which an earlier stop() does not end.
         this.stopRequested = false;
         if (this.readerThread == null) {
            this.readerThread = new Thread(this, "Поток, читающий данные из сокета (ConnectionSuccess)");
            this.readerThread.start();
         }

         // Set only after both streams and the reader are in place, which is what keeps the
         // finally from closing them.
         this.connected = true;
         // Wakes a reader waiting on waitLock at once instead of after its next 500 ms timeout.
         this.wakeWaiters();
         this.listener.onConnected(address);
      } catch (IOException e) {
         if (AppConfig.isDebug()) {
            Logger.logError("Connection: connect(): IOExceptione: " + e.getMessage());
         }

         this.listener.onWarning(this.formatCode(220));
      } finally {
         if (!this.connected) {
            if (AppConfig.isDebug()) {
               Logger.logDebug("Connection: connect(): closeStreams()");
            }

            this.closeStreams();
            if (AppConfig.isDebug()) {
               Logger.logDebug("Connection: connect(): closeStreams() - done");
            }
         }

      }

      if (AppConfig.isDebug()) {
         Logger.logDebug("Connection:  connect(): exit");
      }

   }

   /**
    * Entry point for switching servers. An empty address only produces a warning; otherwise the
    * listener may be told the next address, the current connection is closed, and connect is
    * called.
    */
   public void connectTo(String address, boolean notify) {
      if (FormatUtils.isEmpty(address)) {
         this.listener.onWarning("Не указан адрес подключения");
      } else {
         if (notify) {
            this.listener.onNextAddress(address);
         }

         if (AppConfig.isDebug()) {
            Logger.logDebug("Подключаемся: " + address);
         }

         // Closes the current connection even when connect then skips the attempt because of its
         // throttle.
         this.listener.onConnecting();
         this.lastConnectTime = System.currentTimeMillis();
         synchronized(this.socketLock) {
            try {
               this.closeStreams();
            } catch (Exception e) {
               e.printStackTrace();
               if (AppConfig.isDebug()) {
                  Logger.logError("Connection: Ошибка при очистке списка сокетов \"отложенных\" для закрытия: " + e.getMessage());
               }
            }

            if (AppConfig.isDebug()) {
               Logger.logDebug("AppConnection: force disconnecting");
            }

            this.disconnect();
            if (AppConfig.isDebug()) {
               Logger.logDebug("AppConnection: force disconnected");
            }
         }

         this.connect(address);
      }

   }

   /**
    * Fire-and-forget send with no per-packet listener.
    */
   public void sendAsync(Packet packet) {
      this.sendInThread(packet, (PacketListener)null);
   }

   /**
    * Only pausing notifies waiters, so a paused reader wakes and re-checks its state promptly;
    * unpausing relies on the caller to wake it.
    */
   void setPaused(boolean paused) {
      synchronized(this.pauseLock) {
         this.paused = paused;
         if (this.paused) {
            this.wakeWaiters();
         }

      }
   }

   public synchronized boolean isConnected() {
      return this.connected;
   }

   /**
    * Synchronized on this connection, and additionally on the output stream while writing, so two
    * senders never interleave bytes of different packets.
    */
   public synchronized boolean send(Packet packet, PacketListener packetListener) {
      // With no output stream the packet goes to onNotConnected and false is returned; nothing
      // is queued for later.
      if (this.output == null) {
         this.listener.onNotConnected(packet);
         return false;
      } else {
         synchronized(this.output) {
            try {
               if (AppConfig.isDebug()) {
                  Logger.logInfo(String.format(">: %s / %s", packet.getClass().getName(), packet.describe()));
               }

               // The whole packet is serialized before anything is written, so a serialization
               // error also lands in the catch and counts as a failed send.
               byte[] data = packet.toBytes();
               this.output.write(data);
               this.output.flush();
               if (AppConfig.isDebug()) {
                  Logger.logDebug("Connection: Отправили данные на сервер");
               }

               this.listener.onPacketSent(packet);
               if (packetListener != null) {
                  packetListener.deliver(packet, true);
               }

               // On success a packet with a title passes it to the message listener; on failure a
               // packet with a note passes that instead.
               if (packet.hasTitle) {
                  this.messageListener.onError(packet.title);
               }

               return true;
            } catch (Exception e) {
               // Any write failure marks the connection down, but closing the socket is left to
               // the listener or the reader.
               this.connected = false;
               this.listener.onSendFailed(e, packet, this.isPaused());
               if (packetListener != null) {
                  packetListener.deliver(packet, false);
               }

               if (packet.hasNote) {
                  this.messageListener.onError(packet.note);
               }

               return false;
            }
         }
      }
   }

   int parsePort(String address) {
      int port = 25000;
      int colonIndex = address.indexOf(58);
      if (colonIndex > 0 && colonIndex < address.length() - 1) {
         try {
            port = Integer.parseInt(address.substring(colonIndex + 1));
         } catch (NumberFormatException e) {
            Logger.logException(e);
         }

         return port;
      } else {
         return port;
      }
   }

   /**
    * Asks the reader to finish: the flag ends its loops, and the interrupt cuts short its current
    * sleep or wait so it sees the flag without waiting out the timeout.
    */
   public void stop() {
      this.stopRequested = true;
      if (this.readerThread != null) {
         this.readerThread.interrupt();
      }

   }

   /**
    * Each call starts a new thread running a SendTask built from this connection, the packet and
    * the listener; the caller does not wait for the send.
    */
   public void sendInThread(Packet packet, PacketListener packetListener) {
      (new Thread(new SendTask(this, packet, packetListener))).start();
   }

   String extractHost(String address) throws ConnectionException {
      if (!FormatUtils.isEmpty(address) && address.contains(".")) {
         int colonIndex = address.indexOf(58);
         return colonIndex > 0 ? address.substring(0, colonIndex) : address;
      } else {
         throw new ConnectionException("Некорректный адрес подключения: " + address, 2);
      }
   }

   /**
    * Always false here; since both reader loops test it, a subclass override can end the reader.
    */
   protected boolean isStopping() {
      return false;
   }

   public boolean isPaused() {
      synchronized(this.pauseLock) {
         return this.paused;
      }
   }

   /**
    * notify wakes a single thread; the reader is the only waiter on waitLock in this class.
    */
   protected void wakeWaiters() {
      synchronized(this.waitLock) {
         this.waitLock.notify();
      }
   }

   /**
    * Closes the current socket under socketLock, so it cannot overlap the close-and-disconnect
    * step in connect or connectTo.
    */
   public void disconnect() {
      // closeStreams calls onClosing again, so listeners see it twice per disconnect.
      this.listener.onClosing();
      synchronized(this.socketLock) {
         this.closeStreams();
         this.input = null;
         this.output = null;
         this.socket = null;
      }
   }

   /**
    * Each step sits in its own try/finally, so the output, the input and the socket are each set
    * to null even when an earlier close throws.
    */
   void closeStreams() {
      try {
         this.listener.onClosing();
         // Pausing first stops the reader from starting a new read and wakes it from its wait. The
         // goodbye byte goes out before the input is closed, since that closes the socket.
         this.setPaused(true);
         this.connected = false;

         try {
            try {
               if (this.output != null) {
                  // a 0xFF byte is written before the stream is closed
                  this.output.write(255);
                  this.output.flush();
                  this.output.close();
               }
            } catch (Exception e) {
               e.printStackTrace();
            } finally {
               this.output = null;
            }
         } finally {
            try {
               if (this.input != null) {
                  this.input.close();
               }
            } catch (Exception e) {
               e.printStackTrace();
            } finally {
               this.input = null;
            }
         }
      } finally {
         // Both directions are shut down before close; failures there are ignored so that close is
         // still attempted.
         try {
            if (this.socket != null) {
               if (AppConfig.isDebug()) {
                  Logger.logDebug("Connection: Сокет закрывается: " + this.socket.getLocalAddress().getHostAddress() + ":" + this.socket.getPort());
               }

               try {
                  this.socket.shutdownInput();
               } catch (Throwable ignored) {
                  // the socket is closed below anyway
               }

               try {
                  this.socket.shutdownOutput();
               } catch (Throwable ignored) {
                  // the socket is closed below anyway
               }

               this.socket.close();
               if (AppConfig.isDebug()) {
                  Logger.logDebug("Сокет закрыт");
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
            if (AppConfig.isDebug()) {
               Logger.logDebug("Connection: Ошибка при закрытии сокета: " + e.getMessage());
            }
         } finally {
            this.socket = null;
            System.gc();
         }
      }

   }

   public boolean isConnecting() {
      return this.connecting;
   }

   /**
    * Count of received frames not yet taken by pollPacket.
    */
   public int queueSize() {
      synchronized(this.packetQueue) {
         return this.packetQueue == null ? 0 : this.packetQueue.size();
      }
   }

   /**
    * Returns null when the queue is empty. The frame is removed while holding the lock, but parsed
    * after releasing it, so the reader is not held up during parsing; a PacketException from the
    * parser discards that frame.
    */
   public Packet pollPacket() throws PacketException {
      byte[] data;
      synchronized(this.packetQueue) {
         if (this.packetQueue.size() == 0) {
            return null;
         }

         data = (byte[])this.packetQueue.elementAt(0);
         this.packetQueue.removeElementAt(0);
      }

      return this.parser.parsePacket(data);
   }

   /**
    * Reader thread body. Each frame starts with a 5-byte header holding a type and a length, or 7
    * bytes for the extended type; the length counts the header too.
    */
   public void run() {
      try {
         // Stays set for the rest of this thread's life, so later stream endings in the same
         // thread don't raise the I/O error again.
         boolean errorReported = false;
         byte[] header = new byte[5];
         byte[] extendedHeader = new byte[7];
         int readCount = 0;

         while(!this.isStopping() && !this.stopRequested) {
            // Polls every 500 ms while paused, or sooner when setPaused(true), attachSocket or
            // stop wakes it.
            if (this.isPaused()) {
               try {
                  synchronized(this.waitLock) {
                     this.waitLock.wait(500L);
                  }
               } catch (InterruptedException e) {
                  // the loop condition is checked again
               }
               continue;
            }

            // Keeps the stream it started with, so the code after this can tell whether
            // closeStreams has since replaced or nulled this.input.
            InputStream stream = this.input;

            try {
               while(!this.isPaused() && !this.isStopping() && !this.stopRequested) {
                  // Checked before every frame. After this disconnect, this.input is null, so the
                  // finally does not close a second time.
                  if (!this.listener.isServerResponding()) {
                     if (AppConfig.isDebug()) {
                        Logger.logDebug("Отключаемся по пингу (сервер не отвечает на пинги)");
                     }

                     this.disconnect();
                     this.listener.onPingTimeout();
                     break;
                  }

                  byte[] packet;
                  synchronized(this.readLock) {
                     // Polling with available() keeps the reader from blocking in read while no
                     // data is waiting, so pause and stop are noticed within about 500 ms;
                     // continue releases readLock before sleeping again.
                     if (stream == null || stream.available() == 0) {
                        try {
                           Thread.sleep(500L);
                        } catch (InterruptedException e) {
                           // stop() wakes the reader: the loop condition is checked again
                        }
                        continue;
                     }

                     readCount = stream.read(header, 0, 1);
                     // a lone 0x01 byte carries no packet
                     if (header[0] == 1 && readCount == 1) {
                        continue;
                     }

                     if (readCount == -1) {
                        break;
                     }

                     // Reads the remaining 4 header bytes, since a single read may return fewer
                     // than asked.
                     int offset = 1;

                     do {
                        readCount = stream.read(header, offset, header.length - offset);
                        if (readCount == -1) {
                           break;
                        }

                        offset += readCount;
                     } while(offset < header.length);

                     // type 42 has a short length field, type 43 an extended header with an int length
                     byte type = BinaryReader.readType(header, 0);
                     boolean extended;
                     if (type == 43) {
                        extended = true;
                     } else {
                        extended = false;
                     }

                     // Any other first byte means the stream is out of step: the frame is
                     // abandoned and the stream is closed in the finally.
                     if (type != 42 && type != 43) {
                        this.listener.onBadPacketStart();
                        errorReported = true;
                        break;
                     }

                     int length;
                     if (extended) {
                        length = BinaryReader.readIntLength(header, 1);
                     } else {
                        length = BinaryReader.readShortLength(header, 1);
                     }

                     byte[] head;
                     // The 5 bytes already read become the start of the 7-byte extended header,
                     // and only the last 2 bytes are read here.
                     if (extended) {
                        System.arraycopy(header, 0, extendedHeader, 0, header.length);
                        offset = header.length;

                        while(true) {
                           readCount = stream.read(extendedHeader, offset, extendedHeader.length - offset);
                           if (readCount == -1) {
                              break;
                           }

                           offset += readCount;
                           if (offset >= extendedHeader.length) {
                              break;
                           }
                        }

                        head = extendedHeader;
                     } else {
                        head = header;
                     }

                     if (length > head.length) {
                        // Example: a short frame with length 20 has a 5-byte header and a 15-byte
                        // body, so one chunk of 15 is used and the frame is 20 bytes. An extended
                        // frame of length 100000 has a 99993-byte body read in chunks of at most
                        // 8192.
                        int bodyLength = length - head.length;
                        // the body is collected as it arrives, so memory follows the bytes actually received
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream(head.length + Math.min(bodyLength, 8192));
                        buffer.write(head, 0, head.length);
                        byte[] chunk = new byte[Math.min(bodyLength, 8192)];
                        offset = 0;

                        do {
                           // Each read asks for no more than the bytes still missing, so bytes of
                           // the next frame are never consumed.
                           readCount = stream.read(chunk, 0, Math.min(chunk.length, bodyLength - offset));
                           if (readCount == -1) {
                              break;
                           }

                           buffer.write(chunk, 0, readCount);
                           offset += readCount;
                        } while(offset < bodyLength);

                        // A stream that ends mid-body drops the partial frame and leaves the inner
                        // loop.
                        if (readCount == -1) {
                           break;
                        }

                        packet = buffer.toByteArray();
                     } else {
                        // A length no greater than the header means the frame is just the header,
                        // copied so the next read can reuse the header array.
                        packet = new byte[head.length];
                        System.arraycopy(head, 0, packet, 0, head.length);
                     }
                  }

                  // Queued outside readLock, so pollPacket contends only for the queue.
                  synchronized(this.packetQueue) {
                     this.packetQueue.addElement(packet);
                     if (AppConfig.isDebug()) {
                        Logger.logDebug("Connection: Получили пакет с сервера");
                     }
                  }
               }
            } catch (NullPointerException e) {
               if (AppConfig.isDebug()) {
                  e.printStackTrace();
               }
            } catch (IOException e) {
               if (AppConfig.isDebug()) {
                  e.printStackTrace();
               }

               // Only an error on the stream still in use is reported; a stream that closeStreams
               // has already replaced or nulled fails quietly.
               if (!this.isPaused() && stream == this.input) {
                  this.listener.onError(e);
                  errorReported = true;
               }
            } finally {
               // Only the reader's own stream is closed here; if connect or disconnect has already
               // set up a different stream, it is left alone.
               if (stream == this.input) {
                  this.connected = false;
                  this.closeStreams();
               }

            }

            // An end of stream counts as an error only while not paused; a pause means the close
            // came from this side.
            if (readCount == -1 && !this.isPaused() && !errorReported) {
               this.listener.onError(new PacketException("Произошла ошибка в/в 120.3"));
               errorReported = true;
            }
         }
      } finally {
         this.readerThread = null;
      }

   }
}
