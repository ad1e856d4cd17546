/*
 * Callback pair for a plain click and a settings click on a view.
 */
package pl.draterel.store_logger.adapters;

import android.view.View;

public interface OnDataClickListener {
    void onDataClick(View view);
    void onDataSettingsClick(View view);
}
