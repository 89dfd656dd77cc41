/*
 * Starts RegistrationIntentService whenever the Firebase Instance ID token is refreshed, so the
 * device registers again with the new token.
 */
package com.daldatix.app.notification;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        startService(new Intent(this, RegistrationIntentService.class));
    }
}
