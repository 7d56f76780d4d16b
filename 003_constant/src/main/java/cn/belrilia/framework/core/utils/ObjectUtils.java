/*
 * Extends hutool's ObjectUtil with a null-safe getter: func runs only for a non-null obj,
 * otherwise null is returned.
 */
package cn.belrilia.framework.core.utils;

import cn.hutool.core.util.ObjectUtil;

import java.util.function.Function;

/**
 * 对象工具类
 */
public class ObjectUtils extends ObjectUtil {

    /**
     * 对象不为空时取值，否则返回 null
     */
    public static <T, E> E notNullGetter(T obj, Function<T, E> func) {
        return isNotNull(obj) ? func.apply(obj) : null;
    }
}
