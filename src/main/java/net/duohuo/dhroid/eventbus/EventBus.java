/*
 * Delivers named events without arguments to registered objects by reflection, on the main thread.
 * For each subscriber, fireEvent scans the public methods for an @OnEvent annotation with the same
 * name.
 */
package net.duohuo.dhroid.eventbus;

import android.os.Handler;
import android.os.Looper;

import net.duohuo.dhroid.eventbus.ann.OnEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 事件总线(Ioc单例)。订阅者以弱引用保存, 不会因为没有 unInject 而泄漏。
 */
public class EventBus {

    /**
     * Backed by a WeakHashMap, so membership follows equals and hashCode, and a duplicate add
     * keeps one entry.
     */
    private final Set<Object> subscribers =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Object, Boolean>()));

    void register(Object subscriber) {
        subscribers.add(subscriber);
    }

    void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    /**
     * 调用所有订阅者中 @OnEvent(name) 的方法, 在主线程执行
     */
    public void fireEvent(final String name) {
        // Called from another thread, the event is posted to the main looper and this call returns
        // at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    fireEvent(name);
                }
            });
            return;
        }
        List<Object> targets;
        synchronized (subscribers) {
            // Copying under the lock lets handlers register or unregister while the loop runs.
            targets = new ArrayList<Object>(subscribers);
        }
        for (Object target : targets) {
            // getMethods covers inherited public methods. Any failure in invoke is rethrown
            // unchecked.
            for (Method method : target.getClass().getMethods()) {
                OnEvent event = method.getAnnotation(OnEvent.class);
                if (event != null && event.name().equals(name)) {
                    try {
                        method.invoke(target);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
