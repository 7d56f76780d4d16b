/*
 * Masks String properties that carry the Desensitization annotation while Jackson writes them.
 * Jackson first calls createContextual for a property. For an annotated String property it returns
 * a new instance that holds the annotation's type, start, end, symbol and compulsion; for other
 * properties it returns Jackson's usual serializer. serialize then writes the value unchanged
 * unless compulsion is TRUE or the thread-local flag set by SensitiveFilter is TRUE. In those
 * cases the masking is done by DesensitizationUtils.
 */
package cn.belrilia.framework.sensitive.handle;

import cn.belrilia.framework.sensitive.annotation.Desensitization;
import cn.belrilia.framework.sensitive.enumd.DesensitizationType;
import cn.belrilia.framework.sensitive.utils.DesensitizationUtils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;

import java.io.IOException;

public class DesensitizationHandle extends JsonSerializer<String> implements ContextualSerializer {
    /**
     * Per-thread switch shared with SensitiveFilter through setEnabled and clearEnabled; when it
     * is unset or FALSE, only compulsion fields are masked.
     */
    private static final ThreadLocal<Boolean> ENABLED = new ThreadLocal<>();
    private DesensitizationType type;
    private Integer start;
    private Integer end;
    private String symbol;
    private Boolean compulsion;

    /**
     * Leaves every setting null; a configured instance comes from createContextual, which reads
     * its values from the annotation.
     */
    private DesensitizationHandle() {
    }

    public DesensitizationHandle(DesensitizationType type, int start, int end, String symbol, Boolean compulsion) {
        this.type = type;
        this.start = start;
        this.end = end;
        this.symbol = symbol;
        this.compulsion = compulsion;
    }

    /**
     * 是否打开脱敏处理
     *
     * @param enabled 是否打开
     */
    public static void setEnabled(boolean enabled) {
        ENABLED.set(enabled ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * 清空数据
     */
    public static void clearEnabled() {
        // Using remove rather than storing FALSE drops the entry, so the thread holds no value
        // until the next setEnabled call.
        ENABLED.remove();
    }

    @Override
    public void serialize(String str, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // Masking happens when compulsion or the thread flag is TRUE. For example, compulsion
        // false with the flag unset, as outside a filtered request, writes the raw string, while
        // compulsion true masks even then.
        if (!Boolean.TRUE.equals(compulsion) && !Boolean.TRUE.equals(ENABLED.get())) {
            gen.writeString(str);
        } else {
            // CUSTOM_ROLE uses the annotation's start, end and symbol. Every other type ignores
            // them and passes the enum to the type-based overload of
            // DesensitizationUtils.desensitized, which returns "" for blank input.
            switch (type) {
                case CUSTOM_ROLE:
                    gen.writeString(DesensitizationUtils.desensitized(str, start, end, symbol));
                    break;
                case ID_CARD:
                    gen.writeString(DesensitizationUtils.desensitized(str, DesensitizationType.ID_CARD));
                    break;
                case MOBILE_PHONE:
                    gen.writeString(DesensitizationUtils.desensitized(str, DesensitizationType.MOBILE_PHONE));
                    break;
                case ADDRESS:
                    gen.writeString(DesensitizationUtils.desensitized(str, DesensitizationType.ADDRESS));
                    break;
                case EMAIL:
                    gen.writeString(DesensitizationUtils.desensitized(str, DesensitizationType.EMAIL));
                    break;
                case PASSWORD:
                    gen.writeString(DesensitizationUtils.desensitized(str, DesensitizationType.PASSWORD));
                    break;
                case USER_ID:
                    gen.writeString(DesensitizationUtils.desensitized(str, DesensitizationType.USER_ID));
                    break;
                case NAME:
                    gen.writeString(DesensitizationUtils.desensitized(str, DesensitizationType.NAME));
                    break;
                case FIXED_PHONE:
                    gen.writeString(DesensitizationUtils.desensitized(str, DesensitizationType.FIXED_PHONE));
                    break;
                case CAR_LICENSE:
                    gen.writeString(DesensitizationUtils.desensitized(str, DesensitizationType.CAR_LICENSE));
                    break;
                case BANK_CARD:
                    gen.writeString(DesensitizationUtils.desensitized(str, DesensitizationType.BANK_CARD));
                    break;
                case IPV4:
                    gen.writeString(DesensitizationUtils.desensitized(str, DesensitizationType.IPV4));
                    break;
                case IPV6:
                    gen.writeString(DesensitizationUtils.desensitized(str, DesensitizationType.IPV6));
                    break;
                case FIRST_MASK:
                    gen.writeString(DesensitizationUtils.desensitized(str, DesensitizationType.FIRST_MASK));
                    break;
                case CLEAR_TO_EMPTY:
                    gen.writeString(DesensitizationUtils.desensitized(str, DesensitizationType.CLEAR_TO_EMPTY));
                    break;
                case CLEAR_TO_NULL:
                    gen.writeString(DesensitizationUtils.desensitized(str, DesensitizationType.CLEAR_TO_NULL));
                    break;
                // Each of the sixteen current enum constants has its own case, so this branch is
                // reached only if a constant is added without a matching case.
                default:
                    throw new IllegalArgumentException("unknown sensitive type enum " + type);
            }
        }
    }

    /**
     * Jackson calls this when it resolves the serializer for a property, before any value of it is
     * written, so the annotation is read there rather than for each value.
     */
    @Override
    public JsonSerializer<?> createContextual(SerializerProvider prov, BeanProperty beanProperty) throws JsonMappingException {
        // 为空直接跳过
        if (beanProperty == null) {
            // Without a property context there is no annotation to read, so Jackson's null-value
            // serializer is returned instead.
            return prov.findNullValueSerializer(null);
        }
        // 非 String 类直接跳过
        if (!beanProperty.getType().getRawClass().equals(String.class)) {
            // The raw class must be exactly String; for any other type the annotation is ignored
            // and Jackson's usual serializer for that type is used.
            return prov.findValueSerializer(beanProperty.getType(), beanProperty);
        }

        Desensitization desensitization = beanProperty.getAnnotation(Desensitization.class);

        // Without the annotation the property keeps Jackson's normal String serializer.
        if (desensitization == null) {
            return prov.findValueSerializer(beanProperty.getType(), beanProperty);
        }

        // 如果能得到注解，就将注解的 value 传入 DesensitizationHandle
        return new DesensitizationHandle(desensitization.type(), desensitization.start(), desensitization.end(), desensitization.symbol(), desensitization.compulsion());

    }
}
