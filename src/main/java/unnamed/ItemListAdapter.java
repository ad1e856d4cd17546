/*
 * Shows a collection of Alarm items in a RecyclerView. onCreateViewHolder inflates the item layout
 * and gives each holder the shared listener. onBindViewHolder copies one alarm's name and five
 * flags into that holder's views. The item count and each position both follow the collection's
 * iteration order.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collection;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.model.Alarm;

public class ItemListAdapter extends RecyclerView.Adapter {

    public Collection<Alarm> items;

    public ItemViewHolder.Listener itemListener;

    public ItemListAdapter(Context context, Collection<Alarm> items, boolean showName, boolean showStatus, ItemViewHolder.Listener itemListener) {
        this.items = items;
        this.itemListener = itemListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        // Position indexes the collection's iteration order, which is copied to a fresh array on
        // every bind.
        Alarm item = ((Alarm)items.toArray()[position]);

        itemViewHolder.item = item;
        // The flag stays cleared while the item's state is copied into the check boxes
        itemViewHolder.listening = false;
        // alarmName is checkable: its checked state shows enabled, and its text, set below, shows
        // the name.
        itemViewHolder.alarmName.setChecked(item.enabled);
        itemViewHolder.soundBox.setChecked(item.soundEnabled);
        itemViewHolder.smsBox.setChecked(item.smsEnabled);
        itemViewHolder.emailBox.setChecked(item.emailEnabled);
        itemViewHolder.ttsBox.setChecked(item.ttsEnabled);
        itemViewHolder.listening = true;

        itemViewHolder.alarmName.setText(item.name);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null parent the layout root's own layout params are not applied, so full-width,
        // wrap-height params are set on the next line.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_alarm, null);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

        return new ItemViewHolder(itemView, itemListener);
    }
}
