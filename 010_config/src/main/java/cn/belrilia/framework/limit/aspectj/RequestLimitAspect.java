/*
 * Runs before each method carrying @RequestLimit and counts its calls in Redis under a key made of
 * the annotation key, the declaring class and method name, and the client IP. One Lua script
 * increments the counter, starts the expiry on the first hit of a window, and returns remaining
 * permits and seconds left; a negative remainder makes the advice throw a ServiceException, so the
 * method body does not run.
 */
package cn.belrilia.framework.limit.aspectj;

import cn.belrilia.framework.core.domain.ResponseStateEnum;
import cn.belrilia.framework.core.utils.ServletUtils;
import cn.belrilia.framework.limit.annotation.RequestLimit;
import cn.belrilia.framework.redis.core.RateLimiterResult;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;
import java.util.List;

import javax.smarthse.framework.exception.ServiceException;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;

/**
 * 接口限流切面：标注 {@link RequestLimit} 的方法执行前在 Redis 中计数，超出次数拒绝调用
 */
@Slf4j
@Aspect
public class RequestLimitAspect {

    /**
     * Every counter key starts with this, which lets them be found by pattern, as the tests do.
     */
    private static final String KEY_PREFIX = "request_limit:";

    /**
     * 计数与时间窗口在一个脚本中完成：首次计数时设置过期时间，返回 {剩余次数, 窗口剩余秒数}
     */
    @SuppressWarnings("rawtypes")
    private static final RedisScript<List> LIMIT_SCRIPT = new DefaultRedisScript<>("""
            local current = redis.call('incr', KEYS[1])
            if current == 1 then
                redis.call('expire', KEYS[1], ARGV[2])
            end
            return {tonumber(ARGV[1]) - current, redis.call('ttl', KEYS[1])}
            """, List.class);

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    /**
     * Binding the annotation by parameter name hands the advice each method's own key, count and
     * time.
     */
    @Before("@annotation(requestLimit)")
    public void doBefore(JoinPoint point, RequestLimit requestLimit) {
        HttpServletRequest request = ServletUtils.getRequest();
        // Outside a web request there is no client address, so such calls share one unknown bucket
        // per method.
        String ip = request != null ? ServletUtils.getClientIP(request) : "unknown";
        Method method = ((MethodSignature) point.getSignature()).getMethod();
        // E.g. key test on method list of class com.x.Demo gives
        // request_limit:test:com.x.Demo.list:<ip>.
        String key = KEY_PREFIX + requestLimit.key() + ":" + method.getDeclaringClass().getName() + "." + method.getName() + ":" + ip;

        RateLimiterResult result = tryAcquire(key, requestLimit.count(), requestLimit.time());
        // Remainder is count minus current: with count 2 the second call leaves 0 and passes, the
        // third leaves -1 and is refused.
        if (result.getAvailablePermits() < 0) {
            log.warn("[Limit] [RequestLimit] [failure] [warn] [{}] key={} remainingTime={}",
                    request != null ? "web" : "non-web", key, result.getRemainingTime());
            throw new ServiceException(ResponseStateEnum.fail.getValue(), "访问过于频繁，请" + result.getRemainingTime() + "秒后再试", null);
        }
    }

    private RateLimiterResult tryAcquire(String key, int count, int time) {
        // Arguments travel as strings and the script converts count with tonumber; the replies are
        // read through Number rather than a fixed boxed type.
        List<?> values = stringRedisTemplate.execute(LIMIT_SCRIPT, List.of(key), String.valueOf(count), String.valueOf(time));
        return new RateLimiterResult(((Number) values.get(0)).longValue(), ((Number) values.get(1)).longValue());
    }
}
