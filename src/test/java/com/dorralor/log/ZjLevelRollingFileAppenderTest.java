package com.dorralor.log;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Checks ZjLevelRollingFileAppender's level filtering with three appenders on a root logger set to
 * ALL, each writing to its own .warn file in a temporary folder, with LevelUp set to false, to
 * true and left unset. The same info, warn and error events reach all three, and the files read
 * back show which events each appender kept.
 */
public class ZjLevelRollingFileAppenderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void keepsItsFilesLevelOrWithLevelUpThatLevelAndAbove() throws IOException {
        Log4jConfig.configure(
                "log4j.rootLogger=ALL, only, up, unset",
                "log4j.appender.only=com.dorralor.log.ZjLevelRollingFileAppender",
                "log4j.appender.only.File=" + dir.getRoot() + "/only.warn",
                "log4j.appender.only.LevelUp=false",
                "log4j.appender.only.layout=org.apache.log4j.PatternLayout",
                "log4j.appender.only.layout.ConversionPattern=%p %m%n",
                "log4j.appender.up=com.dorralor.log.ZjLevelRollingFileAppender",
                "log4j.appender.up.File=" + dir.getRoot() + "/up.warn",
                "log4j.appender.up.LevelUp=true",
                "log4j.appender.up.layout=org.apache.log4j.PatternLayout",
                "log4j.appender.up.layout.ConversionPattern=%p %m%n",
                "log4j.appender.unset=com.dorralor.log.ZjLevelRollingFileAppender",
                "log4j.appender.unset.File=" + dir.getRoot() + "/unset.warn",
                "log4j.appender.unset.layout=org.apache.log4j.PatternLayout",
                "log4j.appender.unset.layout.ConversionPattern=%p %m%n");
        Logger log = Logger.getLogger("zj.level");
        // Every appender gets all three events; none of the files keeps this info line.
        log.info("an info");
        log.warn("a warning");
        log.error("an error");
        // With LevelUp false, only WARN is kept: ERROR is dropped though it is higher.
        assertEquals("WARN a warning\n", Log4jConfig.read(new File(dir.getRoot(), "only.warn")));
        // With LevelUp true, WARN and everything above it is kept.
        assertEquals("WARN a warning\nERROR an error\n",
                Log4jConfig.read(new File(dir.getRoot(), "up.warn")));
        // Leaving LevelUp unset gives the same output as setting it false.
        assertEquals("WARN a warning\n", Log4jConfig.read(new File(dir.getRoot(), "unset.warn")));
    }
}
