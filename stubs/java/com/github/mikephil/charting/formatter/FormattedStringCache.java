package com.github.mikephil.charting.formatter;

import java.text.Format;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for MPAndroidChart 3.0.0-beta (a chart renderer not served here): formatted texts kept by key.
 */
public class FormattedStringCache {

    public static class Generic<K, V> {

        private final Format format;
        private final Map<K, String> cache = new HashMap<>();

        public Generic(Format format) {
            this.format = format;
        }

        public String getFormattedValue(V value, K key) {
            String text = cache.get(key);
            if (text == null) {
                text = format.format(value);
                cache.put(key, text);
            }
            return text;
        }
    }
}
