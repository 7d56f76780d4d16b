/*
 * Holds the WCSP settings: the credentials and work dir used to open each platform connection, the
 * pool limits, the ciphertext prefix version and the key id used for encryption and decryption.
 */
package cn.belrilia.encrypt.context;

import lombok.Data;

/**
 * WCSP 平台连接与连接池配置
 */
@Data
public class WcspEncryptContext {

    private String url;

    private String tenantId;

    private String appId;

    private String secret;

    /**
     * SDK 工作目录
     */
    private String workDir;

    private int poolMaxTotal;

    private int poolMaxIdle;

    private int poolMinIdle;

    private long poolMaxWaitMillis;

    /**
     * 密文前缀版本号（14位，如 VI*D#S20250721）
     */
    private String version;

    /**
     * 加解密使用的密钥ID
     */
    private String keyId;
}
