/*
 * Lists the field-encryption algorithms, each pairing its configuration name with the IEncryptor
 * class that implements it. getByName turns a configured name into its constant.
 */
package cn.belrilia.framework.encrypt.enumd;

import cn.belrilia.framework.encrypt.core.IEncryptor;
import cn.belrilia.framework.encrypt.core.encryptor.Sm4Encryptor;
import cn.belrilia.framework.encrypt.core.encryptor.WcspLightDataServiceEncryptor;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 加密算法，name 为 mybatis-encryptor.algorithm 的取值
 */
@Getter
@AllArgsConstructor
public enum AlgorithmType {

    /**
     * 国密 SM4
     */
    SM4("SM4", Sm4Encryptor.class),

    /**
     * WCSP 轻量数据服务
     */
    WCSP_LIGHT_DATA_SERVICE("WCSP_LIGHT_DATA_SERVICE", WcspLightDataServiceEncryptor.class);

    /**
     * Lombok's getter for this is getName; it is separate from the final Enum.name(), although
     * both hold the same text for each constant here.
     */
    private final String name;

    private final Class<? extends IEncryptor> clazz;

    /**
     * 按名称查找算法
     *
     * @param name 算法名称
     * @return 算法
     */
    public static AlgorithmType getByName(String name) {
        // Linear, case-sensitive scan: "SM4" matches, but "sm4" falls through to the exception. A
        // null name never matches either, so it throws with the message ending in "null".
        for (AlgorithmType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("不支持的加密算法: " + name);
    }
}
