/*
 * Rolling file appender that keeps only the events whose level matches the level word in the log
 * file's extension, such as "app.error" for error events. With levelUp "false" only that exact
 * level is written; any other value also lets higher levels through.
 */
package com.dorralor.log;

import java.io.IOException;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class ZjLevelRollingFileAppender extends ZjRollingFileAppender {
    private String levelUp = "false";

    public String getLevelUp() {
        return levelUp;
    }

    public void setLevelUp(String levelUp) {
        this.levelUp = levelUp;
    }

    public ZjLevelRollingFileAppender() {
        super();
        // Default extension used by the date helpers when a name has no usable dot.
        postfix = ".err";
    }

    public ZjLevelRollingFileAppender(Layout lay, String file)
            throws IOException {
        super(lay, file);
    }

    public ZjLevelRollingFileAppender(Layout lay, String filename, boolean Append)
            throws IOException {
        super(lay, filename, Append);
    }

    protected void subAppend(LoggingEvent event) {
        // Takes the text after the last dot, e.g. "logs/app.warn" gives "warn" and WARN_INT 30000;
        // an unknown word maps to 0.
        String level = logFile.substring(logFile.lastIndexOf(".") + 1);
        if (levelUp.equals("false")) {
            if (event.getLevel().toInt() == getFileLevel(level)) {
                super.subAppend(event);
            }
        } else {
            if (event.getLevel().toInt() >= getFileLevel(level)) {
                super.subAppend(event);
            }
        }
    }

}
