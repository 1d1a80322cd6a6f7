/*
 * Loads service implementations from a local plugin jar. loadPlugin scans the jar for
 * META-INF/services entries under a fixed package prefix and reads the first line of each as an
 * implementation class name. It loads that class through a new URLClassLoader and records two
 * things: the interface-to-class mapping and the class's public methods grouped by name. Both maps
 * are built aside and only assigned to the static fields after the scan, so lookups keep using the
 * previous plugin until then. After the swap, the old loader's native libraries are finalized, the
 * path is remembered, and the ParamUtil cache is cleared.
 */
package com.meituan.wrapper.plugin;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.meituan.wrapper.rpc.ParamUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * 从本地插件jar中加载服务实现类及其方法
 */
public class PluginFactory {
    private static final Logger LOG = Logger.getLogger(PluginFactory.class);
    private static PluginFactory pluginFactory = null;
    /**
     * Keyed by the full interface name cut from the services entry file name. The value is the
     * implementation class loaded by the current plugin loader, and loadPlugin replaces the whole
     * map.
     */
    private static Map<String, Class<?>> implServiceMap = Maps.newHashMap(); // 接口对应的实现类的映射
    /**
     * Maps interface name to method name to every public method of the implementation with that
     * name. This includes overloads and public methods inherited from Object, since getMethods
     * returns those too.
     */
    private static Map<String, Map<String, List<Method>>> methodMaps = Maps.newHashMap(); // 接口对应的方法映射
    /**
     * Kept only so the next loadPlugin can pass it to unloadDll after the new classes are in
     * place.
     */
    private static URLClassLoader pluginLoader = null;
    /**
     * Starts as null, so path.equals(currentPluginPath) is false and the first loadPlugin always
     * proceeds.
     */
    private static String currentPluginPath = null;

    private PluginFactory() {

    }

    /**
     * 单例模式，懒汉模式
     */
    public static PluginFactory getInstance() {
        if (pluginFactory == null) {
            pluginFactory = new PluginFactory();
        }
        return pluginFactory;
    }

    /**
     * Creates a new instance on every call via the no-arg constructor, so callers never share an
     * object. Returns null when the name is unknown or instantiation throws, for example with no
     * accessible no-arg constructor. The cast to T is unchecked, so a wrong T only fails at the
     * caller's assignment.
     */
    public <T> T getService(String name) {
        synchronized (implServiceMap) {
            if (!implServiceMap.containsKey(name)) {
                return null;
            }
            Class<?> item = implServiceMap.get(name);
            try {
                return (T) item.newInstance();
            } catch (Exception e) {
                return null;
            }
        }
    }

    public Set<String> getServiceList() {
        synchronized (implServiceMap) {
            // This is the map's own key view, so it changes with the map; loadPlugin clears the
            // old map, which empties a set handed out before a reload.
            return implServiceMap.keySet();
        }
    }

    /**
     * 根据完整的接口名称和调用的方法名称获取同名方法列表
     */
    public List<Method> getMethod(String serviceName, String methodName) {
        // Returns null when either the interface or the method name is absent. Otherwise the list
        // may hold several overloads, and the caller must choose by parameter types.
        synchronized (methodMaps) {
            if (!methodMaps.containsKey(serviceName)) {
                return null;
            }
            if (!methodMaps.get(serviceName).containsKey(methodName)) {
                return null;
            }
            return methodMaps.get(serviceName).get(methodName);
        }
    }

    /**
     * 文件名示例：META-INF/services/com.dianping.xxx.SomeService
     */
    private boolean needLoad(String name) {
        String prefix = "META-INF/services/";
        // A null name or any entry outside META-INF/services returns false. Descriptor files for
        // interfaces outside the one package prefix are skipped as well.
        if (name != null && name.startsWith(prefix)) {
            if (!name.startsWith("META-INF/services/com.dianping")) {
                return false;
            }
            LOG.info(name);
            return true;
        }
        return false;
    }

    /**
     * 释放旧类加载器已加载的本地库
     */
    private static void unloadDll(ClassLoader classLoader) {
        try {
            // Reads ClassLoader's private nativeLibraries field by reflection and calls finalize
            // on each entry it holds. Any exception, including a missing field on the running JVM,
            // is only logged, so loadPlugin still completes.
            Field field = ClassLoader.class.getDeclaredField("nativeLibraries");
            field.setAccessible(true);
            Vector v = (Vector) field.get(classLoader);
            Iterator it = v.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                Method f = o.getClass().getDeclaredMethod("finalize");
                f.setAccessible(true);
                f.invoke(o);
            }
            System.out.println(v);
        } catch (Exception ex) {
            LOG.error("doBeforeLoadPlugin error. ", ex);
        }
    }

    /**
     * 加载本地插件文件，线程安全
     */
    public synchronized boolean loadPlugin(String path) {
        // Reloading the same path returns false without rescanning, even if the jar on disk has
        // changed since the last load.
        if (path.equals(currentPluginPath)) {
            return false;
        }
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return false;
        }
        String fileUrlString = file.toURI().toString();
        // Encodes "!/" in the file path so the URL loader does not mistake a directory named with
        // "!" for a jar-entry separator.
        fileUrlString = fileUrlString.replaceAll("!/", "%21/");
        URL url = null;
        JarFile jarFile = null;
        try {
            url = new URL(fileUrlString);
        } catch (MalformedURLException e1) {
            return false;
        }
        try {
            jarFile = new JarFile(new File(path));
        } catch (Exception e) {
            return false;
        }
        // The single-argument constructor uses the system class loader as parent, so classes
        // visible there resolve before those in the jar.
        URLClassLoader newPluginLoader = new URLClassLoader(new URL[]{url});
        Enumeration<JarEntry> entries = jarFile.entries();
        Map<String, Class<?>> implServiceMapTmp = Maps.newHashMap();
        Map<String, Map<String, List<Method>>> methodMapsTmp = Maps.newHashMap();
        // Each entry is handled on its own. A failure is logged, that interface is left out of the
        // new maps, and the scan continues.
        while (entries.hasMoreElements()) {
            String name = null;
            JarEntry jarEntry = null;
            try {
                jarEntry = entries.nextElement();
                name = jarEntry.getName();

            } catch (Exception e) {
                LOG.error(e);
            }
            String prefix = "META-INF/services/";
            if (this.needLoad(name)) {  // 是否需要加载文件
                String implClassName = null;
                // The interface name is whatever follows the 18-character prefix:
                // "META-INF/services/a.b.Svc" gives "a.b.Svc".
                String baseInterfaceName = name.substring(prefix.length());
                LOG.info(baseInterfaceName);
                try {
                    LOG.error(name);
                    JarEntry fileEntry = jarFile.getJarEntry(name);
                    InputStream input = jarFile.getInputStream(fileEntry);
                    List<String> lines = IOUtils.readLines(input,
                            Charsets.UTF_8);
                    if (lines != null && lines.size() > 0) {
                        // Only the first line is used, untrimmed. An empty file leaves
                        // implClassName null, so the loadClass below throws and the entry is
                        // skipped.
                        implClassName = lines.get(0);
                        System.out.println(implClassName);
                    }
                } catch (Exception e) {
                    LOG.error(e.getMessage());
                    e.printStackTrace();
                }
                Class<?> implClass;
                try {
                    implClass = newPluginLoader.loadClass(implClassName); // 获得接口实现类
                    // Loading the interface through the same loader must succeed before anything
                    // is recorded; a missing interface skips the entry via the catch blocks.
                    newPluginLoader.loadClass(baseInterfaceName); // 加载接口类
                    implServiceMapTmp.put(baseInterfaceName, implClass);
                    Method[] meths = implClass.getMethods();
                    Map<String, List<Method>> methods = methodMapsTmp.get(baseInterfaceName); // 接口对应的方法映射表
                    if (methods == null) {
                        methods = Maps.newHashMap();
                    }
                    // Overloads share one list: public methods query(String) and query(int) end up
                    // as two Methods under the key "query".
                    for (Method m : meths) {
                        LOG.info(implClassName + ":" + m.getName());
                        List<Method> sameNameMethods = methods.get(m.getName());
                        if (sameNameMethods == null) {
                            sameNameMethods = Lists.newArrayList();
                        }
                        sameNameMethods.add(m);
                        methods.put(m.getName(), sameNameMethods);
                    }
                    methodMapsTmp.put(baseInterfaceName, methods);
                } catch (NoClassDefFoundError e) {
                    LOG.error(e.getMessage());
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    LOG.error(e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    LOG.error(e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        try {
            jarFile.close();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        // 用新加载的映射替换上个版本的实例
        synchronized (implServiceMap) {
            // The old maps are emptied before the fields are reassigned. The assignments happen
            // under the old objects' monitors, while readers lock whichever map the field
            // currently holds.
            implServiceMap.clear();
            implServiceMap = implServiceMapTmp;
        }
        synchronized (methodMaps) {
            methodMaps.clear();
            methodMaps = methodMapsTmp;
        }
        if (pluginLoader != null) {
            // Runs only after both fields point at the new classes, so the old loader's libraries
            // are finalized once nothing is looked up through it.
            unloadDll(pluginLoader);
        }
        pluginLoader = newPluginLoader;
        currentPluginPath = path;
        // Drops cached Method keys, which belong to classes from the replaced loader.
        ParamUtil.Clear();
        return true;
    }
}
