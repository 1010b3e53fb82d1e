/*
 * Adds an object to the container's single EventBus, or removes it.
 */
package net.duohuo.dhroid.eventbus;

import net.duohuo.dhroid.ioc.Ioc;

/**
 * 把对象的 @OnEvent 方法登记到 EventBus; 重复登记同一对象只算一次。
 */
public class EventInjectUtil {

    public static void inject(Object target) {
        Ioc.get(EventBus.class).register(target);
    }

    public static void unInject(Object target) {
        Ioc.get(EventBus.class).unregister(target);
    }
}
