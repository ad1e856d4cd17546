/*
 * Shows a list of devices as name plus address, with a spinner and an optional scan button, and
 * reports the user's choice, scans and cancels to a DevicesDialogListener. The caller owns the
 * scanning: it calls refreshDevices with new results and stopRefreshing to hide the spinner, which
 * onCreateDialog and each scan press turn on. refreshDevices, startRefreshing and stopRefreshing
 * all need the views that onCreateDialog creates.
 */
package pl.draterel.store_logger.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.model.Device;

public class DevicesDialogFragment extends DialogFragment {
    private ArrayList<Device> devices;
    private String title;
    private DevicesDialogListener listener;
    private boolean showDefault;
    private boolean showScanOptions;
    private ProgressBar progressBarDevices;
    private ListView listViewDevices;

    public DevicesDialogFragment() {
        // Used when the system re-creates the dialog; it starts with an empty list.
        this.devices = new ArrayList<>();
    }

    /**
     * A null list becomes empty here, so onCreateDialog sizes its name array from an empty list
     * instead of a null one.
     */
    @SuppressLint("ValidFragment")
    public DevicesDialogFragment(String title, ArrayList<Device> devices, boolean showScanOptions, DevicesDialogListener listener, boolean showDefault) {
        this.title = title;
        this.devices = devices;
        this.showDefault = showDefault;

        if (this.devices == null)
            this.devices = new ArrayList<>();

        this.showScanOptions = showScanOptions;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int i = 0;

        // Names are built in list order, so row i of the view is devices.get(i); for example, a
        // device named Scale at AA:BB shows as "Scale (AA:BB)".
        String names[] = new String[devices.size()];

        for (Device d : devices)
            names[i++] = d.name + " (" + d.address + ")";

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = View.inflate(getActivity(), R.layout.dialog_fragment_devices, null);

        builder.setView(view);

        builder.setTitle(title)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (DevicesDialogFragment.this.listener != null)
                            DevicesDialogFragment.this.listener.onCancelClick();
                    }
                });

        // A null handler here only creates the button; onStart replaces its click listener so a
        // scan press keeps the dialog open instead of closing it.
        if (showScanOptions)
            builder.setPositiveButton(getString(R.string.scan), null);

        progressBarDevices = view.findViewById(R.id.progressBarDevices);

        listViewDevices = view.findViewById(R.id.listViewDevices);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.item_device, names);
        listViewDevices.setAdapter(adapter);
        listViewDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the field, not the list from creation time, so after refreshDevices the
                // tapped row maps into the new list.
                final Device device = devices.get(i);

                if (listener != null)
                    listener.onSelectDeviceClick(device);

                DevicesDialogFragment.this.dismiss();
            }
        });

        // The spinner starts visible and stays so until the caller calls stopRefreshing.
        startRefreshing();

        return builder.create();
    }

    /**
     * Runs when the dialog is cancelled, for example by a back press, so the listener hears
     * onCancelClick as it does for the cancel button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (listener != null)
            listener.onCancelClick();
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog a = (AlertDialog) getDialog();

        if (a != null && showScanOptions) {
            // The button exists only after the dialog is shown, and only when showScanOptions is
            // true.
            Button btn = a.getButton(AlertDialog.BUTTON_POSITIVE);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRefreshing();

                    if (listener != null)
                        listener.onScanClick();
                }
            });
        }
    }

    /**
     * Does nothing once the fragment is no longer attached to an activity.
     */
    public void refreshDevices(ArrayList<Device> devices) {
        Activity activity = getActivity();

        if (activity == null) return;

        // The list is replaced, not merged; the click handler reads this field, so rows and
        // devices stay aligned.
        this.devices = devices;

        int i = 0;

        String names[] = new String[this.devices.size()];

        for (Device d : this.devices) {
            names[i++] = d.name + " (" + d.address + ")";
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.item_device, names);
        listViewDevices.setAdapter(adapter);
    }

    /**
     * Throws if called before onCreateDialog, since progressBarDevices is assigned there.
     */
    public void startRefreshing() {
        progressBarDevices.setVisibility(View.VISIBLE);
    }

    public void stopRefreshing() {
        progressBarDevices.setVisibility(View.GONE);
    }
}
