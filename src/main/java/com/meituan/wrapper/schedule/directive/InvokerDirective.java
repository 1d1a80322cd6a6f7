/*
 * Directive describing a scheduled plugin-method call: cron and delay timing, the target class,
 * method and parameter type, and a JSON argument; equals and hashCode also compare the inherited
 * type.
 */
package com.meituan.wrapper.schedule.directive;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class InvokerDirective extends ScheduleDirective {

    private int action; // 0: 新增, 1: 修改cron
    private int execMode; // 0: cron, 1: 立即执行一次, 2: 两者
    private String cron;
    private long delay; // 毫秒
    private long scheduleId;
    private String className;
    private String methodName;
    private String paramType;
    private String param; // 参数的JSON
}
