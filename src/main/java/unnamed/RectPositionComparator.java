/*
 * Orders items by bounds from an ItemRectSource: top first, then left, then bottom, then right,
 * with reverse flipping only the horizontal comparisons.
 */
package unnamed;

import android.graphics.Rect;

import java.util.Comparator;

public class RectPositionComparator<T> implements Comparator<T> {
  /**
   * Scratch rects refilled on every compare call, so one instance must not sort on two threads at
   * once.
   */
  public final Rect firstRect;
  public final Rect secondRect;
  public final boolean reverse;
  public final ItemRectSource<T> rectSource;

  public RectPositionComparator(boolean reverse, ItemRectSource<T> rectSource) {
    this.firstRect = new Rect();
    this.secondRect = new Rect();
    this.reverse = reverse;
    this.rectSource = rectSource;
  }

  public int compare(T t1, T t2) {
    Rect f = this.firstRect;
    Rect s = this.secondRect;

    this.rectSource.getBounds(t1, f);
    this.rectSource.getBounds(t2, s);

    if (f.top < s.top) return -1;
    if (f.top > s.top) return 1;
    // E.g. with reverse true, left 10 versus 20 on the same top returns 1, putting the right-hand
    // item first.
    if (f.left < s.left) return this.reverse ? 1 : -1;
    if (f.left > s.left) return this.reverse ? -1 : 1;
    if (f.bottom < s.bottom) return -1;
    if (f.bottom > s.bottom) return 1;
    if (f.right < s.right) return this.reverse ? 1 : -1;
    if (f.right > s.right) return this.reverse ? -1 : 1;

    return 0;
  }
}
