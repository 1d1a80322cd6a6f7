/*
 * Holds one snapshot of JVM, process, operating system, memory and CPU figures; Lombok @Data
 * generates the accessors and toString, and every field stays null or zero until something sets
 * it.
 */
package com.meituan.wrapper.jvm;

import lombok.Data;

@Data
public class JVMStatus {

    private String jvmStartTime;
    private String jvmVersion;
    private String jvmName;
    private String processId;
    private MemoryUsageMB nonHeapMemoryUsage;
    private MemoryUsageMB heapMemoryUsage;

    /**
     * Set from a CPU figure and resident memory in MB that are summed over processes matched by
     * name.
     */
    private String procCpuPercent;
    private long procMemory;

    private String osName;
    private String osVersion;
    private String systemUpTime;

    private long totalPhysicalMenory; // in MB
    private long freePhysicalMenory; // in MB
    private String freePhysicalMenoryRatio; //(0 - 100).

    private String cpuPerc;
    private String cpuModel;
    private int processors;

    // 这些字段暂不使用
    private Integer bizType; // 业务线
    private String mac;
}
