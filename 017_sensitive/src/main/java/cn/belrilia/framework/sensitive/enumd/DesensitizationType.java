package cn.belrilia.framework.sensitive.enumd;

/**
 * A new constant needs a case in DesensitizationHandle.serialize and in
 * DesensitizationUtils.desensitized, or their default branches throw IllegalArgumentException.
 */
public enum DesensitizationType {

    /** 自定义 */
    CUSTOM_ROLE,
    /** 客户id */
    USER_ID,
    /** 客户姓名 */
    NAME,
    /** 客户身份证号码 */
    ID_CARD,
    /** 固定电话 */
    FIXED_PHONE,
    /** 手机号码 */
    MOBILE_PHONE,
    /** 地址 */
    ADDRESS,
    /** 电子邮件 */
    EMAIL,
    /** 密码 */
    PASSWORD,
    /** 中国车牌，包含普通车辆、新能源车辆 */
    CAR_LICENSE,
    /** 银行卡 **/
    BANK_CARD,
    /** ipv4 **/
    IPV4,
    /** ipv6 **/
    IPV6,
    /** 第一个字符脱敏 **/
    FIRST_MASK,
    /** 清空为null **/
    CLEAR_TO_NULL,
    /** 清空为""  **/
    CLEAR_TO_EMPTY,
    ;
}
