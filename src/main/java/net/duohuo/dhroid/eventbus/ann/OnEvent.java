/*
 * Method marker kept at runtime. EventBus.fireEvent invokes the marked public method when an event
 * with the same name fires.
 */
package net.duohuo.dhroid.eventbus.ann;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记事件处理方法: public void xxx(), 事件 name 触发时在主线程调用。
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnEvent {

    String name();

    boolean onBefore() default false;
}
