/*
 * Registers the filter that decides, for each request, whether annotated string fields are masked
 * when Jackson writes them. The whole configuration applies only when the property
 * sensitive.enabled equals true. It also binds SensitiveProperties under the sensitive prefix so
 * the filter can look that bean up later.
 */
package cn.belrilia.framework.sensitive.config;

import cn.belrilia.framework.sensitive.config.properties.SensitiveProperties;
import cn.belrilia.framework.sensitive.filter.SensitiveFilter;

import jakarta.servlet.DispatcherType;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;

@AutoConfiguration
@EnableConfigurationProperties(value = SensitiveProperties.class)
@ConditionalOnProperty(value = "sensitive.enabled", havingValue = "true")
@Slf4j
public class SensitiveAutoConfig {
    @Bean
    public FilterRegistrationBean<SensitiveFilter> sensitiveFilterRegistration() {
        log.info("初始化 SensitiveFilter 配置");
        FilterRegistrationBean<SensitiveFilter> registration = new FilterRegistrationBean<>();
        // Only the REQUEST dispatch passes through the filter; forwards and includes run inside
        // its chain and so see the flag it has already set.
        registration.setDispatcherTypes(DispatcherType.REQUEST);
        registration.setFilter(new SensitiveFilter());
        registration.addUrlPatterns("/*");
        registration.setName("sensitiveFilter");
        // HIGHEST_PRECEDENCE + 2 puts the filter near the front of the chain, so the masking flag
        // is set before later filters and controllers produce a response body.
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE + 2);
        return registration;
    }
}
