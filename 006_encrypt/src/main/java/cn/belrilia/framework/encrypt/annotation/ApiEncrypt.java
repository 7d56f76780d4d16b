package cn.belrilia.framework.encrypt.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 控制类中的方法的请求数据是否需要解密，或者响应的数据是否需要加密
 */
@Documented
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiEncrypt {

    /**
     * 请求方法的参数是否需要解密，默认为 false
     */
    boolean request() default false;

    /**
     * 响应数据是否加密，默认为 false
     */
    boolean response() default false;
}
