/*
 * Binds a list of DeviceConfig entries to rows that show name, serial and type, with two buttons
 * that report the row's device to a DeviceActionListener. Each row view is inflated once, together
 * with its click listeners and a ViewHolder. Later binds reuse that view and only swap texts and
 * button tags, so the click handlers read the device bound most recently.
 */
package unnamed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import pl.draterel.store_logger.R;

public class DeviceListAdapter extends BaseAdapter {
    public DeviceActionListener listener;
    public ArrayList<DeviceConfig> items;

    public DeviceListAdapter(ArrayList<DeviceConfig> items, DeviceActionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0; BaseAdapter does not claim stable ids by default, so the list
        // does not depend on these values.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_device_item, parent, false);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.device_item_text);
            holder.typeView = convertView.findViewById(R.id.device_item_description);
            holder.actionButton = convertView.findViewById(R.id.device_item_action);
            holder.removeButton = convertView.findViewById(R.id.device_active_action);
            // The second button removes the device from the list altogether.
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(listener != null)
                        listener.onRemoveAction((DeviceConfig)v.getTag());
                }
            });
            // The label and visibility are the same for every row, so they are set only when the
            // view is inflated.
            holder.removeButton.setText(R.string.remove);
            holder.removeButton.setVisibility(View.VISIBLE);
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(listener != null)
                        listener.onDeviceAction((DeviceConfig)v.getTag());
                }
            });
            // The holder is kept on the row view, so a recycled view skips the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (DeviceListAdapter.ViewHolder)convertView.getTag();
        }

        DeviceConfig item = this.items.get(position);
        String name = item.name;
        if (TextUtils.equals(item.typeName, "LB-518")) {
            try {
                // For an LB-518 named "Probe_07" this shows "Probe"; without an underscore,
                // substring(0, -1) throws and the catch leaves the name unchanged.
                name = name.substring(0, name.lastIndexOf("_"));
            } catch (Exception e) {
                // keep the full name when it has no suffix
            }
        }
        // A removed device is marked after its serial.
        holder.nameView.setText(new StringBuilder().append(name).append("\nSN: ").append(item.deviceId)
                .append(item.removed ? TextBuilder.newBuilder(" - ").append(convertView.getContext().getString(R.string.screens_device_removed)).toString() : "").toString());
        holder.typeView.setText(item.typeName);
        // The click listeners read the device from these tags, so both must be reset on every bind
        // or a recycled row would act on its previous device.
        holder.actionButton.setTag(item);
        holder.removeButton.setTag(item);

        // The action deletes an active device and restores a removed one.
        if(!item.removed) {
            holder.actionButton.setText(R.string.delete);
        } else {
            holder.actionButton.setText(R.string.restore);
        }

        return convertView;
    }

    /**
     * Receives the row's device from the first button through onDeviceAction and from the second
     * through onRemoveAction.
     */
    public interface DeviceActionListener {
        void onDeviceAction(DeviceConfig device);
        void onRemoveAction(DeviceConfig device);
    }

    public static class ViewHolder {
        public TextView nameView;
        public TextView typeView;
        public Button actionButton;
        public Button removeButton;
    }
}
