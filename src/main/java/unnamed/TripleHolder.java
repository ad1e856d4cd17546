/*
 * Holds the first three finder patterns of an array in order; the array needs at least three
 * elements.
 */
package unnamed;

import com.google.zxing.qrcode.detector.FinderPattern;

public final class TripleHolder {
  public final FinderPattern first;
  public final FinderPattern second;
  public final FinderPattern third;

  public TripleHolder(FinderPattern[] arr) {
    this.first = arr[0];
    this.second = arr[1];
    this.third = arr[2];
  }
}
