/*
 * Screen that shows a list for one hashtag. It reads the tag from the launching intent's data URI,
 * shows it as the title, and binds a string list to the list view through a simple adapter; the
 * action bar home button navigates up.
 */
package com.beltevik.fyuse.feed;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.beltevik.fyuse.R;

import java.util.ArrayList;

public class HashTagActivity extends Activity {


    private ArrayList<String> messagesWithTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.hashtagactivity);

        this.getActionBar().setHomeButtonEnabled(true);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);




        messagesWithTag = new ArrayList<String>();

        AListView messagesListView = (AListView) findViewById(R.id.messagesWithTag);

        Uri fyuseDataUri = getIntent().getData();

        String tag = fyuseDataUri.toString().split("/")[3];
        this.setTitle(tag);




        ArrayAdapter<String> messagesListAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                        messagesWithTag);
        messagesListView.setAdapter(messagesListAdapter);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }



}
