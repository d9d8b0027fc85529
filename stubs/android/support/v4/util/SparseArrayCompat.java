// Stand-in for the Android support library (support-v4 SparseArrayCompat): a framework
// android.util.SparseArray under the names the app calls. Not the real library.
package android.support.v4.util;

import android.util.SparseArray;

public class SparseArrayCompat<E> {

    private final SparseArray<E> array = new SparseArray<E>();

    public E get(int key, E valueIfKeyNotFound) {
        return array.get(key, valueIfKeyNotFound);
    }

    public E get(int key) {
        return array.get(key);
    }

    public void put(int key, E value) {
        array.put(key, value);
    }

    public void delete(int key) {
        array.delete(key);
    }

    public int size() {
        return array.size();
    }
}
