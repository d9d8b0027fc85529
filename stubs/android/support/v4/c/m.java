// Stand-in for the Android support library (support-v4 SparseArrayCompat, ProGuard name m): a
// framework android.util.SparseArray under the names the app calls. Not the real library.
package android.support.v4.c;

import android.util.SparseArray;

public class m<E> {

    private final SparseArray<E> array = new SparseArray<E>();

    /** get(key, valueIfKeyNotFound) */
    public E a(int key, E valueIfKeyNotFound) {
        return array.get(key, valueIfKeyNotFound);
    }

    /** get */
    public E a(int key) {
        return array.get(key);
    }

    /** put */
    public void b(int key, E value) {
        array.put(key, value);
    }

    /** delete */
    public void c(int key) {
        array.delete(key);
    }

    /** size */
    public int b() {
        return array.size();
    }
}
