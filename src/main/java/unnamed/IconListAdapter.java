package unnamed;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of a choice list: each label with its icon on the left. labels and icons are parallel.
 */
public class IconListAdapter extends BaseAdapter {
    public final String[] labels;
    public final Drawable[] icons;

    public IconListAdapter(String[] labels, Drawable[] icons) {
        this.labels = labels;
        this.icons = icons;
    }

    @Override
    public int getCount() {
        // icons must be at least as long as labels, or getView throws.
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when given; only new rows are inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.select_dialog_item, parent, false);
        }
        // select_dialog_item has a single TextView with the id text1, which holds both the label
        // and the icon.
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        text.setText(labels[position]);
        Drawable icon = icons[position];
        // Icons of other apps come in any size, so they are drawn at the row's text height x 2.
        if (icon != null) {
            // For example, 16 px text gives a 32x32 icon.
            int size = (int) (text.getTextSize() * 2);
            icon.setBounds(0, 0, size, size);
        }
        // setCompoundDrawables uses the bounds set above; a null icon clears any icon left on a
        // recycled row.
        text.setCompoundDrawables(icon, null, null, null);
        text.setCompoundDrawablePadding((int) text.getTextSize());
        return convertView;
    }
}
