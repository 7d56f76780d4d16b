/*
 * Implements IEncryptor with SM4. Both directions pass the value and the context's password to
 * EncryptUtils, so a value decrypts only with a context holding the key it was encrypted with.
 */
package cn.belrilia.framework.encrypt.core.encryptor;

import cn.belrilia.encrypt.utils.EncryptUtils;
import cn.belrilia.framework.encrypt.core.EncryptContext;
import cn.belrilia.framework.encrypt.core.IEncryptor;
import cn.belrilia.framework.encrypt.enumd.AlgorithmType;

import lombok.RequiredArgsConstructor;

/**
 * SM4 加解密，密钥为上下文中的 password
 */
@RequiredArgsConstructor
public class Sm4Encryptor implements IEncryptor {

    /**
     * The password is read on every call, not copied when the encryptor is built.
     */
    private final EncryptContext context;

    @Override
    public AlgorithmType algorithm() {
        return AlgorithmType.SM4;
    }

    @Override
    public String encrypt(String value) {
        return EncryptUtils.encryptBySm4(value, context.getPassword());
    }

    @Override
    public String decrypt(String value) {
        return EncryptUtils.decryptBySm4(value, context.getPassword());
    }
}
