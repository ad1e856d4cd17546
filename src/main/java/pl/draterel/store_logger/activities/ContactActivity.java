/*
 * Shows the contact screen with an up arrow and a button that opens the feedback dialog; every
 * exit that goes through finish, the up arrow included, plays the left_in/right_out slide instead
 * of the default close animation.
 */
package pl.draterel.store_logger.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import pl.draterel.store_logger.R;

import unnamed.ActivityFeedbackListener;
import unnamed.FeedbackDialogFragment;

/**
 * Contact screen: its button opens the feedback dialog, which sends the rating, name and comment
 * by e-mail.
 */
public class ContactActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the up arrow is
        // set only when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        setTitle(R.string.screens_contact_title);

        findViewById(R.id.contactFeedbackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFeedback();
            }
        });
    }

    public final void showFeedback() {
        // The listener is bound to this activity, and the two labels come from resources, so the
        // dialog needs no text of its own.
        FeedbackDialogFragment dialog = new FeedbackDialogFragment(new ActivityFeedbackListener(this),
                getString(R.string.screens_contact_cancel), getString(R.string.screens_contact_send));
        dialog.show(getFragmentManager(), "FeedbackDialog");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow; returning true marks it handled, and any other item
        // goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // The transition must be set right after super.finish to replace the animation of this
        // closing.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
