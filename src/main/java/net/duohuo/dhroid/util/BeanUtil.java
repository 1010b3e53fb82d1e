/*
 * Reflection helpers that read a dotted chain of fields, private or inherited, from an object, or
 * call a named public no-argument method, turning lookup and access failures into null.
 */
package net.duohuo.dhroid.util;

import android.util.Log;

import java.lang.reflect.Field;

public class BeanUtil {

    /**
     * 按 "a.b.c" 逐级取字段(含父类字段); 中间为 null 或没有该字段时返回 null
     */
    public static Object getField(Object bean, String path) {
        Object obj = bean;
        // Example: "user.name" reads field user of bean, then field name of that value; a null
        // user ends the walk with null.
        for (String name : path.split("\\.")) {
            if (obj == null) {
                return null;
            }
            Field field = findField(obj.getClass(), name);
            if (field == null) {
                return null;
            }
            try {
                obj = field.get(obj);
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return obj;
    }

    /**
     * 调用 public 无参方法并返回结果; 调用失败返回 null
     */
    public static Object doMethod(Object bean, String methodName) {
        try {
            // getMethod also finds inherited public methods; a null bean, a missing method or a
            // method that throws all land in the catch, are logged and yield null.
            return bean.getClass().getMethod(methodName).invoke(bean);
        } catch (Exception e) {
            Log.w("BeanUtil", methodName + ": " + e);
            return null;
        }
    }

    private static Field findField(Class<?> clazz, String name) {
        // Walks from the class up through its superclasses, so a field declared lower down shadows
        // one of the same name higher up; setAccessible lets private fields be read.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // 继续在父类中查找
            }
        }
        return null;
    }
}
