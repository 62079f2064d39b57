/*
 * Wraps one log4j logger that writes both to a dated text file on the app's external storage and
 * to logcat. init must run once, with a Context, before anything is printed: it trims old log
 * files, configures log4j globally and only then takes the logger. The static printLogcat helpers
 * go through the lazily created single instance, and they drop empty text and null throwables.
 * arrayToString and printMiddlewareInfo build readable strings that feed the same path.
 */
package com.welrarex.middleware.log;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import android.content.Context;
import android.text.TextUtils;

import com.welrarex.middleware.utils.FileUtil;
import com.welrarex.middleware.utils.TimeUtil;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class LogcatManager {

    /**
     * Stays null until init runs. logMessage and logThrowable use it without a check, so init is a
     * precondition of every print method.
     */
    private Logger logger;

    private static LogcatManager instance;

    public static LogcatManager getInstance() {
        if (instance == null) {
            instance = new LogcatManager();
        }
        return instance;
    }

    private LogcatManager() {

    }

    private void logMessage(String log) {
        if (TextUtils.isEmpty(log)) {
            return;
        }
        logger.info(log);
    }
    private void logThrowable(Throwable e) {
        if (e == null) {
            return;
        }
        // An empty message with the throwable attached, so the output is essentially its stack
        // trace at info level.
        logger.info("", e);
    }

    public static void printLogcat(String string) {
        getInstance().logMessage(string);
    }

    public static void printLogcat(Throwable e) {
        getInstance().logThrowable(e);
    }

    public static void printLogcat(String format, Object... args) {
        // The arguments are formatted first and the result goes through the single-string
        // overload, so an empty result is dropped.
        printLogcat(String.format(format, args));
    }

    public static void printLogcat(String format, Object[] array, int count) {
        // The whole truncated array becomes a single format argument, so format is expected to
        // hold exactly one placeholder for it.
        printLogcat(String.format(format, arrayToString(array, count)));
    }

    public static String arrayToString(Object[] array, int count) {
        if (array == null)
            return "null";

        // Shows at most count elements. For {a, b, c} with count 2, iMax is 1 and the result is
        // "[a, b]". A count of 0 or an empty array gives "[]".
        int iMax = Math.min(count, array.length) - 1;
        if (iMax == -1)
            return "[]";

        StringBuilder b = new StringBuilder();
        b.append('[');
        for (int i = 0; ; i++) {
            b.append(array[i]);
            if (i == iMax)
                return b.append(']').toString();
            b.append(", ");
        }
    }

    public void init(Context context) {
        if (this.logger == null) {
            // getExternalFilesDir(null) is the app's own directory on external storage, and the
            // log folder sits inside it.
            File logDirectory = new File(context.getExternalFilesDir(null), "middleware_logcat");
            FileUtil.createDir(logDirectory.getPath());
            File[] logFiles = logDirectory.listFiles();
            if(logFiles!=null && logFiles.length > 0){
                // 按修改时间升序排列，只保留最新的 9 个文件
                Arrays.sort(logFiles, (o1, o2) -> {
                    if(o1.lastModified() == o2.lastModified()){
                        return 0;
                    }else if(o1.lastModified() > o2.lastModified()){
                        return 1;
                    }else{
                        return -1;
                    }
                });
                // With 12 files the loop runs for i = 0, 1, 2 and deletes the three oldest. With 9
                // or fewer the bound is zero or negative and nothing is deleted. Every file in the
                // folder counts, not only the daily logs.
                for(int i = 0; i< logFiles.length - 9; ++i){
                    logFiles[i].delete();
                }
            }
            // The date in the file name is taken once, at the time init runs.
            File logFile = new File(logDirectory, TimeUtil.getTime("yyyy_MM_dd") + ".txt");
            LogConfigurator config = new LogConfigurator();
            config.setFileName(logFile.getPath());
            config.setRootLevel(Level.DEBUG);
            // The root level DEBUG lets this logger's info calls through, while loggers under
            // org.apache are held to ERROR and above.
            config.setLevel("org.apache", Level.ERROR);
            config.setFilePattern("%d %m%n");
            config.setLogCatPattern("%m%n");
            // 5242880 bytes is 5 × 1024 × 1024, a 5 MiB limit per file before it rolls over.
            config.setMaxFileSize(5242880L);
            config.setMaxBackupSize(10);
            config.setImmediateFlush(true);
            config.setUseLogCatAppender(true);
            config.setUseFileAppender(true);
            // Replaces any log4j configuration already in place instead of adding appenders to it.
            config.setResetConfiguration(true);
            config.setInternalDebugging(false);
            config.configure();

            // Taken only after configure, so the logger inherits the root settings just applied.
            // Because the logger is then non-null, later init calls do nothing.
            this.logger = Logger.getLogger(this.getClass());
        }
    }

    public void printMiddlewareInfo(MiddlewareInfo middlewareInfo) {
        if (middlewareInfo != null) {
            StringBuilder builder = new StringBuilder();
            // The leading newline puts the block on its own lines, below the timestamp that the
            // file pattern writes before each message.
            builder.append("\n中间件:OsMiddleware v").append(middlewareInfo.getVer()).append("\n");
            builder.append("是否已激活:").append(middlewareInfo.isActivator() ? "是" : "否").append("\n");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // getExpireTime is read as milliseconds since the epoch and shown as a yyyy-MM-dd date
            // in the device's default time zone.
            Date date = new Date(middlewareInfo.getExpireTime());
            builder.append("过期时间:").append(sdf.format(date)).append("\n");
            builder.append("固件版本:").append(middlewareInfo.getFirmware()).append("\n");
            builder.append("CPU架构:").append(middlewareInfo.getCpuArch()).append("\n");
            builder.append("api:").append(middlewareInfo.getSdk()).append("\n");
            builder.append("特征值数量:").append(middlewareInfo.getFeatureCount()).append("\n");
            logMessage(builder.toString());
        }
    }
}
