/*
 * Converts cells of any type to and from Integer for EasyExcel. Trimmed text is parsed with
 * parseInt. Blank text or the text "null" falls back to the cell's numeric value. Unparseable text
 * becomes a NumberFormatException that names the column, and written values are stored as text.
 */
package cn.belrilia.framework.excel.convert;

import cn.belrilia.framework.excel.utils.ExcelUtil;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

import java.util.Objects;

/**
 * Excel valueOf 转换器 Excel 转 Integer
 * <p>
 * 主要用于读取各种异常格式的数字，如空字符串、小数点等
 */
public class ExcelIntegerConverter implements Converter<Integer> {

    @Override
    public Class<?> supportJavaTypeKey() {
        return Integer.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        // 不限定输入类型，支持字符串、数字等任意类型
        return null;
    }

    @Override
    public Integer convertToJavaData(ReadCellData<?> cellData, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
        try {
            String stringValue = cellData.getStringValue();
            if (Objects.isNull(stringValue) || stringValue.trim().isEmpty() || "null".equalsIgnoreCase(stringValue.trim())) {
                // The numeric fallback truncates through intValue, so a cell number of 3.7 yields
                // 3; with no number the result is null.
                return Objects.isNull(cellData.getNumberValue()) ? null : cellData.getNumberValue().intValue();
            }
            // parseInt rejects decimal text and values outside the int range, so the text "3.0"
            // raises the column error instead of becoming 3.
            return Integer.parseInt(stringValue.trim());
        } catch (NumberFormatException e) {
            // Adding 1 turns the zero-based index into the one-based number that getExcelColName
            // receives, so index 2 is passed as 3.
            throw new NumberFormatException(String.format("%s数据格式不正确，请输入有效的数字格式",
                    Objects.isNull(contentProperty) ? "未知列" : "第" + ExcelUtil.getExcelColName(cellData.getColumnIndex() + 1) + "列"));
        }
    }

    @Override
    public WriteCellData<?> convertToExcelData(Integer value, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
        // Null writes an empty string cell, and any other value writes its decimal text.
        return new WriteCellData<>(Objects.nonNull(value) ? value.toString() : "");
    }
}
