/*
 * Contract for a popup list that can be shown, checked, dismissed and asked for its ListView.
 */
package unnamed;

import android.widget.ListView;

public interface ListPopup
{
	void show();
	boolean isShowing();
	void dismiss();

	ListView getListView();
}
