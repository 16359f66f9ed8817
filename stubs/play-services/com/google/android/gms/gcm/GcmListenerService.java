// Stand-in for Google Play services' GcmListenerService: the service the system starts to hand a
// push message to the app. A message arrives as the start intent's extras, with the sender under
// "from"; as on a device, onMessageReceived runs on a background thread, then the service stops.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Called on a background thread with the message's data (the extras without "from").
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, final int startId) {
        final Bundle data = (intent != null && intent.getExtras() != null) ? new Bundle(intent.getExtras()) : new Bundle();
        final String from = data.getString("from");
        data.remove("from");
        // Every start is handed to onMessageReceived; the library first reads message_type and
        // routes deleted-message and send events to other callbacks.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(from, data);
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
