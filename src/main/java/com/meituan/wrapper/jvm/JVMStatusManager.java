/*
 * Builds a JVMStatus snapshot 10 seconds after the singleton is created and then every 1800
 * seconds, sends it as JSON through HttpService, and logs any failure instead of throwing.
 * collectJVMStatus first reads the standard management beans. When the cached Sigar proxy exists,
 * its values then overwrite the OS name, version, processor count, memory figures and pid. When it
 * does not exist, the uptime comes from a Windows command instead.
 */
package com.meituan.wrapper.jvm;

import com.google.gson.Gson;
import com.meituan.wrapper.http.HttpService;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.MultiProcCpu;
import org.hyperic.sigar.OperatingSystem;
import org.hyperic.sigar.ProcMem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarProxy;
import org.hyperic.sigar.SigarProxyCache;

public class JVMStatusManager {

    private static final Logger LOG = Logger.getLogger(JVMStatusManager.class);

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * A single worker thread runs the periodic upload; shutdown stops further runs but lets a
     * running one finish.
     */
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Integer division by 1048576 truncates: 1572864 bytes becomes 1 MB.
     */
    private static int MBYTE = 1024 * 1024;

    private SigarProxy sigar;

    private JVMStatusManager() {
        init();
    }

    /**
     * The JVM initialises the holder class only on the first getInstance call, so the instance is
     * built lazily and exactly once.
     */
    private static class InstanceHolder {
        static final JVMStatusManager INSTANCE = new JVMStatusManager();
    }

    public static JVMStatusManager getInstance() {
        return InstanceHolder.INSTANCE;
    }


    public void shutdown(){
        scheduler.shutdown();
    }


    public void init() {
        try {
            // Sigar results are cached for 3000 ms. If the native library cannot load, sigar stays
            // null and collectJVMStatus uses its non-Sigar path.
            sigar = SigarProxyCache.newInstance(new Sigar(), 3000);

        } catch (Exception e) {
            LOG.error("JVMStatusManager.init(), fail to construct sigar", e);
        }


        //2. 定时上发jvmStatus
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    JVMStatus jvmStatus = collectJVMStatus();

                    Gson gson = new Gson();
                    // The number 5 is the operation log type passed to the upload service.
                    HttpService.getInstance().postOperationLog(5, gson.toJson(jvmStatus));

                } catch (Exception e) {
                    // Catching here keeps the schedule alive, because an exception escaping a
                    // fixed-rate task cancels all its later runs.
                    LOG.error("upload operationLog error, ", e);
                }
            }
        }, 10, 1800, TimeUnit.SECONDS);

    }

    public static double formatToPercent(double data) {
        // Turns a fraction into a percentage with two decimals: 0.123456 gives
        // round(1234.56)=1235, then 12.35.
        return Math.round(data * 10000) / 100.0;
    }


    /**
     * An exception in any stage skips the remaining stages, but the partly filled status is still
     * logged and returned.
     */
    private JVMStatus collectJVMStatus() throws Exception {


        JVMStatus jvmStatus = new JVMStatus();

        try {
            // ======================================================================
            //1. jvm相关信息
            RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
            jvmStatus.setJvmStartTime(DATE_FORMAT.format(new Date(runtimeMXBean.getStartTime())));
            jvmStatus.setJvmVersion(runtimeMXBean.getVmVersion());
            jvmStatus.setJvmName(runtimeMXBean.getVmName());
            // The runtime name has the form pid@host, so "12345@host" yields "12345".
            jvmStatus.setProcessId(runtimeMXBean.getName().split("@")[0]);

            //2. 内存
            MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
            jvmStatus.setNonHeapMemoryUsage(buildMemoryUsageMB(memoryMXBean.getNonHeapMemoryUsage()));
            jvmStatus.setHeapMemoryUsage(buildMemoryUsageMB(memoryMXBean.getHeapMemoryUsage()));

            //3. 操作系统
            OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            jvmStatus.setOsName(operatingSystemMXBean.getName());
            jvmStatus.setOsVersion(operatingSystemMXBean.getVersion());
            jvmStatus.setProcessors(operatingSystemMXBean.getAvailableProcessors());
            jvmStatus.setTotalPhysicalMenory(operatingSystemMXBean.getTotalPhysicalMemorySize() / MBYTE);
            jvmStatus.setFreePhysicalMenory(operatingSystemMXBean.getFreePhysicalMemorySize() / MBYTE);

            DecimalFormat decimalFormat = new DecimalFormat("0.00%");
            // The check prevents dividing by zero. With 2048 MB free of 8192 MB, the ratio is
            // 0.25, formatted as "25.00%".
            if (operatingSystemMXBean.getTotalPhysicalMemorySize() > 0) {
                jvmStatus.setFreePhysicalMenoryRatio(decimalFormat.format((double) operatingSystemMXBean.getFreePhysicalMemorySize() / operatingSystemMXBean.getTotalPhysicalMemorySize()));
            }


            //8. sigar
            if (sigar != null) {
                long pid = sigar.getPid();
                OperatingSystem os = OperatingSystem.getInstance();
                jvmStatus.setOsName(os.getVendorName());
                jvmStatus.setOsVersion(os.getPatchLevel());

                jvmStatus.setCpuModel(sigar.getCpuInfoList()[0].getModel());
                // Reads only the first CPU entry, so the model and core count assume every entry
                // is identical.
                jvmStatus.setProcessors(sigar.getCpuInfoList()[0].getTotalCores());

                jvmStatus.setCpuPerc(sigar.getCpuPerc().toString());

                Mem mem = sigar.getMem();
                jvmStatus.setTotalPhysicalMenory(mem.getTotal() / MBYTE);
                jvmStatus.setFreePhysicalMenory(mem.getFree() / MBYTE);
                // getFreePercent already returns a percentage, so 25.0 becomes "25.00%", the same
                // format as the MXBean branch.
                jvmStatus.setFreePhysicalMenoryRatio(String.format("%.2f", mem.getFreePercent()) + "%");

                jvmStatus.setProcessId(pid + "");
                // This stores the boot timestamp, not a duration: an uptime of 3600 seconds gives
                // the time one hour before now.
                jvmStatus.setSystemUpTime(DATE_FORMAT.format(new Date(System.currentTimeMillis() - (long) sigar.getUptime().getUptime() * 1000L)));

                sigar.getProcCpu(pid);
                sigar.getProcMem(pid);

                // 使用正则表达式按进程名过滤
                MultiProcCpu multiProcCpu = sigar.getMultiProcCpu("State.Name.re=(YunZhuShou|\u6d5c\u621d\u7c35\u9354\u2542\u589c)");
                ProcMem multiProcMem = sigar.getMultiProcMem("State.Name.re=(YunZhuShou|\u6d5c\u621d\u7c35\u9354\u2542\u589c)");

                // CpuPerc.format renders the fraction as a percentage string.
                jvmStatus.setProcCpuPercent(CpuPerc.format(multiProcCpu.getPercent()));
                jvmStatus.setProcMemory(multiProcMem.getResident() / MBYTE);

            } else {
                jvmStatus.setSystemUpTime(getSystemUpTime());
            }
        } catch (Exception e) {
            LOG.error("collectJVMStatus error,", e);
        }

        LOG.info("====================\tjvm&sys info=" + jvmStatus.toString());
        return jvmStatus;
    }

    /**
     * Converts each of the four values to MB. An undefined max of -1 becomes 0 after integer
     * division.
     */
    private MemoryUsageMB buildMemoryUsageMB(MemoryUsage memoryUsage) {
        MemoryUsageMB memoryUsageMB = new MemoryUsageMB();
        memoryUsageMB.setInit(memoryUsage.getInit()/MBYTE);
        memoryUsageMB.setCommitted(memoryUsage.getCommitted()/MBYTE);
        memoryUsageMB.setUsed(memoryUsage.getUsed()/MBYTE);
        memoryUsageMB.setMax(memoryUsage.getMax()/MBYTE);
        return memoryUsageMB;
    }


    /**
     * Returns the first line of "net stats srv" output that contains a time such as 10:30. It
     * returns "" on non-Windows systems, when no line matches, or on any error.
     */
    private String getSystemUpTime() {
        String os = System.getProperty("os.name").toLowerCase();

        // 仅支持 Windows
        if (!os.contains("win")){
            return "";
        }

        // matches() must cover the whole line, so the leading and trailing .* let the time appear
        // anywhere in it.
        Pattern pattern = Pattern.compile(".*\\d{1,2}:\\d{1,2}.*");

        InputStream is = null;
        try {
            Process uptimeProc = Runtime.getRuntime().exec("net stats srv");
            is = uptimeProc.getInputStream();
            // The command's console output is decoded as GBK.
            BufferedReader in = new BufferedReader(new InputStreamReader(is,"GBK"));
            String line;
            while ((line = in.readLine()) != null) {
                if (pattern.matcher(line).matches()) {
                    return line;
                }
            }
        } catch (Exception e) {
            LOG.error("getSystemUpTime() fail.", e);
        } finally {
            // Runs on the early return as well, so the stream is closed on every path.
            IOUtils.closeQuietly(is);
        }

        return "";


    }


    public static void main(String[] args) throws Exception {

        // Calling the private constructor here also runs init, so the periodic upload is scheduled
        // alongside this one-off collection.
        JVMStatusManager instance = new JVMStatusManager();
        instance.collectJVMStatus();

    }
}
