/*
 * Boots a minimal MVC application whose single endpoint throws whatever exception the current test
 * case has set, and uses MockMvc to check that the handler registered by ShiroAutoConfig maps each
 * Shiro exception type to its state and message.
 */
package cn.belrilia.framework.shiro.handler;

import static cn.belrilia.framework.core.domain.ResponseStateEnum.*;
import static org.junit.jupiter.params.provider.Arguments.arguments;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.belrilia.framework.core.domain.ResponseStateEnum;
import java.util.stream.Stream;
import org.apache.shiro.authc.*;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.authz.UnauthorizedException;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** 应用只依赖本模块的 jar：ShiroAutoConfig 注册的处理器把每种 Shiro 异常转为对应状态与提示 */
@SpringBootTest(classes = ShiroExceptionHandlerTest.App.class)
@AutoConfigureMockMvc
class ShiroExceptionHandlerTest {

    /**
     * The field is static so that the controller instance created by Spring sees the value each
     * case sets. The cases run one after another, and each one sets it before sending its request.
     */
    static RuntimeException toThrow;

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class App {
        @GetMapping("/login")
        void login() { throw toThrow; }
    }

    @Autowired
    MockMvc mvc;

    /** 期望提示为 null 时取状态枚举自身的提示 */
    static Stream<Arguments> shiro() {
        // Cases with message "x" expect the state's own name, so that text is discarded. The
        // locked, excessive-attempts, account and authorization cases expect their own text
        // instead. Since LockedAccountException extends DisabledAccountException and
        // UnauthorizedException extends AuthorizationException, the mapping must follow the most
        // specific type.
        return Stream.of(
                arguments(new ConcurrentAccessException("x"), CONCURRENT_LOGIN, null),
                arguments(new ExpiredCredentialsException("x"), CREDENTIALS_EXPIRED, null),
                arguments(new CredentialsException("x"), USERNAME_OR_PASSWORD_ERROR, null),
                arguments(new IncorrectCredentialsException("x"), USERNAME_OR_PASSWORD_ERROR, null),
                arguments(new UnknownAccountException("x"), USERNAME_OR_PASSWORD_ERROR, null),
                arguments(new LockedAccountException("账号已被管理员锁定"), ACCOUNT_LOCKED, "账号已被管理员锁定"),
                arguments(new LockedAccountException(), ACCOUNT_LOCKED, null),
                arguments(new DisabledAccountException("x"), ACCOUNT_DISABLED, null),
                arguments(new ExcessiveAttemptsException("5次失败"), EXCESSIVE_ATTEMPTS, "5次失败"),
                arguments(new AccountException("令牌无效"), UNAUTHORIZED, "令牌无效"),
                arguments(new AuthenticationException(), UNAUTHORIZED, null),
                arguments(new UnauthenticatedException("x"), UNAUTHENTICATED, null),
                arguments(new UnauthorizedException("x"), FORBIDDEN, null),
                arguments(new AuthorizationException("无权访问"), FORBIDDEN, "无权访问"));
    }

    @ParameterizedTest
    @MethodSource
    void shiro(RuntimeException e, ResponseStateEnum state, String message) throws Exception {
        // toThrow is set before the request, because the controller reads it only when /login is
        // called.
        toThrow = e;
        mvc.perform(get("/login"))
                .andExpect(jsonPath("$.state").value(state.getValue()))
                .andExpect(jsonPath("$.message").value(message != null ? message : state.getName()));
    }
}
