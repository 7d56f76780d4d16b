/*
 * Holds the api-decrypt settings bound by Spring Boot: the enable switch, the request header flag
 * and the public/private key pair. Lombok generates the accessors.
 */
package cn.belrilia.framework.encrypt.config.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "api-decrypt")
public class ApiDecryptProperties {

    /**
     * 是否启用接口加解密
     */
    private Boolean enabled;

    /**
     * 请求头加密标识
     */
    private String headerFlag;

    /**
     * 公钥
     */
    private String publicKey;

    /**
     * 私钥
     */
    private String privateKey;
}
