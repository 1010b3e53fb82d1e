/*
 * Persists a subclass's public instance fields, inherited ones included, by reflection, as one
 * JSON string per field keyed by field name. load reads back only keys that exist, parsing with
 * each field's generic type so that lists keep their element type; commit rewrites every field.
 */
package net.duohuo.dhroid.util;

import android.content.SharedPreferences;

import net.duohuo.dhroid.ioc.Ioc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 子类的 public 字段保存在以类名命名的 SharedPreferences 中, 每个值存为 JSON(null 也保存)。
 * 实例由 Ioc 创建, 创建后调用 load, 修改后调用 commit 保存。
 */
public class Perference {

    private SharedPreferences getPrefs() {
        // Mode 0 is MODE_PRIVATE; the file name is the runtime subclass name, so each subclass has
        // its own store.
        return Ioc.getApplication().getSharedPreferences(getClass().getName(), 0);
    }

    public void load() {
        SharedPreferences prefs = getPrefs();
        try {
            for (Field field : getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && prefs.contains(field.getName())) {
                    // A field with no stored key keeps its initialized value; example: String
                    // token = "abc" is stored as "\"abc\"" and read back as abc.
                    field.set(this, GsonTools.fromJson(prefs.getString(field.getName(), null), field.getGenericType()));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void commit() {
        SharedPreferences.Editor editor = getPrefs().edit();
        try {
            for (Field field : getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    editor.putString(field.getName(), GsonTools.toJson(field.get(this)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // commit writes to disk synchronously before returning.
        editor.commit();
    }
}
