/*
 * Stores objects in SQLite by reflection. init must run first to build the open helper. After
 * that, replace derives a table name and columns from the object's class, creates the table once
 * per process and writes the field values with insert-or-replace. On a version upgrade the helper
 * drops all tables except Android and SQLite internal ones. The created-table set lives only in
 * memory, so the next replace builds the table again from the current fields.
 */
package net.duohuo.dhroid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.duohuo.dhroid.db.ann.Entity;
import net.duohuo.dhroid.db.ann.NoColumn;
import net.duohuo.dhroid.ioc.Ioc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 实体数据库(Ioc单例)。表在第一次写入时按实体的字段建立(静态字段和 @NoColumn 除外);
 * 有 id 字段的实体以 id 为主键。数据库版本升高时删除旧表, 之后按新字段重建。
 */
public class DhDB {

    private SQLiteOpenHelper helper;
    /**
     * Table names already created in this process, so replace sends the CREATE statement only on
     * the first write for each table.
     */
    private final Set<String> tables = new HashSet<String>();

    public void init(String name, int version) {
        // Needs Ioc.initApplication to have run, because the context comes from
        // Ioc.getApplication.
        helper = new SQLiteOpenHelper(Ioc.getApplication(), name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                List<String> names = new ArrayList<String>();
                // The query excludes names starting with android, and the loop skips names
                // starting with sqlite_. All names are gathered and the cursor closed before any
                // DROP runs.
                Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ?",
                        new String[]{"table", "android%"});
                while (c.moveToNext()) {
                    names.add(c.getString(0));
                }
                c.close();
                for (String table : names) {
                    if (!table.startsWith("sqlite_")) {
                        db.execSQL("DROP TABLE IF EXISTS \"" + table + "\"");
                    }
                }
            }
        };
    }

    /**
     * 保存实体; 主键相同的旧记录被替换, 没有 id 字段的实体直接插入
     */
    public synchronized void replace(Object entity) {
        Class<?> clazz = entity.getClass();
        Entity ann = clazz.getAnnotation(Entity.class);
        String table = ann != null ? ann.table() : clazz.getSimpleName();
        List<Field> fields = getColumns(clazz);
        SQLiteDatabase db = helper.getWritableDatabase();
        // IF NOT EXISTS keeps the statement harmless when the table is already on disk from an
        // earlier run.
        if (!tables.contains(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table + "\" (");
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                // Example: fields id (long) and name (String) in a class User give CREATE TABLE IF
                // NOT EXISTS "User" ("id" INTEGER PRIMARY KEY, "name" TEXT).
                sql.append(i > 0 ? ", \"" : "\"").append(field.getName()).append("\" ").append(sqlType(field.getType()));
                if (field.getName().equals("id")) {
                    sql.append(" PRIMARY KEY");
                }
            }
            db.execSQL(sql.append(")").toString());
            tables.add(table);
        }
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields) {
                Object value = field.get(entity);
                // Booleans are stored as 1 or 0, float and double as REAL, other numbers as long,
                // and everything else through String.valueOf.
                if (value == null) {
                    values.putNull(field.getName());
                } else if (value instanceof Boolean) {
                    values.put(field.getName(), (Boolean) value ? 1 : 0);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(field.getName(), ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(field.getName(), ((Number) value).longValue());
                } else {
                    values.put(field.getName(), String.valueOf(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // A row with the same id is replaced. An SQL error throws SQLException.
        db.replaceOrThrow(table, null, values);
    }

    private static List<Field> getColumns(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        // Walks the class chain up to Object, collecting the subclass fields first. Static,
        // transient, @NoColumn and synthetic fields are left out.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !field.isAnnotationPresent(NoColumn.class)
                        && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static String sqlType(Class<?> type) {
        // Primitive or boxed float and double map to REAL. Other primitives, Number subclasses and
        // Boolean map to INTEGER, and all remaining types map to TEXT.
        if (type == double.class || type == float.class || type == Double.class || type == Float.class) {
            return "REAL";
        } else if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class) {
            return "INTEGER";
        }
        return "TEXT";
    }
}
