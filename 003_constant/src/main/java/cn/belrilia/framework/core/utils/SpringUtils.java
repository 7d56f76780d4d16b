package cn.belrilia.framework.core.utils;

import cn.hutool.extra.spring.SpringUtil;

/**
 * Spring 工具类
 */
public class SpringUtils extends SpringUtil {
}
