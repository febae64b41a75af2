package com.dorralor.log;

import org.apache.log4j.Level;

// The levels ZjLogger adds: DETAIL below DEBUG, TRACE between DEBUG and INFO.
public class ZjLevel extends Level {
    /**
     * 1000 is below DEBUG's 10000, and 15000 lies between DEBUG's 10000 and INFO's 20000; 7 is the
     * syslog debug severity.
     */
    public static final ZjLevel DETAIL = new ZjLevel(1000, "DETAIL", 7);
    public static final ZjLevel TRACE = new ZjLevel(15000, "TRACE", 7);

    protected ZjLevel(int level, String levelStr, int syslogEquivalent) {
        super(level, levelStr, syslogEquivalent);
    }
}
