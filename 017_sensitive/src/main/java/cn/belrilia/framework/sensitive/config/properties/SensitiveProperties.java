package cn.belrilia.framework.sensitive.config.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound under the "sensitive" prefix. enabled also gates the auto-configuration. frontEndControl
 * is read on every request, and only a true value makes the X-Desensitize header count.
 */
@Data
@ConfigurationProperties(prefix = "sensitive")
public class SensitiveProperties {
    /**
     * 是否启用数据脱敏功能
     */
    private Boolean enabled;

    /**
     * 是否启用前端控制数据脱敏，将通过 header 参数 {@code X-Desensitize} 控制该请求是否需要脱敏<br />
     * when this request should be desensitize and request header already set {@code X-Desensitize=false}, it will not desensitize<br />
     * that content that does not set {@code X-Desensitize} will use the default value <br />
     * when this value is null or false, will not handle {@code X-Desensitize} header, and enabled filed will be use<br />
     */
    private Boolean frontEndControl;
}
