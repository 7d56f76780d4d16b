package cn.belrilia.framework.sensitive.annotation;

import cn.belrilia.framework.sensitive.enumd.DesensitizationType;
import cn.belrilia.framework.sensitive.handle.DesensitizationHandle;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 脱敏注解，在字段上使用<br>
 * 标注此注解的改字段的返回值会被截取
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@JacksonAnnotationsInside
@JsonSerialize(using = DesensitizationHandle.class)
public @interface Desensitization {
    /**
     * 脱敏类型
     *
     * @return {@link DesensitizationType}
     */
    DesensitizationType type() default DesensitizationType.CUSTOM_ROLE;

    /**
     * 脱敏起始位置
     *
     * @return int
     */
    int start() default 0;

    /**
     * 脱敏结束位置
     *
     * @return int
     */
    int end() default 0;

    /**
     * 脱敏使用的符号，如*
     *
     * @return {@link String}
     */
    String symbol() default "";

    /**
     * 强制字段脱敏
     *
     * @return 是否强制字段脱敏
     */
    boolean compulsion() default false;
}
