/*
 * Stand-in for the printer maker's SDK (Datecs ProtocolAdapter raw input): reads the connection's
 * input stream as is, and fails with the connection's close error once it is closed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class ProtocolInput extends InputStream {
    public final PrinterConnection connection;

    public ProtocolInput(PrinterConnection connection) {
        this.connection = connection;
    }

    @Override
    public int read() throws IOException {
        if (connection.closeException != null) throw connection.closeException;
        return connection.inputStream.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (connection.closeException != null) throw connection.closeException;
        return connection.inputStream.read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return connection.inputStream.available();
    }

    @Override
    public void close() throws IOException {
        connection.inputStream.close();
    }
}
