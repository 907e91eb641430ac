/*
 * Circuit breaker settings. enable is a primitive that reads false until set, while the four
 * limits are Integer objects that stay null when not configured.
 */
package com.alreren.eventkit.common.config;

public class CircuitBreakerConfig {

    private boolean enable;
    /**
     * Null when not configured; unboxing a null Integer into an int throws NullPointerException,
     * so readers have to check it first.
     */
    private Integer maxConcurrentRequests;
    /**
     * Null when unset, like the other Integer limits.
     */
    private Integer sleepWindowMilliseconds;

    private Integer requestVolumeThreshold; //  触发熔断的最少请求数
    private Integer errorPercentThreshold;  //  触发熔断的错误百分比, >=该值将触发短路

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Integer getMaxConcurrentRequests() {
        return maxConcurrentRequests;
    }

    public void setMaxConcurrentRequests(Integer maxConcurrentRequests) {
        this.maxConcurrentRequests = maxConcurrentRequests;
    }

    public Integer getSleepWindowMilliseconds() {
        return sleepWindowMilliseconds;
    }

    public void setSleepWindowMilliseconds(Integer sleepWindowMilliseconds) {
        this.sleepWindowMilliseconds = sleepWindowMilliseconds;
    }

    public Integer getRequestVolumeThreshold() {
        return requestVolumeThreshold;
    }

    public void setRequestVolumeThreshold(Integer requestVolumeThreshold) {
        this.requestVolumeThreshold = requestVolumeThreshold;
    }

    public Integer getErrorPercentThreshold() {
        return errorPercentThreshold;
    }

    public void setErrorPercentThreshold(Integer errorPercentThreshold) {
        this.errorPercentThreshold = errorPercentThreshold;
    }
}
