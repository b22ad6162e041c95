/*
 * Stateless map helpers: ordering a copy by ascending value, collecting every key for a given
 * value, and reading a string map from a file of JSON lines.
 */
package util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapUtil {
    /**
     * Null in gives null; otherwise the result is a new LinkedHashMap in sorted order, so {a=3,
     * b=1} comes back as {b=1, a=3}.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortMap(Map<K, V> map) {
        if (map == null) {
            return null;
        }

        List<Map.Entry<K, V>> list =
                new ArrayList<>(map.size());

        list.addAll(map.entrySet());

        // The sort is stable, so equal values keep the input map's iteration order; a null value
        // throws NullPointerException.
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> entry1, Map.Entry<K, V> entry2) {
                return entry1.getValue().compareTo(entry2.getValue());
            }
        });

        Map<K, V> result = new LinkedHashMap<>();

        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * Gives null, not an empty list, when nothing matches; once matching, a null value in the map
     * throws NullPointerException.
     */
    public static <K, V> List<K> getAllKeysForValue(Map<K, V> otherMap, V value) {
        List<K> list;

        if (otherMap.containsValue(value)) {
            list = new ArrayList<>();
            for (Map.Entry<K, V> entry : otherMap.entrySet()) {
                if (entry.getValue().equals(value)) {
                    list.add(entry.getKey());
                }
            }
        } else {
            list = null;
        }

        return list;
    }

    public static Map<String, String> createMapFromFile(String fileName) {
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            Map<String, String> readMap = new HashMap<String, String>();
            String str = reader.readLine();
            // Each line replaces readMap rather than merging, so only the last line's object is
            // returned; an empty file gives an empty map and IOException gives null.
            while (str != null) {
                readMap = new Gson().fromJson(str, new TypeToken<HashMap<String, String>>() {
                }.getType());
                str = reader.readLine();
            }
            Log.d("Lead Forms", readMap.toString());
            return readMap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
