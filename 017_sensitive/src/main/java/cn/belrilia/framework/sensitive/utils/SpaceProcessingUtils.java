/*
 * Normalises whitespace in a string, mainly for person names: processSpaces trims the input, then
 * asks containsOnlyChineseAndSpacesAndDot whether every remaining character is an ideograph,
 * whitespace or the middle dot. If so, all whitespace is removed; otherwise each whitespace run
 * becomes one space. The class holds no state and cannot be instantiated. main prints sample
 * inputs through Hutool's Validator.isChinese, the check, processSpaces and
 * DesensitizationUtils.name.
 */
package cn.belrilia.framework.sensitive.utils;

import cn.hutool.core.lang.Validator;
import cn.hutool.core.util.StrUtil;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * 空格处理工具类
 *
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class SpaceProcessingUtils {
    // 处理空格字符串
    public static String processSpaces(String str) {
        // 检查字符串是否为空
        if (StrUtil.isBlank(str)) {
            // Null, empty and whitespace-only input come back unchanged, so "   " is not trimmed
            // to "".
            return str;
        }
        // 去除前后空格
        str = str.trim();
        // 如果字符串中只包含中文、空格和间隔号，则按照中文处理
        if (containsOnlyChineseAndSpacesAndDot(str)) {
            // 去除所有空格
            return str.replaceAll("\\s+", "");
        }
        // 对于非中文字符串，将多个空格替换为一个空格
        return str.replaceAll("\\s+", " ");
    }

    // 检查字符串是否只包含中文、空格和间隔号
    public static boolean containsOnlyChineseAndSpacesAndDot(String str) {
        // This guard is needed because allMatch on an empty stream is true, so without it "" would
        // count as Chinese.
        if (StrUtil.isBlank(str)) {
            return false;
        }
        // 183 is the code point of the middle dot used in names such as "张·三". chars() yields
        // UTF-16 units, so an ideograph outside the Basic Multilingual Plane arrives as two
        // surrogates, which fail isIdeographic and make the result false. Character.isWhitespace
        // also accepts the full-width space U+3000, but the \s in processSpaces covers only ASCII
        // whitespace, so such a space stays after removal.
        return str.chars().allMatch(c -> Character.isIdeographic(c) || Character.isWhitespace(c) || c == 183);
    }

    /**
     * 测试样例
     */
    public static void main(String[] args) {
        // Hutool's isChinese results for the same inputs are printed first so they can be compared
        // with the custom check below, which also accepts whitespace and the middle dot.
        System.out.println(Validator.isChinese("张·三"));
        System.out.println(Validator.isChinese("张· 三"));
        System.out.println(Validator.isChinese("张 · 三"));
        System.out.println(Validator.isChinese("张  ·      三"));
        System.out.println(Validator.isChinese("张三"));
        System.out.println(Validator.isChinese("张  三"));
        System.out.println(Validator.isChinese("张三  "));
        System.out.println(Validator.isChinese("   张三  "));
        System.out.println(Validator.isChinese("   张三 · asda"));
        System.out.println(Validator.isChinese("   张三·asda"));
        System.out.println(Validator.isChinese("   张三  asda"));
        System.out.println(Validator.isChinese("   张三asda"));
        System.out.println(Validator.isChinese("abcabc"));
        System.out.println(Validator.isChinese("abc abc"));
        System.out.println(Validator.isChinese("abc  " +
                "    abc"));
        System.out.println(Validator.isChinese("abc  " +
                "    abc   "));
        System.out.println(Validator.isChinese("    abc  " +
                "    abc   "));
        System.out.println("=====================");
        // Expected: true for the first eight (only ideographs, spaces and the dot), false once
        // Latin letters appear.
        System.out.println(containsOnlyChineseAndSpacesAndDot("张·三"));
        System.out.println(containsOnlyChineseAndSpacesAndDot("张· 三"));
        System.out.println(containsOnlyChineseAndSpacesAndDot("张 · 三"));
        System.out.println(containsOnlyChineseAndSpacesAndDot("张  ·      三"));
        System.out.println(containsOnlyChineseAndSpacesAndDot("张三"));
        System.out.println(containsOnlyChineseAndSpacesAndDot("张  三"));
        System.out.println(containsOnlyChineseAndSpacesAndDot("张三  "));
        System.out.println(containsOnlyChineseAndSpacesAndDot("   张三  "));
        System.out.println(containsOnlyChineseAndSpacesAndDot("   张三 · asda"));
        System.out.println(containsOnlyChineseAndSpacesAndDot("   张三·asda"));
        System.out.println(containsOnlyChineseAndSpacesAndDot("   张三  asda"));
        System.out.println(containsOnlyChineseAndSpacesAndDot("   张三asda"));
        System.out.println(containsOnlyChineseAndSpacesAndDot("abcabc"));
        System.out.println(containsOnlyChineseAndSpacesAndDot("abc abc"));
        System.out.println(containsOnlyChineseAndSpacesAndDot("abc  " +
                "    abc"));
        System.out.println(containsOnlyChineseAndSpacesAndDot("abc  " +
                "    abc   "));
        System.out.println(containsOnlyChineseAndSpacesAndDot("    abc  " +
                "    abc   "));
        System.out.println("=====================");
        // Chinese-only inputs lose every space, so "张  ·      三" prints "张·三" and "   张三  " prints
        // "张三". Mixed input keeps single spaces: "   张三 · asda" is trimmed, fails the check
        // because of "asda", and prints "张三 · asda". "abc      abc   " trims to "abc      abc" and
        // then collapses to "abc abc".
        System.out.println(processSpaces("张·三"));
        System.out.println(processSpaces("张· 三"));
        System.out.println(processSpaces("张 · 三"));
        System.out.println(processSpaces("张  ·      三"));
        System.out.println(processSpaces("张三"));
        System.out.println(processSpaces("张  三"));
        System.out.println(processSpaces("张三  "));
        System.out.println(processSpaces("   张三  "));
        System.out.println(processSpaces("   张三 · asda"));
        System.out.println(processSpaces("   张三·asda"));
        System.out.println(processSpaces("   张三  asda"));
        System.out.println(processSpaces("   张三asda"));
        System.out.println(processSpaces("abcabc"));
        System.out.println(processSpaces("abc abc"));
        System.out.println(processSpaces("abc  " +
                "    abc"));
        System.out.println(processSpaces("abc  " +
                "    abc   "));
        System.out.println(processSpaces("    abc  " +
                "    abc   "));
        // These contain no whitespace, so they pass through unchanged whichever branch is taken.
        System.out.println(processSpaces("张·三张·三"));
        System.out.println(processSpaces("张三三"));
        System.out.println(processSpaces("张三张三"));
        System.out.println("=====================");
        // The same inputs are passed to DesensitizationUtils.name, and its results are printed
        // after the last separator.
        System.out.println(DesensitizationUtils.name("张·三"));
        System.out.println(DesensitizationUtils.name("张· 三"));
        System.out.println(DesensitizationUtils.name("张 · 三"));
        System.out.println(DesensitizationUtils.name("张  ·      三"));
        System.out.println(DesensitizationUtils.name("张三"));
        System.out.println(DesensitizationUtils.name("张  三"));
        System.out.println(DesensitizationUtils.name("张三  "));
        System.out.println(DesensitizationUtils.name("   张三  "));
        System.out.println(DesensitizationUtils.name("   张三 · asda"));
        System.out.println(DesensitizationUtils.name("   张三·asda"));
        System.out.println(DesensitizationUtils.name("   张三  asda"));
        System.out.println(DesensitizationUtils.name("   张三asda"));
        System.out.println(DesensitizationUtils.name("abcabc"));
        System.out.println(DesensitizationUtils.name("abc abc"));
        System.out.println(DesensitizationUtils.name("abc  " +
                "    abc"));
        System.out.println(DesensitizationUtils.name("abc  " +
                "    abc   "));
        System.out.println(DesensitizationUtils.name("    abc  " +
                "    abc   "));
        System.out.println(DesensitizationUtils.name("张·三张·三"));
        System.out.println(DesensitizationUtils.name("张三三"));
        System.out.println(DesensitizationUtils.name("张三张三"));
    }
}
