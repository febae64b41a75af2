/*
 * Makes the log4j repository create a ZjLogger for each requested name.
 */
package com.dorralor.log;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

public class ZjLoggerFactory implements LoggerFactory {
    public Logger makeNewLoggerInstance(String name) {
        return new ZjLogger(name);
    }
}
