/*
 * Masks sensitive text, either one string at a time or in every String field marked
 * @Desensitization on an object. setDesensitizationFieldFromObject gathers annotated fields
 * through getDesensitizationFieldSetFromClazz and sends each String value to desensitized. A
 * CUSTOM_ROLE field is masked over its annotation's start/end range. Any other type goes to a
 * hutool DesensitizedUtil rule or to the local name routines, where name chooses between masking
 * the whole string as one word and masking each space-separated word. The isDesensitizationField
 * helpers look for a marker, "*" by default.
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
     * A blank cs is never a match; otherwise the result comes from
     * StringUtils.containsAnyIgnoreCase with search.
     */
    public static boolean isDesensitizationField(String cs, String search) {
        if (StringUtils.isBlank(cs)) {
            return false;
        }
        return StringUtils.containsAnyIgnoreCase(cs, search);
    }

    /**
     * "*" is the mask character that the name routines below insert.
     */
    public static boolean isDesensitizationField(String cs) {
        return isDesensitizationField(cs, "*");
    }

    /**
     * Blank input and input matching search both yield null; only other values pass through
     * unchanged.
     */
    public static String ignoreSetDesensitizationField(String cs, String search) {
        if (StringUtils.isBlank(cs)) {
            return null;
        }
        if (isDesensitizationField(cs, search)) {
            return null;
        }
        return cs;
    }

    public static String ignoreSetDesensitizationField(String cs) {
        return ignoreSetDesensitizationField(cs, "*");
    }


    /**
     * 处理多个英文用户名的脱敏。
     * 此方法将姓名按空格分割，对每个单词（英文名或姓）进行脱敏，然后将它们用空格连接起来。
     *
     * @param name 输入的字符串，表示一个姓名
     * @return 脱敏后的用户名
     */
    public static String desensitizeMultiWordName(String name) {
        // 直接返回空或空字符串的输入
        if (StrUtil.isBlank(name)) {
            return name;
        }
        //处理空的字符
        name = SpaceProcessingUtils.processSpaces(name);
        // Splitting on single spaces means an empty word, if the split yields one, is blank and is
        // returned unchanged by desensitizeSingleWordName.
        String[] words = StrUtil.split(name, ' ').toArray(new String[0]);
        // 对每个单词进行脱敏处理
        for (int i = 0; i < words.length; i++) {
            // Each word is masked on its own, e.g. "John Smith" becomes "J**n S**h".
            words[i] = desensitizeSingleWordName(words[i]);
        }
        // 将脱敏处理后的单词重新用空格连接
        return String.join(" ", words);
    }

    /**
     * 处理单个英文用户名的脱敏。
     * 此方法根据输入的字符串长度进行脱敏处理。
     *
     * @param name 输入的字符串，表示一个单词（英文名或姓）
     * @return 脱敏后的字符串
     */
    public static String desensitizeSingleWordName(String name) {
        // 直接返回空或空字符串的输入
        if (StrUtil.isBlank(name)) {
            return name;
        }
        //处理空的字符
        name = SpaceProcessingUtils.processSpaces(name);

        // 根据长度进行脱敏处理
        int length = name.length();
        // Lengths are counted in UTF-16 chars, so the case is chosen by name.length() after space
        // processing.
        return switch (length) {
            case 1 -> name; // 单个字母或字符不进行脱敏
            // Hides index 0 only, e.g. "Li" becomes "*i".
            case 2 -> StrUtil.hide(name, 0, 1); // 两个字母或字符，脱敏第一个字符
            // Hides index 1 only, e.g. "Tom" becomes "T*m".
            case 3 -> StrUtil.hide(name, 1, 2); // 三个字母或字符，脱敏中间字符
            // Always exactly two stars, so "Alexander" becomes "A**r" and the word's real length
            // is hidden.
            default -> name.charAt(0) + "**" + name.charAt(length - 1); // 其他情况，脱敏中间字符
        };
    }

    /**
     * 对用户名进行脱敏处理，区分中文名字和英文名字。
     * 如果输入的字符串全部为中文汉字和空格或小数点，则进行中文名字脱敏。
     * 否则，视为英文名字或统称进行脱敏。
     *
     * @param name 输入的字符串，表示一个姓名（中文或英文）
     * @return 脱敏后的姓名
     */
    public static String name(String name) {
        // 直接返回空或空字符串的输入
        if (StrUtil.isBlank(name)) {
            return name;
        }
        // 如果姓名全部为中文汉字和空格或小数点，则进行单个中文名字脱敏
        if (SpaceProcessingUtils.containsOnlyChineseAndSpacesAndDot(name)) {
            // The whole string is masked as one word, so its spaces do not split it.
            return desensitizeSingleWordName(name);
        } else {
            // 否则，视为多个英文名字或统称进行脱敏
            return desensitizeMultiWordName(name);
        }
    }

    /**
     * 脱敏
     *
     * @param str    字符串
     * @param start  脱敏开始位置（包括）
     * @param end    脱敏结束位置（不包括）
     * @param symbol 脱敏替换符号
     * @return 脱敏后的字符串
     */
    public static String desensitized(CharSequence str, int start, int end, String symbol) {
        // Positions are counted in code points, so a surrogate pair counts as one position.
        return CharSequenceUtil.replaceByCodePoint(str, start, end, symbol);
    }

    /**
     * 脱敏
     *
     * @param str              字符串
     * @param desensitizedType 脱敏类型
     * @return 脱敏后的字符串
     */
    public static String desensitized(CharSequence str, DesensitizationType desensitizedType) {
        // Blank input gives "" for every type, including CLEAR_TO_NULL; a null desensitizedType
        // makes the enum switch throw NullPointerException.
        if (StrUtil.isBlank(str)) {
            return "";
        }
        return switch (desensitizedType) {
            // Ignores the input value entirely.
            case USER_ID -> Convert.toStr(DesensitizedUtil.userId());
            case FIXED_PHONE -> DesensitizedUtil.fixedPhone(Convert.toStr(str));
            case MOBILE_PHONE -> DesensitizedUtil.mobilePhone(Convert.toStr(str));
            // 8 is the number of trailing characters hutool hides.
            case ADDRESS -> DesensitizedUtil.address(Convert.toStr(str), 8);
            case NAME -> name(Convert.toStr(str));
            case EMAIL -> DesensitizedUtil.email(Convert.toStr(str));
            case PASSWORD -> DesensitizedUtil.password(Convert.toStr(str));
            case CAR_LICENSE -> DesensitizedUtil.carLicense(Convert.toStr(str));
            case BANK_CARD -> DesensitizedUtil.bankCard(Convert.toStr(str));
            case IPV4 -> DesensitizedUtil.ipv4(Convert.toStr(str));
            case IPV6 -> DesensitizedUtil.ipv6(Convert.toStr(str));
            case FIRST_MASK -> DesensitizedUtil.firstMask(Convert.toStr(str));
            case CLEAR_TO_EMPTY -> DesensitizedUtil.clear();
            case CLEAR_TO_NULL -> DesensitizedUtil.clearToNull();
            // Keeps the first 1 and the last 2 characters visible.
            case ID_CARD -> DesensitizedUtil.idCardNum(Convert.toStr(str), 1, 2);
            // Any constant not listed, CUSTOM_ROLE among them, throws here;
            // setDesensitizationFieldFromObject sends CUSTOM_ROLE to the range overload instead.
            default ->
                    throw new IllegalArgumentException("unknown sensitive type enum " + desensitizedType);
        };
    }


    /**
     * 得到脱敏的字段对象集合[反射]
     *
     * @param clazz 类型
     * @return 字段对象集合
     */
    public static Set<Field> getDesensitizationFieldSetFromClazz(Class<?> clazz) {
        Set<Field> fieldSet = new HashSet<>();
        Class<?> tempClass = clazz;
        // 解析本类及父类的所有字段
        while (tempClass != null) {
            // getDeclaredFields returns private fields but not inherited ones, hence the walk up
            // through every superclass to Object.
            Field[] fields = tempClass.getDeclaredFields();
            for (Field field : fields) {
                if (field.isAnnotationPresent(Desensitization.class)) {
                    // Needed so the later field.get and field.set calls reach private fields.
                    field.setAccessible(true);
                    fieldSet.add(field);
                }
            }
            // 向上转型，解析父类
            tempClass = tempClass.getSuperclass();
        }
        return fieldSet;
    }

    /**
     * 设置脱敏的字段的值，并且返回原对象
     *
     * @param obj 需要脱敏的对象
     * @param <T> 对象类型
     * @return 设置后的结果
     */
    public static <T> T setDesensitizationFieldFromObject(T obj) {
        if (Objects.isNull(obj)) {
            return null;
        }
        // Fields are found again by reflection on every call; the HashSet gives them no fixed
        // order.
        Set<Field> desensitizationFields = getDesensitizationFieldSetFromClazz(obj.getClass());
        for (Field field : desensitizationFields) {
            try {
                Object value = field.get(obj);
                // A null or non-String value fails this check and is left untouched.
                if (value instanceof String) {
                    Desensitization annotation = field.getAnnotation(Desensitization.class);
                    // A blank non-CUSTOM_ROLE value is overwritten with "".
                    String desensitizedValue = (annotation.type() != DesensitizationType.CUSTOM_ROLE)
                            ? DesensitizationUtils.desensitized((String) value, annotation.type())
                            : DesensitizationUtils.desensitized((String) value, annotation.start(),
                                    annotation.end(), annotation.symbol());
                    log.debug("desensitize field {} to {}", field.getName(), desensitizedValue);
                    field.set(obj, desensitizedValue);
                }
            } catch (IllegalAccessException e) {
                // A failure on one field is only logged, and the loop continues with the rest.
                log.error("desensitize object fields error", e);
            }
        }
        // The same instance is returned, changed in place.
        return obj;
    }

}
