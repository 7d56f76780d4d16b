/*
 * Holds static helpers only; the private constructor blocks instantiation. join maps each element
 * through function and joins the results with delimiter using hutool's CollUtil.
 */
package cn.belrilia.framework.core.utils;

import cn.hutool.core.collection.CollUtil;

import java.util.Collection;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * 集合流工具类
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class StreamUtils {

    /**
     * 将集合元素映射后以分隔符拼接
     */
    public static <E> String join(Collection<E> collection, Function<E, String> function, CharSequence delimiter) {
        // The method reference adapts the java.util.function.Function to the function type
        // CollUtil.join expects.
        return CollUtil.join(collection, delimiter, function::apply);
    }
}
