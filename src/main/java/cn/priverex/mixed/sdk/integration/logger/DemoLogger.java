/*
 * Prints objects through println with no level filtering: info and debug to standard output, error
 * to standard error.
 */
package cn.priverex.mixed.sdk.integration.logger;

/**
 * 默认日志：info、debug 输出到标准输出，error 输出到标准错误
 */
public class DemoLogger {

    public void info(Object obj) {
        System.out.println(obj);
    }

    public void error(Object obj) {
        System.err.println(obj);
    }

    public void debug(Object obj) {
        System.out.println(obj);
    }
}
