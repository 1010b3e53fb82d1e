/*
 * Wraps one shared default Gson instance, which Gson allows several threads to use at once, for
 * converting objects to and from JSON.
 */
package net.duohuo.dhroid.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GsonTools {

    private static final Gson gson = new Gson();

    /**
     * null 字段不输出
     */
    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
