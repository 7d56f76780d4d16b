/*
 * Reversible field encryption for ShardingSphere under the type BELRILIA_WCSP_LIGHT_DATA_SERVICE.
 * All cryptography goes to the static WCSP methods of EncryptUtils rather than to a key held in
 * props. encrypt applies the same null, blank, trim, marker and 1023-byte checks as the SM4
 * algorithm, then puts EncryptUtils.getWcspVersion in front of the service's ciphertext. decrypt
 * strips 14 characters from marked values before calling the service.
 */
package cn.belrilia.framework.shardingsphere.encrypt;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.StrUtil;
import cn.belrilia.encrypt.utils.EncryptUtils;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.apache.shardingsphere.encrypt.spi.EncryptAlgorithm;
import org.apache.shardingsphere.encrypt.spi.EncryptAlgorithmMetaData;
import org.apache.shardingsphere.infra.algorithm.core.config.AlgorithmConfiguration;
import org.apache.shardingsphere.infra.algorithm.core.context.AlgorithmSQLContext;

/**
 * 这是基于wcsp light data service的可逆加密实现
 */
@Slf4j
public class BelriliaWcspLightDataServiceEncryptAlgorithm implements EncryptAlgorithm {

    /**
     * Same capability flags as the SM4 algorithm: decryption and equality filtering are supported,
     * LIKE is not.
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
        plainText = StrUtil.trim(plainText);
        // Already-marked values are passed through unchanged, so ciphertext is never encrypted a
        // second time.
        if (StrUtil.startWith(plainText, "VI*D#S")) {
            log.warn("数据已加密，请勿重复加密！！！");
            return plainText;
        }
        byte[] blockAsBytes = plainText.getBytes(StandardCharsets.UTF_8);
        // 明文的UTF-8字节长度不能超过1023
        if (blockAsBytes.length > 1023) {
            throw new IllegalArgumentException("Input data is too long");
        }
        // The prefix comes from EncryptUtils rather than from props. Because decrypt removes
        // exactly 14 characters, a round trip works only when that version string is 14 characters
        // long and starts with the marker.
        try {
            // 版本号加上wcsp服务加密后的密文
            return EncryptUtils.getWcspVersion() + EncryptUtils.encryptByWcspLightDataService(plainText);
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
                // Blank input becomes null, while values of 14 characters or fewer, or without the
                // marker, come back unchanged.
                return cipherTextStr;
            } else {
                //去掉前14位，然后进行解密
                cipherTextStr = StrUtil.subSuf(cipherTextStr, 14);
            }
            return EncryptUtils.decryptByWcspLightDataService(cipherTextStr);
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
        return "BELRILIA_WCSP_LIGHT_DATA_SERVICE";
    }

    @Override
    public void init(final Properties properties) {
        // Unlike the SM4 algorithm, no keys are checked here; props is kept only so
        // toConfiguration can report it.
        this.props = properties;
    }
}
