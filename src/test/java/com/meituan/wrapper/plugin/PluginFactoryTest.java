/*
 * Loads copies of the built demo plugin jar into the PluginFactory singleton and checks its
 * service and method lookup and what a second jar changes. Each test copies the jar under its own
 * name in a temp folder, because loading the same jar file again returns false. Being a singleton,
 * the factory keeps its state between the two tests.
 */
package com.meituan.wrapper.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.meituan.wrapper.rpc.ParamUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginFactoryTest {

    private static final String SERVICE = "com.dianping.demo.NoteService";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String copyOfPlugin(String name) throws Exception {
        File copy = folder.newFile(name);
        Files.copy(Paths.get("target/demo-plugin.jar"), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy.getPath();
    }

    @Test
    public void loadsTheServicesOfAPluginJar() throws Exception {
        PluginFactory factory = PluginFactory.getInstance();
        String jar = copyOfPlugin("first.jar");

        assertTrue(factory.loadPlugin(jar));
        assertTrue(factory.getServiceList().contains(SERVICE));
        Object service = factory.getService(SERVICE);
        assertEquals(SERVICE, service.getClass().getInterfaces()[0].getName());
        assertEquals(1, factory.getMethod(SERVICE, "append").size());
        assertEquals(1, factory.getMethod(SERVICE, "ping").size());

        // A second load of the same file and a load of a missing file both return false.
        assertFalse(factory.loadPlugin(jar));
        assertFalse(factory.loadPlugin(folder.getRoot() + "/missing.jar"));
    }

    @Test
    public void anotherJarReplacesTheServicesAndClearsTheParamTypes() throws Exception {
        PluginFactory factory = PluginFactory.getInstance();
        factory.loadPlugin(copyOfPlugin("old.jar"));
        Class<?> oldClass = factory.getService(SERVICE).getClass();
        Method append = factory.getMethod(SERVICE, "append").get(0);
        List<?> types = ParamUtil.getParamTypes(append);
        // Param types are cached per Method: two calls give the same list, and after another jar
        // loads, the same Method yields a new one.
        assertSame(types, ParamUtil.getParamTypes(append));
        assertEquals("com.dianping.demo.Note", ParamUtil.getParamTypes(append).get(0).getRawType().getName());

        assertTrue(factory.loadPlugin(copyOfPlugin("new.jar")));
        assertNotSame(oldClass, factory.getService(SERVICE).getClass());
        assertNotSame(types, ParamUtil.getParamTypes(append));
    }
}
