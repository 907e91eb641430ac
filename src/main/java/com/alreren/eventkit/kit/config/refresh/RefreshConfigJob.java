/*
 * Hooks configuration refresh into Spring scheduling. configureTasks installs a private
 * single-thread executor as the scheduler and registers a RefreshTask built from the given config,
 * context and refresher, and destroy stops that executor at shutdown. The config instance passed
 * in is shared with the task, which updates it in place when a change is found.
 */
package com.alreren.eventkit.kit.config.refresh;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

public class RefreshConfigJob implements SchedulingConfigurer, DisposableBean {

    private final ServiceConfigsProperties config;
    private final ConfigurableApplicationContext context;
    private final RefreshContext refresher;
    // 定时任务的线程池，应用关闭时在 destroy 中关闭
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public RefreshConfigJob(ServiceConfigsProperties config, ConfigurableApplicationContext context, RefreshContext refresher) {
        this.config = config;
        this.context = context;
        this.refresher = refresher;
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar registrar) {
        // 使用单线程的线程池
        registrar.setScheduler(executor);

        // 创建一个定时任务
        RefreshTask task = new RefreshTask(config, refresher, context);
        // Six-field Spring cron with seconds first: it runs at second 0 of every minute, e.g.
        // 10:00:00 and then 10:01:00.
        registrar.addCronTask(task, "0 0/1 * * * ?");
    }

    @Override
    public void destroy() {
        executor.shutdownNow();
    }
}
