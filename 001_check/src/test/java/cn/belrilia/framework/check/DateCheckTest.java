/*
 * Starts a small non-web Spring Boot app and checks the Date check in two ways: startup must fail
 * and log each offender, and it must pass once nothing in the checked package uses java.util.Date.
 * Offenders come from two places: the LegacyRecord class on the test classpath, and a generated
 * Legacy.java in a temporary working directory. writeSource builds that source and points user.dir
 * at it, and restoreUserDir sets user.dir back after each test. sourceRules runs the source
 * checker directly on one line at a time, with no Spring context.
 */
package cn.belrilia.framework.check;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.FilteredClassLoader;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.io.ClassPathResource;

/** 应用只依赖本模块的 jar：启动时对 cn.belrilia.sandao.modules 的类与工作目录下的源码做 Date 检查 */
@ExtendWith(OutputCaptureExtension.class)
class DateCheckTest {

    /**
     * Read once when the class loads, before any test changes user.dir, so restoreUserDir can
     * always put back the real value.
     */
    private static final String USER_DIR = System.getProperty("user.dir");

    /**
     * JUnit gives each test a fresh directory, so a Legacy.java from one test never reaches
     * another.
     */
    @TempDir
    Path workDir;

    /**
     * No component scan or beans of its own: whatever the check module registers comes in through
     * auto-configuration.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App { }

    @AfterEach
    void restoreUserDir() {
        // Without this, later tests would resolve src/main/java against a temp dir that JUnit has
        // already deleted.
        System.setProperty("user.dir", USER_DIR);
    }

    /** 在工作目录 src/main/java 的受检包下写一个第 2 行为 line 的源文件 */
    private void writeSource(String line) throws IOException {
        // createDirectories does not fail on an existing path, so a second writeSource in the same
        // test reuses the directory.
        Path dir = Files.createDirectories(workDir.resolve("src/main/java/cn/belrilia/sandao/modules"));
        Files.writeString(dir.resolve("Legacy.java"), "package cn.belrilia.sandao.modules;\n" + line + "\nclass Legacy { }\n");
        // Redirects the working directory so the source scan sees only the generated Legacy.java.
        System.setProperty("user.dir", workDir.toString());
    }

    @Test
    void startupStopsOnEachViolationAndLogsReadyTimeOnPass(CapturedOutput output) throws IOException {
        writeSource("import java.util.Date;");
        // Two violations here: the Date import in Legacy.java and the Date field in LegacyRecord;
        // either one must stop startup with this message.
        assertThatThrownBy(() -> new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).run())
                .hasMessageContaining("Date使用检查未通过");
        // Both the class offender and the source offender are listed with its file position, and
        // the ready message must not appear because startup stopped.
        assertThat(output.getOut())
                .contains("   - cn.belrilia.sandao.modules.LegacyRecord", "❌ 类 cn.belrilia.sandao.modules.LegacyRecord 使用了非法的java.util.Date")
                .contains("   - cn.belrilia.sandao.modules.Legacy:2: import java.util.Date;")
                .doesNotContain("应用查看就绪");
        // 受检包中没有违规（隐藏 LegacyRecord，源码改用 LocalDate）时正常启动
        writeSource("import java.time.LocalDate;");
        // The original loader is kept so it can be restored whatever the second startup does.
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // FilteredClassLoader hides every resource under the checked package, so the class scan no
        // longer finds LegacyRecord.
        thread.setContextClassLoader(new FilteredClassLoader(new ClassPathResource("cn/belrilia/sandao/modules/")));
        try {
            // Closed right away so the started context does not outlive the test.
            new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).run().close();
        } finally {
            // Done in finally so a failed startup cannot leave the filtered loader on the thread
            // for later tests.
            thread.setContextClassLoader(loader);
        }
        assertThat(output.getOut()).contains("✅ 所有Date使用检查通过", "应用查看就绪");
    }

    /**
     * Rejected cases are a Date field, a Date constructor call, a fully qualified type and a cast.
     * A method name that merely contains Date, LocalDate, a comment mentioning new Date() and a
     * java.time import all pass.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "private Date created;|false", "Object now = new Date();|false",
            "java.util.Date created;|false", "return (Date) value;|false", "String updateDate();|true", "LocalDate day = LocalDate.now();|true",
            "// new Date() 已弃用|true", "import java.time.LocalDate;|true"})
    void sourceRules(String line, boolean passes) throws IOException {
        writeSource(line);
        // true means the checker found no violation in the working directory's sources.
        assertThat(new SourceFileDateChecker().checkDateUsageInSourceCode()).isEqualTo(passes);
    }
}
