/*
 * Boots a minimal MVC application whose endpoints throw Sa-Token exceptions, and uses MockMvc to
 * check that the handler registered by auto-configuration turns each one into a JSON body with a
 * state and a message. A not-login error always carries the UNAUTHORIZED state, with a message
 * chosen by the exception's type code. A missing permission or role gives FORBIDDEN with that
 * state's own message.
 */
package cn.belrilia.framework.satoken.handler;

import cn.belrilia.framework.core.domain.ResponseStateEnum;
import cn.dev33.satoken.exception.NotLoginException;
import cn.dev33.satoken.exception.NotPermissionException;
import cn.dev33.satoken.exception.NotRoleException;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Sa-Token 异常经自动配置注册的 SaTokenExceptionHandler 转为 ResponseData
 */
@SpringBootTest(classes = SaTokenExceptionHandlerTest.App.class)
@AutoConfigureMockMvc
class SaTokenExceptionHandlerTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class App {

        /**
         * The path segment becomes the NotLoginException type (its third argument), so a single
         * endpoint can produce every type code.
         */
        @GetMapping("/login/{type}")
        void login(@PathVariable String type) {
            throw new NotLoginException("not login", "login", type);
        }

        @GetMapping("/permission")
        void permission() {
            throw new NotPermissionException("user:add");
        }

        @GetMapping("/role")
        void role() {
            throw new NotRoleException("admin");
        }
    }

    @Autowired
    private MockMvc mvc;

    /**
     * Codes -1 to -6 each pick their own message, and -4 and -5 share CONCURRENT_LOGIN. Both -7
     * and the unlisted -99 fall back to the UNAUTHORIZED message, and JUnit converts the second
     * column to the enum by its constant name.
     */
    @ParameterizedTest
    @CsvSource({"-1,UNAUTHENTICATED", "-2,INVALID_TOKEN", "-3,TOKEN_EXPIRED", "-4,CONCURRENT_LOGIN", "-5,CONCURRENT_LOGIN",
            "-6,ACCOUNT_EXPIRED", "-7,UNAUTHORIZED", "-99,UNAUTHORIZED"})
    void notLoginGivesUnauthorizedWithTheMessageOfItsType(String type, ResponseStateEnum message) throws Exception {
        // The state is UNAUTHORIZED on every row; only the message varies with the code.
        mvc.perform(get("/login/{type}", type))
                .andExpect(jsonPath("$.state").value(ResponseStateEnum.UNAUTHORIZED.getValue()))
                .andExpect(jsonPath("$.message").value(message.getName()));
    }

    /**
     * Missing permission and missing role are expected to be treated alike, with the FORBIDDEN
     * state and its own name as the message.
     */
    @ParameterizedTest
    @ValueSource(strings = {"/permission", "/role"})
    void missingPermissionOrRoleGivesForbidden(String uri) throws Exception {
        mvc.perform(get(uri))
                .andExpect(jsonPath("$.state").value(ResponseStateEnum.FORBIDDEN.getValue()))
                .andExpect(jsonPath("$.message").value(ResponseStateEnum.FORBIDDEN.getName()));
    }
}
