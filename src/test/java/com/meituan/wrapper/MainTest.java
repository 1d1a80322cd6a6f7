/*
 * Drives the whole wrapper against a LocalServer. start points the shop id and both server
 * addresses at it, makes the schedule init reply with three directives that append to temp files,
 * then runs Main on the built plugin jar. Steps check their effect by counting file lines or by
 * reading the requests the server recorded. They share one running wrapper, so the name order
 * matters: step 4 makes the init reply carry code 500 and step 5 restores 200.
 */
package com.meituan.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.meituan.wrapper.jvm.JVMStatus;
import com.meituan.wrapper.schedule.ScheduleService;
import com.meituan.wrapper.schedule.directive.InvokerDirective;
import com.meituan.wrapper.util.GsonUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The wrapper as it runs: the plugin jar loaded, the status reported and the
 * schedule server's directives run. The steps run in the order of their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest {

    private static final String SERVICE = "com.dianping.demo.NoteService";
    private static final String NOTE = "com.dianping.demo.Note";
    private static final String EVERY_SECOND = "* * * * * ?";

    private static LocalServer server;
    private static File dir;
    private static File once;
    private static File cron;

    /**
     * Builds the init reply from the code and three directives: type 1 with execMode 1 writing to
     * once, type 1 with execMode 0 on the every-second cron writing to cron, and type 2 writing to
     * a file that step 1 expects never to exist.
     */
    private static String directives(int code) {
        List<Object> data = Lists.<Object>newArrayList(
                directive(1, 1, null, once),
                directive(1, 0, EVERY_SECOND, cron),
                directive(2, 1, null, new File(dir, "skipped")));
        return GsonUtil.toJson(ImmutableMap.of("code", code, "data", data));
    }

    /**
     * Each directive calls append on the plugin's service with a Note-typed JSON param naming the
     * file and the text "ran", so each run adds one line; scheduleId is 10 plus execMode, so 11 or
     * 10.
     */
    private static Map<String, Object> directive(int type, int execMode, String cronExpression, File file) {
        Map<String, Object> directive = new HashMap<>();
        directive.put("type", type);
        directive.put("execMode", execMode);
        directive.put("cron", cronExpression);
        directive.put("scheduleId", 10 + execMode);
        directive.put("className", SERVICE);
        directive.put("methodName", "append");
        directive.put("paramType", NOTE);
        directive.put("param", GsonUtil.toJson(ImmutableMap.of("file", file.getPath(), "text", "ran")));
        return directive;
    }

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("wrapper").toFile();
        once = new File(dir, "once");
        cron = new File(dir, "cron");
        server = new LocalServer();
        server.answer("/schedule/init", directives(200));
        server.answer("/uploadOperationLog", "{\"code\":200}");
        System.setProperty("shopId", "1001");
        System.setProperty("scheduleInitUrl", server.url("/schedule/init"));
        System.setProperty("operationLogUrl", server.url("/uploadOperationLog"));

        Main.main(new String[]{"target/demo-plugin.jar"});
    }

    @AfterClass
    public static void stop() {
        server.close();
        System.clearProperty("shopId");
        System.clearProperty("operationLogUrl");
    }

    private static int lines(File file) throws Exception {
        return file.exists() ? Files.readAllLines(file.toPath()).size() : 0;
    }

    /**
     * Polls every 100 ms at most 100 times, about 10 seconds, then asserts the count was reached.
     */
    private static void awaitLines(File file, int count) throws Exception {
        for (int i = 0; i < 100 && lines(file) < count; i++) {
            Thread.sleep(100);
        }
        assertTrue(file + " has fewer than " + count + " lines", lines(file) >= count);
    }

    /**
     * A directive on the every-second cron would add two or more lines during the 2.5-second wait,
     * so an unchanged count shows it has stopped.
     */
    private static void assertNoRun(File file) throws Exception {
        int before = lines(file);
        Thread.sleep(2500);
        assertEquals(before, lines(file));
    }

    @Test
    public void step1InitRunsTheServersDirectivesOfType1() throws Exception {
        // The shopId property set in start has to reach the server as the dbh_shopId cookie on the
        // init request.
        assertTrue(server.next("/schedule/init", 5).cookies.contains("dbh_shopId=1001"));
        awaitLines(once, 1);
        awaitLines(cron, 2);
        assertEquals(1, lines(once));
        assertFalse(new File(dir, "skipped").exists());
    }

    @Test
    public void step2StatusIsUploadedAsOperationLog5() throws Exception {
        LocalServer.Request log = server.next("/uploadOperationLog", 15);
        assertEquals("5", log.form("operationCode"));
        JVMStatus status = GsonUtil.fromJson(log.form("operationDetail"), JVMStatus.class);
        assertTrue(status.getHeapMemoryUsage().getUsed() > 0);
        assertNotNull(status.getCpuPerc());
        assertNotNull(status.getCpuModel());
    }

    @Test
    public void step3ReceiveAddsADirectiveAndChangesACron() throws Exception {
        File pushed = new File(dir, "pushed");
        InvokerDirective add = GsonUtil.fromJson(GsonUtil.toJson(directive(1, 1, null, pushed)), InvokerDirective.class);
        ScheduleService.getInstance().receive(add);
        awaitLines(pushed, 1);

        // Has the same scheduleId 10, service and method as the running cron directive, with
        // action 1 and a cron the test expects not to fire; the pause lets a run already due land
        // before assertNoRun counts.
        InvokerDirective change = GsonUtil.fromJson(GsonUtil.toJson(directive(1, 0, "0 0 0 1 1 ? 2099", cron)), InvokerDirective.class);
        change.setAction(1);
        ScheduleService.getInstance().receive(change);
        Thread.sleep(1500);
        assertNoRun(cron);
    }

    @Test
    public void step4AReplyOtherThan200SchedulesNothing() throws Exception {
        server.answer("/schedule/init", directives(500));
        // Reset has to send a new init request; with code 500 in its reply, the cron file is
        // expected to stop growing.
        ScheduleService.getInstance().reset();
        assertNotNull(server.next("/schedule/init", 5));
        assertNoRun(cron);
    }

    @Test
    public void step5ResetFetchesTheDirectivesAgain() throws Exception {
        server.answer("/schedule/init", directives(200));
        int cronRuns = lines(cron);
        ScheduleService.getInstance().reset();
        // The refetch runs the execMode-1 directive again, which gives once its second line, and
        // restarts the cron, checked against the count taken before reset.
        awaitLines(once, 2);
        awaitLines(cron, cronRuns + 2);
    }

    @Test
    public void step6NothingRunsAfterShutDown() throws Exception {
        ScheduleService.getInstance().shutDown();
        assertNoRun(cron);
    }
}
