package kd.fi.bcm.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.lang3.ClassUtils;

/**
 * Calls code that is reached by name.
 */
public class InvokeUtils {

    /**
     * Calls the public static method of that name whose parameters take the arguments (count,
     * type, boxing); a RuntimeException of the method reaches the caller as it is.
     */
    public static Object invokeStaticMethod(String className, String methodName, Object[] params) {
        try {
            for (Method method : Class.forName(className).getMethods()) {
                if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers()) && fits(method.getParameterTypes(), params)) {
                    return method.invoke(null, params);
                }
            }
            throw new IllegalArgumentException(String.format("%s.%s does not take these arguments", className, methodName));
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean fits(Class<?>[] types, Object[] params) {
        if (types.length != params.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (params[i] == null ? types[i].isPrimitive() : !ClassUtils.isAssignable(params[i].getClass(), types[i], true)) {
                return false;
            }
        }
        return true;
    }
}
