package com.dorralor.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests ZjRollingFileAppender against files in a temporary folder: a level after '|' in the file
 * path, size rollover with MaxBackupIndex, BufferedIO with flushLog, an appender built in code,
 * and dated file names whose earlier day's files end up zipped. configure builds one appender R on
 * the root at ALL from a file name plus extra R options, and read returns a file's text relative
 * to the folder.
 */
public class ZjRollingFileAppenderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private void configure(String file, String... options) throws IOException {
        // Each option gets the log4j.appender.R. prefix, so "MaxFileSize=20" becomes
        // log4j.appender.R.MaxFileSize=20.
        Log4jConfig.configure(Stream.concat(Stream.of(
                "log4j.rootLogger=ALL, R",
                "log4j.appender.R=com.dorralor.log.ZjRollingFileAppender",
                "log4j.appender.R.File=" + dir.getRoot() + "/" + file,
                "log4j.appender.R.layout=org.apache.log4j.PatternLayout",
                "log4j.appender.R.layout.ConversionPattern=%p %m%n"),
                Stream.of(options).map(option -> "log4j.appender.R." + option))
                .toArray(String[]::new));
    }

    private String read(String file) throws IOException {
        return Log4jConfig.read(new File(dir.getRoot(), file));
    }

    @Test
    public void levelInThePathDropsEventsBelowItInANewFolder() throws IOException {
        // The part after '|' sets a level and is not part of the file name; the file is created at
        // a/b/app.log along with its missing folders.
        configure("a/b/app.log|info");
        Logger log = Logger.getLogger("zj.rolling");
        log.debug("dropped");
        log.info("kept");
        log.error("kept too");
        assertEquals("INFO kept\nERROR kept too\n", read("a/b/app.log"));
    }

    @Test
    public void rollsOverAtMaxFileSizeKeepingMaxBackupIndexBackups() throws IOException {
        configure("app.log", "MaxFileSize=20", "MaxBackupIndex=2");
        Logger log = Logger.getLogger("zj.rolling");
        for (int i = 1; i <= 4; i++) {
            log.info("line " + i + " of the test");
        }
        log.info("last");
        assertEquals("INFO last\n", read("app.log"));
        assertEquals("INFO line 4 of the test\n", read("app.log.1"));
        assertEquals("INFO line 3 of the test\n", read("app.log.2"));
        assertFalse(new File(dir.getRoot(), "app.log.3").exists());

        // Reconfiguring closes R's earlier file; with MaxBackupIndex=0 no backups are kept, so
        // every rollover just starts none.log afresh.
        configure("none.log", "MaxFileSize=20", "MaxBackupIndex=0");
        for (int i = 1; i <= 4; i++) {
            log.info("line " + i + " of the test");
        }
        log.info("last");
        assertEquals("INFO last\n", read("none.log"));
        File none = new File(dir.getRoot(), "none.log").getCanonicalFile();
        // Counts this process's open descriptors on none.log through Linux's /proc/self/fd; after
        // four rollovers exactly one writer should remain.
        int open = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalFile().equals(none)) {
                open++;
            }
        }
        assertEquals("writers open on none.log", 1, open);
    }

    @Test
    public void flushLogWritesOutWhatBufferedIOHolds() throws IOException {
        // With BufferedIO the event stays in the writer's buffer, so the file is still empty right
        // after the log call.
        configure("app.log", "BufferedIO=true");
        Logger.getLogger("zj.rolling").info("buffered");
        assertEquals("", read("app.log"));
        ((ZjRollingFileAppender) Logger.getRootLogger().getAppender("R")).flushLog();
        assertEquals("INFO buffered\n", read("app.log"));
    }

    @Test
    public void builtInCodeWithALevelInThePath() throws IOException {
        // With no lines there are no appenders; this one is added to zj.code alone, and warn after
        // '|' drops the info event.
        Log4jConfig.configure();
        Logger log = Logger.getLogger("zj.code");
        log.addAppender(new ZjRollingFileAppender(new PatternLayout("%p %m%n"),
                dir.getRoot() + "/code/x.log|warn"));
        log.info("dropped");
        log.error("kept");
        assertEquals("ERROR kept\n", read("code/x.log"));
    }

    /**
     * The timeout bounds the loop below that waits for the zip.
     */
    @Test(timeout = 120000)
    public void datedFileTurnsOnceAfterDaysWithoutEventsAndYesterdaysFilesAreZipped()
            throws Exception {
        // One day in milliseconds: 86,400,000.
        long day = 24 * 60 * 60 * 1000;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // With DateFormat yyyy-MM-dd the date goes between "app" and ".log", as today's name
        // shows.
        String yesterday = "app" + format.format(new Date(System.currentTimeMillis() - day));
        String today = "app" + format.format(new Date()) + ".log";
        // The two files of yesterday that exist beforehand are the ones expected in yesterday's
        // zip.
        dir.newFile(yesterday + ".log");
        dir.newFile(yesterday + ".log.1");
        configure("app.log", "AppendDateToFilename=true", "DateFormat=yyyy-MM-dd",
                "Append=false");
        // the day that the file was opened on ended three days ago
        Field dayEnd = ZjRollingFileAppender.class.getDeclaredField("currentdateEnd");
        // currentdateEnd is private; setting it three days back makes the next event find the
        // file's day over.
        dayEnd.setAccessible(true);
        dayEnd.setLong(Logger.getRootLogger().getAppender("R"),
                System.currentTimeMillis() - 3 * day);
        Logger log = Logger.getLogger("zj.dated");
        // The first event turns to today's file; the second does not turn again despite the
        // three-day gap, so both lines share one file.
        log.info("first of the day");
        log.info("second");
        assertEquals("INFO first of the day\nINFO second\n", read(today));

        File zip = new File(dir.getRoot(), yesterday + ".zip");
        List<String> entries = null;
        // The zip can appear after the log calls return, so the test retries once a second until
        // it opens; the timeout stops the wait if it never does.
        while (entries == null) {
            Thread.sleep(1000);
            try (ZipFile zipFile = new ZipFile(zip)) {
                entries = zipFile.stream().map(e -> e.getName()).collect(Collectors.toList());
            } catch (IOException e) {
                // BackupZip has not written it yet
            }
        }
        // The zip holds the .log and then the .log.1 under their own names, and yesterday's .log
        // no longer exists in the folder.
        assertEquals(List.of(yesterday + ".log", yesterday + ".log.1"), entries);
        assertFalse(new File(dir.getRoot(), yesterday + ".log").exists());
    }
}
