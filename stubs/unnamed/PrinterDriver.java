/*
 * Stand-in for the printer maker's SDK (Datecs "Printer"): writes ESC/POS bytes as given to the
 * printer's output stream. Used by ReportActivity.printReceipt.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class PrinterDriver {
    public final OutputStream output;

    public PrinterDriver(OutputStream output) {
        this.output = output;
    }

    public void write(byte[] data) throws IOException {
        output.write(data);
        output.flush();
    }

    public void close() throws IOException {
        output.close();
    }
}
