/*
 * Holds one process-wide EsEncryptService that startup code sets and other code reads; volatile
 * makes a newly set service visible to all threads, and the getter returns null until something
 * sets it.
 */
package cn.belrilia.encrypt.spring.utils;

import cn.belrilia.encrypt.spring.service.EsEncryptService;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * 持有启动时选定的密文映射服务
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class SpringEncryptUtils {

    private static volatile EsEncryptService esEncryptService;

    public static void setEsEncryptService(EsEncryptService service) {
        esEncryptService = service;
    }

    public static EsEncryptService getEsEncryptService() {
        return esEncryptService;
    }
}
