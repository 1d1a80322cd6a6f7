/*
 * Base directive whose integer type field selects the directive kind.
 */
package com.meituan.wrapper.schedule.directive;

import lombok.Data;

@Data
public class ScheduleDirective {

    private int type; // 1: 调用插件方法
}
