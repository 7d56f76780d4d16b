package cn.belrilia.framework.limit.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口限流注解，在控制器方法上使用<br>
 * 同一 key、方法与客户端 IP 在 time 秒内最多调用 count 次
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequestLimit {

    /**
     * 限流 key
     */
    String key() default "";

    /**
     * 限流时间窗口，单位秒
     */
    int time() default 60;

    /**
     * 时间窗口内允许的调用次数
     */
    int count() default 100;
}
