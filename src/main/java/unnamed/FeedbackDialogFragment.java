/*
 * Non-cancelable AlertDialog built from a feedback layout with a rating radio group and name and
 * comment fields. The positive button turns the choices into text and opens an e-mail chooser
 * whose body holds the device GUID and that text. The negative button appears only when its label
 * is non-null. Both buttons depend on the listener passed to the three-argument constructor, and
 * the positive one needs that listener to be an ActivityFeedbackListener.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import pl.draterel.store_logger.R;

/**
 * Dialog collecting a rating, a name and a comment and sending them by e-mail.
 */
public class FeedbackDialogFragment extends DialogFragment {

    public interface Listener {
    }

    public String positiveText;
    public FeedbackDialogFragment.Listener listener;
    public String negativeText;

    /**
     * Used when the framework recreates the fragment; it leaves the listener and both labels null,
     * so the dialog then has no negative button and the positive click sends nothing.
     */
    public FeedbackDialogFragment() {
    }

    /**
     * The lint suppression allows this argument constructor; the values are held only in fields.
     */
    @SuppressLint("ValidFragment")
    public FeedbackDialogFragment(FeedbackDialogFragment.Listener listener, String negativeText, String positiveText) {
        this.listener = listener;
        this.negativeText = negativeText;
        this.positiveText = positiveText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(null);
        // Back press and outside touches do not close it, so the dialog is left through its
        // buttons.
        builder.setCancelable(false);

        if (negativeText != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (listener != null) {
                    }
                }
            });
        }

        // Customize layout using custom view
        final View view = View.inflate(getActivity(), R.layout.feedback_layout, null);

        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.feedbackRatingId);
        final EditText nameField = (EditText) view.findViewById(R.id.feedbackNameId);
        final EditText commentField = (EditText) view.findViewById(R.id.feedbackCommentId);

        builder.setView(view);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {

                    // Index of the checked button within the group, not its id: 0 counts as
                    // positive and anything else as negative. With nothing checked,
                    // findViewById(-1) returns null and indexOfChild gives -1.
                    int index = radioGroup.indexOfChild(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()));
                    // Only the second option (index 1) requires text; with no choice made the
                    // index is -1 and nothing is required.
                    boolean displayError = index == 1;

                    // Both fields must be empty to block sending; filling either one is enough to
                    // continue.
                    if (displayError && TextUtils.isEmpty(nameField.getText().toString()) &&
                            TextUtils.isEmpty(commentField.getText().toString())) {
                        Toast.makeText(getActivity(), getString(R.string.feedbackTextRequired), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Four labelled lines: rating, name, comment, with "-" for an empty field. For
                    // example, index 0, an empty name and a comment "ok" give the positive label,
                    // "-" and "ok".
                    final String ratingString = getString(R.string.feedbackRating) + " "
                            + (index == 0 ? getString(R.string.feedbackPositive) : getString(R.string.feedbackNegative)) + "\n"
                            + getString(R.string.feedbackName) + " " + (nameField.length() > 0 ? nameField.getText() :  "-") + "\n"
                            + getString(R.string.feedbackComment) + " " + (commentField.length() > 0 ? commentField.getText() : "-") + "\n";

                    // The listener must be an ActivityFeedbackListener, or this cast throws; its
                    // activity supplies the strings, the GUID and the launch.
                    final Activity activity = ((ActivityFeedbackListener) listener).activity;
                    // The feedbackBody format string receives this GUID first and the rating text
                    // second.
                    final String guid = DeviceUtils.getOrCreateGuid(activity);

                    // ACTION_SENDTO with a mailto URI restricts the chooser to apps that handle
                    // e-mail.
                    final Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", "contact@vendor.example", null));

                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedbackSubject));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.feedbackBody, guid, ratingString));
                    // A chooser is shown, so the user picks the mail app on each send.
                    activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.actionSendEmail)));
                }
            }
        });
        return builder.create();
    }
}
