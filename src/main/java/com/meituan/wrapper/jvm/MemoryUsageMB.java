/*
 * Lombok data holder for four memory figures: init, used, committed and max.
 */
package com.meituan.wrapper.jvm;

import lombok.Data;

@Data
public class MemoryUsageMB {

    private long init;
    private long used;
    private long committed;
    private long max;
}
