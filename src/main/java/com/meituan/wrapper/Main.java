/*
 * Startup entry that loads the plugin named by the first argument, creates the JVM status manager,
 * starts the scheduler, and registers a shutdown hook that stops the scheduler before the status
 * manager.
 */
package com.meituan.wrapper;

import com.meituan.wrapper.jvm.JVMStatusManager;
import com.meituan.wrapper.plugin.PluginFactory;
import com.meituan.wrapper.schedule.ScheduleService;

/**
 * 启动：加载插件jar，开始上报状态，启动调度服务；退出时关闭两者
 */
public class Main {

    public static void main(String[] args) {
        // args[0] must be present; with no arguments this line throws before anything else starts.
        PluginFactory.getInstance().loadPlugin(args[0]);
        JVMStatusManager.getInstance();
        ScheduleService.getInstance().init();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                ScheduleService.getInstance().shutDown();
                JVMStatusManager.getInstance().shutdown();
            }
        }));
    }
}
