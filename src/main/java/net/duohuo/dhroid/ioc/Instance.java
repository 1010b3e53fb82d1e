/*
 * Holds one implementation class for the container and creates its single object on first get,
 * through the no-argument constructor.
 */
package net.duohuo.dhroid.ioc;

import net.duohuo.dhroid.util.Perference;

/**
 * 容器中的一个实例: 实现类及其懒加载的单例。
 */
public class Instance {

    public enum InstanceScope {
        SCOPE_SINGLETON
    }

    private final Class<?> clazz;
    private Object obj;

    Instance(Class<?> clazz) {
        this.clazz = clazz;
    }

    /**
     * 以后按 to 类型获取时得到本实现类的实例
     */
    public Instance to(Class<?> to) {
        // Replaces any earlier binding for that type. Several types bound to one Instance share
        // its object.
        IocContainer.getShare().put(to, this);
        return this;
    }

    /**
     * 目前只有单例一种作用域
     */
    public Instance scope(InstanceScope scope) {
        return this;
    }

    Object get() {
        if (obj == null) {
            try {
                obj = clazz.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                // A failed construction is wrapped with the class name.
                throw new RuntimeException("cannot create " + clazz.getName(), e);
            }
            // 子类的字段初始化在构造函数中完成, 所以保存的值要在构造之后才读取
            if (obj instanceof Perference) {
                ((Perference) obj).load();
            }
        }
        return obj;
    }
}
