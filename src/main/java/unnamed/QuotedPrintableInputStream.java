/*
 * Decodes bytes from the wrapped stream one at a time: byte 95 becomes 32, byte 61 plus the next
 * two bytes becomes their hexadecimal value, and any other byte passes through.
 */
package unnamed;

import com.sun.mail.util.ASCIIUtility;
import com.sun.mail.util.QPDecoderStream;

import java.io.IOException;
import java.io.InputStream;

public class QuotedPrintableInputStream extends QPDecoderStream
{
  public QuotedPrintableInputStream(InputStream inputStream) {
    super(inputStream);
  }

  public int read() throws IOException {
    int i = this.in.read();
    if (i == 95) {
      return 32;
    }
    if (i != 61) {
      return i;
    }
    // The two digits go into the superclass buffer ba; e.g. bytes for the digits 4 and 1 parse to
    // 65.
    this.ba[0] = (byte)this.in.read();
    this.ba[1] = (byte)this.in.read();

    try {
      i = ASCIIUtility.parseInt(this.ba, 0, 2, 16);
    }
    catch (NumberFormatException ex) {
      StringBuilder sb = new StringBuilder();
      sb.append("Error in QP stream ");
      sb.append(ex.getMessage());
      throw new IOException(sb.toString());
    }

    return i;
  }
}
