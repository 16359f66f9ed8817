package net.renvivex.android.anaara.service;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class AnaaraInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "AnaaraInstanceIDLS";

    /**
     * Called if the InstanceID token is updated; restarts the registration service.
     */
    @Override
    public void onTokenRefresh() {
        // This callback only starts RegistrationIntentService, so it returns at once and the work
        // runs in that service.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
