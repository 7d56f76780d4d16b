/*
 * Spring Boot auto-configuration that registers the request-limiting aspect as a bean.
 */
package cn.belrilia.framework.limit.config;

import cn.belrilia.framework.limit.aspectj.RequestLimitAspect;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;

/**
 * Processed after Redis auto-configuration, so Redis beans are defined before this aspect's bean.
 */
@AutoConfiguration(after = RedisAutoConfiguration.class)
@Slf4j
public class RequestLimitAutoConfig {

    @Bean
    public RequestLimitAspect rateLimiterAspect(){
        log.info("初始化 RequestLimitAspect 配置");
        return new RequestLimitAspect();
    }
}
