/*
 * Single callback that receives an LBData item when it is selected.
 */
package pl.draterel.store_logger.adapters;

import pl.draterel.store_logger.model.LBData;

public interface OnDataSelectListener {
    void onDataSelect(LBData data);
}
