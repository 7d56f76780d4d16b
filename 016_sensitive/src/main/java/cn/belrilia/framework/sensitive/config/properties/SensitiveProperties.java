/*
 * Binds Boolean switches under the "sensitive" configuration prefix; Lombok generates accessors,
 * and an unset switch stays null.
 */
package cn.belrilia.framework.sensitive.config.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "sensitive")
public class SensitiveProperties {

    /**
     * 是否开启脱敏
     */
    private Boolean enabled;

    /**
     * 前端是否控制去筛查
     */
    private Boolean frontEndControl;
}
