package com.browserstack.utils;

import java.lang.reflect.Field;

/**
 * Reads private fields of host library objects (Cucumber's hook definitions) by name.
 */
public class ReflectionUtils {

    /** The value of a field declared by the object's own class. */
    public static Object getDeclaredField(String fieldName, Object target) throws NoSuchFieldException, IllegalAccessException {
        Field field = target.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(target);
    }

    /** The value of a field declared by a superclass of the object's class, the nearest one first. */
    public static Object getFieldFromSuperClass(String fieldName, Object target) throws NoSuchFieldException, IllegalAccessException {
        for (Class<?> type = target.getClass().getSuperclass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException notHere) {
                // look further up
            }
        }
        throw new NoSuchFieldException(fieldName + " in the superclasses of " + target.getClass().getName());
    }
}
