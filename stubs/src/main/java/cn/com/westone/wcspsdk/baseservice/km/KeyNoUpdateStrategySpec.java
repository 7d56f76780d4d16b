/*
 * Stand-in: replaces the Westone WCSP SDK's KeyNoUpdateStrategySpec (a key that is never rotated), which
 * cannot be had. Only the members this project calls.
 */
package cn.com.westone.wcspsdk.baseservice.km;

public class KeyNoUpdateStrategySpec {

    private KeyNoUpdateStrategySpec() {
    }

    public static class Builder {

        public KeyNoUpdateStrategySpec build() {
            return new KeyNoUpdateStrategySpec();
        }
    }
}
