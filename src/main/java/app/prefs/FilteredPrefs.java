/*
 * Takes a snapshot of a SharedPreferences store as a new map, optionally limited to a set of keys,
 * in the store's iteration order.
 */
package app.prefs;

import android.content.SharedPreferences;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class FilteredPrefs {
    private final SharedPreferences prefs;
    private final Set keys;

    public FilteredPrefs(SharedPreferences prefs, Set keys) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        this.prefs = prefs;
        this.keys = keys;
    }

    // Keeps only the requested keys (all keys when none are given); set values become lists
    public final Map snapshot() {
        Map all = prefs.getAll();
        Intrinsics.checkNotNullExpressionValue(all, "prefs.all");
        Map filtered = new LinkedHashMap();
        for (Map.Entry entry : (Set<Map.Entry>) all.entrySet()) {
            String k = (String) entry.getKey();
            Set set = keys;
            // A null key set means no filter; an empty set keeps nothing.
            if (set != null ? set.contains(k) : true) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        // Sized with mapCapacity so the second copy fits without rehashing.
        Map result = new LinkedHashMap(MapsKt.mapCapacity(filtered.size()));
        for (Map.Entry entry : (Set<Map.Entry>) filtered.entrySet()) {
            Object k = entry.getKey();
            Object v = entry.getValue();
            // String sets are copied into lists, so the snapshot does not hand out the store's set
            // instances.
            if (v instanceof Set) v = CollectionsKt.toList((Iterable) v);
            result.put(k, v);
        }
        return result;
    }
}
