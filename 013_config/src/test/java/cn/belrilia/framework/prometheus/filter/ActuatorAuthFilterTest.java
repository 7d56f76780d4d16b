/*
 * Starts a real Spring Boot web application with the application on a random port and management
 * on a chosen free port, then calls both over HTTP with the JDK client. This shows that enabling
 * management protects the actuator port with the configured Basic credentials, that startup fails
 * when no password is given, and that without the flag the actuator answers openly.
 */
package cn.belrilia.framework.prometheus.filter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

class ActuatorAuthFilterTest {

    @SpringBootApplication
    @RestController
    static class App {
        @GetMapping("/ping")
        String ping() {
            return "pong";
        }
    }

    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * A null user means no Authorization header at all; otherwise the user:password text is
     * Base64-encoded, using the platform charset, which is enough for the ASCII values used here.
     */
    private HttpResponse<String> get(int port, String path, String user) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (user != null) {
            req.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes()));
        }
        return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * server.port=0 lets the application port float, while the management port is fixed so that
     * requests can target it directly.
     */
    private ConfigurableApplicationContext start(int managementPort, String... props) {
        return new SpringApplicationBuilder(App.class).properties("server.port=0",
                "management.server.port=" + managementPort).properties(props).run();
    }

    @Test
    void managementPortNeedsConfiguredBasicCredentials() throws Exception {
        // The port is picked up front because the test has to know it before the server starts.
        int mport = freePort();
        try (ConfigurableApplicationContext ctx = start(mport, "management.enabled=true",
                "management.username=ops", "management.password=s3cret")) {
            HttpResponse<String> none = get(mport, "/actuator/health", null);
            assertThat(none.statusCode()).isEqualTo(401);
            assertThat(none.headers().firstValue("WWW-Authenticate")).hasValueSatisfying(v -> assertThat(v).startsWith("Basic"));
            // The right user with the wrong password must still be refused.
            assertThat(get(mport, "/actuator/health", "ops:wrong").statusCode()).isEqualTo(401);
            assertThat(get(mport, "/actuator/health", "ops:s3cret").statusCode()).isEqualTo(200);
            // The application port has to be read back from the running server, since 0 only asked
            // for any free port; /ping there needs no credentials.
            int appPort = ((WebServerApplicationContext) ctx).getWebServer().getPort();
            assertThat(get(appPort, "/ping", null).body()).isEqualTo("pong");
        }
        // 没有配置密码时不以内置密码启动
        assertThatThrownBy(() -> start(freePort(), "management.enabled=true")).hasStackTraceContaining("management.password");
    }

    @Test
    void noFilterWithoutManagementEnabled() throws Exception {
        // The management flag is left out here, so the health endpoint answering 200 without
        // credentials shows the filter was never registered.
        int mport = freePort();
        try (ConfigurableApplicationContext ctx = start(mport)) {
            assertThat(get(mport, "/actuator/health", null).statusCode()).isEqualTo(200);
        }
    }

    /**
     * Binding to port 0 makes the operating system hand out an unused port, and try-with-resources
     * closes the socket again so the application can bind it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
