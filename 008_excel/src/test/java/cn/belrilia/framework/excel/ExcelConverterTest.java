/*
 * Round-trips number cells through EasyExcel in memory: rows are written without a header, either
 * from plain lists or from Row objects, and read back by column index into Row, whose count and
 * amount go through the project's integer and decimal converters. A bad cell surfaces as an
 * ExcelRuntimeException whose cause names the column letter, and the upload endpoint carries that
 * same message in a response with state 0.
 */
package cn.belrilia.framework.excel;

import cn.belrilia.framework.excel.convert.ExcelBigDecimalConverter;
import cn.belrilia.framework.excel.convert.ExcelIntegerConverter;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.exception.ExcelRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * 数字转换器的读写与列名报错，以及上传时经 ExcelExceptionHandler 返回的失败响应
 */
@SpringBootTest(classes = ExcelConverterTest.App.class)
@AutoConfigureMockMvc
class ExcelConverterTest {

    /**
     * %s takes the Excel column letter, so index 0 gives A and index 2 gives C.
     */
    private static final String BAD_NUMBER = "第%s列数据格式不正确，请输入有效的数字格式";

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class Row extends BaseImportDto {
        /**
         * Index 1 (column B) is unmapped; test rows put null there so amount lands in column C.
         */
        @ExcelProperty(index = 0, converter = ExcelIntegerConverter.class)
        private Integer count;
        @ExcelProperty(index = 2, converter = ExcelBigDecimalConverter.class)
        private BigDecimal amount;
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class App {
        @PostMapping("/upload")
        List<Row> upload(@RequestParam MultipartFile file) throws IOException {
            return read(file.getBytes());
        }
    }

    @Autowired
    private MockMvc mvc;

    /**
     * headRowNumber(0) reads the first row as data, matching xlsx, which writes no header row.
     */
    static List<Row> read(byte[] xlsx) {
        return EasyExcel.read(new ByteArrayInputStream(xlsx)).head(Row.class).headRowNumber(0).sheet().doReadSync();
    }

    /**
     * With head null each List element becomes one cell in order; with Row.class the fields go out
     * through the same converters.
     */
    static byte[] xlsx(List<?> rows, Class<?> head) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EasyExcel.write(out, head).needHead(false).sheet().doWrite(rows);
        return out.toByteArray();
    }

    @Test
    void readsTextNumericBlankAndNullCellsAndWritesThemBack() {
        // Traced: text "12" gives 12 and " 3.50 " is trimmed to 3.50 with its scale kept; numeric
        // cells give their values; the texts "null" and "NULL" and blank text all read as null.
        List<Row> rows = read(xlsx(List.of(Arrays.asList("12", null, " 3.50 "), Arrays.asList(7, null, 2.25),
                Arrays.asList("null", null, 4.5), Arrays.asList(6, null, " "), Arrays.asList(" ", null, "NULL")), null));
        assertThat(rows).extracting(Row::getCount, Row::getAmount).containsExactly(tuple(12, new BigDecimal("3.50")),
                tuple(7, new BigDecimal("2.25")), tuple(null, new BigDecimal("4.5")), tuple(6, null), tuple(null, null));
        // 全空的一行写回后是空行，EasyExcel 读取时跳过
        assertThat(read(xlsx(rows, Row.class))).isEqualTo(rows.subList(0, 4));
    }

    @Test
    void aCellThatIsNoNumberFailsNamingItsColumn() {
        // The text "1,5" is not accepted as a number; it sits in column A, so the cause message
        // names A.
        assertThatThrownBy(() -> read(xlsx(List.of(Arrays.asList("1,5", null, 1)), null))).isInstanceOf(ExcelRuntimeException.class)
                .cause().hasMessage(BAD_NUMBER.formatted("A"));
    }

    @Test
    void uploadWithABadCellAnswersFailWithTheColumnMessage() throws Exception {
        byte[] xlsx = xlsx(List.of(Arrays.asList(1, null, "abc")), null);
        // abc sits in column C; the handler answers with state 0 and the column message rather
        // than an error status.
        mvc.perform(multipart("/upload").file(new MockMultipartFile("file", xlsx)))
                .andExpect(jsonPath("$.state").value(0))
                .andExpect(jsonPath("$.message").value(BAD_NUMBER.formatted("C")));
    }
}
