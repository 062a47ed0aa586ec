/*
 * A single test used as a walk-through rather than a check: it has no assertions, so it fails only
 * when a step throws or an await times out. Each stage is printed to standard output.
 */
package com.miverex.wso2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.miverex.wso2.activities.HomeActivity;
import com.miverex.wso2.activities.LaunchActivity;
import com.miverex.wso2.models.Feed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): Robolectric plays the device, TestSupport the browser. Launches the
 * app, signs in against the stand-ins and prints the screen reached and the feed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        TestSupport.startServers();
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The screen Launch started right after fresh servers; only its short class name is
        // printed.
        Intent login = shadowOf(launch).getNextStartedActivity();
        System.out.println("Launched: " + login.getComponent().getShortClassName());

        Intent home = TestSupport.signIn();
        // Home is built from the exact intent signIn returned, so it gets the same PIN extra as a
        // real sign-in.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        System.out.println("Screen: " + activity.getClass().getSimpleName());

        ListView list = activity.findViewById(R.id.feedListView);
        // The feed arrives on another thread, so the adapter is set later; await keeps running the
        // main looper until it is.
        TestSupport.await(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        System.out.println("Feed (" + adapter.getCount() + "):");
        for (int i = 0; i < adapter.getCount(); i++) {
            // Assumes the feed list's adapter holds Feed objects; any other item type throws
            // ClassCastException.
            Feed feed = (Feed) adapter.getItem(i);
            System.out.println("  " + feed.getTitle() + " - " + feed.getMessage());
        }
    }
}
