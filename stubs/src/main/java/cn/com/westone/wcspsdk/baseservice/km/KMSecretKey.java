/*
 * Stand-in: replaces the Westone WCSP SDK's KMSecretKey (a handle to a key on the platform), which
 * cannot be had. Only the members this project calls.
 */
package cn.com.westone.wcspsdk.baseservice.km;

public class KMSecretKey implements AutoCloseable {

    private final String keyId;

    private boolean closed;

    KMSecretKey(String keyId) {
        this.keyId = keyId;
    }

    public String keyId() {
        if (closed) {
            throw new IllegalStateException("KMSecretKey is closed");
        }
        return keyId;
    }

    @Override
    public void close() {
        closed = true;
    }
}
