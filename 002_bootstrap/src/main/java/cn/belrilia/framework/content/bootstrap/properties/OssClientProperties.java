/*
 * Spring Boot binds keys under the ossclient prefix into these fields through Lombok-generated
 * setters; any key left unset keeps the field's default.
 */
package cn.belrilia.framework.content.bootstrap.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "ossclient")
public class OssClientProperties {

    private String local;

    private String domain;

    private String endpoint;
    private String accesskey;
    private String accesssecret;
    /**
     * Stays true unless the asynch key is set to false.
     */
    private boolean asynch = true;
    private String bucketname;
    private boolean publicread;
    /**
     * 过期时间，默认用来做失效时间
     */
    private int exptime = 60 * 60 * 2;

}
