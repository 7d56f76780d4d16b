package cn.belrilia.framework.core.constant;

/**
 * Holds configuration property key prefixes; values build by concatenation, e.g. ENCRYPT_FIELD is
 * "belrilia-starter.encrypt.field".
 */
public class PropertiesConstants {

    public static final String BELRILIA_STARTER = "belrilia-starter";
    public static final String DOT = ".";
    public static final String ENABLED = "enabled";
    public static final String ENCRYPT = BELRILIA_STARTER + DOT + "encrypt";
    public static final String ENCRYPT_FIELD = ENCRYPT + DOT + "field";
    public static final String ENCRYPT_API = ENCRYPT + DOT + "api";

    /**
     * Private constructor blocks instantiation of this constants holder.
     */
    private PropertiesConstants() {
    }
}
