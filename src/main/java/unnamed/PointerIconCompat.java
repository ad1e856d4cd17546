/*
 * Wraps the system pointer icon for a style; before Android N, where PointerIcon is unavailable,
 * it wraps null instead.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.view.PointerIcon;

public final class PointerIconCompat
{
  public Object icon;

  public PointerIconCompat(Object obj) {
    this.icon = obj;
  }

  public static PointerIconCompat getSystemIcon(Context context, int style) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return new PointerIconCompat(PointerIcon.getSystemIcon(context, style));
    }
    return new PointerIconCompat(null);
  }
}
