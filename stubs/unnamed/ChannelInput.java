/*
 * Stand-in for the printer maker's SDK (Datecs protocol channel input). Without protocol framing a
 * channel reads the connection's input stream directly.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class ChannelInput extends InputStream {
    public final PrinterConnection.ProtocolChannel channel;

    public ChannelInput(PrinterConnection.ProtocolChannel channel) {
        this.channel = channel;
    }

    @Override
    public int read() throws IOException {
        return channel.getConnection().inputStream.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return channel.getConnection().inputStream.read(b, off, len);
    }
}
