/*
 * Shows a two-row settings list for the passcode lock: row 0 turns the lock on or off, and row 1
 * changes the passcode, which is enabled only while the lock is on. The cached isLock flag drives
 * both the row labels built by the adapter and the open mode the click listener passes to
 * PasscodeLock. Each time the page returns, onResume closes it if no account is signed in;
 * otherwise it re-reads the stored lock status and redraws the rows when that status differs from
 * the cache.
 */
package com.galdador.remotefiles.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.cloudbaselib.activity.PasscodeBaseActivity;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;

public class PasscodeSetting extends PasscodeBaseActivity {

    //===========================================================================
    // Local variables
    //===========================================================================

    private ListView mListView;

    /**
     * Cached lock status read by the adapter and the click listener. It starts false, so a page
     * opened with the lock already on is corrected by the first onResume, which sees the mismatch
     * and refreshes.
     */
    private boolean isLock = false;

    //===========================================================================
    // List item position
    //===========================================================================

    private final int  POS_TURN_PASSCODE = 0;

    private final int  POS_CHANGE_PASSCODE = 1;

    /**
     * A row count, not a row: getCount returns it, so positions run 0 and 1, and the bounds checks
     * in getView and the click listener compare against it.
     */
    private final int  POS_ITEM_LAST = 2;

    //===========================================================================
    // List item adapter
    //===========================================================================

    private class ListItemAdapter extends BaseAdapter{

        /**
         * Built when the adapter is constructed in onCreate, once the activity has a context, and
         * reused for every row.
         */
        private final LayoutInflater mInflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            );

        @Override
        public int getCount(){
            return POS_ITEM_LAST;
        }

        @Override
        public Object getItem(int position){
            return null;
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View rootView = convertView;

            if(position < POS_ITEM_LAST){

                if(rootView == null) {
                    rootView = mInflater.inflate(R.layout.controlpanel_item, null);
                }

                TextView nameText = (TextView) rootView.findViewById(R.id.text_name);
                TextView descriptionText = (TextView) rootView.findViewById(R.id.text_description);
                ImageView checkboxImage = (ImageView) rootView.findViewById(R.id.img_check_box);
                ImageView progressImage = (ImageView) rootView.findViewById(R.id.progress_waiting);

                // Each optional part of the shared control-panel row is hidden and the row is
                // re-enabled on every bind, because a recycled view may still carry the state set
                // for the other position.
                descriptionText.setVisibility(View.GONE);
                checkboxImage.setVisibility(View.GONE);
                progressImage.setVisibility(View.GONE);
                rootView.setEnabled(true);

                switch(position) {
                    case POS_TURN_PASSCODE:
                        // With the lock off the row offers to turn it on; with the lock on, to
                        // turn it off.
                        nameText.setText( !isLock ? R.string.settings_passcode_turn_passcode_on : R.string.settings_passcode_turn_passcode_off);
                        break;

                    case POS_CHANGE_PASSCODE:
                        nameText.setText(R.string.settings_passcode_change_passcode);
                        // Greyed out while the lock is off, matching the click listener, which
                        // ignores this row in that state.
                        rootView.setEnabled(isLock);
                        break;
                }

            }

            return rootView;
        }

    }

    //===========================================================================
    // Override Activity
    //===========================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.passcode_setting);

        mListView = (ListView) findViewById(R.id.listview);
        mListView.setAdapter(new ListItemAdapter());
        mListView.setOnItemClickListener(mItemClickListener);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.settings_passcode_title);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //================================================================
        // If user not sign-in, close this page
        //================================================================
        if (!Sys.isSignedInAcerCloud(this)) {
            finish();
        }
        //================================================================
        // Refresh list if status changed.
        //================================================================
        else if (isLock != Sys.isPasscodeLockEnable(this)) {
            // Marks the rows for redraw and updates the cache the adapter reads, so the labels and
            // the change row's enabled state follow the stored status.
            mListView.invalidateViews();
            isLock = Sys.isPasscodeLockEnable(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
               // The action-bar up arrow behaves like back; the event is still passed on to the
               // superclass.
               onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //===========================================================================
    // Listner
    //===========================================================================

    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent;


            // Accepts only the two real rows and skips the change row while the lock is off; for
            // example, tapping position 1 with isLock false starts nothing.
            if(position < POS_ITEM_LAST && !(position == POS_CHANGE_PASSCODE && !isLock)) {

                intent = new Intent(PasscodeSetting.this, PasscodeLock.class);

                switch (position) {
                    case POS_TURN_PASSCODE:
                        // Open mode 1 when the lock is off (turn on) and 2 when it is on (turn
                        // off); the change row uses 3.
                        intent.putExtra("open_mode", !isLock ? 1 : 2);
                        break;

                    case POS_CHANGE_PASSCODE:
                        intent.putExtra("open_mode", 3);
                        break;
                }

                /** Launch PasscodeLock with the chosen open mode. */
                startPasscodeLockActivity(intent);
            }

        }
    };

}
