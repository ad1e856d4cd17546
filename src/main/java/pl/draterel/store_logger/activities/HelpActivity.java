/*
 * Shows one help page: the asset named by the "file" extra is read whole into a string, parsed as
 * HTML and set on a text view, under the "title" extra as the screen title. The up arrow closes
 * the screen through finish, which plays the slide-out animation.
 */
package pl.draterel.store_logger.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import pl.draterel.store_logger.R;

/**
 * Shows one help page: the HTML asset named by the extra "file", under the title from the extra
 * "title".
 */
public class HelpActivity extends AppCompatActivity {

    public TextView helpText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        setTitle(getIntent().getStringExtra("title"));

        helpText = (TextView) findViewById(R.id.helpText);
        // fromHtml turns the markup into styled text, so the asset is written as HTML, not plain
        // text.
        helpText.setText(Html.fromHtml(readAsset(getIntent().getStringExtra("file"))));
    }

    /**
     * The asset's text as UTF-8; a missing asset gives an empty page.
     */
    public final String readAsset(String file) {
        try {
            InputStream in = getAssets().open(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The asset is copied in 4096-byte chunks into memory; read returns -1 at the end,
            // which ends the loop.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            // Decoding once over all the bytes keeps a UTF-8 character whole even when it was
            // split between two reads.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
