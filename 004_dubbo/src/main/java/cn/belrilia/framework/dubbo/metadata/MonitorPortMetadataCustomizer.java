/*
 * Adds the management port and base path to a Dubbo service instance's metadata, reading both from
 * a YAML file on the classpath. The file is parsed once, when the customizer is constructed, and
 * kept as an unmodifiable nested map. Each customize call looks up two dotted keys in that map and
 * puts any non-blank value under a fixed metadata key. A missing, empty or unreadable file yields
 * an empty map, and customize then logs a warning and adds nothing.
 */
package cn.belrilia.framework.dubbo.metadata;

import cn.hutool.core.map.MapUtil;
import cn.belrilia.framework.core.utils.StringUtils;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.dubbo.registry.client.ServiceInstance;
import org.apache.dubbo.registry.client.ServiceInstanceCustomizer;
import org.apache.dubbo.rpc.model.ApplicationModel;
import org.yaml.snakeyaml.Yaml;

/**
 * Publishes the management port and base path read from a classpath YAML file
 * as service instance metadata. File and keys can be overridden with:
 *
 * <pre>
 *     -Dmonitor.config.path=application-actuator.yml
 *     -Dmonitor.config.key1=management.server.port
 *     -Dmonitor.config.key2=management.server.basePath
 * </pre>
 */
@Slf4j
public class MonitorPortMetadataCustomizer implements ServiceInstanceCustomizer {
  private static final String MANAGEMENT_SERVER_PORT = "management.server.port";
  private static final String MANAGEMENT_SERVER_BASEPATH = "management.server.basePath";

  /**
   * Resolved once when the class loads, so these system properties must be set before then. They
   * change only the file and the lookup keys; the published metadata keys stay fixed.
   */
  private static final String CONFIG_FILE_PATH = System.getProperty("monitor.config.path", "application-actuator.yml");
  private static final String CONFIG_KEY_MANAGEMENT_SERVER_PORT = System.getProperty("monitor.config.key1", "management.server.port");
  private static final String CONFIG_KEY_MANAGEMENT_SERVER_BASEPATH = System.getProperty("monitor.config.key2", "management.server.basePath");

  /**
   * Filled by the field initializer, so each new instance reads the file again.
   */
  private final Map<String, Object> yamlConfig = Collections.unmodifiableMap(loadYamlConfig());

  @Override
  public void customize(ServiceInstance serviceInstance, ApplicationModel applicationModel) {
    final String serviceName = applicationModel.getApplicationName();

    if (MapUtil.isEmpty(yamlConfig)) {
      log.warn("[Service={}] Configuration file '{}' not found or empty, skipping metadata injection", serviceName, CONFIG_FILE_PATH);

      return;
    }

    injectMetadata(
        serviceInstance,
        serviceName,
        MANAGEMENT_SERVER_PORT,
        CONFIG_KEY_MANAGEMENT_SERVER_PORT
    );

    injectMetadata(
        serviceInstance,
        serviceName,
        MANAGEMENT_SERVER_BASEPATH,
        CONFIG_KEY_MANAGEMENT_SERVER_BASEPATH
    );
  }

  private void injectMetadata(ServiceInstance serviceInstance, String serviceName, String metadataKey, String configKey) {
    String value = loadConfigValue(configKey);

    if (StringUtils.isNotBlank(value)) {
      // A value found under an overridden config key is still published under the fixed metadata
      // key, such as management.server.port.
      serviceInstance.getMetadata().put(metadataKey, value);

      log.info("[Service={}] Injected metadata [key={}] with value [{}]", serviceName, metadataKey, value);
    } else {
      log.warn("[Service={}] Skipping metadata injection for key [{}] as value is blank", serviceName, metadataKey);
    }
  }

  private String loadConfigValue(String key) {
    if (MapUtil.isEmpty(yamlConfig)) {
      return null;
    }

    // Dotted keys map to nested YAML sections. For example, management.server.port becomes
    // [management, server, port] and matches only management: server: port:, not a single flat
    // key.
    final String[] keyParts = key.split("\\.");
    final String value = extractValueFromMap(yamlConfig, keyParts);

    if (StringUtils.isBlank(value)) {
      log.warn("Configuration not found for key [{}] in file [{}]", key, CONFIG_FILE_PATH);
    }

    return value;
  }

  @SuppressWarnings("unchecked")
  private String extractValueFromMap(Map<String, Object> map, String[] keys) {
    Object value = map;

    for (String k : keys) {
      // A scalar met before the last key part ends the walk with null. For example, management:
      // 8080 cannot satisfy a three-part key.
      if (!(value instanceof Map)) {
        return null;
      }

      value = ((Map<String, Object>) value).get(k);

      if (value == null) {
        return null;
      }
    }

    // Non-string values are converted with toString, so a YAML integer 8081 yields "8081". A key
    // that ends at a section returns that map's text.
    return value.toString();
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> loadYamlConfig() {
    try {
      try (final InputStream input = this.getClass().getClassLoader().getResourceAsStream(CONFIG_FILE_PATH)) {
        if (input == null) {
          log.warn("Configuration file not found: {}", CONFIG_FILE_PATH);

          return Collections.emptyMap();
        }

        final Map<String, Object> config = new Yaml().load(input);
        if (config == null) {
          log.warn("Configuration file {} is empty", CONFIG_FILE_PATH);

          return Collections.emptyMap();
        }

        return Collections.unmodifiableMap(config);
      }
    } catch (Exception e) {
      log.warn("Failed to load configuration file: {}", CONFIG_FILE_PATH, e);

      return Collections.emptyMap();
    }
  }
}
