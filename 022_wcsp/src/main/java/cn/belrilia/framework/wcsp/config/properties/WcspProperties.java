/*
 * Holds the settings bound from wcsp.* configuration keys, which WcspConfig copies into the
 * encryption context. Lombok @Data generates the accessors that binding and WcspConfig use.
 */
package cn.belrilia.framework.wcsp.config.properties;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "wcsp")
public class WcspProperties {
    private String url;
    private String tenantId;
    private String appId;
    public String secret;
    public String workDir;
    /**
     * Pool defaults are 50 total, 30 max idle, 10 min idle and a 3000 ms wait; relaxed binding
     * lets wcsp.pool-max-total and similar keys override them.
     */
    private int poolMaxTotal = 50;
    private int poolMaxIdle = 30;
    private int poolMinIdle = 10;
    private long poolMaxWaitMillis = 3000;
    private String version = "VI*D#S20250721";
    private String keyId = "YOUR_KEY_ID";

    private Map<String, String> wcspApiKeys = new HashMap<>();

}
