package cn.belrilia.framework.encrypt.core;

import cn.belrilia.framework.encrypt.enumd.AlgorithmType;
import cn.belrilia.framework.encrypt.enumd.DataProcessingMethodsType;

import lombok.Data;

/**
 * 加解密上下文：EncryptorManager 按其 hashCode 缓存加密器，相同配置得到相同的 hash
 */
@Data
public class EncryptContext {

    /**
     * 加密算法
     */
    private AlgorithmType algorithm;

    /**
     * 数据处理方式
     */
    private DataProcessingMethodsType dataProcessingMethodsType;

    /**
     * 是否启用加解密中间件
     */
    private Boolean middlewareEnabled;

    /**
     * 密文版本前缀
     */
    private String version;

    /**
     * 对称密钥
     */
    private String password;

    /**
     * 公钥
     */
    private String publicKey;

    /**
     * 私钥
     */
    private String privateKey;
}
