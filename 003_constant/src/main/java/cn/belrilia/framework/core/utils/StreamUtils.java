package cn.belrilia.framework.core.utils;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 集合流工具类
 */
public class StreamUtils {

    private StreamUtils() {
    }

    /**
     * 将集合元素映射后以分隔符拼接，空集合返回空串
     */
    public static <E> String join(Collection<E> collection, Function<E, String> function, CharSequence delimiter) {
        if (collection == null || collection.isEmpty()) {
            return "";
        }
        return collection.stream().map(function).filter(Objects::nonNull).collect(Collectors.joining(delimiter));
    }
}
