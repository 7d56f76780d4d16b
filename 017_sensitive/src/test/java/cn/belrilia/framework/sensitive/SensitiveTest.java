/*
 * Runs the application with desensitization enabled and front-end control on, and serves a User
 * whose fields carry @Desensitization rules. The tests check four things. The JSON is masked
 * unless the X-Desensitize header turns masking off. The filter registration exists only when
 * enabled. The utility masks an object in place. Names follow the masking rule shown by the
 * examples.
 */
package cn.belrilia.framework.sensitive;

import static cn.belrilia.framework.sensitive.enumd.DesensitizationType.*;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import cn.belrilia.framework.sensitive.annotation.Desensitization;
import cn.belrilia.framework.sensitive.config.SensitiveAutoConfig;
import cn.belrilia.framework.sensitive.utils.DesensitizationUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.AllArgsConstructor;
import lombok.Data;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.skyscreamer.jsonassert.JSONAssert;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest(properties = {"sensitive.enabled=true", "sensitive.front-end-control=true"})
@AutoConfigureMockMvc
class SensitiveTest {

    // Expected masked output: 13812345678 keeps its first 3 and last 4 digits as 138****5678, and
    // the bank card is grouped as 6222 **** **** **** 444. The custom code "abcdef" with start 1,
    // end 3 and symbol "#" becomes "a#def", so the characters at indexes 1 and 2 turn into a
    // single symbol.
    static final String MASKED = "{name:'张*丰',phone:'138****5678',idCard:'1***************34',email:'z*******@example.com',"
            + "bankCard:'6222 **** **** **** 444',code:'a#def',password:'******'}";
    // Even in the unmasked output the password reads ****** because its field is marked compulsion
    // = true.
    static final String PLAIN = "{name:'张三丰',phone:'13812345678',idCard:'110101199003071234',email:'zhangsan@example.com',"
            + "bankCard:'6222600260001072444',code:'abcdef',password:'******'}";

    @Data
    @AllArgsConstructor
    public static class User {
        @Desensitization(type = NAME) private String name;
        @Desensitization(type = MOBILE_PHONE) private String phone;
        @Desensitization(type = ID_CARD) private String idCard;
        @Desensitization(type = EMAIL) private String email;
        @Desensitization(type = BANK_CARD) private String bankCard;
        /**
         * No type is given here, so only the start, end and symbol arguments decide the masking.
         */
        @Desensitization(start = 1, end = 3, symbol = "#") private String code;
        @Desensitization(type = PASSWORD, compulsion = true) private String password;
    }

    // A new User is built on each call, because masksAnnotatedFieldsInPlace rewrites the fields of
    // the object it is given.
    static User user() {
        return new User("张三丰", "13812345678", "110101199003071234", "zhangsan@example.com", "6222600260001072444", "abcdef", "secret");
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class App {
        @GetMapping("/user")
        User get() {
            return user();
        }
    }

    @Autowired
    MockMvc mvc;

    @ParameterizedTest
    @CsvSource({"'', true", "true, true", "false, false"})
    void answersMaskedJsonUnlessHeaderTurnsItOff(String header, boolean masked) throws Exception {
        // The empty first CSV column stands for no header at all; with no header, masking stays
        // on.
        var request = header.isEmpty() ? get("/user") : get("/user").header("X-Desensitize", header);
        // The strict flag makes the comparison fail on any extra or missing field, not just on
        // differing values.
        mvc.perform(request).andExpect(content().json(masked ? MASKED : PLAIN, true));
    }

    @Test
    void filterRegisteredOnlyWhenEnabled() {
        // Only SensitiveAutoConfig is loaded, so the result depends on the sensitive.enabled
        // property alone.
        var runner = new WebApplicationContextRunner().withConfiguration(AutoConfigurations.of(SensitiveAutoConfig.class));
        runner.run(ctx -> assertThat(ctx).doesNotHaveBean("sensitiveFilterRegistration"));
        runner.withPropertyValues("sensitive.enabled=true").run(ctx -> assertThat(ctx).hasBean("sensitiveFilterRegistration"));
    }

    @Test
    void masksAnnotatedFieldsInPlace() throws Exception {
        User user = user();
        // The returned reference must be the very object passed in, which proves the fields were
        // overwritten rather than copied.
        assertThat(DesensitizationUtils.setDesensitizationFieldFromObject(user)).isSameAs(user);
        // 请求之外序列化不再脱敏（强制字段除外），得到的就是字段当前的值
        JSONAssert.assertEquals(MASKED, new ObjectMapper().writeValueAsString(user), true);
    }

    // Two characters mask the first one, and inner spaces are dropped, so "张 三" also becomes "*三".
    // Outer spaces are trimmed, so " 张 · 三 " keeps its ends as 张*三. Four characters keep both
    // ends, and a single character stays as it is. Each English word keeps its first and last
    // letter, and runs of spaces shrink to one.
    @ParameterizedTest
    @CsvSource({"张三, *三", "'张 三', *三", "' 张 · 三 ', 张*三", "欧阳娜娜, 欧**娜", "李, 李", "'  John   Smith ', J**n S**h"})
    void namesMaskedByRule(String name, String masked) {
        assertThat(DesensitizationUtils.desensitized(name, NAME)).isEqualTo(masked);
    }
}
