/*
 * Logger subclass that adds DETAIL and TRACE levels taken from ZjLevel. Its two-argument methods
 * fold the throwable's stack-trace lines into the message text and log with a null throwable, so
 * appenders see one text message. Every call passes FQCN so log4j can find the caller's frame. The
 * static getters create loggers through ZjLoggerFactory, which makes the repository hand out
 * ZjLogger instances.
 */
package com.dorralor.log;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.ThrowableInformation;

public class ZjLogger extends Logger {
    /**
     * Passed as the fully qualified caller class so log4j can skip this class's frames when it
     * works out location info.
     */
    static String FQCN = ZjLogger.class.getName() + ".";

    public int Level_Int;
    private Logger log = null;
    /**
     * Shared by all static getters so every lookup creates ZjLogger instances.
     */
    private static ZjLoggerFactory myFactory = new ZjLoggerFactory();

    public ZjLogger(String name) {
        super(name);
    }

    /**
     * False when the repository threshold disables DETAIL; otherwise true when DETAIL is at or
     * above the effective level.
     */
    public boolean isDetailEnabled() {
        if (repository.isDisabled(ZjLevel.DETAIL.toInt()))
            return false;
        return ZjLevel.DETAIL.isGreaterOrEqual(this.getEffectiveLevel());
    }

    public boolean isTraceEnabled() {
        if (repository.isDisabled(ZjLevel.TRACE.toInt()))
            return false;
        return ZjLevel.TRACE.isGreaterOrEqual(this.getEffectiveLevel());
    }

    public void detail(Object message) {
        // Throwable is null here; only the two-argument variants add stack text.
        super.log(FQCN, ZjLevel.DETAIL, message, null);
    }

    public void detail(Object message, Throwable t) {
        message = getMessageAndThrowable(message, t);
        super.log(FQCN, ZjLevel.DETAIL, message, null);
    }

    public void trace(Object message) {
        super.log(FQCN, ZjLevel.TRACE, message, null);
    }

    public void trace(Object message, Throwable t) {
        message = getMessageAndThrowable(message, t);
        super.log(FQCN, ZjLevel.TRACE, message, null);
    }

    public void debug(Object message, Throwable t) {
        message = getMessageAndThrowable(message, t);
        super.log(FQCN, Level.DEBUG, message, null);
    }

    public void info(Object message, Throwable t) {
        message = getMessageAndThrowable(message, t);
        super.log(FQCN, Level.INFO, message, null);
    }

    public void warn(Object message, Throwable t) {
        message = getMessageAndThrowable(message, t);
        super.log(FQCN, Level.WARN, message, null);
    }

    public void error(Object message, Throwable t) {
        message = getMessageAndThrowable(message, t);
        super.log(FQCN, Level.ERROR, message, null);
    }

    public void fatal(Object message, Throwable t) {
        message = getMessageAndThrowable(message, t);
        super.log(FQCN, Level.FATAL, message, null);
    }

    /**
     * Returns the message unchanged when t is null; otherwise string concatenation turns it into a
     * String, e.g. "x" becomes "x\njava.lang.IllegalStateException: msg\n\tat ...", and a null
     * message starts as "null".
     */
    private Object getMessageAndThrowable(Object message, Throwable t) {
        if (t == null)
            return message;
        ThrowableInformation ti = new ThrowableInformation(t);
        for (int i = 0; i < ti.getThrowableStrRep().length; i++) {
            message += "\n" + ti.getThrowableStrRep()[i];
        }
        return message;
    }

    public static Category getInstance(String name) {
        return Logger.getLogger(name, myFactory);
    }

    /**
     * The second argument is not used; the result is the same as the one-argument form.
     */
    public static Category getInstance(String name, String exchnm) {
        return Logger.getLogger(name, myFactory);
    }

    public static Logger getLogger(String name) {
        return Logger.getLogger(name, myFactory);
    }

}
