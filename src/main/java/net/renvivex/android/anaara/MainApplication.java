/*
 * Gives out one analytics Tracker per TrackerName. Each tracker is created on first request from
 * the tracking id in resources and reused afterwards.
 */
package net.renvivex.android.anaara;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Holds the analytics trackers. The map is static because callers may ask a new instance of this
 * class for a tracker, and must still get the one already made.
 */
public class MainApplication extends Application {

    public enum TrackerName {
        APP_TRACKER // Tracker used only in this app.
    }

    /**
     * Static, so every instance of the class shares it; getTracker guards it with its own monitor.
     */
    private static final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    public Tracker getTracker(Context context, TrackerName trackerId) {
        // Holding the lock makes the check and the insert a single step, so two threads asking at
        // once cannot each create a tracker.
        synchronized (mTrackers) {
            if (!mTrackers.containsKey(trackerId)) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
                Tracker tracker = analytics.newTracker(context.getString(R.string.ga_trackingId));
                mTrackers.put(trackerId, tracker);
            }
            return mTrackers.get(trackerId);
        }
    }
}
