/*
 * Tests ZjLogger's DETAIL and TRACE methods, their enabled checks and its handling of a throwable.
 * configure uses ZjLoggerFactory and a FileAppender that rewrites target/test-logs/logger.log, and
 * each test reads that file back. The pattern %p %C{1}.%M prints the level and the calling class
 * and method, so the expected lines show that the location is the test method and not ZjLogger
 * itself.
 */
package com.dorralor.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class ZjLoggerTest {
    private static final File LOG = new File("target/test-logs/logger.log");

    private static void configure(String level) throws IOException {
        // Append=false truncates the file on each configure, so a test reads only the lines it
        // wrote itself.
        Log4jConfig.configure(
                "log4j.loggerFactory=com.dorralor.log.ZjLoggerFactory",
                "log4j.rootLogger=" + level + ", F",
                "log4j.appender.F=org.apache.log4j.FileAppender",
                "log4j.appender.F.File=" + LOG,
                "log4j.appender.F.Append=false",
                "log4j.appender.F.layout=org.apache.log4j.PatternLayout",
                "log4j.appender.F.layout.ConversionPattern=%p %C{1}.%M %m%n");
    }

    @Test
    public void detailAndTraceLogAtTheirLevelsWithTheCallersLocation() throws IOException {
        configure("ALL");
        ZjLogger log = (ZjLogger) ZjLogger.getLogger("zj.levels");
        log.detail("a detail");
        log.trace("a trace");
        String at = "ZjLoggerTest.detailAndTraceLogAtTheirLevelsWithTheCallersLocation";
        assertEquals("DETAIL " + at + " a detail\nTRACE " + at + " a trace\n",
                Log4jConfig.read(LOG));
    }

    @Test
    public void detailAndTraceEnabledFollowTheLoggersLevel() throws IOException {
        // The logger is fetched before any configure call, so the checks show the enabled methods
        // follow the root level set later, not one fixed when the logger was created.
        ZjLogger log = (ZjLogger) ZjLogger.getInstance("zj.enabled");
        configure("INFO");
        assertFalse(log.isDetailEnabled());
        assertFalse(log.isTraceEnabled());
        // Under DEBUG (10000), TRACE (15000) is above it and enabled, while DETAIL (1000) is below
        // it and disabled.
        configure("DEBUG");
        assertFalse(log.isDetailEnabled());
        assertTrue(log.isTraceEnabled());
    }

    @Test
    public void throwablesStackTraceGoesIntoTheMessage() throws IOException {
        configure("ALL");
        ZjLogger log = (ZjLogger) ZjLogger.getLogger("zj.throwable");
        // A null throwable adds nothing after the message line.
        log.warn("no throwable", null);
        log.error("failed", new IllegalStateException("boom"));
        String text = Log4jConfig.read(LOG);
        String at = "ZjLoggerTest.throwablesStackTraceGoesIntoTheMessage";
        // Only the start is compared, because the later stack frames depend on the test runner;
        // text is passed as the failure message.
        assertTrue(text, text.startsWith("WARN " + at + " no throwable\nERROR " + at
                + " failed\njava.lang.IllegalStateException: boom\n"
                + "\tat com.dorralor.log.ZjLoggerTest.throwablesStackTraceGoesIntoTheMessage("));
    }
}
