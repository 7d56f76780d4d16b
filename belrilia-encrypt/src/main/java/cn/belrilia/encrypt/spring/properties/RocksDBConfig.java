package cn.belrilia.encrypt.spring.properties;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * RocksDB 密文映射存储配置
 */
@Data
@AllArgsConstructor
public class RocksDBConfig {

    /**
     * 数据目录
     */
    private String dataDir;
}
