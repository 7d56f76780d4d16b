package cn.belrilia.framework.satoken.config.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 权限相关配置类
 */
@ConfigurationProperties(prefix = "security")
@Data
public class SecurityProperties {

    /**
     * 排除的接口
     */
    private String[] excludes;

}
