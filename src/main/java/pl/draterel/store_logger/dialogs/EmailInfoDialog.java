/*
 * Asks which license applies plus an invoice number and contractor name, then sends one formatted
 * summary string to the listener. The message field is public and not set by any constructor, so
 * the caller assigns it before the dialog is created.
 */
package pl.draterel.store_logger.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import pl.draterel.store_logger.R;

public class EmailInfoDialog extends DialogFragment {

    /**
     * Null after the no-argument constructor, which makes the set button do nothing but close the
     * dialog.
     */
    private InputTextDialogListener listener;

    public String message;

    public String negativeButtonText;
    public String positiveButtonText;

    public EmailInfoDialog() {
    }

    @SuppressLint("ValidFragment")
    public EmailInfoDialog(InputTextDialogListener listener, String negativeButtonText, String positiveButtonText) {
        this.listener = listener;
        this.negativeButtonText = negativeButtonText;
        this.positiveButtonText = positiveButtonText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);

        // Only the buttons can close it; back press and outside taps are ignored.
        builder.setCancelable(false);

        if (negativeButtonText != null)
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) ;
                }
            });

        View view = View.inflate(getActivity(), R.layout.dialog_email_input, null);

        final RadioGroup radioGroupLicense = view.findViewById(R.id.radioGroupLicense);
        final EditText editTextInvoiceNr = view.findViewById(R.id.editTextInvoiceNr);
        final EditText editTextContractorName = view.findViewById(R.id.editTextContractorName);

        builder.setView(view);

        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    // With nothing checked the id is -1, no child matches and licenseIndex becomes
                    // -1, which the text below labels as paid.
                    View radioButton = radioGroupLicense.findViewById(radioGroupLicense.getCheckedRadioButtonId());

                    int licenseIndex = radioGroupLicense.indexOfChild(radioButton);

                    // A paid license needs at least one of the two fields; the dialog still closes
                    // after this return, so the input is dropped and the listener is not called.
                    if (licenseIndex == 1 && TextUtils.isEmpty(editTextInvoiceNr.getText().toString()) && TextUtils.isEmpty(editTextContractorName.getText().toString())) {
                        Toast.makeText(getActivity(), getString(R.string.alert_fill_data), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Builds three lines, each ending in a newline, using "-" for an empty field;
                    // for example, a free license with invoice 12 and no contractor gives the
                    // license line, an invoice line with 12, and a contractor line with "-".
                    String infoText = getString(R.string.license_type) + " " + (licenseIndex == 0 ? getString(R.string.license_free) : getString(R.string.license_paid)) + "\n" +
                            getString(R.string.invoice_number2) + " " + (editTextInvoiceNr.length() > 0 ? editTextInvoiceNr.getText() : "-") + "\n" +
                            getString(R.string.contractor_name2) + " " + (editTextContractorName.length() > 0 ? editTextContractorName.getText() : "-") + "\n";

                    listener.onInputTextDialogSet(infoText);
                }
            }
        });

        return builder.create();
    }

    public interface InputTextDialogListener {
        void onInputTextDialogSet(String info);
    }
}
