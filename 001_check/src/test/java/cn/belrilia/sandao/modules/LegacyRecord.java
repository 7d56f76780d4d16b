package cn.belrilia.sandao.modules;

/** 受检包中仍使用 java.util.Date 的类 */
public class LegacyRecord {

    /**
     * Gives the class scan a java.util.Date field inside the checked package.
     */
    private java.util.Date created;
}
