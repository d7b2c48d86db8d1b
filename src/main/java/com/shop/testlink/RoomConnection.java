/*
 * Carries JSON objects over one TCP socket to a peer on a private IPv4 address. connect accepts
 * only a dotted-quad address in 10/8, 172.16/12 or 192.168/16 and the fixed PORT, and start
 * launches two threads: a writer that drains the bounded queue send fills, and a reader that
 * checks each incoming frame and hands it to the Listener. Frames in both directions pass
 * JsonBounds, a grammar walk with a depth cap, before anything parses them. Any error on either
 * thread, a read timeout included, leads to close, which shuts the socket, interrupts both threads
 * and reports onClosed once on its own thread.
 */
package com.shop.testlink;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One private local-network client session. Frames are 32-bit big-endian length-prefixed UTF-8
 * JSON bounded before buffering. Socket reads and writes use separate threads.
 */
public final class RoomConnection implements AutoCloseable {
  public interface Listener {
    /** Invoked on the reader thread with a decoded bounded frame. */
    void onMessage(RoomConnection connection, JSONObject frame);

    /** Invoked off the reader thread once after the connection closes. */
    void onClosed(RoomConnection connection);
  }

  /**
   * connect rejects any other port.
   */
  public static final int PORT = 8796;
  /**
   * Caps the UTF-8 payload bytes of one frame, not counting the 4-byte length prefix.
   */
  public static final int MAX_FRAME_BYTES = 16 * 1024;

  private static final AtomicInteger NEXT_ID = new AtomicInteger();

  private final Socket socket;
  private final Listener listener;
  /**
   * Holds at most 64 encoded frames; send returns false instead of blocking when it is full.
   */
  private final ArrayBlockingQueue<byte[]> outgoing = new ArrayBlockingQueue<>(64);
  private final AtomicBoolean started = new AtomicBoolean();
  private final AtomicBoolean closed = new AtomicBoolean();
  /**
   * Guarantees the onClosed notifier thread is started at most once.
   */
  private final AtomicBoolean closeNotified = new AtomicBoolean();
  /**
   * Counter used only to make thread names distinct.
   */
  private final int id = NEXT_ID.incrementAndGet();

  private volatile Thread reader;
  private volatile Thread writer;
  /**
   * Applied to the socket in start; setReadTimeout updates both the field and the live socket.
   */
  private volatile int readTimeoutMs = 5_000;

  public RoomConnection(Socket socket, Listener listener) {
    if (socket == null || listener == null) {
      throw new IllegalArgumentException("Missing room transport collaborator");
    }
    this.socket = socket;
    this.listener = listener;
  }

  /** Connects synchronously to a private-network room endpoint. */
  public static RoomConnection connect(String hostAddress, int port, Listener listener)
      throws IOException {
    // Only literal private addresses get through, and getByAddress builds the address from raw
    // bytes without a name lookup.
    byte[] address = privateAddress(hostAddress);
    if (address == null || port != PORT || listener == null) {
      throw new IOException("Invalid local room endpoint");
    }
    Socket connected = new Socket();
    try {
      connected.connect(
          new InetSocketAddress(InetAddress.getByAddress(address), port), 5_000);
      connected.setSoTimeout(5_000);
      connected.setTcpNoDelay(true);
    } catch (IOException exception) {
      // A socket that fails to connect is closed before the original exception is rethrown.
      try {
        connected.close();
      } catch (IOException ignored) {
      }
      throw exception;
    }
    // The connection is returned unstarted, so no frames move until start is called.
    return new RoomConnection(connected, listener);
  }

  public static boolean validHost(String value) {
    return privateAddress(value) != null;
  }

  /** Checks that the text is a single JSON object within length and nesting bounds. */
  public static boolean isStrictObject(String value) {
    // The empty string is rejected before the walk, and the character limit is 8 times the byte
    // cap, 131072.
    return value != null && !value.isEmpty()
        && value.length() <= MAX_FRAME_BYTES * 8
        && new JsonBounds(value).validObject();
  }

  private static byte[] privateAddress(String value) {
    if (value == null || value.length() < 7 || value.length() > 15
        || !value.matches("[0-9.]+")) return null;
    // The -1 limit keeps trailing empty pieces, so "10.0.0." splits into four parts with an empty
    // last one and is rejected below.
    String[] parts = value.split("\\.", -1);
    if (parts.length != 4) return null;
    int[] parsed = new int[4];
    byte[] raw = new byte[4];
    for (int index = 0; index < parts.length; index++) {
      String part = parts[index];
      if (part.isEmpty() || part.length() > 3 || (part.length() > 1 && part.charAt(0) == '0')) {
        return null;
      }
      try { parsed[index] = Integer.parseInt(part); }
      catch (NumberFormatException malformed) { return null; }
      if (parsed[index] > 255) return null;
      // Values above 127 wrap to negative bytes, for example 200 becomes -56, which still carries
      // the same bit pattern.
      raw[index] = (byte) parsed[index];
    }
    boolean privateRange = parsed[0] == 10
        || parsed[0] == 172 && parsed[1] >= 16 && parsed[1] <= 31
        || parsed[0] == 192 && parsed[1] == 168;
    return privateRange ? raw : null;
  }

  public void start() {
    // A second start, or one after close, does nothing.
    if (!started.compareAndSet(false, true) || closed.get()) return;
    try {
      socket.setSoTimeout(readTimeoutMs);
      socket.setTcpNoDelay(true);
    } catch (SocketException closing) {
      close();
      return;
    }
    writer = new Thread(this::writeLoop, "room-link-write-" + id);
    reader = new Thread(this::readLoop, "room-link-read-" + id);
    // Daemon threads do not keep the process alive.
    writer.setDaemon(true);
    reader.setDaemon(true);
    writer.start();
    reader.start();
  }

  /** Non-blocking enqueue; returns false when the frame is rejected or the queue is full. */
  public boolean send(JSONObject frameObject) {
    if (frameObject == null || closed.get()) return false;
    byte[] encoded;
    try {
      String text = frameObject.toString();
      // The character count is only an early cut, because one character can encode to several
      // bytes; the exact byte check follows encoding.
      if (text == null || text.length() == 0 || text.length() > MAX_FRAME_BYTES || !isStrictObject(text)) {
        return false;
      }
      // REPORT makes an unpaired surrogate throw CharacterCodingException, which returns false,
      // instead of being replaced.
      ByteBuffer raw = StandardCharsets.UTF_8.newEncoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .encode(CharBuffer.wrap(text));
      // For example, 9000 'é' characters pass the character check but encode to 18000 bytes and
      // are refused here.
      if (raw.remaining() > MAX_FRAME_BYTES) return false;
      encoded = new byte[raw.remaining()];
      raw.get(encoded);
    } catch (RuntimeException | CharacterCodingException malformed) {
      return false;
    }
    if (!outgoing.offer(encoded)) return false;
    // close may have cleared the queue just before this offer; the frame is withdrawn and the send
    // reported as failed.
    if (closed.get()) {
      outgoing.remove(encoded);
      return false;
    }
    return true;
  }

  /** Sets the socket receive timeout. */
  public void setReadTimeout(int milliseconds) {
    // Zero is allowed; for a Socket it means reads wait with no limit.
    if (milliseconds < 0) throw new IllegalArgumentException("Negative room read timeout");
    readTimeoutMs = milliseconds;
    if (closed.get()) return;
    try { socket.setSoTimeout(milliseconds); }
    catch (SocketException alreadyClosing) { close(); }
  }

  private void writeLoop() {
    try {
      DataOutputStream output = new DataOutputStream(socket.getOutputStream());
      while (!closed.get()) {
        // Blocks until a frame arrives; close interrupts this thread, and the resulting
        // InterruptedException ends the loop.
        byte[] frame = outgoing.take();
        // Checked again after waking, so a frame taken during close is never written.
        if (closed.get()) return;
        // Each frame is a 4-byte big-endian length, then the payload, flushed right away.
        output.writeInt(frame.length);
        output.write(frame);
        output.flush();
      }
    } catch (IOException | InterruptedException | RuntimeException ended) {
      // Closing the socket is the deterministic recovery below.
    } finally {
      // Every exit, normal or not, goes through close.
      close();
    }
  }

  private void readLoop() {
    try {
      DataInputStream input = new DataInputStream(socket.getInputStream());
      while (!closed.get()) {
        // With no data for readTimeoutMs, this throws SocketTimeoutException, which ends the loop.
        int length = input.readInt();
        // 2 is the size of the smallest object, "{}".
        if (length < 2 || length > MAX_FRAME_BYTES) throw new IOException("Invalid room frame length");
        byte[] frame = new byte[length];
        input.readFully(frame);
        // The strict decoder rejects malformed UTF-8 instead of substituting replacement
        // characters.
        String json = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(frame))
            .toString();
        // The grammar and depth check runs first, so JSONTokener only ever sees bounded,
        // well-formed text.
        if (!isStrictObject(json)) throw new IOException("Invalid room JSON structure");
        JSONTokener tokener = new JSONTokener(json);
        Object value = tokener.nextValue();
        // nextClean returns 0 at end of input; any other character there means trailing content
        // and the frame is refused.
        if (!(value instanceof JSONObject) || tokener.nextClean() != 0) {
          throw new IOException("Invalid room JSON object");
        }
        // The listener runs on this thread; if it throws, the catch below ends the loop and closes
        // the connection.
        if (!closed.get()) listener.onMessage(this, (JSONObject) value);
      }
    } catch (Exception ended) {
      // Read timeout/disconnect enters the common close path.
    } finally {
      close();
    }
  }

  @Override public void close() {
    // Only the first caller, from whichever thread, runs the teardown.
    if (!closed.compareAndSet(false, true)) return;
    // Closing the socket unblocks a reader waiting in readInt.
    try { socket.close(); } catch (IOException ignored) { }
    // Frames still queued are discarded and never sent.
    outgoing.clear();
    Thread currentReader = reader;
    Thread currentWriter = writer;
    if (currentReader != null) currentReader.interrupt();
    if (currentWriter != null) currentWriter.interrupt();
    if (closeNotified.compareAndSet(false, true)) {
      // onClosed runs on a new thread so that it never runs on the reader or writer loop; a
      // RuntimeException thrown from it is swallowed.
      Thread notifier = new Thread(() -> {
        try { listener.onClosed(this); }
        catch (RuntimeException ignored) { }
      }, "room-link-close-" + id);
      notifier.setDaemon(true);
      notifier.start();
    }
  }

  /** Exact JSON grammar bounds with a fixed container depth limit. */
  private static final class JsonBounds {
    /**
     * A recursive-descent walk with a single cursor that only accepts or rejects, without building
     * any values.
     */
    private final String value;
    private int position;
    JsonBounds(String input) { value = input; }

    /**
     * The top level must be one object, with optional whitespace around it and nothing after it.
     */
    boolean validObject() {
      space();
      if (!object(0)) return false;
      space();
      return position == value.length();
    }

    private boolean object(int depth) {
      // The outer object is depth 0, and each member or element value adds one, so a container at
      // depth 32 can only be empty and deeper ones fail.
      if (depth > 32 || !take('{')) return false;
      space();
      if (take('}')) return true;
      while (true) {
        if (!string()) return false;
        space();
        if (!take(':') || !value(depth + 1)) return false;
        space();
        if (take('}')) return true;
        // After a comma a key string must follow, so "{\"a\":1,}" is refused.
        if (!take(',')) return false;
        space();
      }
    }

    private boolean array(int depth) {
      if (depth > 32 || !take('[')) return false;
      space();
      if (take(']')) return true;
      while (true) {
        if (!value(depth + 1)) return false;
        space();
        if (take(']')) return true;
        // No space() call is needed after the comma here, because value skips leading whitespace.
        if (!take(',')) return false;
      }
    }

    private boolean value(int depth) {
      if (depth > 32) return false;
      space();
      char first = peek();
      if (first == '{') return object(depth);
      if (first == '[') return array(depth);
      if (first == '"') return string();
      if (first == 't') return literal("true");
      if (first == 'f') return literal("false");
      if (first == 'n') return literal("null");
      // Anything else is handed to number, which refuses a non-digit start; peek returns '\0' at
      // the end of input, which is also refused.
      return number();
    }

    private boolean string() {
      if (!take('"')) return false;
      while (position < value.length()) {
        char current = value.charAt(position++);
        if (current == '"') return true;
        // Raw control characters below 0x20 must be escaped inside strings.
        if (current < 0x20) return false;
        if (current != '\\') continue;
        if (position == value.length()) return false;
        char escaped = value.charAt(position++);
        if (escaped == 'u') {
          for (int index = 0; index < 4; index++) {
            if (position == value.length() || !hex(value.charAt(position++))) return false;
          }
        } else if ("\"\\/bfnrt".indexOf(escaped) < 0) return false;
      }
      return false;
    }

    private boolean number() {
      // After the optional minus sign, a leading 0 consumes only itself, so in "01" the "1" is
      // left over and the caller fails on it.
      take('-');
      char current = peek();
      if (current == '0') position++;
      else if (current >= '1' && current <= '9') {
        while (digit(peek())) position++;
      } else return false;
      // A fraction needs at least one digit, so "1." is refused.
      if (take('.')) {
        if (!digit(peek())) return false;
        while (digit(peek())) position++;
      }
      current = peek();
      // The exponent takes an optional sign and at least one digit: "1e5" and "1E-2" pass, "1e"
      // does not.
      if (current == 'e' || current == 'E') {
        position++;
        current = peek();
        if (current == '-' || current == '+') position++;
        if (!digit(peek())) return false;
        while (digit(peek())) position++;
      }
      return true;
    }

    private boolean literal(String expected) {
      // regionMatches returns false when the literal would run past the end, so "tru" at the end
      // is refused.
      if (!value.regionMatches(position, expected, 0, expected.length())) return false;
      position += expected.length();
      return true;
    }

    /**
     * Returns the sentinel '\0' once the cursor reaches the end.
     */
    private char peek() { return position == value.length() ? '\0' : value.charAt(position); }
    private boolean take(char expected) {
      if (position < value.length() && value.charAt(position) == expected) { position++; return true; }
      return false;
    }
    private boolean digit(char current) { return current >= '0' && current <= '9'; }
    private boolean hex(char current) {
      return digit(current) || current >= 'a' && current <= 'f' || current >= 'A' && current <= 'F';
    }
    /**
     * Only the four JSON whitespace characters are skipped.
     */
    private void space() {
      while (position < value.length() && " \t\r\n".indexOf(value.charAt(position)) >= 0) position++;
    }
  }
}
