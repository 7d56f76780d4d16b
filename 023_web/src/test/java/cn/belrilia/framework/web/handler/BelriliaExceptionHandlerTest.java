/*
 * Checks that the exception handler, registered by auto-configuration alone, turns each kind of
 * failure into a JSON body with state, message and result. The embedded App exposes /throw, which
 * rethrows whatever the static toThrow holds. It also exposes /num and /form, which let Spring
 * itself raise conversion, method and validation errors. thrown() supplies prebuilt exceptions
 * together with the expected body, and requests() supplies real requests with the expected state,
 * message and result. Because toThrow is one static field set just before each request, the thrown
 * cases depend on running one at a time.
 */
package cn.belrilia.framework.web.handler;

import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.params.provider.Arguments.arguments;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.fasterxml.jackson.core.JsonParseException;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Valid;
import jakarta.validation.Validation;
import jakarta.validation.constraints.NotBlank;
import java.io.IOException;
import java.util.Map;
import java.util.stream.Stream;
import javax.cn.smarthse.modules.health.exception.ErrorEnum;
import javax.cn.smarthse.modules.health.exception.HealthException;
import javax.smarthse.framework.exception.ServiceException;
import org.apache.dubbo.rpc.RpcException;
import org.hamcrest.Matcher;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.validation.MapBindingResult;
import org.springframework.util.ReflectionUtils;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MaxUploadSizeExceededException;

/** 应用只依赖本模块的 jar：异常处理器经自动配置注册，逐个分支转换为 ResponseData */
@SpringBootTest(classes = BelriliaExceptionHandlerTest.App.class)
@AutoConfigureMockMvc
class BelriliaExceptionHandlerTest {

    /**
     * Static so the Spring-built controller sees the value that the test method set.
     */
    static Exception toThrow;

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class App {
        @GetMapping("/throw")
        void raise() throws Exception { throw toThrow; }

        @GetMapping("/num")
        void num(@RequestParam int n) { }

        @PostMapping("/form")
        void form(@Valid @RequestBody Form form) { }
    }

    /**
     * Validating new Form("") breaks this one rule, which is how the ConstraintViolationException
     * case is built.
     */
    record Form(@NotBlank(message = "名称不能为空") String name) { }

    @Autowired
    MockMvc mvc;

    static Stream<Arguments> thrown() {
        BindException bind = new BindException(new MapBindingResult(Map.of(), "form"));
        bind.addError(new FieldError("form", "name", "名称不能为空"));
        // For a field error, the expected body carries its message both as message and under
        // result.name.
        String invalid = "{state:400,message:'名称不能为空',result:{name:'名称不能为空'}}";
        // 类级约束的错误没有字段，按对象名放入结果
        BindException classLevel = new BindException(new MapBindingResult(Map.of(), "form"));
        classLevel.addError(new ObjectError("form", "两次密码不一致"));
        String classLevelInvalid = "{state:400,message:'两次密码不一致',result:{form:'两次密码不一致'}}";
        // Expected mappings: ServiceException with a null code gives state 0 and no result.
        // HealthException puts businessError's code 10001 into state, while defaultError or a null
        // enum gives state 0. IOException expects state 0, but JsonParseException and other
        // unexpected errors expect 500.
        return Stream.of(
                arguments(new ConstraintViolationException(Validation.buildDefaultValidatorFactory().getValidator().validate(new Form(""))), invalid),
                arguments(bind, invalid),
                arguments(classLevel, classLevelInvalid),
                arguments(new MethodArgumentNotValidException(new MethodParameter(ReflectionUtils.findMethod(App.class, "form", Form.class), 0), classLevel.getBindingResult()), classLevelInvalid),
                arguments(new ServiceException(1234, "业务失败", "详情"), "{state:1234,message:'业务失败',result:'详情'}"),
                arguments(new ServiceException(null, "业务失败", null), "{state:0,message:'业务失败'}"),
                arguments(new HealthException(ErrorEnum.businessError, "体检异常"), "{state:10001,message:'体检异常',result:'体检异常'}"),
                arguments(new HealthException(ErrorEnum.defaultError, "体检异常"), "{state:0,message:'体检异常'}"),
                arguments(new HealthException(null, "体检异常"), "{state:0,message:'体检异常'}"),
                arguments(new RpcException(2, "timeout"), "{state:500,message:'RPC服务错误！'}"),
                arguments(new MaxUploadSizeExceededException(1), "{state:500,message:'文件太大！'}"),
                arguments(new IOException("Broken pipe"), "{state:0,message:'服务器内部错误'}"),
                arguments(new JsonParseException(null, "bad json"), "{state:500,message:'服务器内部错误'}"),
                arguments(new IllegalStateException("boom"), "{state:500,message:'服务器内部错误'}"));
    }

    @ParameterizedTest
    @MethodSource
    void thrown(Exception e, String body) throws Exception {
        // Must be set before perform, because the controller reads it during the request.
        toThrow = e;
        // content().json compares leniently, so fields in the response that the expected body
        // omits do not fail the case.
        mvc.perform(get("/throw")).andExpect(content().json(body));
    }

    static Stream<Arguments> requests() {
        // A truncated JSON body expects 500 with a message prefix. An unsupported method expects
        // Spring's own message to pass through.
        return Stream.of(
                arguments(post("/form").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"\"}"), 400, is("名称不能为空"), Map.of("name", "名称不能为空")),
                arguments(post("/form").contentType(MediaType.APPLICATION_JSON).content("{\"name\":"), 500, startsWith("请求参数格式错误："), null),
                arguments(post("/num"), 405, is("Request method 'POST' is not supported"), null),
                arguments(get("/num").param("n", "abc"), 400, is("请求参数类型不匹配，参数[n]要求类型为：'int'，但输入值为：'abc'"), null));
    }

    @ParameterizedTest
    @MethodSource
    void requests(RequestBuilder request, int state, Matcher<String> message, Object result) throws Exception {
        // When result is null, $.result is expected to be null.
        mvc.perform(request).andExpect(jsonPath("$.state").value(state)).andExpect(jsonPath("$.message", message))
                .andExpect(jsonPath("$.result", is(result)));
    }
}
