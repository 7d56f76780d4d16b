/*
 * Stores the mapping between SM4 results and ciphertexts in RocksDB in both directions, so either
 * value can be looked up from the other. The constructor creates the data directory and opens the
 * database with three column families. RocksDB fills handles in the order of the descriptors, so
 * index 0 is default, 1 is sm4 and 2 is ciphertext, and every method relies on those indexes. Keys
 * and values go in and come out as UTF-8 bytes. The options, handles and database stay open until
 * close releases them.
 */
package cn.belrilia.encrypt.spring.service;

import cn.belrilia.encrypt.spring.properties.RocksDBConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.DBOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;

/**
 * 基于 RocksDB 的密文映射服务：列族 sm4 存 SM4结果→密文，列族 ciphertext 存 密文→SM4结果
 */
@Slf4j
public class RocksDBEncryptService implements EsEncryptService, AutoCloseable {

    static {
        // Loads the native RocksDB library once per class, before any RocksDB object is created.
        RocksDB.loadLibrary();
    }

    private static final byte[] SELF_INSPECTION_KEY = "__self_inspection__".getBytes(StandardCharsets.UTF_8);

    private final DBOptions options;

    private final List<ColumnFamilyHandle> handles = new ArrayList<>();

    private final RocksDB db;

    public RocksDBEncryptService(RocksDBConfig config) {
        try {
            // The result is ignored; if the directory cannot be made, RocksDB.open fails and the
            // error is rethrown as IllegalStateException.
            new File(config.getDataDir()).mkdirs();
            // The database and any missing column families are created, so the first start works
            // on an empty directory.
            options = new DBOptions().setCreateIfMissing(true).setCreateMissingColumnFamilies(true);
            List<ColumnFamilyDescriptor> descriptors = List.of(
                    new ColumnFamilyDescriptor(RocksDB.DEFAULT_COLUMN_FAMILY),
                    new ColumnFamilyDescriptor("sm4".getBytes(StandardCharsets.UTF_8)),
                    new ColumnFamilyDescriptor("ciphertext".getBytes(StandardCharsets.UTF_8)));
            db = RocksDB.open(options, config.getDataDir(), descriptors, handles);
            log.info("[Encrypt] [打开RocksDB] [success] [info] [unknown] dataDir={}", config.getDataDir());
        } catch (RocksDBException e) {
            throw new IllegalStateException("打开 RocksDB 失败: " + e.getMessage(), e);
        }
    }

    @Override
    public void selfInspection() {
        try {
            // Writes and then removes a marker in the default family, which proves the database
            // accepts writes without leaving data behind.
            db.put(handles.get(0), SELF_INSPECTION_KEY, SELF_INSPECTION_KEY);
            db.delete(handles.get(0), SELF_INSPECTION_KEY);
        } catch (RocksDBException e) {
            throw new IllegalStateException("RocksDB 自检失败: " + e.getMessage(), e);
        }
    }

    @Override
    public String getCiphertext(String sm4) {
        return get(handles.get(1), sm4);
    }

    @Override
    public String getPlaintext(String ciphertext) {
        return get(handles.get(2), ciphertext);
    }

    @Override
    public void addCiphertext(String sm4, String ciphertext) {
        try {
            // One put for each direction; an existing key in either family is overwritten.
            db.put(handles.get(1), bytes(sm4), bytes(ciphertext));
            db.put(handles.get(2), bytes(ciphertext), bytes(sm4));
        } catch (RocksDBException e) {
            throw new IllegalStateException("RocksDB 写入失败: " + e.getMessage(), e);
        }
    }

    private String get(ColumnFamilyHandle handle, String key) {
        try {
            // db.get returns null for a missing key, and that null is passed back to the caller.
            byte[] value = db.get(handle, bytes(key));
            return value == null ? null : new String(value, StandardCharsets.UTF_8);
        } catch (RocksDBException e) {
            throw new IllegalStateException("RocksDB 读取失败: " + e.getMessage(), e);
        }
    }

    private static byte[] bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        // Column family handles are closed before the database, and the options last, after
        // everything that uses them.
        handles.forEach(ColumnFamilyHandle::close);
        db.close();
        options.close();
    }
}
