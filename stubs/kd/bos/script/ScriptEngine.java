/*
 * Stand-in for the host platform's script engine: runs a rule script with Rhino and shows the
 * bound Java objects to it.
 */
package kd.bos.script;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;

/**
 * Runs rule scripts with Rhino. Java objects answer public methods first, then the ScriptObject hooks.
 */
public final class ScriptEngine {

    /** Marks an argument that does not fit a parameter type. */
    private static final Object NO_FIT = new Object();

    private ScriptEngine() {
    }

    /**
     * Runs the script with each binding as a global; print(...) writes one line to out.
     * A RuntimeException wrapped by Rhino is rethrown as itself.
     */
    public static void run(String script, Map<String, Object> bindings, Writer out) {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setWrapFactory(new HostWrapFactory());
            Scriptable scope = cx.initStandardObjects();
            for (Map.Entry<String, Object> binding : bindings.entrySet()) {
                ScriptableObject.putProperty(scope, binding.getKey(), cx.getWrapFactory().wrap(cx, scope, binding.getValue(), null));
            }
            BaseFunction print = new BaseFunction() {
                @Override
                public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
                    try {
                        out.write(Arrays.stream(args).map(ScriptEngine::toText).collect(Collectors.joining(" ")) + "\n");
                        out.flush();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    return Undefined.instance;
                }
            };
            ScriptableObject.putProperty(scope, "print", print);
            cx.evaluateString(scope, script, "script", 1, null);
        } catch (WrappedException e) {
            if (e.getWrappedException() instanceof RuntimeException) {
                throw (RuntimeException) e.getWrappedException();
            }
            throw e;
        } finally {
            Context.exit();
        }
    }

    /**
     * Text of a printed value; a Java array lists its elements.
     */
    private static String toText(Object value) {
        Object java = value instanceof Wrapper ? ((Wrapper) value).unwrap() : value;
        return java instanceof Object[] ? Arrays.deepToString((Object[]) java) : Context.toString(value);
    }

    /** Converts a script value to the Java value handed to methods. */
    private static Object toJava(Object value) {
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof NativeArray) {
            Object[] array = ((NativeArray) value).toArray();
            for (int i = 0; i < array.length; i++) {
                array[i] = toJava(array[i]);
            }
            return array;
        }
        if (value instanceof Wrapper) {
            return ((Wrapper) value).unwrap();
        }
        return value == Undefined.instance ? null : value;
    }

    /** The argument converted to the type, or NO_FIT. Lenient also lets a number fill a String. */
    private static Object fit(Object arg, Class<?> type, boolean lenient) {
        if (arg == null) {
            return type.isPrimitive() ? NO_FIT : null;
        }
        if (type.isInstance(arg)) {
            return arg;
        }
        if (arg instanceof Boolean && type == boolean.class) {
            return arg;
        }
        if (arg instanceof Number) {
            Number number = (Number) arg;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            }
            if (type == long.class || type == Long.class) {
                return number.longValue();
            }
            if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
            if (type == BigDecimal.class) {
                return new BigDecimal(number.toString());
            }
            if (lenient && type == String.class) {
                return new BigDecimal(number.toString()).stripTrailingZeros().toPlainString();
            }
        }
        return NO_FIT;
    }

    /** The arguments fitted to the method's parameters (varargs packed), or null. */
    private static Object[] fitAll(Method method, Object[] args, boolean lenient) {
        Class<?>[] types = method.getParameterTypes();
        int n = types.length;
        if (n == args.length) {
            Object[] fitted = new Object[n];
            int i = 0;
            while (i < n && (fitted[i] = fit(args[i], types[i], lenient)) != NO_FIT) {
                i++;
            }
            if (i == n) {
                return fitted;
            }
        }
        if (!method.isVarArgs() || args.length < n - 1) {
            return null;
        }
        Object[] fitted = new Object[n];
        for (int i = 0; i < n - 1; i++) {
            if ((fitted[i] = fit(args[i], types[i], lenient)) == NO_FIT) {
                return null;
            }
        }
        Class<?> component = types[n - 1].getComponentType();
        Object rest = Array.newInstance(component, args.length - n + 1);
        for (int i = n - 1; i < args.length; i++) {
            Object value = fit(args[i], component, lenient);
            if (value == NO_FIT) {
                return null;
            }
            Array.set(rest, i - n + 1, value);
        }
        fitted[n - 1] = rest;
        return fitted;
    }

    /** Invokes a public method, rethrowing the method's own unchecked exception. */
    private static Object invoke(Method method, Object target, Object[] args) {
        Method accessible = MethodUtils.getAccessibleMethod(method);
        if (accessible == null) {
            method.setAccessible(true);
            accessible = method;
        }
        try {
            return accessible.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new WrappedException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new WrappedException(e);
        }
    }

    private static final class HostWrapFactory extends WrapFactory {

        HostWrapFactory() {
            setJavaPrimitiveWrap(false);
        }

        @Override
        public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType) {
            return new HostObject(scope, javaObject, staticType);
        }
    }

    /** Script view of a Java object. */
    private static final class HostObject extends NativeJavaObject implements Callable {

        HostObject(Scriptable scope, Object javaObject, Class<?> staticType) {
            super(scope, javaObject, staticType);
        }

        @Override
        public Object get(String name, Scriptable start) {
            List<Method> methods = Arrays.stream(javaObject.getClass().getMethods())
                    .filter(m -> m.getName().equals(name) && !m.isBridge())
                    .sorted(Comparator.comparingInt(Method::getParameterCount).thenComparing(Method::toString))
                    .collect(Collectors.toList());
            if (!methods.isEmpty()) {
                return new MethodFunction(javaObject, name, methods);
            }
            if (javaObject instanceof ScriptObject) {
                Method element = elementMethod();
                Object value = element != null ? invoke(element, javaObject, new Object[]{name})
                        : ((ScriptObject) javaObject).__getUndefinedProperty(name);
                return wrap(value);
            }
            return super.get(name, start);
        }

        @Override
        public Object get(int index, Scriptable start) {
            Method element = elementMethod();
            return element != null ? wrap(invoke(element, javaObject, new Object[]{index})) : super.get(index, start);
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            if (!(javaObject instanceof Callable)) {
                throw Context.reportRuntimeError(javaObject.getClass().getName() + " is not a function.");
            }
            Object[] javaArgs = Arrays.stream(args).map(ScriptEngine::toJava).toArray();
            return wrap(((Callable) javaObject).call(cx, scope, thisObj, javaArgs));
        }

        private Method elementMethod() {
            try {
                return javaObject.getClass().getMethod("__getUndefinedElement", Object.class);
            } catch (NoSuchMethodException e) {
                return null;
            }
        }

        private Object wrap(Object value) {
            Context cx = Context.getCurrentContext();
            return cx.getWrapFactory().wrap(cx, getParentScope(), value, null);
        }
    }

    /** Script function for the public methods of one name; picks the overload that fits the call. */
    private static final class MethodFunction extends BaseFunction {

        private final Object target;
        private final String name;
        private final List<Method> methods;

        MethodFunction(Object target, String name, List<Method> methods) {
            this.target = target;
            this.name = name;
            this.methods = methods;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Object[] javaArgs = Arrays.stream(args).map(ScriptEngine::toJava).toArray();
            for (int pass = 1; pass <= 3; pass++) {
                for (Method method : methods) {
                    Object[] fitted;
                    if (pass == 2) {
                        boolean takesArray = method.getParameterCount() == 1 && method.getParameterTypes()[0] == Object[].class;
                        fitted = takesArray ? new Object[]{javaArgs} : null;
                    } else {
                        fitted = fitAll(method, javaArgs, pass == 3);
                    }
                    if (fitted != null) {
                        Object result = invoke(method, target, fitted);
                        return method.getReturnType() == void.class ? Undefined.instance
                                : cx.getWrapFactory().wrap(cx, scope, result, method.getReturnType());
                    }
                }
            }
            throw Context.reportRuntimeError("Cannot find function " + name + " in object " + target.getClass().getName() + ".");
        }
    }
}
