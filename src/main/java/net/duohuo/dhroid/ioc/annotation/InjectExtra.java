package net.duohuo.dhroid.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注入Intent中名为name的extra; 没有该extra时使用def(按字段类型转换), 没有def时字段不变。
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InjectExtra {

    String NO_DEF = "\u0000";

    String name();

    String def() default NO_DEF;
}
