/*
 * Quartz job that sleeps for the configured delay, resolves a plugin method from a JSON MethodKey,
 * decodes the first argument from JSON and invokes the method on the plugin service. findMethod
 * narrows PluginFactory's same-named candidates by exact parameter type names. Any failure,
 * including an interrupted sleep, is logged with the scheduleId and swallowed, so execute never
 * throws to Quartz.
 */
package com.meituan.wrapper.schedule.invoker;

import com.meituan.wrapper.plugin.PluginFactory;
import com.meituan.wrapper.rpc.ParamUtil;
import com.meituan.wrapper.schedule.MethodKey;
import com.meituan.wrapper.util.GsonUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

/**
 * 调度触发时，延迟后调用插件服务的指定方法
 */
public class InvokeScheduleJob implements Job {

    private static final Logger logger = Logger.getLogger(InvokeScheduleJob.class);

    @Override
    public void execute(JobExecutionContext context) {
        JobDataMap data = context.getMergedJobDataMap();
        // Read outside the try block so the catch block can include it in the error log.
        long scheduleId = data.getLong(Constants.scheduleId);
        try {
            // Blocks the Quartz worker thread for the whole delay in milliseconds; zero means no
            // wait.
            Thread.sleep(data.getLong(Constants.delay));
            MethodKey key = GsonUtil.fromJson(data.getString(Constants.serviceKey), MethodKey.class);
            PluginFactory pluginFactory = PluginFactory.getInstance();
            Method method = findMethod(pluginFactory.getMethod(key.getInterfaceName(), key.getMethodName()), key.getParamsTypes());
            if (method == null) {
                throw new NoSuchMethodException(GsonUtil.toJson(key));
            }
            Object[] args = new Object[method.getParameterTypes().length];
            // Only the first parameter is filled from the JSON; any further parameters stay null.
            if (args.length > 0) {
                args[0] = GsonUtil.fromJson(data.getString(Constants.invokeParams), ParamUtil.getParamTypes(method).get(0).getRawType());
            }
            Object result = method.invoke(pluginFactory.getService(key.getInterfaceName()), args);
            logger.info("invoke schedule job done, scheduleId=" + scheduleId + ", result=" + result);
        } catch (Exception e) {
            logger.error("invoke schedule job error, scheduleId=" + scheduleId, e);
        }
    }

    /**
     * 按参数类型名匹配同名方法，paramsTypes为null时匹配无参方法
     */
    private static Method findMethod(List<Method> methods, String[] paramsTypes) {
        if (methods == null) {
            return null;
        }
        // A null type list becomes an empty array, so it matches only a no-arg method; for
        // example, {"java.lang.String"} matches foo(String) but not foo(Object).
        String[] expected = paramsTypes == null ? new String[0] : paramsTypes;
        for (Method method : methods) {
            Class<?>[] types = method.getParameterTypes();
            String[] names = new String[types.length];
            for (int i = 0; i < types.length; i++) {
                names[i] = types[i].getName();
            }
            if (Arrays.equals(names, expected)) {
                return method;
            }
        }
        return null;
    }
}
