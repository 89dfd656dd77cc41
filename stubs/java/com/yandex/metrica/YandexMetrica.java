package com.yandex.metrica;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Yandex AppMetrica SDK (an outside analytics service): events go to the log.
 */
public class YandexMetrica {

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        Log.d("YandexMetrica", eventName + " " + attributes);
    }
}
