/*
 * Exposes GET endpoints under /crypto that encrypt or decrypt the data parameter through static
 * EncryptUtils helpers, and that look up a key id through WcspEncryptionService. The static
 * helpers rely on the pool that WcspConfig registers at startup. Each handler turns any exception
 * into a 500 response whose body is a fixed prefix plus the exception message.
 */
package cn.belrilia.framework.wcsp.controller;

import cn.belrilia.encrypt.utils.EncryptUtils;
import cn.belrilia.framework.wcsp.service.WcspEncryptionService;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/crypto")
@RequiredArgsConstructor
public class WcspController {

    private static final String BASE64 = "BASE64";
    private static final String HEX = "HEX";

    private final WcspEncryptionService wcspEncryptionService;

    @GetMapping("encrypt")
    public ResponseEntity<String> encrypt(@RequestParam(required = false) String encodeType, @RequestParam String data) {
        try {
            String encrypt;
            // Objects.equals is null-safe, so a missing encodeType, "BASE64", lowercase "hex" or
            // any other value falls through to the default call; only the exact string "HEX"
            // selects the hex variant.
            if (Objects.equals(encodeType, HEX)) {
                encrypt = EncryptUtils.encryptByWcspLightDataServiceHex(data);
            } else {
                encrypt = EncryptUtils.encryptByWcspLightDataService(data);
            }
            return ResponseEntity.ok(encrypt);
        } catch (Exception e) {
            log.error("加密失败: ", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("加密失败: " + e.getMessage());
        }
    }

    @GetMapping("decrypt")
    public ResponseEntity<String> decrypt(@RequestParam(required = false) String encodeType, @RequestParam String data) {
        try {
            String decrypt;
            // Uses the same exact-match rule as encrypt, so a client should send the same
            // encodeType to both endpoints.
            if (Objects.equals(encodeType, HEX)) {
                decrypt = EncryptUtils.decryptByWcspLightDataServiceHex(data);
            } else {
                decrypt = EncryptUtils.decryptByWcspLightDataService(data);
            }
            return ResponseEntity.ok(decrypt);
        } catch (Exception e) {
            log.error("解密失败: ", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("解密失败: " + e.getMessage());
        }
    }

    @GetMapping("getKeyId")
    public ResponseEntity<String> getKeyId(@RequestParam String alias, @RequestParam(required = false) String description) {
        try {
            // The description parameter is optional, so it can reach the service as null when the
            // request omits it.
            return ResponseEntity.ok(
                    wcspEncryptionService.getKeyId(alias, description)
            );
        } catch (Exception e) {
            log.error("getKeyId失败: ", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("getKeyId失败: " + e.getMessage());
        }
    }

}
