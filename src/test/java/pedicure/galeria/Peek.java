/*
 * Reads instance fields and writes static fields by reflection, so a test can look inside the app
 * or force its state; a missing or inaccessible field becomes an AssertionError, which fails the
 * test without checked exceptions.
 */
package pedicure.galeria;

import java.lang.reflect.Field;

/** Reads and sets the app's private fields, where a test stands in for the device or looks inside. */
final class Peek {

    private Peek() {
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        // getDeclaredField searches only the given class and not its superclasses, so get finds
        // only fields declared on the owner's own runtime class.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) {
        try {
            return (T) field(owner.getClass(), name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setStatic(Class<?> cls, String name, Object value) {
        try {
            field(cls, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
