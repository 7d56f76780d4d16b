package cn.belrilia.encrypt.spring.service;

/**
 * 密文映射服务：SM4 结果与密文的双向对应
 */
public interface EsEncryptService {

    /**
     * 自检，服务不可用时抛出异常
     */
    void selfInspection();

    /**
     * 按 SM4 结果取密文，无则返回 null
     */
    String getCiphertext(String sm4);

    /**
     * 按密文取 SM4 结果，无则返回 null
     */
    String getPlaintext(String ciphertext);

    /**
     * 保存 SM4 结果与密文的对应
     */
    void addCiphertext(String sm4, String ciphertext);
}
