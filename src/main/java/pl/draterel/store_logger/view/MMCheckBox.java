/*
 * An image button used as a two-state check box: each click flips checked and shows a tick or a
 * cross, and setChecked reports the new state to the registered listener.
 */
package pl.draterel.store_logger.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import pl.draterel.store_logger.R;

public class MMCheckBox extends ImageButton {
    public boolean checked = false;
    public OnCheckedChangeListener listener;

    public MMCheckBox(Context context) {
        super(context);
        setupClickListener();
    }

    /**
     * Starts unchecked before any listener can be set, so the initial state is not reported.
     */
    public final void setupClickListener() {
        setChecked(false);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checked = !checked;

                setChecked(checked);
            }
        });
    }

    /**
     * Notifies the listener on every call, even when the state is unchanged, and for calls from
     * code as well as clicks.
     */
    public void setChecked(boolean isChecked) {
        checked = isChecked;

        if (isChecked) {
            setImageResource(R.drawable.ico_tick);
        } else {
            setImageResource(R.drawable.ico_cross);
        }

        if (listener != null) {
            listener.onCheckedChanged(this, checked);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public MMCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupClickListener();
    }

    public MMCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupClickListener();
    }

    public interface OnCheckedChangeListener {
        public void onCheckedChanged(ImageButton checkBox, boolean isChecked);
    }
}
