/*
 * Masks String values while Jackson writes JSON. Jackson creates this class from the
 * Desensitization bundle, then calls createContextual for each property. That call returns a new
 * instance holding the annotation's type, start, end and symbol, or falls back to Jackson's usual
 * serializer. serialize then switches on the stored type, passes the value to a Hutool
 * DesensitizedUtil or CharSequenceUtil routine, and writes the result as a JSON string.
 */
package cn.belrilia.framework.sensitive.handle;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.DesensitizedUtil;
import cn.belrilia.framework.sensitive.annotation.Desensitization;
import cn.belrilia.framework.sensitive.enumd.DesensitizationType;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;

import java.io.IOException;

public class DesensitizationHandle extends JsonSerializer<String> implements ContextualSerializer {

  /**
   * Desensitized type
   */
  private DesensitizationType type;

  /**
   * The desensitized query starts
   */
  private Integer start;

  /**
   * The desensitization query ends
   */
  private Integer end;

  /**
   * The replacement symbol
   */
  private String symbol;

  /**
   * Jackson uses this constructor when it builds the serializer named in JsonSerialize. Its fields
   * stay unset, so only instances made in createContextual carry a masking rule.
   */
  private DesensitizationHandle() {
  }

  public DesensitizationHandle(DesensitizationType type, int start, int end, String symbol) {
    this.type = type;
    this.start = start;
    this.end = end;
    this.symbol = symbol;
  }

  /**
   * Gets the desensitized serialization rules, throws an exception if no serialization rules are found
   *
   * @param value   value
   * @param gen     gen
   * @param serializers serializers
   * @throws IOException IOException
   */
  @Override
  public void serialize(String value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
    switch (type) {
      // The incoming value is not passed to userId, so the output does not depend on the field's
      // content.
      case USER_ID:
        gen.writeString(String.valueOf(DesensitizedUtil.userId()));
        break;
      case CHINESE_NAME:
        gen.writeString(DesensitizedUtil.chineseName(String.valueOf(value)));
        break;
      // Keeps the first 1 and last 2 characters, so an 18-character number becomes its first
      // character, 15 masking characters and its last 2.
      case ID_CARD:
        gen.writeString(DesensitizedUtil.idCardNum(value, 1, 2));
        break;
      case FIXED_PHONE:
        gen.writeString(DesensitizedUtil.fixedPhone(String.valueOf(value)));
        break;
      case MOBILE_PHONE:
        gen.writeString(DesensitizedUtil.mobilePhone(String.valueOf(value)));
        break;
      case ADDRESS:
        // 8 is the number of trailing characters hidden.
        gen.writeString(DesensitizedUtil.address(String.valueOf(value), 8));
        break;
      case EMAIL:
        gen.writeString(DesensitizedUtil.email(String.valueOf(value)));
        break;
      case PASSWORD:
        gen.writeString(DesensitizedUtil.password(String.valueOf(value)));
        break;
      case CAR_LICENSE:
        gen.writeString(DesensitizedUtil.carLicense(String.valueOf(value)));
        break;
      case BANK_CARD:
        gen.writeString(DesensitizedUtil.bankCard(String.valueOf(value)));
        break;
      case IPV4:
        gen.writeString(DesensitizedUtil.ipv4(String.valueOf(value)));
        break;
      case IPV6:
        gen.writeString(DesensitizedUtil.ipv6(String.valueOf(value)));
        break;
      case FIRST_MASK:
        gen.writeString(DesensitizedUtil.firstMask(String.valueOf(value)));
        break;
      // Both clear cases ignore the incoming value entirely.
      case CLEAR_TO_EMPTY:
        gen.writeString(DesensitizedUtil.clear());
        break;
      case CLEAR_TO_NULL:
        gen.writeString(DesensitizedUtil.clearToNull());
        break;
      // Only this branch uses start, end and symbol. The range is counted in code points, so a
      // surrogate pair counts as one position.
      case CUSTOM_ROLE:
        gen.writeString(CharSequenceUtil.replaceByCodePoint(value, start, end, symbol));
        break;
      default:
        throw new IllegalArgumentException("unknown sensitive type enum " + type);
    }
  }

  /**
   * Returns a custom serializer for the property of type String
   *
   * @param prov     initSerializerProvider
   * @param property property
   * @return JsonSerializer
   * @throws JsonMappingException JsonMappingException
   */
  @Override
  public JsonSerializer<?> createContextual(SerializerProvider prov, BeanProperty property) throws JsonMappingException {
    // A null property means there is no field context, such as for a root value, so there is no
    // annotation to read.
    if (property == null) {
      return prov.findNullValueSerializer(null);
    }
    // This class only handles String, so the annotation on a non-String field is ignored and that
    // type's normal serializer is used.
    if (!property.getType().getRawClass().equals(String.class)) {
      return prov.findValueSerializer(property.getType(), property);
    }

    Desensitization annotation = property.getAnnotation(Desensitization.class);
    // Without the annotation there is no rule to copy, so the default serializer for the
    // property's type is used.
    if (annotation == null) {
      return prov.findValueSerializer(property.getType(), property);
    }

    // Create a custom JsonSerializer
    return new DesensitizationHandle(annotation.type(), annotation.start(), annotation.end(), annotation.symbol());
  }

}
