/*
 * Bridges a printer's input and output streams. A background thread started by the constructor
 * reads input in 2044-byte chunks into a growing shared buffer until a read fails. It then records
 * the first IOException and notifies the listener on a separate thread. Writes go through a
 * buffered output stream and are serialized on this object.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterStreams {
    /**
     * Used as the read chunk size, the output buffer size, the initial size of the shared buffer
     * and the step by which it grows.
     */
    public static final int MAX_CHUNK_SIZE = 2044;

    public class Lock {
        private Lock() {}
    }

    public interface Callback {
        void onDisconnect(PrinterStreams streams);
    }

    public InputStream input;
    public OutputStream output;

    public Lock lock;

    public Callback listener;

    /**
     * Filled by the reading thread while it is synchronized on the buffer; bufferedLength counts
     * the valid bytes from index 0.
     */
    public byte[] buffer;
    public int bufferedLength;
    /**
     * The first read error, or null while reading continues; once set, the reading loop stops.
     */
    public IOException pendingError;

    public PrinterStreams(InputStream in, OutputStream out) {
        if (in == null) throw new NullPointerException("The in is null");
        if (out == null) throw new NullPointerException("The out is null");

        this.input = in;
        // Written bytes sit in a 2044-byte buffer and reach out only when that buffer fills or the
        // stream is flushed.
        this.output = new BufferedOutputStream(out, MAX_CHUNK_SIZE);
        this.buffer = new byte[MAX_CHUNK_SIZE];
        this.lock = new Lock();

        Thread readingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = new byte[MAX_CHUNK_SIZE];
                try {
                    while (pendingError == null) {
                        int len = readChunk(PrinterStreams.this, data, 0, MAX_CHUNK_SIZE);
                        synchronized (buffer) {
                            while (true) {
                                // The buffer grows one chunk at a time until the new bytes fit:
                                // with a 2044-byte buffer holding 1500 bytes and a 1000-byte read,
                                // 2500 exceeds 2044, so it grows to 4088 and the next pass copies.
                                if (bufferedLength + len <= buffer.length) {
                                    System.arraycopy(data, 0, buffer, bufferedLength, len);
                                    bufferedLength += len;
                                    break;
                                } else {
                                    byte[] extBuffer = new byte[buffer.length + MAX_CHUNK_SIZE];
                                    System.arraycopy(buffer, 0, extBuffer, 0, bufferedLength);
                                    buffer = extBuffer;
                                    continue;
                                }
                            }
                        }
                        try {
                            // The thread pauses 10 ms between reads, and an interrupt does not
                            // stop the loop.
                            Thread.sleep(10);
                        } catch (InterruptedException ex) {
                        }
                    }
                } catch (IOException ex) {
                    // Only the first error is kept, so a later failure cannot overwrite the cause.
                    if (pendingError == null) {
                        pendingError = ex;
                    }
                } finally {
                    // The listener is notified however the reading thread ends, including on an
                    // unchecked exception.
                    notifyListener(PrinterStreams.this);
                }
            }
        });
        readingThread.start();
    }

    /**
     * A new thread delivers the callback, so a slow listener never runs on the reading thread;
     * with no listener set, nothing happens.
     */
    public static void notifyListener(PrinterStreams streams) {
        Callback listener = streams.listener;
        if (listener != null) {
            new Thread(new ListenerNotifier(streams, listener)).start();
        }
    }

    /**
     * A read of -1 (end of stream) becomes an IOException, which ends the reading thread; a count
     * above maxLen is also rejected.
     */
    public static int readChunk(PrinterStreams streams, byte[] data, int offset, int maxLen) throws IOException {
        int len = streams.input.read(data, offset, maxLen);
        if (len < 0) { // end of stream
            throw new IOException("The end of the stream is reached");
        }
        if (len > maxLen) {
            throw new IOException("Invalid stream result " + len);
        }
        return len;
    }

    /**
     * Holding this object's monitor keeps concurrent writers from interleaving their bytes in the
     * output buffer.
     */
    public void writeBytes(byte[] data) throws IOException {
        synchronized (this) {
            output.write(data, 0, data.length);
        }
    }

}
