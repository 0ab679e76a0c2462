// Stand-in for the Android support library's ArrayMap (not served by Maven Central): hands on to
// android.util.ArrayMap, which is final and so is wrapped rather than extended.
package android.support.v4.util;

import java.util.AbstractMap;
import java.util.Set;

public class ArrayMap<K, V> extends AbstractMap<K, V> {
    private final android.util.ArrayMap<K, V> mMap = new android.util.ArrayMap<>();

    @Override
    public V put(K key, V value) {
        return mMap.put(key, value);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return mMap.entrySet();
    }
}
