/*
 * Carries a rate limiter's outcome: the permits still available and a remaining time, both read
 * only through the getters.
 */
package cn.belrilia.framework.redis.core;

/**
 * @Description 限流结果
 */
public class RateLimiterResult {
    private long availablePermits;
    private long remainingTime;

    /**
     * With this constructor, remainingTime keeps its default of 0.
     */
    public RateLimiterResult(long availablePermits) {
        this.availablePermits = availablePermits;
    }

    public RateLimiterResult(long availablePermits, long remainingTime) {
        this.availablePermits = availablePermits;
        this.remainingTime = remainingTime;
    }

    public long getAvailablePermits() {
        return availablePermits;
    }

    public long getRemainingTime() {
        return remainingTime;
    }
}
