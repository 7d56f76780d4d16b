package cn.belrilia.encrypt.spring.utils;

import cn.belrilia.encrypt.spring.service.EsEncryptService;

/**
 * 持有启动时选定的密文映射服务
 */
public class SpringEncryptUtils {

    private static volatile EsEncryptService esEncryptService;

    private SpringEncryptUtils() {
    }

    public static void setEsEncryptService(EsEncryptService service) {
        esEncryptService = service;
    }

    public static EsEncryptService getEsEncryptService() {
        return esEncryptService;
    }
}
