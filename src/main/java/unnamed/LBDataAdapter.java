/*
 * Binds a collection of LBData records to tile views in a RecyclerView and reports tile clicks as
 * selections. Each bind picks the tile state: loading when the record is not visible, locked when
 * it is locked, otherwise normal with alarm, battery, stale and note markers. The bound position
 * is stored as a view tag, and a click reads it back to find the record.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collection;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.adapters.OnDataClickListener;
import pl.draterel.store_logger.adapters.OnDataSelectListener;
import pl.draterel.store_logger.model.LBData;

// Adapter for list of data
public class LBDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnDataClickListener {
	/**
	 * Cell size for each tile. Both start at 0, so set them before items bind, or tiles get
	 * zero-size layout params.
	 */
	public int columnWidth;
	public int columnHeight;
	public Collection<LBData> data;
	public OnDataSelectListener listener;

	public LBDataAdapter(Context context, OnDataSelectListener listener, Collection<LBData> data)
	{
		this.data = data;
		this.listener = listener;
	}

	@Override
	public int getItemCount()
	{
		return data.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		LBDataViewHolder viewHolder = (LBDataViewHolder) holder;
		// Indexes by the collection's iteration order and builds the whole array on every bind.
		// That order must stay the same between binds and clicks.
		LBData dataItem = (LBData) data.toArray()[position];
		TableRow.LayoutParams cellLayoutParams = new TableRow.LayoutParams(columnWidth, columnHeight);

		viewHolder.llDataItem.setLayoutParams(cellLayoutParams);
		// The tags hold the position for onDataClick. They are rewritten on every bind because
		// holders are recycled.
		viewHolder.llDataItem.setTag(Integer.valueOf(position));
		viewHolder.imgSettings.setTag(Integer.valueOf(position));

		//activate or deactivate item
		if (dataItem.locked || !dataItem.visible)
		{
			// disabled state
			if (!dataItem.visible)
			{
				viewHolder.llDataItem.setBackgroundResource(R.drawable.tile_loading);
				viewHolder.progressBar.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.llDataItem.setBackgroundResource(R.drawable.tile_locked);
				viewHolder.progressBar.setVisibility(View.INVISIBLE);
			}

			viewHolder.txtName.setVisibility(View.INVISIBLE);
			viewHolder.txtAlarmCount.setVisibility(View.GONE);
			viewHolder.txtProgramInfo.setVisibility(View.GONE);

			viewHolder.imgHistory.setVisibility(View.GONE);
		}
		else
		{
			//enabled state
			viewHolder.progressBar.setVisibility(View.INVISIBLE);
			viewHolder.txtName.setVisibility(View.VISIBLE);
			viewHolder.llDataItem.setBackgroundResource(R.drawable.tile_normal);
			viewHolder.txtAlarmCount.setBackgroundResource(R.color.badge_normal);
			viewHolder.txtProgramInfo.setBackgroundResource(R.color.badge_normal);
			viewHolder.txtName.setText(LBData.formatName(dataItem.name, dataItem.deviceId));
			// Badges and colors are reset here and only the checks below turn them on, so a
			// recycled holder keeps nothing from its last item.
			viewHolder.txtAlarmCount.setVisibility(View.GONE);
			viewHolder.txtProgramInfo.setVisibility(View.GONE);

			//if the device has any alarms or warnings - alert indicator
			if (dataItem.title.contains("533"))
			{
				// Titles containing "533" check four sensors and two alarm channels, so
				// sensorFlags, highAlerts and lowAlerts need 4 entries and doorFlags and
				// doorAlerts need 2.
				boolean hasAlerts = false;
				// Example: sensorFlags[2] and lowAlerts[2] both true count as an alert. An alert
				// on a sensor whose flag is false is ignored.
				for (int j = 0; j < 4; j++)
				{
					if (dataItem.sensorFlags[j] &&
							(dataItem.highAlerts[j] || dataItem.lowAlerts[j]))
					{
						hasAlerts = true;
						break;
					}
				}

				for (int j = 0; j < 2; j++)
				{
					if (dataItem.doorFlags[j] && dataItem.doorAlerts[j])
					{
						hasAlerts = true;
						break;
					}
				}

				if (hasAlerts)
				{
					viewHolder.llDataItem.setBackgroundResource(R.drawable.tile_alarm);
					viewHolder.txtAlarmCount.setBackgroundResource(R.color.badge_alarm);
					viewHolder.txtProgramInfo.setBackgroundResource(R.color.badge_alarm);
				}
			}
			else if (dataItem.highAlerts[0] || dataItem.lowAlerts[0] || dataItem.levelLowAlert ||
				dataItem.levelHighAlert || dataItem.doorAlerts[0])
			{
				// Other devices check only index 0 of the sensor and door alerts, plus the two
				// level alerts.
				viewHolder.llDataItem.setBackgroundResource(R.drawable.tile_alarm);
				viewHolder.txtAlarmCount.setBackgroundResource(R.color.badge_alarm);
				viewHolder.txtProgramInfo.setBackgroundResource(R.color.badge_alarm);
			}

			if (dataItem.batteryAlarm)
			{
				// A battery alarm overrides any alarm color set above on this badge.
				viewHolder.txtProgramInfo.setBackgroundResource(R.color.badge_short_record);
				viewHolder.txtProgramInfo.setVisibility(View.VISIBLE);
			}

			// milliseconds since the last reading, compared against twice the interval plus a minute
			long elapsed = (int) (System.currentTimeMillis() / 1000L - dataItem.baseTime) * 1000L;
			// Example: baseTime 200 s ago with interval 60000 gives elapsed 200000 and a limit of
			// 180000, so the stale badge shows.
			int staleLimit = dataItem.interval * 2 + 60000;

			if (dataItem.hasHistory || elapsed >= staleLimit)
			{
				viewHolder.txtAlarmCount.setBackgroundResource(R.color.badge_stale);
				viewHolder.txtAlarmCount.setVisibility(View.VISIBLE);
			}

			if (dataItem.hasNote)
			{
				viewHolder.imgHistory.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.imgHistory.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return inflateHolder(parent);
	}

	public LBDataViewHolder inflateHolder(ViewGroup parent)
	{
		// Inflating with a null parent ignores the root's layout_ attributes. The cell size is
		// applied to llDataItem in onBindViewHolder instead.
		View itemView = LayoutInflater.from(parent.getContext())
			.inflate(R.layout.item_data, null);

		return new LBDataViewHolder(itemView, this);
	}

	@Override
	public void onDataClick(View v)
	{
		Object pos = v.getTag();

		// Views with no tag are ignored. The tag is the position from the most recent bind.
		if (pos != null)
			listener.onDataSelect((LBData) data.toArray()[(Integer) pos]);
	}

	@Override
	public void onDataSettingsClick(View v)
	{
	}
}
