/*
 * Shows a cancellable list of BLE devices, each as its address followed by its name in
 * parentheses. Picking a row passes the matching BleDeviceInfo to the listener and closes the
 * dialog. Cancel and a back-press cancel both call listener.onCancel. With allowPositive, a Scan
 * button shows the progress bar again and calls listener.onRefresh. onCreateDialog sets up
 * progressBar and listView, so updateItems and the Scan handler only work after it has run.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import pl.draterel.store_logger.R;

public class DeviceDialog extends DialogFragment {

    /**
     * Both views are looked up in onCreateDialog and stay null until then, so callers must not use
     * them before the dialog is built.
     */
    public ProgressBar progressBar;
    public ListView listView;
    public String title;
    public ArrayList<BleDeviceInfo> items;
    public boolean allowPositive;
    public DeviceDialogListener listener;

    /**
     * Rebuilds the row labels and installs a new adapter. It returns with no change when the
     * fragment has no activity, but it still needs listView, which is set only by onCreateDialog.
     */
    public void updateItems(final ArrayList<BleDeviceInfo> items) {
        if (getActivity() == null) {
            return;
        }

        // The field is replaced first so the click handler looks up positions in the new list,
        // which has the same order as the labels built below.
        this.items = items;

        String[] choices = new String[items.size()];

        int i = 0;
        for (BleDeviceInfo deviceInfo : items) {
            choices[i] = TextBuilder.appendTwo((new StringBuilder()).append(deviceInfo.address).append(" ("), deviceInfo.name, ")");
            ++i;
        }

        // A new adapter is created on each call instead of changing the old one, so the list shows
        // exactly the passed items.
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.item_device, choices);
        listView.setAdapter(adapter);
    }

    /**
     * A back-press or outside touch ends up here and reports onCancel, the same as the Cancel
     * button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Used when the system re-creates the dialog; it starts with an empty list.
     */
    public DeviceDialog() {
        this.items = new ArrayList<>();
    }

    /**
     * These values are not saved to the Bundle, so after the system re-creates the dialog the
     * listener is null and the list is empty. That is why every listener call is null-checked.
     */
    @SuppressLint("ValidFragment")
    public DeviceDialog(String title, ArrayList<BleDeviceInfo> items, boolean allowPositive, DeviceDialogListener listener, boolean showBleSettings) {
        super();

        this.title = title;
        this.items = items;
        this.allowPositive = allowPositive;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Labels are built in the same order as items, so a list position maps directly to
        // items.get(position).
        String[] choices = new String[items.size()];
        int i = 0;
        for (BleDeviceInfo deviceInfo : items) {
            choices[i] = TextBuilder.appendTwo((new StringBuilder()).append(deviceInfo.address).append(" ("), deviceInfo.name, ")");
            ++i;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View rootView = View.inflate(getActivity(), R.layout.dialog_devices, null);
        builder.setView(rootView);

        builder.setTitle(title)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }

                });
        if (allowPositive) {
            // No handler is given here because a handler set through the builder would close the
            // dialog on every press. The real handler is attached in onStart so the dialog stays
            // open while scanning.
            builder.setPositiveButton(getString(R.string.scan), null);
        }

        progressBar = rootView.findViewById(R.id.progressBar);
        listView = rootView.findViewById(R.id.listView1);

        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.item_device, choices);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BleDeviceInfo deviceInfo = items.get(position);
                if (listener != null) {
                    listener.onDeviceSelected(deviceInfo);
                }

                // Closing the dialog through dismiss() does not trigger onCancel, so a selection
                // reports only onDeviceSelected.
                dismiss();
            }

        });

        progressBar.setVisibility(View.VISIBLE);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        // Without the scan button there is no positive button to hook.
        if (dialog != null && allowPositive) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The spinner is shown again for each rescan, and this class never hides it.
                    progressBar.setVisibility(View.VISIBLE);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }

            });
        }
    }

}
