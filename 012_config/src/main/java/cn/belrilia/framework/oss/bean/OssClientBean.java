/*
 * Plain Lombok data holder for OSS client settings: getters, setters, equals and toString are
 * generated, and since no field has a default, any value nobody sets stays null.
 */
package cn.belrilia.framework.oss.bean;

import lombok.Data;

/**
 * OSS 客户端配置持有者：由 OssClientAutoConfig（oss.client.*）或 ContentConfiguration（ossclient.*）填充
 */
@Data
public class OssClientBean {

    private String local;

    private String domain;

    private String endpoint;

    private String accessKeyId;

    private String accessKeySecret;

    private String bucketName;

    private Boolean asynch;

    private Boolean publicread;

    /**
     * 过期时间（秒）
     */
    private Integer exptime;
}
