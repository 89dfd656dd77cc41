/*
 * Handles an incoming push message: it asks the server for the article feed, appends the returned
 * articles to the local ArticlesTable, and posts a notification that opens the stored list.
 * onMessageReceived reads an optional article id from the message data and the saved tokens and
 * user id. It then opens the writable database into a field and queues syncArticles' POST on the
 * app's shared Volley queue. The response listener runs later. It inserts rows through that same
 * field and calls showNotification, which uses loadStoredArticles to read every stored article
 * back and pack them into the click intent.
 */
package com.daldatix.app.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.daldatix.app.AppController;
import com.daldatix.app.AppDatabaseHelper;
import com.daldatix.app.R;
import com.daldatix.app.model.FeedArticle;
import com.daldatix.app.ui.FeedArticleItemActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final String logTag = "myLogs";
    /**
     * Kept across messages handled by this instance. When a message has no usable id_article, the
     * previous value, or 0 at first, is sent again.
     */
    private int articleId = 0;
    /**
     * Title and content of the last entry in the most recent non-empty response, passed to
     * showNotification.
     */
    private String latestTitle;
    private String latestContent;
    private AppDatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private ContentValues values;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String,String> data = remoteMessage.getData();
        if (data.containsKey("id_article")){
            String id = data.get("id_article");
            if (!TextUtils.isEmpty(id)){
                // A non-numeric id makes parseInt throw NumberFormatException, which ends this
                // call before the database is opened or any request is queued.
                articleId = Integer.parseInt(id);
            }
        }

        dbHelper = AppDatabaseHelper.getInstance(this);
        // Kept in a field because the response listener and loadStoredArticles run after this
        // method returns, and both use it.
        database = dbHelper.getWritableDatabase();
        values = new ContentValues();

        // Missing preferences come back as empty strings and are sent as they are.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
        String fcmToken = prefs.getString(getString(R.string.pref_fcm_token),"");
        String uid = prefs.getString(getString(R.string.pref_user_uuid),"");
        String pushyToken = prefs.getString(getString(R.string.pref_pushy_token),"");

        // Returns as soon as the request is queued. The feed is processed later in the response
        // listener.
        syncArticles(pushyToken, fcmToken, uid, articleId);

    }

    private void syncArticles(final String token, final String fcmToken, final String uuid, final int articleId) {
        Log.d(logTag, "When Push receive token present: " + !TextUtils.isEmpty(token));
        Log.d(logTag, "When Push receive quote id: " + articleId);
        String urlArticles = "https://" + getString(R.string.url_for_push) + "/app/feed/get";
        StringRequest strReq = new StringRequest(Request.Method.POST, urlArticles, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing or non-array "data" key throws here, so nothing is stored and no
                    // notification is shown.
                    JSONArray datas = jObj.getJSONArray("data");

                    for (int i = 0; i < datas.length(); i++) {
                        JSONObject j = datas.getJSONObject(i);
                        int id = j.getInt("id");
                        // A missing key makes getInt or getString throw and ends the loop. Rows
                        // already inserted stay, and no notification is shown.
                        String title = j.getString("title");
                        String content = j.getString("content");

                        // Overwritten on each pass, so after the loop they hold the last entry in
                        // server order.
                        latestTitle = title;
                        latestContent = content;

                        ContentValues values = new ContentValues();
                        values.put("id_article", id);
                        values.put("title", title);
                        values.put("content", content);
                        // Each entry is appended as a new row. Nothing here checks for an existing
                        // id_article.
                        database.insert("ArticlesTable", null, values);
                    }
                    // With an empty "data" array, both fields keep their previous values, and the
                    // notification is shown again. On first use they are null and none is shown.
                    if (latestContent != null) showNotification(latestTitle, latestContent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, "Login Error: " + error.getMessage());
                Log.e(logTag, "Login Error: " + error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("fcm_token", fcmToken);
                params.put("uuid", uuid);
                params.put("id_article", String.valueOf(articleId));
                params.put("app_version_code", String.valueOf(3));

                return params;
            }
        };
        // The timeout is 100000 ms with one retry. Volley adds timeout times the multiplier on
        // each retry, so with 1.0 the retry waits up to 200000 ms.
        strReq.setRetryPolicy(new DefaultRetryPolicy(100000, 1, 1.0f));

        // Not cached, so every push fetches fresh data.
        strReq.setShouldCache(false);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_parse_articles");

    }

    private void showNotification(String title, String text) {
        // Records the push through the app controller's tracker and through Yandex Metrica before
        // the notification is built.
        AppController.getInstance().trackEvent("Push","Push Sent", "Push Sent");
        Map<String, Object> settingsParams = new HashMap<>();
        settingsParams.put("category", "push");
        YandexMetrica.reportEvent("push_sent", settingsParams);

        Intent resultIntent = new Intent(this, FeedArticleItemActivity.class);
        // The whole stored table goes into the intent, rows with the largest _id first, and
        // position 0 points at that first row.
        ArrayList<FeedArticle> items = loadStoredArticles();
        Bundle bundle = new Bundle();
        bundle.putSerializable("list", items);
        resultIntent.putExtra("extra", bundle);
        resultIntent.putExtra("notification","click");
        resultIntent.putExtra("position", 0);

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        text = Html.fromHtml(text).toString();
        if (text.length() > 50){
            text = text.substring(0,50) + "...";
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(title)
                .setLights(Color.RED, 1000, 1000)
                .setVibrate(new long[]{0, 400, 250, 400})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        else
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        mNotificationManager.notify(1, notificationBuilder.build());

    }

    private ArrayList<FeedArticle> loadStoredArticles() {
        ArrayList<FeedArticle> data = new ArrayList<>();
        // Sorted by _id descending, so rows with the largest _id come first.
        String selectQuery = "SELECT * FROM ArticlesTable ORDER BY _id DESC";
        Cursor c = database.rawQuery(selectQuery, null);
        // With an empty table, moveToFirst returns false, the loop is skipped, and an empty list
        // is returned.
        if (c.moveToFirst()) {
            do {
                int id = c.getInt(c.getColumnIndex("id_article"));
                String title = c.getString(c.getColumnIndex("title"));
                String content = c.getString(c.getColumnIndex("content"));
                FeedArticle article = new FeedArticle();
                article.setId(id);
                article.setTitle(title);
                article.setContent(content);
                data.add(article);
            } while (c.moveToNext());
        }
        c.close();
        return data;
    }

}
