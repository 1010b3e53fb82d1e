/*
 * Process-wide map from a lookup type to its Instance. Its methods are synchronized, so
 * registration, lookup and first creation happen one at a time.
 */
package net.duohuo.dhroid.ioc;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * 全局唯一的容器, Ioc.get 和 @Inject 都从这里取单例。
 */
public class IocContainer {

    private static final IocContainer share = new IocContainer();

    private final Map<Class<?>, Instance> instances = new HashMap<Class<?>, Instance>();

    public static IocContainer getShare() {
        return share;
    }

    synchronized void put(Class<?> clazz, Instance instance) {
        instances.put(clazz, instance);
    }

    /**
     * 未绑定的接口或抽象类返回null, 未绑定的具体类用无参构造创建并缓存。
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(Class<T> clazz) {
        Instance instance = instances.get(clazz);
        if (instance == null) {
            if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
                return null;
            }
            instance = new Instance(clazz);
            // Cached under the requested class, so later calls return the same object.
            instances.put(clazz, instance);
        }
        return (T) instance.get();
    }
}
