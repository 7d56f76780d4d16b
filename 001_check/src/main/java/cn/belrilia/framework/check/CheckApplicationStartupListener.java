/*
 * Logs, once the Spring Boot application reports that it is ready, the current local time and a
 * fixed list of java.time replacements for the older date classes, keeping no state besides the
 * logger and the formatter.
 */
package cn.belrilia.framework.check;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class CheckApplicationStartupListener implements ApplicationListener<ApplicationReadyEvent> {
    private static final Logger logger = LoggerFactory.getLogger(CheckApplicationStartupListener.class);
    /**
     * DateTimeFormatter is immutable and thread-safe, so this single instance can be reused for
     * every event this listener receives.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        LocalDateTime readyTime = LocalDateTime.now();
        logger.info("应用查看就绪 - 时间: {}", readyTime.format(formatter));
        
        logger.info("推荐使用java.time包中的类替代Date类:");
        logger.info("  - LocalDateTime 替代 Date");
        logger.info("  - LocalDate 替代 java.sql.Date");
        logger.info("  - LocalTime 处理时间");
        logger.info("  - ZonedDateTime 处理时区");
    }
}
