/*
 * Hands the Spring container to hutool's SpringUtil when Spring calls setApplicationContext; both
 * getBean overloads read through SpringUtil, so they work only after that call.
 */
package cn.belrilia.framework.content.bean;

import cn.hutool.extra.spring.SpringUtil;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Spring 上下文持有者：把容器交给 hutool 的 SpringUtil，取 Bean 也经由它
 */
public class SpringContextHolder implements ApplicationContextAware {

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // SpringUtil keeps the context in a static field, so a throwaway instance is enough to
        // store it.
        new SpringUtil().setApplicationContext(applicationContext);
    }

    public static <T> T getBean(String name) {
        return SpringUtil.getBean(name);
    }

    public static <T> T getBean(Class<T> clazz) {
        return SpringUtil.getBean(clazz);
    }
}
