/*
 * Masks a String field while Jackson writes JSON. The bundled JsonSerialize sends the field
 * through DesensitizationHandle, which reads type. It reads start, end and symbol only for
 * CUSTOM_ROLE.
 */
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
 * RUNTIME retention lets createContextual read the annotation by reflection.
 * JacksonAnnotationsInside makes Jackson apply these meta-annotations as if they were written on
 * the field.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@JacksonAnnotationsInside
@JsonSerialize(using = DesensitizationHandle.class)
public @interface Desensitization {

  /**
   * Desensitized type
   */
  DesensitizationType type() default DesensitizationType.CUSTOM_ROLE;

  /**
   * The desensitized query starts
   */
  int start() default 0;

  /**
   * The desensitization query ends
   */
  int end() default 0;

  /**
   * The replacement symbol
   */
  String symbol() default "";

}
