/*
 * Declares two click callbacks, each receiving the clicked View.
 */
package unnamed;

import android.view.View;

public interface DataClickListener {
    void onDataClick(View view);

    void onDataSettingsClick(View view);
}
