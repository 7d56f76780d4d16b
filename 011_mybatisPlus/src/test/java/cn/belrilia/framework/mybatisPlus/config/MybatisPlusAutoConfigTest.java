/*
 * Boots the project's MyBatis-Plus auto-configuration with the mapper package set to this test's
 * package, the data change recorder on for t_user's id and name columns, and deleted as the
 * logical delete column. The Recorder bean is the application's recorder service and keeps every
 * result in memory, so tests read back what the interceptor recorded after running mapper calls.
 * Other tests cover batch and always-update mapper methods, wiring of the id generator, the error
 * response for a duplicate key, and when the interceptor bean is created.
 */
package cn.belrilia.framework.mybatisPlus.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.belrilia.framework.mybatisPlus.dao.BaseMapper;
import cn.belrilia.framework.mybatisPlus.plugins.inner.DataChangeRecorderInnerInterceptor;
import cn.belrilia.framework.mybatisPlus.service.DataChangeRecorderService;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.incrementer.IdentifierGenerator;
import com.baomidou.mybatisplus.core.toolkit.GlobalConfigUtils;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import lombok.Data;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@AutoConfigureMockMvc
@SpringBootTest(properties = {"mybatis-plus.mapperPackage=cn.belrilia.framework.mybatisPlus.config",
        "data-change-recorder.enabled=true", "data-change-recorder.del-column=deleted",
        "data-change-recorder.table-column-map.t_user.id=主键", "data-change-recorder.table-column-map.t_user.name=姓名"})
class MybatisPlusAutoConfigTest {

    @Autowired
    UserMapper mapper;
    @Autowired
    Recorder recorder;

    @Test
    void batchInsertInOneStatementAndAlwaysUpdateWritesNulls() {
        // ASSIGN_ID fills ids during the insert, so the objects carry their ids afterwards for
        // selectBatchIds.
        List<User> users = Stream.of("a", "b", "c").map(name -> user(name, name + "@x")).toList();
        assertThat(mapper.insertBatchSomeColumn(users)).isEqualTo(3);
        User first = users.get(0);
        first.setEmail(null);
        // Writes null fields too, so the first row's email becomes null in the table.
        mapper.alwaysUpdateSomeColumnById(first);
        assertThat(mapper.selectBatchIds(users.stream().map(User::getId).toList())).extracting(User::getEmail)
                .containsExactlyInAnyOrder(null, "b@x", "c@x");
    }

    @Test
    void assignIdComesFromIdGenerator(@Autowired IdentifierGenerator idGenerator, @Autowired SqlSessionFactory factory) {
        // The Spring bean itself is the generator MyBatis-Plus uses for ASSIGN_ID.
        assertThat(GlobalConfigUtils.getGlobalConfig(factory.getConfiguration()).getIdentifierGenerator()).isSameAs(idGenerator);
    }

    @Test
    void duplicateKeyFromControllerIsA500ResponseData(@Autowired MockMvc mvc) throws Exception {
        // The second insert reuses the id and violates the key; the web layer answers state 500
        // with the generic internal-error message.
        mvc.perform(post("/users/7")).andExpect(jsonPath("$.state").value(500)).andExpect(jsonPath("$.message").value("服务器内部错误"));
    }

    @Test
    void recordsMappedTablesColumnsAndOperations() {
        // Traced: insert a, update a to b, logical delete showing b, physical delete showing b;
        // the t_other insert is unmapped and email changes are stripped, so only ID and NAME
        // remain.
        assertThat(changes(mapper, recorder)).containsExactly("insert[ID, NAME]null->a", "update[ID, NAME]a->b", "delete[ID, NAME]b", "delete[ID, NAME]b");
    }

    @Test
    void batchInsertIsRecordedAsOneInsertOfEveryRow() {
        // The recorder is shared by the context, so earlier statements are cleared first.
        recorder.saved.clear();
        List<User> users = List.of(user("a", "a@x"), user("b", "b@x"));
        mapper.insertBatchSomeColumn(users);
        assertThat(recorder.saved).singleElement().satisfies(result -> {
            assertThat(result.getOperation()).isEqualTo("insert");
            // One result holds both rows, each with its own generated id and name, each written as
            // null->value.
            assertThat(JSONUtil.parseArray(result.getChangedData()).toList(JSONObject.class))
                    .extracting(row -> row.keySet().stream().sorted().toList() + row.getStr("ID") + row.getStr("NAME"))
                    .containsExactly("[ID, NAME]null->" + users.get(0).getId() + "null->a", "[ID, NAME]null->" + users.get(1).getId() + "null->b");
        });
    }

    @Nested
    @TestPropertySource(properties = "data-change-recorder.intercept-operations=INSERT,UPDATE")
    class OperationsLeftOut {
        @Test
        void areNotRecordedAndSettingDelColumnCountsAsDelete(@Autowired UserMapper mapper, @Autowired Recorder recorder) {
            assertThat(changes(mapper, recorder)).containsExactly("insert[ID, NAME]null->a", "update[ID, NAME]a->b");
        }
    }

    @Test
    void recorderOnlyWhenEnabledAndTheAppHasNoInterceptor() {
        // Only the auto-configuration under test, with a mapper package that matches no mappers.
        ApplicationContextRunner runner = new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(MybatisPlusAutoConfig.class))
                .withPropertyValues("mybatis-plus.mapperPackage=none");
        // Without data-change-recorder.enabled no interceptor bean is created.
        runner.run(context -> assertThat(context).doesNotHaveBean(MybatisPlusInterceptor.class));
        MybatisPlusInterceptor own = new MybatisPlusInterceptor();
        // Enabled, but the app's own interceptor bean is kept instead of being replaced.
        runner.withPropertyValues("data-change-recorder.enabled=true").withBean(MybatisPlusInterceptor.class, () -> own)
                .run(context -> assertThat(context.getBean(MybatisPlusInterceptor.class)).isSameAs(own));
    }

    /** 插入、更新、逻辑删除、物理删除 t_user 各一次，另插入一行未映射的 t_other；返回各条记录的操作、字段与 NAME 值 */
    static List<String> changes(UserMapper mapper, Recorder recorder) {
        recorder.saved.clear();
        User user = user("a", "a@x");
        mapper.insert(user);
        user.setName("b");
        user.setEmail("b@x");
        mapper.updateById(user);
        mapper.insertOther(user.getId(), "o");
        // Sets the delete column through a wrapper, so the interceptor records a delete holding
        // the row as it stood, with name b.
        mapper.update(null, new UpdateWrapper<User>().set("deleted", 1).eq("id", user.getId()));
        mapper.deleteById(user.getId());
        return recorder.saved.stream().map(result -> {
            // Only the first changed row is read; each statement here touches a single row.
            JSONObject row = JSONUtil.parseArray(result.getChangedData()).getJSONObject(0);
            return result.getOperation() + row.keySet().stream().sorted().toList() + row.getStr("NAME");
        }).toList();
    }

    static User user(String name, String email) {
        User user = new User();
        user.setName(name);
        user.setEmail(email);
        return user;
    }

    @Data
    @TableName("t_user")
    static class User {
        @TableId(type = IdType.ASSIGN_ID)
        private Long id;
        private String name;
        private String email;
        /**
         * Matches del-column, so updates that set it are recorded as deletes.
         */
        private Integer deleted;
    }

    interface UserMapper extends BaseMapper<User> {
        /**
         * t_other has no table-column-map entry, so this insert is filtered out before recording.
         */
        @Insert("INSERT INTO t_other (id, name) VALUES (#{id}, #{name})")
        void insertOther(Long id, String name);
    }

    /** 应用的记录服务：原样收下每条结果 */
    static class Recorder implements DataChangeRecorderService {
        /**
         * Tests clear this list before running their statements.
         */
        final List<DataChangeRecorderInnerInterceptor.OperationResult> saved = new ArrayList<>();

        @Override
        public List<?> convertToLogs(DataChangeRecorderInnerInterceptor.OperationResult result) {
            return List.of(result);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void saveBatch(List<?> logs) {
            saved.addAll((List<DataChangeRecorderInnerInterceptor.OperationResult>) logs);
        }
    }

    @RestController
    static class UserController {
        @Autowired
        UserMapper mapper;

        @PostMapping("/users/{id}")
        void addTwice(@PathVariable Long id) {
            User user = user("d", null);
            user.setId(id);
            mapper.insert(user);
            mapper.insert(user);
        }
    }

    // Recorder and the controller are imported explicitly because this configuration does not scan
    // for components.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({Recorder.class, UserController.class})
    static class App {
    }
}
