package com.tonyodev.fetch2;

import android.content.Context;

/**
 * Stand-in for fetch2's configuration: the stand-in needs no settings.
 */
public class FetchConfiguration {

    public static class Builder {
        public Builder(Context context) {
        }

        public FetchConfiguration build() {
            return new FetchConfiguration();
        }
    }
}
