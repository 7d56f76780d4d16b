/*
 * Static masking helpers built on Hutool. Both desensitized overloads do masking work: one
 * replaces a code-point range with a symbol, and the other maps a DesensitizationType to a Hutool
 * DesensitizedUtil routine. Names are sent on to name, desensitizeSingleWordName and
 * desensitizeMultiWordName. setDesensitizationFieldFromObject applies the same masking in place to
 * an object's annotated String fields, which it finds by reflection across the class hierarchy,
 * without Jackson or the thread flag. isDesensitizationField and ignoreSetDesensitizationField
 * test whether a value contains a marker, "*" by default.
 */
package cn.belrilia.framework.sensitive.utils;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.DesensitizedUtil;
import cn.hutool.core.util.StrUtil;
import cn.belrilia.framework.core.utils.StringUtils;
import cn.belrilia.framework.sensitive.annotation.Desensitization;
import cn.belrilia.framework.sensitive.enumd.DesensitizationType;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DesensitizationUtils {


    /**
     * 判断字段是否需要脱敏
     *
     * @param cs 字段内容
     * @return true 代表是需要脱敏字段
     */
    public static boolean isDesensitizationField(final String cs, final String search) {
        // Blank content never counts as masked; otherwise the answer comes from
        // StringUtils.containsAnyIgnoreCase with search, so with the default "*" a value such as
        // "138****5678" counts.
        if (StringUtils.isBlank(cs)) {
            return false;
        }
        return StringUtils.containsAnyIgnoreCase(cs, search);
    }

    /**
     * 判断是否为需要脱敏的字段
     *
     * @param cs 字符串
     * @return 该字段是否需要脱敏
     */
    public static boolean isDesensitizationField(final String cs) {
        return isDesensitizationField(cs, "*");
    }

    /**
     * 判断字段是否需要脱敏，如果需要脱敏字段，则返回 null，否者不改变原字段值
     *
     * @param cs     字段内容
     * @param search 判断字符串
     * @return null or cs s
     */
    public static String ignoreSetDesensitizationField(final String cs, final String search) {
        // Blank values and values that contain search both come back as null, so a caller can skip
        // writing a masked value back. With the default "*", "a*b" gives null and "abc" gives
        // "abc".
        if (StringUtils.isBlank(cs)) {
            return null;
        }
        if (isDesensitizationField(cs, search)) {
            return null;
        }
        return cs;
    }

    /**
     * 判断字段是否需要脱敏，如果需要脱敏字段，则返回 null，否者不改变原字段值
     *
     * @param cs 字段内容
     * @return null or cs s
     */
    public static String ignoreSetDesensitizationField(final String cs) {
        return ignoreSetDesensitizationField(cs, "*");
    }

    /**
     * 对多个单词的名字进行脱敏处理。
     * 此方法处理包含多个单词的名字，并对每个单词进行脱敏处理。
     *
     * @param name 需要脱敏处理的原始名字。
     * @return 脱敏处理后的名字。
     */
    public static String desensitizeMultiWordName(String name) {
        if (StrUtil.isBlank(name)) {
            return name;
        }

        // 处理可能存在的空格问题
        name = SpaceProcessingUtils.processSpaces(name);

        // 将名字按空格分割成单词数组
        String[] words = StrUtil.split(name, ' ').toArray(new String[0]);
        // Each word is masked on its own, so "John Smith" becomes "J**n S**h" and a three-letter
        // word such as "Ann" becomes "A*n".
        for (int i = 0; i < words.length; i++) {
            // 对每个单词进行脱敏处理
            words[i] = desensitizeSingleWordName(words[i]);
        }
        // 将脱敏后的单词数组重新组合成字符串
        return String.join(" ", words);
    }

    /**
     * 对单个单词的名字进行脱敏处理。
     * 此方法处理单个单词的名字，根据名字的长度进行不同的脱敏方式。
     *
     * @param name 需要脱敏处理的原始名字。
     * @return 脱敏处理后的名字。
     */
    public static String desensitizeSingleWordName(String name) {
        if (StrUtil.isBlank(name)) {
            return name;
        }
        // 处理可能存在的空格问题
        name = SpaceProcessingUtils.processSpaces(name);

        // Length counts UTF-16 chars, and it alone picks the masking rule below.
        int length = name.length();
        // Examples: "A" stays as it is, "Al" becomes "*l", "Bob" becomes "B*b", and anything
        // longer keeps only its first and last char with exactly two stars between, so "Alexander"
        // gives "A**r".
        return switch (length) {
            case 1 -> name; // 单字符名字，不进行脱敏处理
            case 2 -> StrUtil.hide(name, 0, 1); // 两字符名字，隐藏第一个字符
            case 3 -> StrUtil.hide(name, 1, 2); // 三字符名字，隐藏第二个字符
            default -> name.charAt(0) + "**" + name.charAt(length - 1); // 多字符名字，隐藏中间字符
        };
    }

    /**
     * 对名字进行脱敏处理。
     * 此方法首先检查名字是否为空，然后根据名字是否包含中文和空格等字符，选择合适的脱敏方法。
     *
     * @param name 需要脱敏处理的原始名字。
     * @return 脱敏处理后的名字。
     */
    public static String name(String name) {
        // 验证是否为空
        if (StrUtil.isBlank(name)) {
            return name;
        }

        // When SpaceProcessingUtils.containsOnlyChineseAndSpacesAndDot accepts the name, the whole
        // string is masked as one word; otherwise each space-separated word is masked separately.
        return SpaceProcessingUtils.containsOnlyChineseAndSpacesAndDot(name) ?
                desensitizeSingleWordName(name) : desensitizeMultiWordName(name);
    }

    /**
     * 动态脱敏
     */
    public static String desensitized(CharSequence str, int start, int end, String symbol) {

        // 自定义脱敏，code point 保证字符串 unicode 连贯性，java 默认使用的 unicode 2位编码
        return CharSequenceUtil.replaceByCodePoint(str, start, end, symbol);
    }

    /**
     * 脱敏处理，空白字符串返回 ""<br />
     *
     * @param str            脱敏的字段
     * @param desensitizedType 脱敏的字段类型
     * @return 脱敏处理之后的数据
     */
    public static String desensitized(CharSequence str, DesensitizationType desensitizedType) {
        // Blank input returns "" before the type is checked, so even CLEAR_TO_NULL yields "" for
        // blank input.
        if (StrUtil.isBlank(str)) {
            return "";
        }

        return switch (desensitizedType) {
            // This branch does not read str; the result is whatever DesensitizedUtil.userId
            // returns, converted to a string.
            case USER_ID -> Convert.toStr(DesensitizedUtil.userId());
            case NAME -> name(Convert.toStr(str));
            // Keeps 1 leading and 2 trailing characters of the ID number and masks the characters
            // between them.
            case ID_CARD -> DesensitizedUtil.idCardNum(Convert.toStr(str), 1, 2);
            case FIXED_PHONE -> DesensitizedUtil.fixedPhone(Convert.toStr(str));
            case MOBILE_PHONE -> DesensitizedUtil.mobilePhone(Convert.toStr(str));
            // Masks the last 8 characters of the address and keeps the part before them.
            case ADDRESS -> DesensitizedUtil.address(Convert.toStr(str), 8);
            case EMAIL -> DesensitizedUtil.email(Convert.toStr(str));
            case PASSWORD -> DesensitizedUtil.password(Convert.toStr(str));
            case CAR_LICENSE -> DesensitizedUtil.carLicense(Convert.toStr(str));
            case BANK_CARD -> DesensitizedUtil.bankCard(Convert.toStr(str));
            case IPV4 -> DesensitizedUtil.ipv4(Convert.toStr(str));
            case IPV6 -> DesensitizedUtil.ipv6(Convert.toStr(str));
            case FIRST_MASK -> DesensitizedUtil.firstMask(Convert.toStr(str));
            case CLEAR_TO_EMPTY -> DesensitizedUtil.clear();
            case CLEAR_TO_NULL -> DesensitizedUtil.clearToNull();
            default -> throw new IllegalArgumentException("unknown sensitive type enum " + desensitizedType);
        };
    }

    /**
     * 从对象中获取需要脱敏的字段
     *
     * @param clazz 类
     * @return java.util.Set<java.lang.reflect.Field>
     */
    public static Set<Field> getDesensitizationFieldSetFromClazz(Class<?> clazz) {
        // A HashSet keeps no order, so fields are masked in no defined order. getDeclaredFields
        // lists only each class's own fields, so no field is added twice.
        Set<Field> fieldSet = new HashSet<>();
        // 获取父类的字段，直到没有父类为止
        while (clazz != null) {
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                if (field.isAnnotationPresent(Desensitization.class)) {
                    // 取消 jdk 访问检查，以便读写私有字段
                    field.setAccessible(true);
                    fieldSet.add(field);
                }
            }
            // Walking up the superclasses adds annotated fields declared in parent classes. Object
            // has no superclass, so getSuperclass returns null there and ends the loop.
            clazz = clazz.getSuperclass();
        }
        return fieldSet;
    }

    /**
     * 设置脱敏字段
     *
     * @param obj obj
     * @param <T> obj type
     * @return obj
     */
    public static <T> T setDesensitizationFieldFromObject(T obj) {
        // A null object is returned as null without any reflection.
        if (Objects.isNull(obj)) {
            return null;
        }

        Set<Field> desensitizationFields = getDesensitizationFieldSetFromClazz(obj.getClass());

        for (Field field : desensitizationFields) {
            try {
                Object value = field.get(obj);
                // instanceof is false for null, so unset fields stay null, and annotated fields of
                // other types are left alone.
                if (value instanceof String) {
                    // 只处理 String 类型字段
                    Desensitization annotation = field.getAnnotation(Desensitization.class);
                    // CUSTOM_ROLE uses the annotation's range and symbol, and other types ignore
                    // them. Unlike the Jackson path, neither compulsion nor the request flag is
                    // checked, so every annotated String field with a value is rewritten.
                    String desensitizedValue = annotation.type() == DesensitizationType.CUSTOM_ROLE ? desensitized((String) value, annotation.start(), annotation.end(), annotation.symbol()) : desensitized((String) value, annotation.type());
                    log.debug("desensitize field {} to {}", field.getName(), desensitizedValue);
                    // The object is changed in place and the same reference is returned, so every
                    // holder of the object sees the masked values.
                    field.set(obj, desensitizedValue);
                }
            } catch (IllegalAccessException e) {
                // An access failure is logged and the loop goes on, leaving that field unchanged.
                log.error("desensitize object fields error", e);
            }
        }
        return obj;
    }


}
