/*
 * Test entity for MyBatis-Plus with a database-generated id; name carries a plain @EncryptField,
 * phone one with the FUZZY processing type, and city has no annotation.
 */
package cn.belrilia.framework.encrypt.domain;

import cn.belrilia.framework.encrypt.annotation.EncryptField;
import cn.belrilia.framework.encrypt.enumd.DataProcessingMethodsType;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import lombok.Data;

@Data
public class Person {

    @TableId(type = IdType.AUTO)
    private Long id;

    @EncryptField
    private String name;

    @EncryptField(dataProcessingMethodsType = DataProcessingMethodsType.FUZZY)
    private String phone;

    private String city;
}
