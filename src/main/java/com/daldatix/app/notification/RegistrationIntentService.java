/*
 * Registers the device with the push server and then fills the local ArticlesTable with the feed.
 * onHandleIntent runs on the IntentService worker thread. It reads the chosen language, the
 * Firebase token and a saved user id (creating one on first run), formats the current UTC offset,
 * and queues registerDevice. Only a successful registration response triggers loadArticles. Its
 * listener replaces the table when the chosen language differs from the one saved after the last
 * refresh. The language, dbHelper and database fields are set in onHandleIntent and read later by
 * these listeners. A completion broadcast is sent without waiting for any server answer.
 */
package com.daldatix.app.notification;

import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.daldatix.app.AppController;
import com.daldatix.app.AppDatabaseHelper;
import com.daldatix.app.R;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private final String logTag = "myLogs";

    private static final String[] defaultTopics = {"global"};
    private ProgressDialog progressDialog;
    private SQLiteDatabase database;
    private AppDatabaseHelper dbHelper;
    /**
     * Set in onHandleIntent and later compared with the saved language by the loadArticles
     * response listener.
     */
    private String language;

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    private void loadArticles(final String token, final String fcmToken, final String uuid) {
        final SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
        // Read when the request is built. The listener compares against this snapshot, not the
        // value stored when the response arrives.
        final String storedLanguage = prefs.getString(getString(R.string.pref_article_language),"");

        String urlArticles = "https://" + getString(R.string.url_for_push) + "/app/feed/get";
        StringRequest strReq = new StringRequest(Request.Method.POST, urlArticles, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing "data" array throws before the language check, so neither the
                    // table nor the preferences change.
                    JSONArray datas = jObj.getJSONArray("data");

                    //delete articles only when selected language and stored language doesn't match
                    if (!language.equals(storedLanguage)) {

                        // Opened here only if onHandleIntent did not set the field.
                        if (database == null) database = dbHelper.getWritableDatabase();
                        //Remove all data from table
                        database.delete("ArticlesTable", null, null);

                        // If parsing fails partway, the table keeps only the rows inserted so far
                        // and the language below is not saved. The next run then sees a mismatch
                        // again and rebuilds the table.
                        for (int i = 0; i < datas.length(); i++) {
                            JSONObject j = datas.getJSONObject(i);
                            int id = j.getInt("id");
                            String title = j.getString("title");
                            String content = j.getString("content");

                            Log.d(logTag, "id article: " + id);
                            ContentValues values = new ContentValues();
                            values.put("id_article", id);
                            values.put("title", title);
                            values.put("content", content);
                            database.insert("ArticlesTable", null, values);
                        }
                        //Save current language value to sharedPreferences
                        SharedPreferences.Editor editor = prefs.edit();
                        // Written only after every row has been inserted. The flag and language
                        // record which language the current table holds.
                        editor.putBoolean(getString(R.string.pref_is_article_load), true);
                        editor.putString(getString(R.string.pref_article_language), language);
                        editor.apply();


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("RegIntentService", "Login Error: " + error.getMessage());
                Log.e("RegIntentService", "Login Error: " + error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Same fields as the push-triggered feed request except id_article, so no specific
                // article id is sent.
                params.put("token", token);
                params.put("fcm_token", fcmToken);
                params.put("uuid", uuid);
                params.put("app_version_code", String.valueOf(3));

                return params;
            }
        };

        strReq.setShouldCache(false);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "MainActivity");

    }

    private void registerDevice(final String fcmToken, final String time, final String language, final String uuid, final String packageName, final String token) {
        String urlRegistration = "https://" + getString(R.string.url_for_push) + "/app/user/registration";
        StringRequest strReq = new StringRequest(Request.Method.POST, urlRegistration, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(logTag, "Response FCM: " + response);

                // Articles are requested only after the server answers the registration. On a
                // registration error nothing is fetched and the stored table stays as it is.
                loadArticles(token, fcmToken, uuid);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // time_user carries the UTC offset string built in onHandleIntent, such as
                // "05:45:00".
                params.put("token", token);
                params.put("fcm_token", fcmToken);
                params.put("time_user", time);
                params.put("language", language);
                params.put("uuid", uuid);
                params.put("appname", packageName);
                params.put("app_version_code", String.valueOf(3));

                return params;
            }
        };
        strReq.setShouldCache(false);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_register");
    }

    /**
     * This method is invoked when the code in the service has been run with an
     * intent that was sent through {@link android.content.Context#startService(Intent)}.
     *
     * @param intent The data which was supplied when the service was started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        try {
            dbHelper = AppDatabaseHelper.getInstance(this);
            database = dbHelper.getWritableDatabase();
            progressDialog = new ProgressDialog(this);

            // Falls back to the default-language resource when no language has been picked.
            language = sharedPreferences.getString("pref_language", getString(R.string.pref_default_language));
            // getToken can return null before a token has been generated. The value is saved and
            // sent as it is.
            String fcmToken = FirebaseInstanceId.getInstance().getToken();
            Log.i("RegIntentService", "FCM Registration Token present: " + !TextUtils.isEmpty(fcmToken));

            int hrs, min, sec;
            // getOffset returns milliseconds, including daylight saving at this instant. Dividing
            // by 1000 gives seconds.
            int offset = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
            // For negative offsets every part is negative, so the sign is written once before
            // the parts. For example, -3:30 is -12600 s, which formats as "-03:30:00".
            hrs = offset / 3600;
            min = (offset % 3600) / 60;
            sec = offset % 60;
            // For +5:45 the offset is 20700 s, giving hrs 5, min 2700 / 60 = 45 and sec 0. That
            // formats as "05:45:00", with no plus sign for positive offsets.
            String time = String.format("%s%02d:%02d:%02d", offset < 0 ? "-" : "", Math.abs(hrs), Math.abs(min), Math.abs(sec));

            String packageName = getApplicationContext().getPackageName();

            SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);

            String uuid = prefs.getString(getString(R.string.pref_user_uuid), "");
            String token = prefs.getString(getString(R.string.pref_pushy_token), "");

            // Created only when none is stored, then saved, so later registrations and feed
            // requests reuse the same id.
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();

                prefs.edit().putString(getString(R.string.pref_user_uuid), uuid).apply();
            }

            Log.d(logTag, "FCM Token present: " + !TextUtils.isEmpty(fcmToken));
            Log.d(logTag, "FCM time: " + time);
            Log.d(logTag, "FCM language: " + language);
            Log.d(logTag, "FCM uuid: " + uuid);
            Log.d(logTag, "FCM package: " + packageName);
            Log.d(logTag, "FCM pushy_token present: " + !TextUtils.isEmpty(token));
            // Saved so the push handler can send the same token with its feed requests.
            prefs.edit().putString(getString(R.string.pref_fcm_token), fcmToken).apply();

            // Queues the request and returns at once. The response listener later calls
            // loadArticles.
            registerDevice(fcmToken, time, language, uuid, packageName, token);

            // Set as soon as the request is queued, not when the server answers. Only an exception
            // above records false.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } catch (Exception e) {
            Log.d("RegIntentService", "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        // Notify that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // Sent after both the normal and the exception path, without waiting for the server.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

}
