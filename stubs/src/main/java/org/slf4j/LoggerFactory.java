/*
 * Stand-in for the app's slf4j LoggerFactory: named loggers that write to standard error and, once
 * init() is called, also append warnings and errors to a log file under external storage
 * (logDir/filePrefix-yyyyMMdd.log), each line tagged with the app version.
 */
package org.slf4j;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LoggerFactory {

    private static File _LogFile;
    private static String _Version = "";

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    public static Logger getLogger(String name) {
        return new FileLogger(name);
    }

    public static synchronized void init(String logDir, String filePrefix, String version) {
        File dir = new File(Environment.getExternalStorageDirectory(), logDir);
        dir.mkdirs();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        _LogFile = new File(dir, filePrefix + "-" + day + ".log");
        _Version = version == null ? "" : version;
    }

    static synchronized void write(String level, String name, String msg, Throwable t) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                + " " + level + " [" + _Version + "] " + name + ": " + msg;
        System.err.println(line);
        if (t != null) {
            t.printStackTrace();
        }
        if (_LogFile == null || "DEBUG".equals(level)) {
            return;
        }
        try (PrintWriter out = new PrintWriter(new FileWriter(_LogFile, true))) {
            out.println(line);
            if (t != null) {
                t.printStackTrace(out);
            }
        } catch (Exception e) {
            // The log file is best effort; standard error already has the line.
        }
    }

    private static final class FileLogger implements Logger {
        private final String m_Name;

        FileLogger(String name) {
            m_Name = name;
        }

        @Override
        public boolean isDebugEnabled() {
            // Debug is always reported as enabled in this stub, though debug lines only reach
            // standard error, while in slf4j the bound logging backend's configuration decides.
            return true;
        }

        @Override
        public void debug(String msg) {
            write("DEBUG", m_Name, msg, null);
        }

        @Override
        public void warn(String msg) {
            write("WARN", m_Name, msg, null);
        }

        @Override
        public void warn(String msg, Throwable t) {
            write("WARN", m_Name, msg, t);
        }

        @Override
        public void error(String msg) {
            write("ERROR", m_Name, msg, null);
        }

        @Override
        public void error(String msg, Throwable t) {
            write("ERROR", m_Name, msg, t);
        }
    }
}
