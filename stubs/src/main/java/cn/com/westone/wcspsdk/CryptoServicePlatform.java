/*
 * Stand-in: replaces the Westone WCSP SDK's CryptoServicePlatform (a connection to the crypto service
 * platform server), which cannot be had. Only the members this project calls. Keys live as files under
 * the work dir ("keys/<keyId>.properties"), so a key made by one run serves the next; SM4 work is done
 * locally with BouncyCastle (SM4/ECB/PKCS5Padding).
 */
package cn.com.westone.wcspsdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CryptoServicePlatform implements AutoCloseable {

    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    private final Path keyDir;
    private volatile boolean closed;

    /** The connection settings are the real SDK's; this stand-in needs only the work dir. */
    public CryptoServicePlatform(String url, String tenantId, String appId, String secret, String workDir) {
        this.keyDir = Paths.get(workDir == null ? "." : workDir, "keys");
    }

    /** SM4-encrypts data under the stored key with the given id. */
    public byte[] encrypt(String keyId, byte[] data) throws GeneralSecurityException, IOException {
        return cipher(Cipher.ENCRYPT_MODE, keyId).doFinal(data);
    }

    /** SM4-decrypts data under the stored key with the given id. */
    public byte[] decrypt(String keyId, byte[] data) throws GeneralSecurityException, IOException {
        return cipher(Cipher.DECRYPT_MODE, keyId).doFinal(data);
    }

    private Cipher cipher(int mode, String keyId) throws GeneralSecurityException, IOException {
        Properties key = loadKey(keyId);
        Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding", PROVIDER);
        cipher.init(mode, new SecretKeySpec(HexFormat.of().parseHex(key.getProperty("key")), "SM4"));
        return cipher;
    }

    /** Keeps a new key under the work dir (called by KMService). */
    public void storeKey(String keyId, Properties key) throws IOException {
        Files.createDirectories(keyDir());
        try (OutputStream out = Files.newOutputStream(keyFile(keyId))) {
            key.store(out, "WCSP stand-in key");
        }
    }

    private Properties loadKey(String keyId) throws IOException {
        Path file = keyId == null || !keyId.matches("[0-9a-f]{32}") ? null : keyFile(keyId);
        if (file == null || !Files.isRegularFile(file)) {
            throw new IllegalArgumentException("key not found: " + keyId);
        }
        Properties key = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            key.load(in);
        }
        return key;
    }

    private Path keyFile(String keyId) {
        return keyDir().resolve(keyId + ".properties");
    }

    private Path keyDir() {
        if (closed) {
            throw new IllegalStateException("CryptoServicePlatform is closed");
        }
        return keyDir;
    }

    @Override
    public void close() {
        closed = true;
    }
}
