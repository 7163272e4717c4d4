/*
 * Sends Timber log calls to a rolling text file through SLF4J and logback. The constructor
 * configures logback in a folder named after the app's package under the public Documents
 * directory. log then forwards each message to the SLF4J logger named by the Timber tag, at the
 * matching level. Configuration resets the shared logger context, so creating a second tree
 * replaces the appenders set up by the first.
 */
package com.ralbetix.grouptracker.helpers;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import timber.log.Timber;

public final class LogbackFileTimberTree extends Timber.DebugTree {
    public LogbackFileTimberTree(@NonNull final Context context) {
        configureLogger(getLoggingDirectory(context).getPath());
    }

    @Override
    protected void log(final int priority, final String tag, @NonNull final String message, final Throwable throwable) {
        final Logger logger = LoggerFactory.getLogger(tag);

        switch (priority) {
            case Log.VERBOSE:
                logger.trace(message, throwable);
                break;
            case Log.DEBUG:
                logger.debug(message, throwable);
                break;
            case Log.INFO:
                logger.info(message, throwable);
                break;
            case Log.WARN:
                logger.warn(message, throwable);
                break;
            case Log.ERROR:
            // Logback has no level above error, so Log.ASSERT shares it. Priorities outside the
            // Android levels fall to default and are dropped.
            case Log.ASSERT:
                logger.error(message, throwable);
                break;
            default:
                break;
        }
    }

    @NonNull
    private static File getLoggingDirectory(@NonNull final Context context) {
        final File documentsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        return new File(documentsDirectory.getPath() + File.separatorChar + context.getPackageName() + File.separatorChar);
    }

    private static void configureLogger(@NonNull final String loggingPath) {
        final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops any appenders and levels already configured in this context, so only the
        // file appender built below stays attached to root.
        context.reset();

        final RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
        fileAppender.setContext(context);
        fileAppender.setAppend(true);
        // New entries go to logs-latest.txt; on rollover its contents move to a file named by the
        // pattern below.
        fileAppender.setFile(loggingPath + File.separatorChar + "logs-latest.txt");

        final SizeAndTimeBasedFNATP<ILoggingEvent> triggeringPolicy = new SizeAndTimeBasedFNATP<>();
        triggeringPolicy.setContext(context);
        // Besides the daily rollover, the file also rolls when it passes 5MB. The %i index numbers
        // the parts within one day, for example logs.<day>.0.txt and then logs.<day>.1.txt.
        triggeringPolicy.setMaxFileSize(FileSize.valueOf("5MB"));

        final TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
        rollingPolicy.setContext(context);
        rollingPolicy.setFileNamePattern(loggingPath + File.separatorChar + "logs.%d{yyyy-MM-dd}.%i.txt");
        // Because %d is a daily pattern, archives are kept for the 5 most recent days, and older
        // ones are removed at rollover.
        rollingPolicy.setMaxHistory(5);
        rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(triggeringPolicy);
        rollingPolicy.setParent(fileAppender);
        rollingPolicy.start();

        final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setCharset(Charset.forName("UTF-8"));
        encoder.setPattern("%date{yyyy-MM-dd HH:mm:ss.SSS XX} %level [%thread][%logger{5}] %msg%n");
        encoder.start();


        fileAppender.setRollingPolicy(rollingPolicy);
        fileAppender.setEncoder(encoder);
        fileAppender.start();

        final ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
        // Level ALL lets every event through, including trace events that come from Log.VERBOSE.
        // Root is the ancestor of every tag logger, so all of them write to the file.
        root.setLevel(Level.ALL);
        root.addAppender(fileAppender);

        // print internal state
        StatusPrinter.print(context);
    }
}
