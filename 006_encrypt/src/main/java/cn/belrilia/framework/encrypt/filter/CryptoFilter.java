/*
 * Checks each request for a Spring MVC handler method carrying @ApiEncrypt, before
 * DispatcherServlet runs. Unmarked requests pass straight through. A request flag swaps in a
 * wrapper with the decrypted body before the chain runs. A response flag buffers whatever the
 * handler writes and replaces it afterwards with the encrypted form plus the key header. The
 * header name and both RSA keys come from the properties.
 */
package cn.belrilia.framework.encrypt.filter;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.json.JSONUtil;
import cn.belrilia.framework.core.domain.ResponseData;
import cn.belrilia.framework.core.domain.ResponseStateEnum;
import cn.belrilia.framework.core.utils.ServletUtils;
import cn.belrilia.framework.core.utils.SpringUtils;
import cn.belrilia.framework.encrypt.annotation.ApiEncrypt;
import cn.belrilia.framework.encrypt.config.properties.ApiDecryptProperties;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.util.ContentCachingResponseWrapper;

/**
 * API 加解密过滤器：处理方法标注 {@link ApiEncrypt} 时，
 * request = true 用私钥解出请求头中的 AES 密钥，再解密 Base64 请求体；
 * response = true 用新的 AES 密钥加密响应体（Base64），该密钥经公钥 RSA 加密后放入响应头
 */
@Slf4j
@RequiredArgsConstructor
public class CryptoFilter implements Filter {

    /**
     * Supplies the header name used both ways, the private key for request decryption and the
     * public key for response encryption.
     */
    private final ApiDecryptProperties properties;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The casts assume an HTTP servlet container; any other request type fails here with
        // ClassCastException.
        HttpServletRequest servletRequest = (HttpServletRequest) request;
        HttpServletResponse servletResponse = (HttpServletResponse) response;
        ApiEncrypt apiEncrypt = getApiEncrypt(servletRequest);
        // With no annotation, or with both flags off, nothing is buffered or wrapped.
        if (apiEncrypt == null || (!apiEncrypt.request() && !apiEncrypt.response())) {
            chain.doFilter(request, response);
            return;
        }

        // Stays the original request when only response encryption is on.
        ServletRequest targetRequest = request;
        if (apiEncrypt.request()) {
            String headerValue = servletRequest.getHeader(properties.getHeaderFlag());
            // A missing or blank key header gets 403 with a FORBIDDEN JSON body, and the chain is
            // not called, so the handler never runs.
            if (StrUtil.isBlank(headerValue)) {
                log.warn("[Encrypt] [接口解密] [failure] [warn] [web] uri={} message=缺少加密请求头", servletRequest.getRequestURI());
                ResponseData<Object> body = new ResponseData<>();
                body.setState(ResponseStateEnum.FORBIDDEN.getValue());
                body.setMessage(ResponseStateEnum.FORBIDDEN.getName());
                servletResponse.setStatus(HttpStatus.FORBIDDEN.value());
                // The charset in the content type keeps the non-ASCII message readable on the
                // client.
                ServletUtils.write(servletResponse, JSONUtil.toJsonStr(body), MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8");
                return;
            }
            // Built per request from the private key alone; the public key is not needed to
            // decrypt.
            RSA rsa = new RSA(properties.getPrivateKey(), null);
            // The header carries the Base64 text of the AES key under RSA, the same form the
            // response side sends. No failure here is caught, so a bad header propagates out of
            // doFilter.
            String aesKey = rsa.decryptStr(headerValue, KeyType.PrivateKey);
            // getBody reads the whole original body as text, which must be the AES ciphertext; the
            // header's Base64 key is decoded to raw key bytes first.
            String body = SecureUtil.aes(Base64.decode(aesKey)).decryptStr(ServletUtils.getBody(servletRequest));
            // The original input stream is already used up by getBody, so the handler must read
            // the plain bytes from this wrapper instead.
            targetRequest = new DecryptRequestWrapper(servletRequest, body.getBytes(StandardCharsets.UTF_8));
        }

        // Request-only case: the response goes out unbuffered.
        if (!apiEncrypt.response()) {
            chain.doFilter(targetRequest, response);
            return;
        }
        // Captures the handler's output in memory instead of sending it, so it can be encrypted
        // once the chain returns.
        ContentCachingResponseWrapper responseWrapper = new ContentCachingResponseWrapper(servletResponse);
        // The buffered plain text is never copied to the real response; only the bytes written
        // below reach the client.
        chain.doFilter(targetRequest, responseWrapper);

        // A fresh AES key for every response, so no two responses share a key.
        byte[] aesKey = SecureUtil.generateKey("AES").getEncoded();
        // The key is Base64-encoded before RSA, so the client gets back text in the same form the
        // request path expects.
        String encryptedKey = new RSA(null, properties.getPublicKey()).encryptBase64(Base64.encode(aesKey), KeyType.PublicKey);
        // With AES in its default padded mode an empty body still yields one 16-byte block, sent
        // as 24 Base64 characters. A 20-byte body becomes 32 bytes, sent as 44 characters.
        byte[] encryptedBody = SecureUtil.aes(aesKey).encryptBase64(responseWrapper.getContentAsByteArray()).getBytes(StandardCharsets.UTF_8);
        // Set before any body bytes are written, because headers can no longer change once the
        // response is committed.
        servletResponse.setHeader(properties.getHeaderFlag(), encryptedKey);
        // The length of the Base64 bytes actually sent, not of the handler's original output.
        servletResponse.setContentLength(encryptedBody.length);
        servletResponse.getOutputStream().write(encryptedBody);
        servletResponse.flushBuffer();
    }

    /**
     * 经 Spring MVC 的处理器映射找到处理方法上的 {@link ApiEncrypt}
     */
    private ApiEncrypt getApiEncrypt(HttpServletRequest request) {
        // Looked up by bean name on every request, because the filter runs outside
        // DispatcherServlet and must resolve the handler itself.
        RequestMappingHandlerMapping handlerMapping = SpringUtils.getBean("requestMappingHandlerMapping", RequestMappingHandlerMapping.class);
        HandlerExecutionChain handlerChain;
        try {
            handlerChain = handlerMapping.getHandler(request);
        } catch (Exception e) {
            // 找不到处理方法（如请求方法不支持）时放行，由 DispatcherServlet 按原样处理
            return null;
        }
        // Only HandlerMethod handlers carry method annotations; other handler types, or no match
        // at all, give null.
        if (handlerChain != null && handlerChain.getHandler() instanceof HandlerMethod handlerMethod) {
            // Reads the annotation from the method, so an @ApiEncrypt placed only on the
            // controller class is not found here.
            return handlerMethod.getMethodAnnotation(ApiEncrypt.class);
        }
        return null;
    }

    /**
     * 以解密后的请求体替换原请求体
     */
    private static class DecryptRequestWrapper extends HttpServletRequestWrapper {

        /**
         * Shared by every getInputStream call; each call starts a new stream at the beginning, so
         * the body can be read more than once.
         */
        private final byte[] body;

        DecryptRequestWrapper(HttpServletRequest request, byte[] body) {
            super(request);
            this.body = body;
        }

        @Override
        public int getContentLength() {
            // Reports the decrypted size, not the Content-Length of the encrypted request.
            return body.length;
        }

        @Override
        public long getContentLengthLong() {
            return body.length;
        }

        @Override
        public BufferedReader getReader() {
            // Always decodes as UTF-8, matching how the decrypted text was encoded into bytes.
            return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
        }

        @Override
        public ServletInputStream getInputStream() {
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public int read() {
                    return in.read();
                }

                @Override
                public boolean isFinished() {
                    // True once every byte has been read.
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    // The bytes are already in memory, so reads never block.
                    return true;
                }

                @Override
                public void setReadListener(ReadListener readListener) {
                    // Asynchronous reads are not supported on the replaced body.
                    throw new UnsupportedOperationException();
                }
            };
        }
    }
}
