/*
 * Imports hutool's SpringUtil so it receives the application context. It also registers a
 * ScheduledExecutorService with one core thread per available processor unless the application
 * already defines one. Ordering after TaskSchedulingAutoConfiguration lets the missing-bean check
 * run after that configuration's beans are registered.
 */
package cn.belrilia.framework.core.config;

import cn.hutool.extra.spring.SpringUtil;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.task.TaskSchedulingAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * 核心自动配置：注册 SpringUtils 所需的上下文持有者，应用没有定时线程池时提供一个
 */
@AutoConfiguration(after = TaskSchedulingAutoConfiguration.class)
@Import(SpringUtil.class)
public class CoreAutoConfig {

    /**
     * shutdown runs when the context closes, stopping the pool's threads.
     */
    @Bean(destroyMethod = "shutdown")
    @ConditionalOnMissingBean
    public ScheduledExecutorService scheduledExecutorService() {
        return new ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors());
    }
}
