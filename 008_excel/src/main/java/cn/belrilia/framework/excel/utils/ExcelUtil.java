package cn.belrilia.framework.excel.utils;

import org.apache.poi.ss.util.CellReference;

/**
 * Excel 工具类
 */
public class ExcelUtil {

    /**
     * 列号（从 1 开始）转 Excel 列名：1 → A，26 → Z，27 → AA
     */
    public static String getExcelColName(int columnNumber) {
        // CellReference counts columns from 0, so 28 becomes 27, which gives "AB".
        return CellReference.convertNumToColString(columnNumber - 1);
    }

}
