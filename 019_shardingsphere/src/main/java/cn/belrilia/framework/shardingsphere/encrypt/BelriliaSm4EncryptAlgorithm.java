/*
 * Reversible SM4 field encryption plugged into ShardingSphere under the type BELRILIA_SM4. init
 * must run first: it stores the properties and rejects a missing version or password, and encrypt
 * and decrypt then read both keys. encrypt puts the configured version in front of the SM4 output
 * from EncryptUtils. decrypt treats only values that start with the marker as ciphertext, strips
 * their first 14 characters and decrypts the rest with the same password.
 */
package cn.belrilia.framework.shardingsphere.encrypt;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.StrUtil;
import cn.belrilia.encrypt.utils.EncryptUtils;
import cn.belrilia.framework.core.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.apache.shardingsphere.encrypt.spi.EncryptAlgorithm;
import org.apache.shardingsphere.encrypt.spi.EncryptAlgorithmMetaData;
import org.apache.shardingsphere.infra.algorithm.core.config.AlgorithmConfiguration;
import org.apache.shardingsphere.infra.algorithm.core.context.AlgorithmSQLContext;

/**
 * 这是基于国密SM4算法的可逆加密实现
 */
@Slf4j
public class BelriliaSm4EncryptAlgorithm implements EncryptAlgorithm {
    /**
     * 版本号
     */
    private static final String VERSION = "version";
    /**
     * 密钥字符串
     */
    private static final String PASSWORD = "password";

    /**
     * Declares decryption and equality filtering as supported and LIKE queries as not supported.
     */
    private final EncryptAlgorithmMetaData metaData = new EncryptAlgorithmMetaData(true, true, false);

    private Properties props;

    @Override
    public Object encrypt(Object plaintext, AlgorithmSQLContext algorithmSQLContext) {
        //前置校验
        if (plaintext == null) {
            return null;
        }

        String plainText = Convert.toStr(plaintext);
        //空值过滤
        if (StrUtil.isBlank(plainText)) {
            return null;
        }
        // Trimming happens before encryption, so " abc " is stored as the ciphertext of "abc" and
        // decrypts without its spaces.
        plainText = StrUtil.trim(plainText);
        // Values that already carry the marker are returned as they are, so a second encrypt call
        // does not wrap existing ciphertext again.
        if (StrUtil.startWith(plainText, "VI*D#S")) {
            log.warn("数据已加密，请勿重复加密！！！");
            return plainText;
        }
        byte[] blockAsBytes = plainText.getBytes(StandardCharsets.UTF_8);
        // 明文的UTF-8字节长度不能超过1023
        if (blockAsBytes.length > 1023) {
            throw new IllegalArgumentException("Input data is too long");
        }
        // decrypt removes exactly 14 characters, so a round trip works only when the version
        // string is 14 characters long and begins with the marker. Any failure inside EncryptUtils
        // is rethrown as an unchecked exception that keeps its message.
        try {
            //根据配置文件中的key进行加密
            return props.getProperty(VERSION) + EncryptUtils.encryptBySm4(plainText, props.getProperty(PASSWORD));
        } catch (Exception e) {
            throw new RuntimeException("加密失败: " + e.getMessage(), e);
        }
    }

    @Override
    public Object decrypt(Object cipherText, AlgorithmSQLContext algorithmSQLContext) {
        if (cipherText == null) {
            return null;
        }
        try {
            String cipherTextStr = Convert.toStr(cipherText);
            //如果字符串是空值
            if (StrUtil.isBlank(cipherTextStr)) {
                return null;
            }
            // 这里判断一下字符串是否带有14位的版本前缀
            if (cipherTextStr.length() <= 14 || !StrUtil.startWith(cipherTextStr, "VI*D#S")) {
                // Values of 14 characters or fewer, or without the marker, come back unchanged, so
                // stored values that were never encrypted read back as they are.
                return cipherTextStr;
            } else {
                //去掉前14位，然后进行解密
                cipherTextStr = StrUtil.subSuf(cipherTextStr, 14);
            }
            return EncryptUtils.decryptBySm4(cipherTextStr, props.getProperty(PASSWORD));
        } catch (Exception e) {
            throw new RuntimeException("解密失败: " + e.getMessage(), e);
        }
    }

    @Override
    public EncryptAlgorithmMetaData getMetaData() {
        return metaData;
    }

    @Override
    public AlgorithmConfiguration toConfiguration() {
        return new AlgorithmConfiguration(getType(), props);
    }

    @Override
    public String getType() {
        return "BELRILIA_SM4";
    }

    @Override
    public void init(final Properties properties) {
        // Both keys must be non-empty here because encrypt and decrypt read them without any
        // further check.
        this.props = properties;
        if (properties != null) {
            // 获取版本号和密钥字符串
            String version = properties.getProperty(VERSION);
            String password = properties.getProperty(PASSWORD);
            if (StringUtils.isEmpty(version) || StringUtils.isEmpty(password)) {
                // 如果版本号或密钥字符串为空，则抛出异常
                throw new IllegalArgumentException("版本号或秘钥字符串不能为空");
            }
        } else {
            // 如果参数为空，则抛出异常
            throw new IllegalArgumentException("初始化参数props不能为null");
        }
    }
}
