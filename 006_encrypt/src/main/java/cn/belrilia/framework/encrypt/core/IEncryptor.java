package cn.belrilia.framework.encrypt.core;

import cn.belrilia.framework.encrypt.enumd.AlgorithmType;

/**
 * 加解密 Interface
 *
 */
public interface IEncryptor {
    /**
     * 返回加密算法
     *
     * @return 加密算法
     */
    AlgorithmType algorithm();

    /**
     * 加密方法
     *
     * @param value 加密前的值
     * @return 加密结果
     */
    default String encrypt(String value) {
        // Implementations override only what they support. Calling an operation that is not
        // overridden throws.
        throw new RuntimeException("该加密方法未实现");
    }

    /**
     * 解密方法
     *
     * @param value 解密前的值
     * @return 解密结果
     */
    default String decrypt(String value) {
        // Decryption likewise throws unless overridden.
        throw new RuntimeException("该解密方法未实现");
    }
}
