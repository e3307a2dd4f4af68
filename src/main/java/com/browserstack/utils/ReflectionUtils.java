package com.browserstack.utils;

import java.lang.reflect.Field;

/**
 * Reads private fields of a host library's objects by name (fields the library offers no getter
 * for). A field that is not there throws, so callers fall back when the library changes.
 */
public class ReflectionUtils {

    /** The value of the field declared by the object's own class. */
    public static Object getDeclaredField(String fieldName, Object target) throws NoSuchFieldException, IllegalAccessException {
        return read(target.getClass(), fieldName, target);
    }

    /** The value of the field declared by the direct superclass of the object's class. */
    public static Object getFieldFromSuperClass(String fieldName, Object target) throws NoSuchFieldException, IllegalAccessException {
        return read(target.getClass().getSuperclass(), fieldName, target);
    }

    private static Object read(Class<?> declaringClass, String fieldName, Object target) throws NoSuchFieldException, IllegalAccessException {
        Field field = declaringClass.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(target);
    }
}
