/*
 * Implements IEncryptor with the WCSP light data service. Both directions delegate to EncryptUtils
 * without reading the context, so key and connection come from EncryptUtils' own setup.
 * @SneakyThrows lets checked exceptions from those calls escape without being declared.
 */
package cn.belrilia.framework.encrypt.core.encryptor;

import cn.belrilia.encrypt.utils.EncryptUtils;
import cn.belrilia.framework.encrypt.core.EncryptContext;
import cn.belrilia.framework.encrypt.core.IEncryptor;
import cn.belrilia.framework.encrypt.enumd.AlgorithmType;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

/**
 * WCSP 轻量数据服务加解密，经 EncryptUtils 持有的连接池完成
 */
@RequiredArgsConstructor
public class WcspLightDataServiceEncryptor implements IEncryptor {

    private final EncryptContext context;

    @Override
    public AlgorithmType algorithm() {
        return AlgorithmType.WCSP_LIGHT_DATA_SERVICE;
    }

    @Override
    @SneakyThrows
    public String encrypt(String value) {
        return EncryptUtils.encryptByWcspLightDataService(value);
    }

    @Override
    @SneakyThrows
    public String decrypt(String value) {
        return EncryptUtils.decryptByWcspLightDataService(value);
    }
}
