/*
 * Runtime-retained marker for entity fields that tells field processing which
 * DataProcessingMethodsType to apply to the annotated field.
 */
package cn.belrilia.framework.encrypt.annotation;

import cn.belrilia.framework.encrypt.enumd.DataProcessingMethodsType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface EncryptField {

    // When an annotation leaves this out, the field is processed with ACCURATE.
    DataProcessingMethodsType dataProcessingMethodsType() default DataProcessingMethodsType.ACCURATE;
}
