/*
 * True when both are null or are the same object; otherwise it decides by a.equals(b).
 */
package pedicure.galeria;

/** Null-safe equality. */
public final class EqualityUtils {

    private EqualityUtils() {
    }

    public static boolean areEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
