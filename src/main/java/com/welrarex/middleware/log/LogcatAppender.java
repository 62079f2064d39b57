package com.welrarex.middleware.log;

import OSNN.OSNN.OSNn.h;
import OSNN.OSNN.OSNn.o;
import OSNN.OSNN.OSNn.y.i;

import android.util.Log;

public class LogcatAppender extends OSNN.OSNN.OSNn.a {
    protected h tagLayout;

    public LogcatAppender(h messageLayout) {
        // With only a message layout given, the tag comes from a layout built from "%c".
        this(messageLayout, new o("%c"));
    }

    public LogcatAppender(h messageLayout, h tagLayout) {
        this.tagLayout = tagLayout;
        OSNN(messageLayout);
    }

    public h getTagLayout() {
        return tagLayout;
    }

    @Override
    public void close() {

    }

    @Override
    public boolean OSNN() {
        return true;
    }

    @Override
    protected void OSNn(i event) {
        // Each level code maps to one Android log priority, from 5000 as verbose up to 50000 as
        // wtf. Any other code falls through the switch and is not written.
        switch (event.OSNN().OSNN()) {
            case 5000:
                // When the event carries a throwable, its value is passed as the third argument.
                // Otherwise the two-argument form is used.
                if (event.b() != null) {
                    Log.v(getTagLayout().OSNN(event), Osnn().OSNN(event), event.b().OSNN());
                }else {
                    Log.v(getTagLayout().OSNN(event), Osnn().OSNN(event));
                }
                break;
            case 10000:
                if (event.b() != null) {
                    Log.d(getTagLayout().OSNN(event), Osnn().OSNN(event), event.b().OSNN());
                }else {
                    Log.d(getTagLayout().OSNN(event), Osnn().OSNN(event));
                }
                break;
            case 20000:
                if (event.b() != null) {
                    Log.i(getTagLayout().OSNN(event), Osnn().OSNN(event), event.b().OSNN());
                }else {
                    Log.i(getTagLayout().OSNN(event), Osnn().OSNN(event));
                }
                break;
            case 30000:
                if (event.b() != null) {
                    Log.w(getTagLayout().OSNN(event), Osnn().OSNN(event), event.b().OSNN());
                }else {
                    Log.w(getTagLayout().OSNN(event), Osnn().OSNN(event));
                }
                break;
            case 40000:
                if (event.b() != null) {
                    Log.e(getTagLayout().OSNN(event), Osnn().OSNN(event), event.b().OSNN());
                }else {
                    Log.e(getTagLayout().OSNN(event), Osnn().OSNN(event));
                }
                break;
            case 50000:
                if (event.b() != null) {
                    Log.wtf(getTagLayout().OSNN(event), Osnn().OSNN(event), event.b().OSNN());
                }else {
                    Log.wtf(getTagLayout().OSNN(event), Osnn().OSNN(event));
                }
                break;
        }
    }
}
