/*
 * Runs the WCSP application twice against one temporary work directory to check that a key id
 * issued by the first run works for encryption in the second. start boots a full server on a
 * random port and stores that port in the shared port field. call then sends GET requests under
 * /crypto/ to that port and asserts each status code. So call works only after start has set port,
 * and each call reaches whichever application was started last.
 */
package cn.belrilia.framework.wcsp;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

class WcspProgramTest {

    @TempDir
    Path workDir;

    private String port;

    @Test
    void keyIdFromOneRunEncryptsAndDecryptsInTheNext() throws Exception {
        String keyId;
        // The fixed key id is expected to have no stored key under the fresh work dir, so this run
        // expects getKeyId to succeed but encrypt to fail with 500.
        try (ConfigurableApplicationContext app = start("--wcsp.key-id=0123456789abcdef0123456789abcdef")) {
            // The new key id is kept outside the try block so the second run can be started with
            // it.
            keyId = call(200, "getKeyId?alias=a&description=d");
            assertThat(keyId).matches("[0-9a-f]{32}");
            assertThat(call(500, "encrypt?data=x")).startsWith("加密失败: ");
        }
        // Same work dir as the first run, so a key created there is still on disk here.
        try (ConfigurableApplicationContext app = start("--wcsp.key-id=" + keyId)) {
            String base64 = call(200, "encrypt?data=" + enc("你好 wcsp"));
            // Two encryptions of the same text must give the same output, so the cipher is
            // expected to be deterministic.
            assertThat(base64).isNotEqualTo("你好 wcsp").isEqualTo(call(200, "encrypt?data=" + enc("你好 wcsp")));
            assertThat(call(200, "decrypt?data=" + enc(base64))).isEqualTo("你好 wcsp");
            String hex = call(200, "encrypt?encodeType=HEX&data=abc");
            // abc is 3 bytes, padded to one 16-byte block, which gives 32 hex digits.
            assertThat(hex).matches("[0-9a-f]{32}");
            assertThat(call(200, "decrypt?encodeType=HEX&data=" + hex)).isEqualTo("abc");
            // AAAA decodes to 3 bytes, which is not a whole cipher block, so decryption is
            // expected to fail with 500.
            assertThat(call(500, "decrypt?data=AAAA")).startsWith("解密失败: ");
        }
    }

    private ConfigurableApplicationContext start(String keyId) {
        ConfigurableApplicationContext app = SpringApplication.run(BelriliaSpringBootWcspApplication.class,
                "--server.port=0", "--wcsp.work-dir=" + workDir, keyId);
        // server.port=0 makes the server pick a free port; the actual port is read back here for
        // call to use.
        port = app.getEnvironment().getProperty("local.server.port");
        return app;
    }

    private String call(int status, String path) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + port + "/crypto/" + path)).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(response.statusCode()).isEqualTo(status);
        return response.body();
    }

    /**
     * Query values containing spaces, Chinese text or the Base64 characters +, / and = must be
     * URL-encoded before they go into the URI.
     */
    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
