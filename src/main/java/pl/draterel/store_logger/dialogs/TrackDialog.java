/*
 * Shows a dialog that cannot be dismissed by Back or an outside tap and asks for a car id and a
 * track id, passing both, trimmed, to a listener when the positive button is pressed. The car id
 * is prefilled from the "car" entry of the private "data" preferences and written back there on
 * confirm, so the next dialog opens with the last car used.
 */
package pl.draterel.store_logger.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import pl.draterel.store_logger.R;

public class TrackDialog extends DialogFragment {

    /**
     * Receives the trimmed car id and track id; either may be empty, since neither field is
     * checked before the call.
     */
    public interface InputTextDialogListener {
        void onInputTextDialogSet(String carId, String trackId);
    }

    /**
     * No constructor sets this; a caller assigns it before the dialog is shown, and a null value
     * leaves the dialog with no message.
     */
    public String message;

    public String negativeButtonText;
    public String positiveButtonText;

    private InputTextDialogListener listener;

    /**
     * Leaves the listener and both button texts null; with no listener the positive button closes
     * the dialog without saving or reporting anything.
     */
    public TrackDialog() {}

    @SuppressLint("ValidFragment")
    public TrackDialog(InputTextDialogListener listener, String negativeButtonText, String positiveButtonText) {
        this.listener = listener;
        this.negativeButtonText = negativeButtonText;
        this.positiveButtonText = positiveButtonText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setCancelable(false);

        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog just closes, the listener is not notified
                }
            });
        }

        View view = View.inflate(getActivity(), R.layout.dialog_track_input, null);
        final EditText editTextCarId = view.findViewById(R.id.editTextCarId);
        final EditText editTextTrackId = view.findViewById(R.id.editTextTrackId);

        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
        String car = sharedPreferences.getString("car", "");
        editTextCarId.setText(car);

        // With a remembered car, focus moves straight to the track id field.
        if (!TextUtils.isEmpty(car)) {
            editTextTrackId.requestFocus();
        }

        builder.setView(view);

        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // An empty car id is not saved, so the previously stored value stays.
                    if (!TextUtils.isEmpty(editTextCarId.getText())) {
                        sharedPreferences.edit().putString("car", editTextCarId.getText().toString().trim()).commit();
                    }

                    listener.onInputTextDialogSet(editTextCarId.getText().toString().trim(), editTextTrackId.getText().toString().trim());
                }
            }
        });

        return builder.create();
    }

}
