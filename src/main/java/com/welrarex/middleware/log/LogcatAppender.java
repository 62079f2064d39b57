/*
 * Forwards log4j events to Android's logcat. Each event is formatted twice: the tag layout gives
 * the logcat tag and the main layout gives the message. The pair then goes to the Log call for the
 * event's level, together with any attached throwable.
 */
package com.welrarex.middleware.log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

import android.util.Log;

public class LogcatAppender extends AppenderSkeleton {
    /**
     * Formats each event into the logcat tag. It is kept apart from the main layout, which formats
     * the message body.
     */
    protected Layout tagLayout;

    public LogcatAppender(Layout messageLayout) {
        // %c renders the logger's category name, so by default each logger's name becomes the tag.
        this(messageLayout, new PatternLayout("%c"));
    }

    public LogcatAppender(Layout messageLayout, Layout tagLayout) {
        this.tagLayout = tagLayout;
        // The message layout is stored through the skeleton's own setter, which is what getLayout
        // returns inside append.
        setLayout(messageLayout);
    }

    public Layout getTagLayout() {
        return tagLayout;
    }

    @Override
    public void close() {

    }

    @Override
    public boolean requiresLayout() {
        // Tells log4j configurators that this appender needs a layout. append formats with it
        // unconditionally, so it must be set before any event arrives.
        return true;
    }

    @Override
    protected void append(LoggingEvent event) {
        // Each level code maps to one Android log priority, from TRACE as verbose up to FATAL as
        // wtf. Any other code falls through the switch and is not written.
        switch (event.getLevel().toInt()) {
            case Level.TRACE_INT:
                // When the event carries a throwable, the three-argument Log overload is used so
                // logcat prints its stack trace after the message. The same branch repeats at
                // every level.
                if (event.getThrowableInformation() != null) {
                    Log.v(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                }else {
                    Log.v(getTagLayout().format(event), getLayout().format(event));
                }
                break;
            case Level.DEBUG_INT:
                if (event.getThrowableInformation() != null) {
                    Log.d(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                }else {
                    Log.d(getTagLayout().format(event), getLayout().format(event));
                }
                break;
            case Level.INFO_INT:
                if (event.getThrowableInformation() != null) {
                    Log.i(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                }else {
                    Log.i(getTagLayout().format(event), getLayout().format(event));
                }
                break;
            case Level.WARN_INT:
                if (event.getThrowableInformation() != null) {
                    Log.w(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                }else {
                    Log.w(getTagLayout().format(event), getLayout().format(event));
                }
                break;
            case Level.ERROR_INT:
                if (event.getThrowableInformation() != null) {
                    Log.e(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                }else {
                    Log.e(getTagLayout().format(event), getLayout().format(event));
                }
                break;
            case Level.FATAL_INT:
                if (event.getThrowableInformation() != null) {
                    Log.wtf(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
                }else {
                    Log.wtf(getTagLayout().format(event), getLayout().format(event));
                }
                break;
        }
    }
}
