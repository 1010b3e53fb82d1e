package net.duohuo.dhroid.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * id: 要查找的view (0 表示未设置); layout: 要加载的布局; inView: 在哪个字段持有的view中查找;
 * click: 点击时调用的目标方法名, 方法形如 public void onClick(View v)。
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InjectView {

    int id() default 0;

    int layout() default 0;

    String inView() default "";

    String click() default "";
}
