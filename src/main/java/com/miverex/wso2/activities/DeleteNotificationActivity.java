/*
 * Fetches the user's sent notifications, shows them in a list, and on a tap asks for confirmation
 * before asking the server to delete that entry. onCreate sets up the toolbar and the click
 * listener, then starts loadFeeds. The adapter that loadFeeds builds from the response's "data"
 * array is what deleteFeed later reads the tapped entry's id from and removes the row from. Each
 * request shows its own spinner from showProgress and dismisses it first thing in both callbacks.
 * Any failure shows the same API error alert.
 */
package com.miverex.wso2.activities;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.miverex.wso2.R;
import com.miverex.wso2.adapters.MyNotificationAdapter;
import com.miverex.wso2.api.APIClient;
import com.miverex.wso2.models.Feed;
import com.miverex.wso2.uitls.DialogManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the notifications the user sent and deletes the one tapped after a confirmation. Both
 * requests use the login token from the "token" extra.
 */
public class DeleteNotificationActivity extends AppCompatActivity {

    /**
     * Has no adapter until the feed list loads, so there are no rows to tap before then.
     */
    private ListView mListView;
    /**
     * Null until the first successful load; deleteFeed can rely on it because rows only exist once
     * it is set.
     */
    private MyNotificationAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_notification);

        Toolbar toolbar = (Toolbar) findViewById(R.id.delete_notification_tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.title_delete_notification);

        mListView = (ListView) findViewById(R.id.delete_notification_list);
        // position is final so the dialog callback can still pass it to deleteFeed after the user
        // confirms.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                DialogManager.showMessage(getString(R.string.title_delete_notification),
                        getString(R.string.confirm_delete_notification),
                        getString(R.string.delete), getString(R.string.cancel),
                        DeleteNotificationActivity.this, true,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button deletes; the negative listener is null,
                                // so cancelling just closes the dialog.
                                deleteFeed(position);
                            }
                        }, null);
            }
        });

        // Runs once per creation, so a recreated activity fetches the list again.
        loadFeeds();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Each call builds and shows a new spinner and returns it, so the request's callback can
     * dismiss that same one.
     */
    private ACProgressFlower showProgress() {
        ACProgressFlower dialog = new ACProgressFlower.Builder(this)
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .text("")
                .fadeColor(Color.DKGRAY).build();
        dialog.show();
        return dialog;
    }

    private void loadFeeds() {
        final ACProgressFlower dialog = showProgress();
        APIClient.listFeed(getIntent().getStringExtra("token"), new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                try {
                    // A missing or non-array "data" throws JSONException here, which leaves the
                    // list without an adapter and shows the error alert instead.
                    mAdapter = new MyNotificationAdapter((ArrayList<Feed>) Feed.FeedsWithJSONArray(response.getJSONArray("data")),
                            DeleteNotificationActivity.this, mListView);
                    mListView.setAdapter(mAdapter);
                } catch (JSONException e) {
                    DialogManager.showErrorAlerter(R.string.alert_title_api_error, R.string.alert_message_api_error, DeleteNotificationActivity.this);
                }
            }

            @Override
            public void onError(ANError anError) {
                dialog.dismiss();
                DialogManager.showErrorAlerter(R.string.alert_title_api_error, R.string.alert_message_api_error, DeleteNotificationActivity.this);
            }
        });
    }

    /**
     * The row goes only once the server confirms the delete; on any error it stays.
     */
    private void deleteFeed(final int position) {
        final ACProgressFlower dialog = showProgress();
        APIClient.deleteFeed(getIntent().getStringExtra("token"), mAdapter.getItem(position).getId(), new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                // A missing or false "success" counts as a failure even though the request itself
                // completed.
                if (response.optBoolean("success")) {
                    mAdapter.remove(position);
                    // Needed so the ListView redraws without the removed row.
                    mAdapter.notifyDataSetChanged();
                } else {
                    DialogManager.showErrorAlerter(R.string.alert_title_api_error, R.string.alert_message_api_error, DeleteNotificationActivity.this);
                }
            }

            @Override
            public void onError(ANError anError) {
                dialog.dismiss();
                DialogManager.showErrorAlerter(R.string.alert_title_api_error, R.string.alert_message_api_error, DeleteNotificationActivity.this);
            }
        });
    }
}
