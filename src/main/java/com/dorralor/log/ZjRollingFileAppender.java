/*
 * Rolling file appender whose File option has the form "path|level". setFile splits the option,
 * opens the path with a date optionally inserted before the extension, and stores the minimum
 * level. For each event, subAppend first switches to a new dated file when the day changes and
 * starts a background thread that zips the previous day's files. It then drops events below the
 * stored level, writes the rest, and rolls over by size. logFile, proLevel, currentdateEnd and the
 * writer qw are shared across these steps.
 */
package com.dorralor.log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

public class ZjRollingFileAppender extends RollingFileAppender {

    /**
     * Bare path from the configured value, without a date; it is the base for dated names and zip
     * backups.
     */
    protected String logFile;

    /**
     * Minimum level as an int; 0 disables filtering.
     */
    protected Integer proLevel;
    public String postfix = ".log";

    /**
     * Only the exact string "true" turns on dated file names.
     */
    private String AppendDateToFilename = "false";

    /**
     * SimpleDateFormat pattern; it must be set whenever dated names are on, because both date
     * helpers build a formatter from it.
     */
    private String DateFormat;
    private long currentdateStart;
    /**
     * Time in millis when the current day ends; subAppend compares the clock against it to detect
     * the day change.
     */
    private long currentdateEnd;

    public ZjRollingFileAppender() {
    }

    public ZjRollingFileAppender(Layout lay, String filename) throws IOException {
        super(lay, filename);
    }

    public ZjRollingFileAppender(Layout lay, String filename, boolean Append)
            throws IOException {
        super(lay, filename, Append);
    }

    // Splits "file|level" into the log file and an optional minimum level.
    public void fileToExch(String allFileName) {
        // For example, "logs/app.log|warn" gives logFile "logs/app.log" and proLevel 30000, while
        // "logs/app.log" alone or an unknown level word gives 0.
        StringTokenizer tokenizer = new StringTokenizer(allFileName, "|");
        logFile = tokenizer.nextToken();
        if (tokenizer.hasMoreTokens()) {
            proLevel = new Integer(getFileLevel(tokenizer.nextToken()));
        } else {
            proLevel = new Integer(0);
        }
    }

    /**
     * Reopens the file after a rollover without writing a header or updating the append settings;
     * the new CountingQuietWriter counts from zero.
     */
    public synchronized void afterRollingSetFile(String fileName, boolean Append,
            boolean bufferedIO, int bufferSize) throws IOException {
        if (bufferedIO) {
            setImmediateFlush(false);
        }
        Writer fw = createWriter(new FileOutputStream(fileName, Append));
        if (bufferedIO) {
            fw = new BufferedWriter(fw, bufferSize);
        }
        this.qw = new CountingQuietWriter(fw, errorHandler);
    }

    /**
     * Zips yesterday's dated file and its numbered backups into one archive named after the dated
     * file with ".zip" as extension, deleting each file after copying it. Unlike BackupZip it runs
     * on the calling thread with no delay or throttling.
     */
    private void backupLogbyZip() {
        ZipOutputStream out = null;
        InputStream fin = null;
        int BUFFER = 8192;
        byte[] buf = null;
        // With pattern yyyyMMdd, "logs/app.log" becomes "logs/app<yesterday>.log", and the archive
        // becomes "logs/app<yesterday>.zip".
        String yesterdayLogFile = appendYesterDateToFilename(this.logFile);

        String backupZipFile = yesterdayLogFile.substring(0,
                yesterdayLogFile.lastIndexOf("."))
                + ".zip";
        try {
            out = new ZipOutputStream(new FileOutputStream(backupZipFile));
            File file = null;
            ZipEntry entry = null;
            // Index 0 is the dated file itself; indexes 1 to maxBackupIndex are the size-rollover
            // backups named with a ".i" suffix.
            for (int i = 0; i <= maxBackupIndex; i++) {
                if (i == 0) {
                    file = new File(yesterdayLogFile);
                } else {
                    file = new File(yesterdayLogFile + "." + i);
                }
                if (file.exists()) {
                    buf = new byte[BUFFER];
                    entry = new ZipEntry(file.getName());
                    entry.setSize(file.length());
                    entry.setTime(file.lastModified());
                    out.putNextEntry(entry);
                    fin = new BufferedInputStream(new FileInputStream(file));
                    int readLen;
                    while ((readLen = fin.read(buf, 0, BUFFER)) != -1) {
                        out.write(buf, 0, readLen);
                    }
                    fin.close();
                    // Deleted only after its bytes have been copied into the archive.
                    file.delete();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            this.errorHandler.error("add zip file(" + this.fileName
                    + 1 + ".zip) failed.");
        } finally {
            try {
                if (out != null) {
                    // Closes the last entry before closing the archive.
                    out.closeEntry();
                    out.close();
                }
                if (fin != null)
                    fin.close();
            } catch (IOException e) {
                this.errorHandler.error("close out and fin failed.");
            }
        }
    }

    /**
     * Day-change switch, called from subAppend with logFile: it closes the current writer, starts
     * the zip thread for yesterday's files and opens today's dated file.
     */
    public synchronized void reSetAllFile(String fileName, boolean Append,
            boolean bufferedIO, int bufferSize) throws IOException {

        // Advances by whole days until the end lies in the future, so after a long quiet gap it
        // jumps past several days at once instead of switching again on the next event.
        while (currentdateEnd <= System.currentTimeMillis()) {
            currentdateEnd += 24 * 60 * 60 * 1000;
        }
        if (bufferedIO) {
            setImmediateFlush(false);
        }
        qw.flush();
        if (this.qw != null) {
            try {
                qw.close();
            } catch (IOException e) {
                LogLog.error("Could not close " + qw, e);
            }
        }

        // Zipping runs on its own thread so logging is not blocked while yesterday's files are
        // compressed.
        new Thread(new BackupZip()).start();
        String name = appendDateToFilename(fileName);
        Writer fw = createWriter(new FileOutputStream(name, Append));
        if (bufferedIO) {
            fw = new BufferedWriter(fw, bufferSize);
        }
        this.qw = new CountingQuietWriter(fw, errorHandler);
        writeHeader();

        // Seeds the size count with the existing length so content already in the file counts
        // toward maxFileSize.
        if (Append) {
            File f = new File(name);
            ((CountingQuietWriter) qw).setCount(f.length());
        }
    }

    /**
     * Size rollover that shifts numbered backups up by one and starts an empty file. For example,
     * with maxBackupIndex 3: delete .3, rename .2 to .3 and .1 to .2, then rename the current file
     * to .1. With dated names on, the date is first inserted into fileName.
     */
    @Override
    public void rollOver() {
        if (AppendDateToFilename.equals("true")) {
            this.fileName = appendDateToFilename(this.fileName);
        }

        if (maxBackupIndex > 0) {
            File file = new File(this.fileName + '.' + maxBackupIndex);

            if (file.exists())
                file.delete();

            // Walks from the highest index down so no rename overwrites a backup that has not yet
            // moved.
            for (int i = maxBackupIndex - 1; i >= 1; i--) {
                file = new File(this.fileName + "." + i);
                if (file.exists()) {
                    File target = new File(this.fileName + '.' + (i + 1));
                    LogLog.debug("Renaming file " + file + " to " + target);
                    file.renameTo(target);
                }
            }

            File target = new File(this.fileName + "." + 1);

            // The writer is closed before the current file is renamed to .1.
            if (this.qw != null) {
                try {
                    qw.close();
                } catch (IOException e) {
                    LogLog.error("Could not close " + qw, e);
                }
            }

            file = new File(this.fileName);
            file.renameTo(target);
        } else {
            // With no backups kept, the file is only closed and is then reopened truncated below.
            closeFile();
        }

        try {
            // Append is false, so the reopened file always starts empty.
            afterRollingSetFile(this.fileName, false, bufferedIO, bufferSize);
        } catch (IOException e) {
            LogLog.error("setFile(" + this.fileName + ", false) call failed.", e);
        }
    }

    /**
     * Called by log4j with the raw "path|level" option. It reads the date flag, splits the option,
     * closes any writer through reset(), and opens the file. Append, bufferedIO and bufferSize are
     * stored for the later day switch and rollover.
     */
    public synchronized void setFile(String file, boolean Append,
            boolean bufferedIO, int bufferSize) throws IOException {
        AppendDateToFilename = getAppendDateToFilename();
        fileToExch(file);

        if (bufferedIO) {
            setImmediateFlush(false);
        }

        reset();

        // The first token is the path, the same value fileToExch stored in logFile.
        StringTokenizer tokenizer = new StringTokenizer(file, "|");
        String name = tokenizer.nextToken();

        if ("true".equals(AppendDateToFilename)) {
            name = appendDateToFilename(name);

            DateFormat = getDateFormat();
            long currentdate = System.currentTimeMillis();
            // Start of the current day in UTC+8.
            currentdateStart = currentdate - (currentdate - 16 * 3600 * 1000)
                    % (24 * 3600 * 1000);
            // The day ends exactly 24 hours after its start. For example, at 20:00 UTC, (20h -
            // 16h) mod 24h gives 4h, so the start is 16:00 UTC and the end is 16:00 UTC the next
            // day.
            currentdateEnd = currentdateStart + 24 * 60 * 60 * 1000;
        }

        int lastSlash = name.lastIndexOf("/");
        // Creates missing parent directories only when there is a slash after position 0.
        if (lastSlash > 0) {
            File dir = new File(name.substring(0, lastSlash));
            if (!dir.exists())
                dir.mkdirs();
        }

        Writer fw = createWriter(new FileOutputStream(name, Append));
        if (bufferedIO) {
            fw = new BufferedWriter(fw, bufferSize);
        }
        // The RollingFileAppender base wraps the writer in a CountingQuietWriter, which is why the
        // casts to it below are valid.
        setQWForFiles(fw);
        writeHeader();

        if (Append) {
            File f = new File(name);
            ((CountingQuietWriter) qw).setCount(f.length());
        }

        this.fileAppend = Append;
        this.bufferedIO = bufferedIO;
        this.bufferSize = bufferSize;

    }

    /**
     * Order matters: the day check comes first so the event lands in the new day's file, then the
     * level filter, the write, and the size check.
     */
    protected void subAppend(LoggingEvent event) {
        if (AppendDateToFilename.equals("true")) {
            long currenttime = System.currentTimeMillis();
            if (currenttime >= currentdateEnd) {
                try {
                    reSetAllFile(logFile, fileAppend, bufferedIO, bufferSize);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        int level = proLevel.intValue();
        // For example, with proLevel 30000 (warn), an INFO event at 20000 is dropped; 0 lets
        // everything through.
        if (level != 0 && event.getLevel().toInt() < level) {
            return;
        }

        qw.write(layout.format(event));

        // When the layout does not print throwables, their stack lines are written here, one per
        // line.
        if (layout.ignoresThrowable()) {
            String[] s = event.getThrowableStrRep();
            if (s != null) {
                int len = s.length;
                for (int i = 0; i < len; i++) {
                    qw.write(s[i]);
                    qw.write(Layout.LINE_SEP);
                }
            }
        }

        if (immediateFlush) {
            qw.flush();
        }

        // The size is checked after the write, so a file can exceed maxFileSize by the last event.
        if (((CountingQuietWriter) qw).getCount() >= maxFileSize) {
            // Rollover renames files based on fileName, so it is pointed at the bare path rather
            // than the configured option value.
            this.fileName = this.logFile;
            rollOver();
        }
    }

    /**
     * Matching is exact and case-sensitive: "WARN" or any unknown word returns 0, which means no
     * filtering.
     */
    protected static int getFileLevel(String mylevel) {
        if (mylevel.equals("detail")) {
            return ZjLevel.DETAIL.toInt();
        } else if (mylevel.equals("trace")) {
            return ZjLevel.TRACE.toInt();
        } else if (mylevel.equals("debug")) {
            return Level.DEBUG_INT;
        } else if (mylevel.equals("info")) {
            return Level.INFO_INT;
        } else if (mylevel.equals("warn")) {
            return Level.WARN_INT;
        } else if (mylevel.equals("error")) {
            return Level.ERROR_INT;
        } else if (mylevel.equals("fatal")) {
            return Level.FATAL_INT;
        } else {
            return 0;
        }
    }

    /**
     * Inserts the current date, formatted with DateFormat, before the extension. A name with no
     * dot, a dot only at index 0, or ".." at index 0 first gets postfix appended, so "logs/app"
     * becomes "logs/app<date>.log".
     */
    protected String appendDateToFilename(String logName) {
        String tmpName;
        String tempPostfix;
        if (logName.lastIndexOf(".") < 0 || logName.lastIndexOf(".") == 0
                || logName.lastIndexOf("..") == 0) {
            logName += this.postfix;

        }

        tempPostfix = logName.substring(logName.lastIndexOf("."));
        tmpName = logName.substring(0, logName.indexOf(tempPostfix));
        SimpleDateFormat date = new SimpleDateFormat(DateFormat);
        logName = tmpName + date.format(new Date());
        logName += tempPostfix;
        return logName;
    }

    /**
     * Same construction as appendDateToFilename, but the date is the current time minus one
     * calendar day.
     */
    protected String appendYesterDateToFilename(String logName) {
        String tmpName;
        String tempPostfix;
        if (logName.lastIndexOf(".") < 0 || logName.lastIndexOf(".") == 0
                || logName.lastIndexOf("..") == 0) {
            logName += this.postfix;
        }

        tempPostfix = logName.substring(logName.lastIndexOf("."));
        tmpName = logName.substring(0, logName.indexOf(tempPostfix));
        Calendar cd = Calendar.getInstance();

        cd.add(Calendar.DAY_OF_YEAR, -1);
        SimpleDateFormat date = new SimpleDateFormat(DateFormat);
        logName = tmpName + date.format(cd.getTime());
        logName += tempPostfix;
        return logName;
    }

    /**
     * Returns the appender's own minimum level when it is set and nonzero; otherwise returns the
     * logger's effective level.
     */
    public int getCurrentLoggerLevel(ZjLogger logger) {
        if (proLevel != null && proLevel != 0) {
            return proLevel.intValue();
        } else {
            return logger.getEffectiveLevel().toInt();
        }
    }

    public void flushLog() {
        if (qw != null) {
            qw.flush();
        }
    }

    public String getAppendDateToFilename() {
        return AppendDateToFilename;
    }

    public String getDateFormat() {
        return DateFormat;
    }

    public void setAppendDateToFilename(String AppendDateToFilename) {
        this.AppendDateToFilename = AppendDateToFilename;
    }

    public void setDateFormat(String DateFormat) {
        this.DateFormat = DateFormat;
    }

    /**
     * Background job started at each day switch; it computes yesterday's name when it starts, then
     * waits a minute before zipping.
     */
    public class BackupZip implements Runnable {
        public void run() {
            ZipOutputStream out = null;
            InputStream fin = null;
            int BUFFER = 8192;
            byte[] buf = null;
            String yesterdayLogFile = appendYesterDateToFilename(logFile);

            String backupZipFile = yesterdayLogFile.substring(0,
                    yesterdayLogFile.lastIndexOf("."))
                    + ".zip";
            try {
                // Delay before the archive is opened and any file is read.
                Thread.sleep(60000);
                out = new ZipOutputStream(new FileOutputStream(backupZipFile));
                File file = null;
                ZipEntry entry = null;
                for (int i = 0; i <= maxBackupIndex; i++) {
                    if (i == 0) {
                        file = new File(yesterdayLogFile);
                    } else {
                        file = new File(yesterdayLogFile + "." + i);
                    }
                    if (file.exists()) {
                        buf = new byte[BUFFER];
                        entry = new ZipEntry(file.getName());
                        entry.setSize(file.length());
                        entry.setTime(file.lastModified());
                        out.putNextEntry(entry);
                        fin = new BufferedInputStream(new FileInputStream(file));
                        int readLen = 0;
                        int chunkCount = 0;
                        while ((readLen = fin.read(buf, 0, BUFFER)) != -1) {
                            out.write(buf, 0, readLen);
                            // Throttle compression to limit I/O load.
                            if (chunkCount++ % 128 == 0) {
                                // chunkCount is 0 on the first read, so the first one-second pause
                                // comes after the first chunk of up to 8 KB, and later pauses come
                                // after every 128 chunks, about 1 MB at most.
                                Thread.sleep(1000);
                            }
                        }
                        fin.close();
                        file.delete();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                errorHandler.error("add zip file(" + fileName + 1
                        + ".zip) failed.");
            } finally {
                try {
                    if (out != null) {
                        out.closeEntry();
                        out.close();
                    }
                    if (fin != null)
                        fin.close();
                } catch (IOException e) {
                    errorHandler.error("close out and fin failed.");
                }
            }
        }
    }
}
