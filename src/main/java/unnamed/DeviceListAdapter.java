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
    public b listener;
    public ArrayList<DeviceConfig> items;

    public DeviceListAdapter(ArrayList<DeviceConfig> items, b listener) {
        this.items = items;
        this.listener = listener;
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_device_item, parent, false);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.device_item_text);
            holder.macView = convertView.findViewById(R.id.device_item_description);
            holder.actionButton = convertView.findViewById(R.id.device_item_action);
            holder.hiddenButton = convertView.findViewById(R.id.device_active_action);
            holder.hiddenButton.setVisibility(View.GONE);
            // Attached once per inflated row; the device comes from the button tag, rebound on
            // every getView, so recycled rows act on their current item.
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(listener != null)
                        listener.onDeviceAction((DeviceConfig)v.getTag());
                }
            });
            holder.actionButton.setText(R.string.device_action_register);
            convertView.setTag(holder);
        } else {
            holder = (DeviceListAdapter.ViewHolder)convertView.getTag();
        }

        DeviceConfig item = this.items.get(position);
        // Recomputed on each bind from the serial shown after SN:.
        item.enabled = BleServer.isDeviceRegistered(convertView.getContext(),item.width);
        String name = item.text;
        if (TextUtils.equals(item.hint, "LB-518")) {
            try {
                // Cuts the name at its last underscore, so "ABC_12" becomes "ABC"; with no
                // underscore lastIndexOf gives -1, substring throws and the full name is kept.
                name = name.substring(0, name.lastIndexOf("_"));
            } catch (Exception e) {
                // keep the full name when it has no suffix
            }
        }
        holder.nameView.setText(new StringBuilder().append(name).append("\nSN: ").append(item.width)
                .append(item.enabled ? TextBuilder.newBuilder(" - ").append(convertView.getContext().getString(R.string.device_action_active)).toString() : "").toString());
        holder.macView.setText(TextBuilder.newBuilder("MAC: ").append(item.description).append("\nRSSI: ").append(item.count).append(" dBm").toString());
        holder.actionButton.setTag(item);

        // The register action is offered only for unregistered devices.
        if(!item.enabled) {
            holder.actionButton.setVisibility(View.VISIBLE);
        } else {
            holder.actionButton.setVisibility(View.GONE);
        }

        return convertView;
    }

    public interface b {
        void onDeviceAction(DeviceConfig device);
    }

    public static class ViewHolder {
        public TextView nameView;
        public TextView macView;
        public Button actionButton;
        public Button hiddenButton;
    }
}
