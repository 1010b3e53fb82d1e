/*
 * Fills annotated fields of an object by reflection, using its class and its non-framework
 * superclasses. A first pass inflates the layouts for @InjectView fields. A second pass finds
 * views by id under a root, takes @Inject values from the Ioc container and, for activities,
 * copies intent extras converted to the field type. A found view with a click name gets a listener
 * that calls that method on the target.
 */
package net.duohuo.dhroid.ioc;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 按注解注入字段, 包括父类中声明的字段; 可重复调用。
 */
public class InjectUtil {

    /**
     * Activity 中的 view 用 findViewById 查找, 其他对象的 view 只能来自 layout 或 inView 指定的字段。
     */
    public static void inject(Object target) {
        List<Field> fields = getFields(target.getClass());
        Bundle extras = null;
        // Extras stay null for non-activities and for an intent without extras, so injectExtra
        // falls back to def.
        if (target instanceof Activity && ((Activity) target).getIntent() != null) {
            extras = ((Activity) target).getIntent().getExtras();
        }
        // 先加载布局, 这样 inView 可以引用它们
        for (Field field : fields) {
            InjectView iv = field.getAnnotation(InjectView.class);
            if (iv != null && iv.layout() != 0) {
                // A Context target inflates with itself. Any other target uses the application
                // held by Ioc.
                Context context = target instanceof Context ? (Context) target : Ioc.getApplication();
                set(field, target, LayoutInflater.from(context).inflate(iv.layout(), null));
            }
        }
        for (Field field : fields) {
            InjectView iv = field.getAnnotation(InjectView.class);
            if (iv != null && iv.id() != 0) {
                View root = null;
                // inView names a field of the target. An unknown name throws
                // IllegalArgumentException, and a null value skips the lookup. A root field that
                // is itself filled by id in this pass must come earlier in the field list.
                if (iv.inView().length() > 0) {
                    root = (View) get(findField(fields, iv.inView()), target);
                } else if (target instanceof Activity) {
                    root = ((Activity) target).getWindow().getDecorView();
                }
                // Without inView, only activities have a root. Other targets leave their id fields
                // unchanged here and can bind them with injectView(target, root).
                if (root != null) {
                    injectView(target, field, iv, root);
                }
            } else if (field.isAnnotationPresent(Inject.class)) {
                set(field, target, Ioc.get(field.getType()));
            } else if (field.isAnnotationPresent(InjectExtra.class) && target instanceof Activity) {
                injectExtra(target, field, field.getAnnotation(InjectExtra.class), extras);
            }
        }
    }

    /**
     * 在 root 中查找 @InjectView(id) 字段的 view
     */
    public static void injectView(Object target, View root) {
        for (Field field : getFields(target.getClass())) {
            InjectView iv = field.getAnnotation(InjectView.class);
            if (iv != null && iv.id() != 0) {
                injectView(target, field, iv, root);
            }
        }
    }

    private static void injectView(final Object target, Field field, InjectView iv, View root) {
        View view = root.findViewById(iv.id());
        set(field, target, view);
        // The method is resolved when the view is found, so a missing name throws during
        // injection, not on click.
        if (view != null && iv.click().length() > 0) {
            final Method method = findMethod(target.getClass(), iv.click());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        method.invoke(target, v);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
    }

    private static void injectExtra(Object target, Field field, InjectExtra ie, Bundle extras) {
        Object value = extras == null ? null : extras.get(ie.name());
        // NO_DEF marks an unset def. For an absent extra with def "5" and an int field, convert
        // gives 5. With neither an extra nor a def, the field keeps its value.
        if (value == null && !InjectExtra.NO_DEF.equals(ie.def())) {
            value = ie.def();
        }
        if (value != null) {
            set(field, target, convert(field.getType(), value));
        }
    }

    private static Object convert(Class<?> type, Object value) {
        // Primitive types never pass isInstance, so an Integer extra for an int field is turned
        // into text and parsed back. A non-numeric string for a number field throws
        // NumberFormatException. Unlisted types return the value unchanged.
        if (type.isInstance(value)) {
            return value;
        }
        String s = String.valueOf(value);
        if (type == String.class) {
            return s;
        } else if (type == Integer.class || type == int.class) {
            return Integer.valueOf(s);
        } else if (type == Long.class || type == long.class) {
            return Long.valueOf(s);
        } else if (type == Double.class || type == double.class) {
            return Double.valueOf(s);
        } else if (type == Float.class || type == float.class) {
            return Float.valueOf(s);
        } else if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(s);
        }
        return value;
    }

    /**
     * 子类字段在前; 到 android/java 的类为止
     */
    private static List<Field> getFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        // For the chain MyActivity, BaseActivity, Activity, the fields of MyActivity and then
        // BaseActivity are returned, and Activity ends the walk.
        for (Class<?> c = clazz; c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static boolean isFrameworkClass(Class<?> c) {
        String name = c.getName();
        return name.startsWith("android.") || name.startsWith("java.");
    }

    private static Field findField(List<Field> fields, String name) {
        for (Field field : fields) {
            // The first match wins, so a subclass field hides a parent field with the same name.
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    private static Method findMethod(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                // Also finds private and protected methods, and the walk goes on through framework
                // classes up to Object.
                Method method = c.getDeclaredMethod(name, View.class);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // 继续在父类中查找
            }
        }
        throw new IllegalArgumentException("no method " + name + "(View) in " + clazz.getName());
    }

    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void set(Field field, Object target, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
