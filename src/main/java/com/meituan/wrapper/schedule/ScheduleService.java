/*
 * Fetches schedule directives from a remote init endpoint and registers each as a Quartz job of
 * type InvokeScheduleJob. init, also run by reset, restarts the shared scheduler if it is started
 * and issues a GET with cookies. It requires code 200 and turns each type-1 element of "data" into
 * an InvokerDirective, then schedules them all before starting the scheduler. receive handles
 * single directives afterwards: action 0 adds jobs, and action 1 replaces the cron of an existing
 * trigger. Jobs are keyed by method name and class name, with a suffixed group for immediate
 * one-shot runs, so a cron job and a one-shot of the same method can coexist.
 */
package com.meituan.wrapper.schedule;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meituan.wrapper.http.HttpService;
import com.meituan.wrapper.schedule.directive.InvokerDirective;
import com.meituan.wrapper.schedule.directive.ScheduleDirective;
import com.meituan.wrapper.schedule.invoker.Constants;
import com.meituan.wrapper.schedule.invoker.InvokeScheduleJob;
import com.meituan.wrapper.util.CookieUtils;
import com.meituan.wrapper.util.EnvUtils;
import com.meituan.wrapper.util.GsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.utils.Key;

public class ScheduleService {

    private static final Logger logger = Logger.getLogger(ScheduleService.class);

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public final static ScheduleService INSTANCE = new ScheduleService();

    /**
     * Volatile because the constructor creates it with double-checked locking and init, reset and
     * shutDown reassign it.
     */
    private volatile static Scheduler scheduler;

    /**
     * INIT_URL and INIT_URL_BETA read the same system property, so once "scheduleInitUrl" is set,
     * test and production use the same URL; only the defaults differ.
     */
    private static String INIT_URL = System.getProperty("scheduleInitUrl", "https://scheduler.example/schedule/init");

    private static String INIT_URL_BETA = System.getProperty("scheduleInitUrl", "http://scheduler-beta.example/schedule/init");

    private static String COMMON = "COMMON";

    private static String IMMEDIATE_ONCE = "IMMEDIATE_ONCE";

    private ScheduleService() {
        // If getDefaultScheduler fails, scheduler stays null; init, reset and shutDown then do
        // nothing, and receive's calls throw and are logged.
        if (scheduler == null) {
            synchronized (ScheduleService.class) {
                if (scheduler == null) {
                    try {
                        scheduler = StdSchedulerFactory.getDefaultScheduler();
                    } catch (SchedulerException e) {
                        logger.error("start up schedule service error", e);
                    }
                }
            }
        }
    }

    public void init() {
        try {
            if (scheduler != null) {
                /**
                 * 重启schedule service
                 */
                if (scheduler.isStarted()) {
                    // Waits for running jobs to finish before a scheduler is obtained again from
                    // the factory, so no job from the old schedule is still running when
                    // directives are reloaded.
                    scheduler.shutdown(true);
                    scheduler = StdSchedulerFactory.getDefaultScheduler();
                }
                logger.info("start fetch schedule info----------------------------------------------------------");
                // The environment picks one URL, used both to build the cookies and for the
                // request itself.
                List<Cookie> cookies = CookieUtils.createBizCookies(EnvUtils.isTest() ? INIT_URL_BETA : INIT_URL);
                String result = HttpService.getInstance().sendHttpGet(EnvUtils.isTest() ? INIT_URL_BETA : INIT_URL, cookies);
                logger.info("result:" + result);
                JsonObject root = new JsonParser().parse(result).getAsJsonObject();
                // A response without "code" makes get return null and throws, as does a code other
                // than 200. Both are caught below, leaving no jobs scheduled.
                if (root.get("code").getAsInt() != 200) {
                    throw new RuntimeException("--------------------wrong return from server:" + result);
                }
                firstStartUp(genFromJson(root.get("data").getAsJsonArray()));
            }
        } catch (Throwable e) {
            logger.error("schedule service init error--------------------------------------------------------", e);
        }
    }


    /**
     * 重新创建调度器并初始化
     */
    public void reset() {
        // reset obtains an unstarted scheduler before calling init, so init skips its own restart
        // and only fetches and schedules. Nothing happens when scheduler is null, for example
        // after shutDown.
        logger.error("reset scheduleService");
        if (scheduler != null) {
            synchronized (ScheduleService.class) {
                try {
                    scheduler.shutdown(true);
                    scheduler = StdSchedulerFactory.getDefaultScheduler();
                    init();
                } catch (SchedulerException e) {
                    logger.error("reset scheduleService error", e);
                }
            }
        }
    }


    /**
     * 关闭 Schedule
     */
    public void shutDown() {
        logger.error("shutDown scheduleService");
        if (scheduler != null) {
            synchronized (ScheduleService.class) {
                try {
                    scheduler.shutdown(true);
                    // Setting the field to null makes later init and reset calls do nothing until
                    // a new scheduler is assigned.
                    scheduler = null;
                } catch (SchedulerException e) {
                    logger.error("reset scheduleService error", e);
                }
            }
        }
    }

    /**
     * 第一次加载全量Schedule
     */
    private void firstStartUp(List<ScheduleDirective> scheduleDirectives) {
        try {
            // The scheduler is started only when at least one directive arrived, so an empty list
            // leaves it unstarted until receive adds a job.
            if (scheduleDirectives != null && scheduleDirectives.size() > 0) {
                for (ScheduleDirective scheduleDirective : scheduleDirectives) {
                    try {
                        // A failing directive is logged and the loop moves on, so one bad
                        // directive does not block the others.
                        if (scheduleDirective.getType() != 1) {
                            continue;
                        }
                        InvokerDirective directive = (InvokerDirective) scheduleDirective;
                        scheduleInvokerDirective(directive);
                    } catch (Exception ex) {
                        logger.error("in first schedule error happens A", ex);
                    }
                }
                if (scheduler != null) {
                    scheduler.start();
                }
            }
        } catch (Exception ex) {
            logger.error("in first schedule error happens B", ex);
        }
    }

    public void receive(final InvokerDirective scheduleDirective) {
        try {
            Key quartzKey = null;
            Trigger oldTrigger = null;
            // Actions other than 0 and 1 fall through the switch and are silently ignored.
            switch (scheduleDirective.getAction()) {
                case 0:
                    scheduleInvokerDirective(scheduleDirective);
                    // start is called after every add, which is what begins firing when init left
                    // the scheduler unstarted.
                    scheduler.start();
                    break;

                case 1:
                    // Uses the cron key (isOnce false), so only the recurring trigger is updated
                    // and immediate one-shot triggers are never touched.
                    quartzKey = genQuartzKeyFromDirective(scheduleDirective, false);
                    oldTrigger = scheduler.getTrigger(TriggerKey.triggerKey(quartzKey.getName(), quartzKey.getGroup()));
                    if (oldTrigger != null) {
                        // The builder taken from the old trigger keeps its identity and job;
                        // withSchedule replaces only the cron schedule.
                        TriggerBuilder tb = oldTrigger.getTriggerBuilder();
                        Trigger newTrigger = tb.withSchedule(CronScheduleBuilder.cronSchedule(scheduleDirective.getCron())).build();
                        logger.info("update Directive, name: " + quartzKey.getName() + ", group: " + quartzKey.getGroup());
                        scheduler.rescheduleJob(oldTrigger.getKey(), newTrigger);
                    } else {
                        logger.error("update Directive error, not found! name: " + quartzKey.getName() + ", group: " + quartzKey.getGroup());
                    }
                    break;
            }
        } catch (Exception ex) {
            logger.error("schedule error happens", ex);
        }

    }

    private void scheduleInvokerDirective(InvokerDirective directive) throws Exception {
        Key quartzKey = null;
        Trigger trigger = null;
        JobDetail job = null;
        // execMode 0 schedules only the cron job, 1 only an immediate single run, and 2 both. Any
        // other value schedules nothing.
        if (directive.getExecMode() == 0 || directive.getExecMode() == 2) {
            quartzKey = genQuartzKeyFromDirective(directive, false);
            Trigger oldTrigger = scheduler.getTrigger(TriggerKey.triggerKey(quartzKey.getName(), quartzKey.getGroup()));
            // An existing cron trigger with the same key is left as is, so sending the same add
            // again does not change its cron; action 1 in receive does that.
            if (oldTrigger == null) {
                job = JobBuilder.newJob().ofType(InvokeScheduleJob.class)
                        .withIdentity(quartzKey.getName(), quartzKey.getGroup())
                        .withDescription("this is a invoke schedule job")
                        .usingJobData(Constants.invokeParams, directive.getParam())
                        .usingJobData(Constants.serviceKey, GsonUtil.toJson(genKeyFromDirective(directive)))
                        .usingJobData(Constants.scheduleId, directive.getScheduleId())
                        .usingJobData(Constants.delay, directive.getDelay())
                        .build();

                trigger = TriggerBuilder.newTrigger().withIdentity(quartzKey.getName(), quartzKey.getGroup())
                        .withSchedule(CronScheduleBuilder.cronSchedule(directive.getCron()))
                        .build();
                logger.info("new InvokerDirective, name: " + quartzKey.getName() + ", group: " + quartzKey.getGroup());
                scheduler.scheduleJob(job, trigger);
            } else {
                logger.info("scheduleInvokerDirective \u95b2\u5d85\ue632\u93c2\u677f\u7f13\u8e47\u754c\u6690, name: " + quartzKey.getName() + ", group: " + quartzKey.getGroup());
            }
        }
        // The one-shot trigger starts now with repeat count 0, so it fires exactly once. Its job
        // gets delay 0 in mode 1 and the directive's delay in mode 2. Its key is fixed per class
        // and method, so adding another while the previous one is still stored makes scheduleJob
        // throw, which callers log.
        if (directive.getExecMode() == 1 || directive.getExecMode() == 2) {
            quartzKey = genQuartzKeyFromDirective(directive, true);
            job = JobBuilder.newJob().ofType(InvokeScheduleJob.class)
                    .withIdentity(quartzKey.getName(), quartzKey.getGroup())
                    .withDescription("this is a invoke schedule job")
                    .usingJobData(Constants.invokeParams, directive.getParam())
                    .usingJobData(Constants.serviceKey, GsonUtil.toJson(genKeyFromDirective(directive)))
                    .usingJobData(Constants.scheduleId, directive.getScheduleId())
                    .usingJobData(Constants.delay, (directive.getExecMode() == 1) ? 0 : directive.getDelay())
                    .build();
            trigger = TriggerBuilder.newTrigger().withIdentity(quartzKey.getName(), quartzKey.getGroup())
                    .startAt(new Date())
                    .withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(1).withRepeatCount(0))
                    .build();
            logger.info("new InvokerDirective, name: " + quartzKey.getName() + ", group: " + quartzKey.getGroup());
            scheduler.scheduleJob(job, trigger);
        }

    }


    @SuppressWarnings("unchecked")
    private Key genQuartzKeyFromDirective(InvokerDirective directive, boolean isOnce) {
        // For class "a.B" and method "run", the cron key is name "run", group "a.B", and the
        // one-shot key is name "run", group "a.B_IMMEDIATE_ONCE".
        return new Key(directive.getMethodName(), isOnce ? directive.getClassName() + "_" + IMMEDIATE_ONCE : directive.getClassName());
    }

    /**
     * 通过接口和方法生成key
     */
    private MethodKey genKeyFromDirective(InvokerDirective directive) {
        MethodKey serviceMethodKey = new MethodKey();
        serviceMethodKey.setInterfaceName(directive.getClassName());
        serviceMethodKey.setMethodName(directive.getMethodName());
        // At most one parameter type is carried; null means the directive names none.
        serviceMethodKey.setParamsTypes(directive.getParamType() == null ? null : new String[]{directive.getParamType()});
        return serviceMethodKey;
    }

    /**
     * 生成Schedule触发集合
     */
    private static ArrayList<ScheduleDirective> genFromJson(JsonArray data) throws Exception {
        ArrayList<ScheduleDirective> list = Lists.newArrayList();
        for (JsonElement element : data) {
            // An element without "type" throws here and aborts the whole list. init catches this,
            // so none of that response's directives are scheduled.
            if (element.getAsJsonObject().get("type").getAsInt() == 1) {
                InvokerDirective directive = GsonUtil.fromJson(element.toString(), InvokerDirective.class);
                list.add(directive);
            }
        }
        return list;
    }
}
