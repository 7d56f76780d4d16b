/*
 * Binds the oss.client.* keys through Spring Boot's relaxed binding, so for example
 * oss.client.access-key-id fills accessKeyId; keys that are absent keep the defaults set below.
 */
package cn.belrilia.framework.oss.config.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * OSS 客户端配置，前缀 oss.client；asynch、exptime 的默认值与 ossclient.* 一致
 */
@Data
@ConfigurationProperties(prefix = "oss.client")
public class OssClientProperties {

    private String local;

    private String domain;

    private String endpoint;

    private String accessKeyId;

    private String accessKeySecret;

    private String bucketName;

    private Boolean asynch = true;

    /**
     * 过期时间，默认用来做失效时间
     */
    private Integer exptime = 60 * 60 * 2;

    private Boolean publicread = false;
}
