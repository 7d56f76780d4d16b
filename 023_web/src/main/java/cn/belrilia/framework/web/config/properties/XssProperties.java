/*
 * Binds the xss.* configuration keys: an enabled flag, which stays null when unset, and a URL
 * exclusion list that defaults to empty.
 */
package cn.belrilia.framework.web.config.properties;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@ConfigurationProperties(prefix = "xss")
public class XssProperties {

    Boolean enabled;

    List<String> excludeUrls = new ArrayList<>();

}
