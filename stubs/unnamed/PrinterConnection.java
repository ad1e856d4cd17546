/*
 * Stand-in for the printer maker's SDK (Datecs "ProtocolAdapter", vendor-distributed, not on
 * Maven): only the members ReportActivity.initPrinter/closeStreams use. The printer is driven with
 * the plain ESC/POS byte stream, so protocol mode is off and the raw socket streams are used.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterConnection {

    /**
     * Printer answers in the vendor protocol mode. Never the case here: plain ESC/POS.
     */
    public boolean protocolMode;

    public ResponseListener responseListener;

    public InputStream inputStream;
    public OutputStream outputStream;

    /**
     * Input as seen outside protocol mode (see ProtocolInput), set by the caller on first use.
     */
    public InputStream protocolInput;
    public OutputStream rawOutput;

    public IOException closeException;

    public interface ResponseListener {
    }

    /**
     * A numbered protocol channel. Without protocol framing it carries the raw streams.
     */
    public class ProtocolChannel {
        public final int channel;
        public final Object tag;

        public ProtocolChannel(int channel, Object tag) {
            this.channel = channel;
            this.tag = tag;
        }

        public PrinterConnection getConnection() {
            return PrinterConnection.this;
        }
    }

    public PrinterConnection(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.protocolMode = false;
    }
}
