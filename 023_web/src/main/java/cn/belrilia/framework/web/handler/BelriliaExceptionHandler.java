/*
 * Turns any exception that escapes a controller into a ResponseData body instead of an error page.
 * dealException tests the exception against a chain of types in a fixed order and takes the first
 * match. That match sets the state code and message, and validation failures also get a
 * field-to-message map as the result. Types matching none of the checks fall through to a generic
 * internal-error reply. JsonParseException goes to its own handler, because Spring prefers the
 * handler whose declared type is the closer match over the one declared for Exception.
 */
package cn.belrilia.framework.web.handler;

import cn.belrilia.framework.core.domain.ResponseData;
import cn.belrilia.framework.core.domain.ResponseStateEnum;
import cn.belrilia.framework.core.utils.ServletUtils;
import cn.belrilia.framework.core.utils.StreamUtils;

import com.fasterxml.jackson.core.JsonParseException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.cn.smarthse.modules.health.exception.ErrorEnum;
import javax.cn.smarthse.modules.health.exception.HealthException;
import javax.smarthse.framework.exception.ServiceException;

import lombok.extern.slf4j.Slf4j;

import org.apache.dubbo.rpc.RpcException;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.multipart.MaxUploadSizeExceededException;

@Slf4j
@ControllerAdvice
public class BelriliaExceptionHandler {

    /**
     * 通用异常处理器
     */
    @ExceptionHandler(Exception.class)
    @ResponseBody
    public ResponseData<Object> dealException(Exception ex){
        ResponseData<Object> responseData = new ResponseData<>();

        HttpServletRequest request = ServletUtils.getRequest();
        // A null request is tolerated; the log lines then show an empty URI.
        String requestURI = (request != null) ? request.getRequestURI() : "";

        if (ex instanceof  ConstraintViolationException e){
            Set<ConstraintViolation<?>> violations = e.getConstraintViolations();
            HashMap<String,Object> map = new HashMap<>();
            violations.forEach(violation->{
                String path = violation.getPropertyPath().toString();
                // Keeps the text after the first dot, which drops the method name: save.name gives
                // name and save.user.name gives user.name. A path without a dot makes indexOf
                // return -1, so the whole path is kept.
                String field = path.substring(path.indexOf(".")+1);
                // Several violations on one field overwrite each other here, so the map holds one
                // message per field while the joined message lists every violation.
                map.put(field, violation.getMessage());
            });
            responseData.setState(ResponseStateEnum.BAD_REQUEST.getValue());
            responseData.setMessage(StreamUtils.join(e.getConstraintViolations(), ConstraintViolation::getMessage, ", "));
            responseData.setResult(map);
        }else if (ex instanceof MethodArgumentNotValidException e){
            List<ObjectError> allErrors = e.getBindingResult().getAllErrors();
            HashMap<String,Object> map = new HashMap<>();
            allErrors.forEach((error)->{
                // A class-level ObjectError has no field; it is keyed by its object name.
                String field = (error instanceof FieldError fieldError) ? fieldError.getField() : error.getObjectName();
                map.put(field, error.getDefaultMessage());
            });
            responseData.setState(ResponseStateEnum.BAD_REQUEST.getValue());
            responseData.setMessage(StreamUtils.join(e.getBindingResult().getAllErrors(), DefaultMessageSourceResolvable::getDefaultMessage, ", "));
            responseData.setResult(map);
        }else if (ex instanceof BindException e){
            List<ObjectError> allErrors = e.getBindingResult().getAllErrors();
            HashMap<String,Object> map = new HashMap<>();
            allErrors.forEach((error)->{
                String field = (error instanceof FieldError fieldError) ? fieldError.getField() : error.getObjectName();
                map.put(field, error.getDefaultMessage());
            });
            responseData.setState(ResponseStateEnum.BAD_REQUEST.getValue());
            responseData.setMessage(StreamUtils.join(e.getAllErrors(), DefaultMessageSourceResolvable::getDefaultMessage, ", "));
            responseData.setResult(map);
        }else if (ex instanceof ServiceException e){
            log.error("请求地址'{}',ServiceException.", requestURI, ex);
            Integer code = e.getCode();
            // A ServiceException without its own code answers with the generic fail state;
            // otherwise its code becomes the response state, and its result payload is passed
            // back.
            responseData.setState(Objects.isNull(code) ? ResponseStateEnum.fail.getValue() : code);
            responseData.setMessage(ex.getMessage());
            responseData.setResult(e.getResult());
        }else if (ex instanceof HealthException e){
            log.error("请求地址'{}',HealthException.", requestURI, ex);
            ErrorEnum errorEnum = e.getError();
            // A missing error enum and the enum's defaultError code both map to the generic fail
            // state; any other enum code is returned as the state. The message also serves as the
            // result.
            if(Objects.isNull(errorEnum)){
                responseData.setState(ResponseStateEnum.fail.getValue());
            }else{
                Integer code = errorEnum.getCode();
                responseData.setState(Objects.equals(code, ErrorEnum.defaultError.getCode()) ? ResponseStateEnum.fail.getValue() : code);
            }
            responseData.setMessage(e.getMessage());
            responseData.setResult(e.getMessage());
        }else if(ex instanceof RpcException e){
            // RPC 异常处理
            log.error("请求地址'{}',RPC异常.", requestURI, e);
            // The RPC failure detail goes only to the log; the client sees a fixed message.
            responseData.setState(ResponseStateEnum.INTERNAL_SERVER_ERROR.getValue());
            responseData.setMessage("RPC服务错误！");
        }else if (ex instanceof HttpRequestMethodNotSupportedException e){
            log.error("请求地址'{}',不支持'{}'请求", requestURI, e.getMethod());
            responseData.setState(ResponseStateEnum.HTTP_BAD_METHOD.getValue());
            responseData.setMessage(ex.getMessage());
        }else if (ex instanceof MethodArgumentTypeMismatchException e){
            log.error("请求地址'{}',请求参数类型不匹配,发生系统异常.", requestURI, ex);
            responseData.setState(ResponseStateEnum.BAD_REQUEST.getValue());
            // Names the parameter, its required type and the received value, e.g. parameter id,
            // type java.lang.Long, input abc.
            responseData.setMessage(String.format("请求参数类型不匹配，参数[%s]要求类型为：'%s'，但输入值为：'%s'", e.getName(), e.getRequiredType().getName(), e.getValue()));
        }else if(ex instanceof IOException){
            // 连接中断
            log.error("请求地址'{}',连接中断", requestURI, ex);
            // IOExceptions reach this branch when they are not JsonParseException, which the
            // dedicated handler below takes first. The client gets the fail state and the
            // internal-error name.
            responseData.setState(ResponseStateEnum.fail.getValue());
            responseData.setMessage(ResponseStateEnum.INTERNAL_SERVER_ERROR.getName());
        }else if (ex instanceof HttpMessageNotReadableException e) {
            // 处理反序列化异常
            log.error("请求地址'{}',参数解析失败: {}", requestURI, e.getMessage());
            responseData.setState(ResponseStateEnum.INTERNAL_SERVER_ERROR.getValue());
            // getMostSpecificCause reports the innermost cause, such as the JSON parser's own
            // error, instead of the wrapping exception's message.
            responseData.setMessage("请求参数格式错误：" + e.getMostSpecificCause().getMessage());
        } else if (ex instanceof MaxUploadSizeExceededException){
            log.error("请求地址'{}',MaxUploadSizeExceededException.", requestURI, ex);
            responseData.setState(ResponseStateEnum.INTERNAL_SERVER_ERROR.getValue());
            responseData.setMessage("文件太大！");
        }else if (ex instanceof ServletException){
            log.error("请求地址'{}',ServletException.", requestURI, ex);
            responseData.setState(ResponseStateEnum.INTERNAL_SERVER_ERROR.getValue());
            responseData.setMessage(ResponseStateEnum.INTERNAL_SERVER_ERROR.getName());
        } else {
            // Any exception not matched above is logged with its stack trace, and the client
            // receives only the generic internal-error state and name.
            log.error("请求地址'{}',发生未知异常.", requestURI, ex);
            responseData.setState(ResponseStateEnum.INTERNAL_SERVER_ERROR.getValue());
            responseData.setMessage(ResponseStateEnum.INTERNAL_SERVER_ERROR.getName());
        }

        return responseData;
    }

    @ExceptionHandler(JsonParseException.class)
    @ResponseBody
    public ResponseData<Object> handleJsonParseException(JsonParseException e, HttpServletRequest request) {
        ResponseData<Object> responseData = new ResponseData<>();
        String requestURI = (request != null) ? request.getRequestURI() : "";

        log.error("请求地址'{}',发生 JSON 解析异常: {}", requestURI, e.getMessage());
        responseData.setState(ResponseStateEnum.INTERNAL_SERVER_ERROR.getValue());
        responseData.setMessage(ResponseStateEnum.INTERNAL_SERVER_ERROR.getName());
        return responseData;
    }

}
