/*
 * Registers a repeating heartbeat with Spring scheduling. configureTasks reads the heartbeat topic
 * name once, installs a private single-thread scheduler and adds a trigger task that calls
 * Heartbeat.sendHeartbeat. The trigger takes each next run time from the previous run's completion
 * plus the configured interval, so the gap is measured from the end of a run and runs cannot
 * overlap. The class also holds the kit version statically for DefaultHeartbeat and shuts its
 * scheduler down when the bean is destroyed.
 */
package com.alreren.eventkit.sed.callback;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;

import java.time.Instant;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * heartbeat task
 */
public class HeartbeatTask implements SchedulingConfigurer, DisposableBean {

    /**
     * Shared by the whole process; SetKitVersion must run before this bean is built for the
     * startup banner to show a value instead of null.
     */
    private static String kitVersion;
    public static void SetKitVersion(String kitVersion) {HeartbeatTask.kitVersion = kitVersion;}
    public static String GetKitVersion() {return HeartbeatTask.kitVersion;}


    private static final Logger logger = LoggerFactory.getLogger(HeartbeatTask.class);
    private final ServiceConfigsProperties serviceConfigsProperties;
    private final Heartbeat heartbeat;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public HeartbeatTask(ServiceConfigsProperties serviceConfigsProperties, Heartbeat heartbeat){
        logger.info("**********************version***************************");
        logger.info("*                    eventkit/kit       => {}", kitVersion);
        logger.info("********************************************************");
        this.serviceConfigsProperties = serviceConfigsProperties;
        this.heartbeat = heartbeat;
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // The topic name is captured once at registration, while the interval is read again each
        // time the trigger is evaluated.
        final String topicName = serviceConfigsProperties.getHeartbeat().getTopicName();
        // 使用单线程调度器执行task
        taskRegistrar.setScheduler(scheduler);
        taskRegistrar.addTriggerTask(new Runnable(){
            @Override
            public void run() {
                logger.info("send heartbeat...");
                heartbeat.sendHeartbeat(topicName);
            }
        }, new Trigger() {
            @Override
            public Date nextExecutionTime(TriggerContext context) {
                // 上次一执行结束时间点
                Optional<Date> lastCompletionTime = Optional.ofNullable(context.lastCompletionTime());
                // 下次一执行时间点为上次一执行结束时间点往后移动serviceConfigsProperties.getHeartbeat().getIntervalSeconds()
                Instant nextExecutionTime = lastCompletionTime.orElseGet(Date::new).toInstant().plusMillis(serviceConfigsProperties.getHeartbeat().getIntervalSeconds().intValue() * 1000);
                // With no completed run yet, the base is the current time, so the first heartbeat
                // comes one interval after registration; for example, a run finishing at 12:00:00
                // with a 30-second interval gives 12:00:30.
                return Date.from(nextExecutionTime);
            }
        });
    }

    // 容器关闭时停止调度线程，注册器不会关闭外部传入的调度器
    @Override
    public void destroy() {
        // shutdownNow also interrupts a heartbeat that is being sent and drops the pending next
        // run.
        scheduler.shutdownNow();
    }
}
