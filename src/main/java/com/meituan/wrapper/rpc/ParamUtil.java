/*
 * Caches, per reflected Method, Guava TypeTokens built from its raw parameter classes, so generic
 * arguments are not kept. getParamTypes fills the cache lazily on first use. PluginFactory calls
 * Clear after a plugin reload.
 */
package com.meituan.wrapper.rpc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.reflect.TypeToken;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public final class ParamUtil {
    private ParamUtil() {
    }

    private final static Map<Method, List<TypeToken>> paramRegistry = Maps.newHashMap();

    private static void loadMethod(Method method) {
        // Java monitors are re-entrant, so getParamTypes can call this while already holding the
        // same lock; the containsKey check makes repeated loads return early.
        synchronized (paramRegistry) {
            if (paramRegistry.containsKey(method)) {
                return;
            }
            List<TypeToken> paramList = Lists.newArrayList();
            Class<?>[] params = method.getParameterTypes();
            for (Class<?> param : params) {
                paramList.add(TypeToken.of(param));
            }
            paramRegistry.put(method, paramList);
        }
    }

    public static List<TypeToken> getParamTypes(Method method) {
        synchronized (paramRegistry) {
            if (!paramRegistry.containsKey(method)) {
                loadMethod(method);
            }
            // A method with no parameters maps to an empty list rather than null.
            return paramRegistry.get(method);
        }
    }

    public static void Clear() {
        synchronized (paramRegistry) {
            paramRegistry.clear();
        }
    }

}
