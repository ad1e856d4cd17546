/*
 * Stand-in for the printer maker's SDK (Datecs protocol channel output). Without protocol framing a
 * channel writes to the connection's output stream directly.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class ChannelOutput extends OutputStream {
    public final PrinterConnection.ProtocolChannel channel;

    public ChannelOutput(PrinterConnection.ProtocolChannel channel) {
        this.channel = channel;
    }

    @Override
    public void write(int b) throws IOException {
        channel.getConnection().outputStream.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        channel.getConnection().outputStream.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        channel.getConnection().outputStream.flush();
    }
}
