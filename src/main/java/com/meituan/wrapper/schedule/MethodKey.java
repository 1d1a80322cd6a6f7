/*
 * Lombok data holder naming a plugin method by interface, method name and parameter type names.
 */
package com.meituan.wrapper.schedule;

import lombok.Data;

@Data
public class MethodKey {

    private String interfaceName;
    private String methodName;
    private String[] paramsTypes;
}
