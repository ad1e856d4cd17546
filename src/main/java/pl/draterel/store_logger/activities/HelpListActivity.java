/*
 * Lists the help page titles from a string array resource; tapping a row opens HelpActivity with
 * that row's title and the file name at the same index of a second array. The two arrays are
 * paired only by position, so they must keep the same order and length.
 */
package pl.draterel.store_logger.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import pl.draterel.store_logger.R;

/**
 * List of the instruction pages, one per screen; a row opens its page in HelpActivity.
 */
public class HelpListActivity extends AppCompatActivity {

    public ListView helpList;
    public String[] titles;
    public String[] files;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_list);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        setTitle(R.string.screens_help_title);

        titles = getResources().getStringArray(R.array.screens_help_titles);
        // files[i] belongs to titles[i]; a files array shorter than titles would throw on a tap of
        // the last rows.
        files = getResources().getStringArray(R.array.screens_help_files);
        helpList = (ListView) findViewById(R.id.helpList);
        // Each title fills one simple_list_item_1 row, so the clicked position equals the array
        // index used below.
        helpList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        helpList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(HelpListActivity.this, HelpActivity.class);
                // HelpActivity reads its extras under exactly these keys, "title" and "file".
                intent.putExtra("title", titles[position]);
                intent.putExtra("file", files[position]);
                startActivity(intent);
            }
        });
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
        // Set right after super.finish, this replaces the default close animation with the
        // left_in/right_out slide.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
