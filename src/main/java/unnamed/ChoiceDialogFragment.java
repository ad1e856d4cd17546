/*
 * Shows a titled list dialog whose rows are the given strings, optionally paired with icons, and
 * passes the tapped position or the negative-button press to a DialogListener. The constructor
 * only stores its arguments in public fields. onCreateDialog reads those fields when the framework
 * builds the dialog, so the dialog reflects any changes made to them before that point.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

public class ChoiceDialogFragment extends DialogFragment {
    public String title;
    public String[] items;
    public Drawable[] icons;
    public DialogListener listener;
    public String negativeText;

    /**
     * Lint flags fragments that declare only a constructor with arguments, and this annotation
     * silences that check for this constructor.
     */
    @SuppressLint("ValidFragment")
    public ChoiceDialogFragment(DialogListener listener, String title, String negativeText, String[] items, Drawable[] icons) {
        this.listener = listener;
        this.title = title;
        this.negativeText = negativeText;
        this.items = items;
        this.icons = icons;
    }

    /**
     * With icons the rows go through IconListAdapter, otherwise plain text items. Either way a row
     * tap reports its position to onSelectedItem and the negative button calls onNeutralClick; a
     * null listener ignores both.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        // A non-null icons array alone decides which row layout is used; items supplies the row
        // texts in both branches.
        if(this.icons != null) {
            builder.setTitle(this.title).setAdapter(new IconListAdapter(this.items, this.icons), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(listener != null) {
                        listener.onSelectedItem(i);
                    }

                }
            }).setNegativeButton(this.negativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(listener != null) {
                        listener.onNeutralClick();
                    }

                }
            });
        } else {
            // Position i from setItems is the index into items, so tapping the first string
            // reports 0.
            builder.setTitle(this.title).setItems(this.items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(listener != null) {
                        listener.onSelectedItem(i);
                    }

                }
            }).setNegativeButton(this.negativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(listener != null) {
                        listener.onNeutralClick();
                    }

                }
            });
        }

        // create() only builds the dialog; the framework shows it.
        return builder.create();
    }
}
