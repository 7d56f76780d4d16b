package cn.belrilia.framework.excel.core;

import com.alibaba.excel.read.listener.ReadListener;

import java.io.Serializable;

/**
 * Excel 监听器
 *
 * @param <T> Excel 对象
 */
public interface ExcelListener<T> extends ReadListener<T>, Serializable {

    /**
     * Exposes what the listener gathered after reading finishes.
     */
    ExcelResult<T> getExcelResult();

}
