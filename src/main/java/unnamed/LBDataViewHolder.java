/*
 * Looks up the tile's child views once per holder so binding code can fill them without further
 * lookups. Taps on the tile body and on its settings icon go to two different methods of one
 * shared listener.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.adapters.OnDataClickListener;

// Holder of one logger tile (layout item_data); clicks go back to the adapter
public class LBDataViewHolder extends RecyclerView.ViewHolder {
	public LinearLayout llDataItem;
	public ImageView imgSettings;
	public TextView txtName;
	public TextView txtAlarmCount;
	public TextView txtProgramInfo;
	public ImageView imgHistory;
	public ProgressBar progressBar;

	/**
	 * Both anonymous handlers capture the same final listener, so one listener object can serve
	 * every holder. The layout must contain llDataItem and imgSettings, or setting their click
	 * handlers fails on a null view.
	 */
	public LBDataViewHolder(View itemView, final OnDataClickListener listener)
	{
		super(itemView);
		llDataItem = itemView.findViewById(R.id.llDataItem);
		imgSettings = itemView.findViewById(R.id.imgSettings);
		txtName = itemView.findViewById(R.id.txtName);
		txtAlarmCount = itemView.findViewById(R.id.txtAlarmCount);
		txtProgramInfo = itemView.findViewById(R.id.txtProgramInfo);
		imgHistory = itemView.findViewById(R.id.imgHistory);
		progressBar = itemView.findViewById(R.id.progressBar);

		// The adapter puts the item position in the tag of both views.
		llDataItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				listener.onDataClick(v);
			}
		});
		imgSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The settings icon has its own callback, so the receiver can tell the two taps
				// apart by method rather than by view.
				listener.onDataSettingsClick(v);
			}
		});
	}
}
