/*
 * String keys shared by whoever fills a job's data map and InvokeScheduleJob, which reads them
 * back.
 */
package com.meituan.wrapper.schedule.invoker;

/**
 * 调度任务JobDataMap中的键
 */
public final class Constants {
    private Constants() {
    }

    public static final String invokeParams = "invokeParams";
    public static final String serviceKey = "serviceKey";
    public static final String scheduleId = "scheduleId";
    public static final String delay = "delay";
}
