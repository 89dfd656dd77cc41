/*
 * Launch screen that records a tap on a notification and moves on to MainActivity only when a
 * network connection is active. The incoming push extra becomes a status of yes_push or no_push
 * that is passed on under the same extra name; without a connection a no-internet panel with a
 * retry button replaces the progress bar, and retry repeats the same check.
 */
package com.daldatix.app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.daldatix.app.AppController;
import com.daldatix.app.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class SplashScreen extends AppCompatActivity {

    private FirebaseAnalytics analytics;
    private LinearLayout noInternetLayout;
    private Button repeatButton;
    private ProgressBar progressBar;
    /**
     * Stays no_push unless the launching intent carries a push extra equal to click.
     */
    String pushStatus = "no_push";

    /**
     * False when there is no active network at all, since getActiveNetworkInfo then returns null,
     * or when the active one is not connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        analytics = FirebaseAnalytics.getInstance(this);
        // Get information about the push
        Intent intent = getIntent();
        // Extras are checked for null first, because getExtras returns null when the intent
        // carries none.
        if (getIntent().getExtras() != null && intent.getExtras().containsKey("push")) {
            if (intent.getExtras().containsKey("push"))
                if (intent.getStringExtra("push").equals("click")) {
                    pushStatus = "yes_push";
                    // Send information in the analytics about the click on the push
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "push");
                    analytics.logEvent("push_open", params);
                    AppController.getInstance().trackEvent("Push", "Push click", "Push click");
                }
        }

        noInternetLayout = (LinearLayout) findViewById(R.id.linNoInternet);
        repeatButton = (Button) findViewById(R.id.btnRepeat);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        if (isNetworkConnected()) {
            Intent intentMain = new Intent(SplashScreen.this, MainActivity.class);
            intentMain.putExtra("push", pushStatus);
            startActivity(intentMain);
            // finish removes the splash screen, so Back from MainActivity does not return to it.
            finish();
        } else {
            noInternetLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While still offline the click does nothing and the no-internet panel stays
                // shown.
                if (isNetworkConnected()) {
                    Intent intentMain = new Intent(SplashScreen.this, MainActivity.class);
                    intentMain.putExtra("push", pushStatus);
                    startActivity(intentMain);
                    finish();
                }
            }
        });

    }
}
