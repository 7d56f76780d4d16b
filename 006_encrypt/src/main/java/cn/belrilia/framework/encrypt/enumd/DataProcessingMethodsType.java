package cn.belrilia.framework.encrypt.enumd;

/**
 * 数据处理方式
 */
public enum DataProcessingMethodsType {

    /**
     * 精确：整个字段一次加密
     */
    ACCURATE,

    /**
     * 模糊：逐字符单独加密，每个字符得到 24 位密文
     */
    FUZZY
}
