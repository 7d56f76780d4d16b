/*
 * Converts cells of any type to and from BigDecimal for EasyExcel. Trimmed text is parsed as a
 * number. Blank text or the text "null" falls back to the cell's original number. Text that cannot
 * be parsed raises a NumberFormatException that names the column. When writing, the value is
 * stored as text.
 */
package cn.belrilia.framework.excel.convert;

import cn.belrilia.framework.excel.utils.ExcelUtil;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Excel valueOf 转换器 Excel 转  BigDecimal
 * <p>
 * 主要用于读取各种异常格式的数字，如空字符串、小数点等
 *
 */
public class ExcelBigDecimalConverter implements Converter<BigDecimal> {

    @Override
    public Class<?> supportJavaTypeKey() {
        return BigDecimal.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        // 不限定输入类型，支持字符串、数字等任意类型
        return null;
    }

    @Override
    public BigDecimal convertToJavaData(ReadCellData<?> cellData, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
        try {
            String stringValue = cellData.getStringValue();
            // The fallback covers a missing string, whitespace and "null" in any case; it returns
            // null when the cell holds no number either.
            if (Objects.isNull(stringValue) || stringValue.trim().isEmpty() || "null".equalsIgnoreCase(stringValue.trim())) {
                return cellData.getOriginalNumberValue();
            }
            return new BigDecimal(stringValue.trim());
        } catch (NumberFormatException e) {
            // The column index is zero-based, so index 0 is passed as 1 to getExcelColName;
            // without a content property the column is reported as unknown.
            throw new NumberFormatException(String.format("%s数据格式不正确，请输入有效的数字格式",
                    Objects.isNull(contentProperty) ? "未知列" : "第" + ExcelUtil.getExcelColName(cellData.getColumnIndex() + 1) + "列"));
        }
    }

    @Override
    public WriteCellData<?> convertToExcelData(BigDecimal value, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
        // Null writes an empty string; otherwise BigDecimal.toString is used, which can give
        // exponent form such as 1E+3.
        return new WriteCellData<>(Objects.nonNull(value) ? value.toString() : "");
    }
}
