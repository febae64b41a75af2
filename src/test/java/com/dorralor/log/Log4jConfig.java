/*
 * Test helpers that configure log4j afresh from properties lines, as a user's log4j.properties
 * would, and read a written log file back as one string.
 */
package com.dorralor.log;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

class Log4jConfig {
    // Configures log4j afresh from the lines of a log4j.properties, as a user does.
    static void configure(String... lines) throws IOException {
        Properties props = new Properties();
        props.load(new StringReader(String.join("\n", lines)));
        // Resetting first drops the appenders and logger levels an earlier test left, so each
        // configuration starts from nothing.
        LogManager.resetConfiguration();
        PropertyConfigurator.configure(props);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }
}
