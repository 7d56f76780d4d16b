/*
 * Starts a small web app with api-decrypt switched on and a fresh RSA key pair, then drives it
 * through MockMvc to check request and response encryption on methods marked @ApiEncrypt. The
 * tests play the client: a random AES key is Base64-encoded, RSA-encrypted with the public key and
 * sent in the encrypt-key header, while the body is AES-encrypted Base64 text. Encrypted responses
 * come back the same way, so a test decrypts the header with the private key to get the AES key
 * that opens the body.
 */
package cn.belrilia.framework.encrypt.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import cn.belrilia.framework.encrypt.annotation.ApiEncrypt;
import cn.hutool.core.codec.Base64;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest(classes = CryptoFilterTest.App.class, properties = {"api-decrypt.enabled=true", "api-decrypt.header-flag=encrypt-key"})
@AutoConfigureMockMvc
class CryptoFilterTest {

    // One key pair per test run; its Base64 halves become the application's key properties, so
    // client side and server side share it.
    static final RSA KEYS = new RSA();

    @Autowired
    MockMvc mvc;

    // Needed because the keys exist only at runtime; the suppliers are read when the context
    // resolves the properties.
    @DynamicPropertySource
    static void keys(DynamicPropertyRegistry registry) {
        registry.add("api-decrypt.public-key", KEYS::getPublicKeyBase64);
        registry.add("api-decrypt.private-key", KEYS::getPrivateKeyBase64);
    }

    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    @RestController
    static class App {

        /**
         * Echoes the decrypted body, so a JSON match on the response shows the filter turned
         * ciphertext back into JSON before binding.
         */
        @ApiEncrypt(request = true)
        @PostMapping("/in")
        public Map<String, Object> in(@RequestBody Map<String, Object> body) {
            return body;
        }

        @ApiEncrypt(response = true)
        @GetMapping("/out")
        public Map<String, Object> out() {
            return Map.of("name", "张三");
        }

        /**
         * Unmarked control endpoint: body and headers should pass through unchanged.
         */
        @PostMapping("/plain")
        public String plain(@RequestBody String body) {
            return body;
        }
    }

    @Test
    void encryptedRequestReachesControllerAsJson() throws Exception {
        String aesKey = Base64.encode(SecureUtil.generateKey("AES").getEncoded());
        String body = SecureUtil.aes(Base64.decode(aesKey)).encryptBase64("{\"name\":\"张三\"}");
        mvc.perform(post("/in").header("encrypt-key", KEYS.encryptBase64(aesKey, KeyType.PublicKey))
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andExpect(jsonPath("$.name").value("张三"));
    }

    @Test
    void encryptedResponseDecryptsToControllerBody() throws Exception {
        MockHttpServletResponse response = mvc.perform(get("/out")).andExpect(status().isOk()).andReturn().getResponse();
        // The header holds the RSA-encrypted Base64 AES key; decrypting with the private key and
        // then Base64-decoding yields the raw key bytes.
        byte[] aesKey = Base64.decode(KEYS.decryptStr(response.getHeader("encrypt-key"), KeyType.PrivateKey));
        assertEquals("{\"name\":\"张三\"}", SecureUtil.aes(aesKey).decryptStr(response.getContentAsString()));
    }

    @Test
    void plainRequestToEncryptedMethodIsRefused() throws Exception {
        // No encrypt-key header on a method that requires an encrypted request: the answer is 403
        // with a JSON body whose state is also 403.
        mvc.perform(post("/in").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"张三\"}"))
                .andExpect(status().isForbidden()).andExpect(jsonPath("$.state").value(403));
    }

    @Test
    void unmarkedMethodIsUntouched() throws Exception {
        mvc.perform(post("/plain").content("abc"))
                .andExpect(content().string("abc")).andExpect(header().doesNotExist("encrypt-key"));
    }
}
