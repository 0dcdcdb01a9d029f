/*
 * Builds a ByteBuddy subclass of a target's class whose public non-final methods, plus toString,
 * go to a static interceptor that forwards each call to a target object held in a public field.
 * proxyWithAuditEvent creates or reuses that subclass, runs its constructor with the caller's
 * arguments and only then stores the target. The interceptor runs the inherited code while the
 * field is still null. Otherwise it logs calls to methods that the target's class marks with
 * @KSMethod, at INFO, and then forwards the call.
 */
package kd.fi.bcm.computing.bizrule.log;

import static net.bytebuddy.matcher.ElementMatchers.isDeclaredBy;
import static net.bytebuddy.matcher.ElementMatchers.isFinal;
import static net.bytebuddy.matcher.ElementMatchers.isPublic;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.not;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import kd.bos.script.annotations.KSMethod;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.FieldValue;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;

/**
 * Audit proxies of script-facing objects: every call of a @KSMethod is logged as an audit event.
 */
public final class AuditLogHelper {

    /**
     * The test attaches a handler to the logger of this class name to collect the audit events.
     */
    private static final Logger LOG = Logger.getLogger(AuditLogHelper.class.getName());

    /** Field of the generated subclass that holds the target. */
    private static final String TARGET_FIELD = "auditTarget";

    /**
     * One generated class per target class: computeIfAbsent builds it on first use and later
     * proxies of the same class reuse it.
     */
    private static final Map<Class<?>, Class<?>> PROXY_CLASSES = new ConcurrentHashMap<>();

    private AuditLogHelper() {
    }

    /**
     * A subclass instance, built with the constructor of argTypes and args, whose public methods
     * delegate to target.
     */
    public static Object proxyWithAuditEvent(Object target, Class[] argTypes, Object[] args) {
        // The matcher reads as public and non-final and (not declared by Object or named
        // toString), so equals and hashCode stay on the proxy itself. WRAPPER loads the subclass
        // into a new child loader of the target's loader.
        Class<?> proxyClass = PROXY_CLASSES.computeIfAbsent(target.getClass(), type -> new ByteBuddy()
                .subclass(type)
                .defineField(TARGET_FIELD, Object.class, Visibility.PUBLIC)
                .method(isPublic().and(not(isFinal())).and(not(isDeclaredBy(Object.class)).or(named("toString"))))
                .intercept(MethodDelegation.to(Interceptor.class))
                .make()
                .load(type.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER)
                .getLoaded());
        try {
            // getConstructor finds only public constructors of the generated class, so argTypes
            // must match one exactly. The constructor runs before the target is set, so calls it
            // makes take the superCall path.
            Object proxy = proxyClass.getConstructor(argTypes).newInstance(args);
            proxyClass.getField(TARGET_FIELD).set(proxy, target);
            return proxy;
        } catch (ReflectiveOperationException e) {
            // Missing constructors, access failures and exceptions thrown by the constructor all
            // end here.
            throw new IllegalStateException("Cannot build the audit proxy of " + target.getClass().getName(), e);
        }
    }

    /**
     * Delegation of the proxy's methods to the target. Calls made while the proxy is still being
     * constructed, before it has a target, run the proxy's own inherited code.
     */
    public static final class Interceptor {

        private Interceptor() {
        }

        @RuntimeType
        public static Object intercept(@FieldValue(TARGET_FIELD) Object target, @Origin Method method,
                                       @AllArguments Object[] args, @SuperCall Callable<?> superCall) throws Throwable {
            if (target == null) {
                // The field is still null while the proxy's constructor runs.
                return superCall.call();
            }
            // The annotation is read from the target class's public method with the same
            // signature, not from the proxy's overriding method.
            if (target.getClass().getMethod(method.getName(), method.getParameterTypes()).isAnnotationPresent(KSMethod.class)) {
                // The supplier builds the text only if INFO is logged. For Entity.isChild('A',
                // 'P') the event reads "audit event: ScriptDimension[Entity].isChild([A, P])".
                LOG.info(() -> "audit event: " + target.getClass().getSimpleName() + "[" + numberOf(target) + "]."
                        + method.getName() + "(" + Arrays.deepToString(args) + ")");
            }
            try {
                // This lets the call go through even when the declaring class itself is not
                // public.
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // The unwrapped cause reaches the script unchanged, not wrapped in
                // InvocationTargetException.
                throw e.getCause();
            }
        }

        /**
         * The result is the target's getNumber result as text, so a null return prints as "null".
         * A class without getNumber gives an empty text.
         */
        private static String numberOf(Object target) {
            try {
                return String.valueOf(target.getClass().getMethod("getNumber").invoke(target));
            } catch (ReflectiveOperationException e) {
                return "";
            }
        }
    }
}
