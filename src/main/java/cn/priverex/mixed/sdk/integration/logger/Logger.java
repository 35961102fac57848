/*
 * Static logging facade that forwards info, error and debug messages to a pluggable back-end
 * object, by default a DemoLogger. The back end needs no shared interface: LoggerProxy finds
 * public info, error and debug methods taking one Object parameter by reflection and caches them
 * by name. setLogger swaps in a new proxy, and each call is serialized on the current proxy. Debug
 * output is dropped unless MixedSdk.debug is set.
 */
package cn.priverex.mixed.sdk.integration.logger;

import cn.priverex.mixed.sdk.MixedSdk;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Logger {

    private static interface ILogger {
        void info(Object obj);

        void error(Object obj);

        void debug(Object obj);
    }

    private static ILogger logger = LoggerProxy.create(new DemoLogger());

    private static class LoggerProxy implements ILogger {
        private Object logger = null;
        private Map<String, Method> methods = new HashMap<String, Method>();

        public static LoggerProxy create(Object obj) {
            return new LoggerProxy(obj);
        }

        private LoggerProxy(Object obj) {
            logger = obj;
        }

        @Override
        public void info(Object obj) {
            Method method = getMethod("info");
            invoke(method, obj);
        }

        @Override
        public void error(Object obj) {
            Method method = getMethod("error");
            invoke(method, obj);
        }

        @Override
        public void debug(Object obj) {
            Method method = getMethod("debug");
            invoke(method, obj);
        }

        /**
         * Lookup is by the exact signature name(Object), so a back end whose methods take String
         * does not match and the first call at that level fails with a RuntimeException. Found
         * methods are cached, so each level is looked up once per proxy.
         */
        private Method getMethod(String methodName) {
            if (methods.containsKey(methodName)) {
                return methods.get(methodName);
            }
            try {
                Method method = logger.getClass().getMethod(methodName, Object.class);
                method.setAccessible(true);
                methods.put(methodName, method);
                return method;
            } catch (NoSuchMethodException | SecurityException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        /**
         * Exceptions thrown inside the back-end method are unwrapped from
         * InvocationTargetException and rethrown unchecked with their own message.
         */
        private void invoke(Method method, Object obj) {
            try {
                method.invoke(logger, obj);
            } catch (IllegalAccessException | IllegalArgumentException e) {
                throw new RuntimeException(e.getMessage(), e);
            } catch (InvocationTargetException e) {
                Throwable t = e.getTargetException();
                throw new RuntimeException(t.getMessage(), t);
            }
        }
    }

    /**
     * A new proxy starts with an empty method cache, so the new object's methods are looked up on
     * first use.
     */
    public static synchronized void setLogger(Object obj) {
        logger = LoggerProxy.create(obj);
    }

    public static void info(Object obj) {
        if (logger == null) {
            return;
        }
        // Locking on the proxy also guards its unsynchronized method cache and keeps messages from
        // different threads from interleaving in the back end.
        synchronized (logger) {
            logger.info(obj);
        }
    }

    public static void error(Object obj) {
        if (logger == null) {
            return;
        }
        synchronized (logger) {
            logger.error(obj);
        }
    }

    public static void debug(Object obj) {
        if (logger == null) {
            return;
        }
        // The flag is checked on every call, and while it is false debug messages never reach the
        // back end.
        if (MixedSdk.debug) {
            synchronized (logger) {
                logger.debug(obj);
            }
        }
    }

}
