// Stand-in for Google Play services' analytics Tracker: sends hits to the tracking id's property.
// No analytics server is reachable, so the hits this tracker sent are kept, each with its tracking
// id ("&tid"), and getSentHits() reads them (the stand-in's inspection point).
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private final List<Map<String, String>> sent = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        // Only the tracking id is added here, while the library's tracker also merges in every
        // field set on it.
        hit.put("&tid", trackingId);
        sent.add(hit);
    }

    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(sent);
    }
}
