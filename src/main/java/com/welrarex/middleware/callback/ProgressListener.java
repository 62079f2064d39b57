package com.welrarex.middleware.callback;

/**
 * Extends the knn library listener, so one object can take feature progress and both halves of the
 * load progress.
 */
public interface ProgressListener extends com.github.jelmerk.knn.ProgressListener {
    void reportFeatureProgress(int progress, int total);

    void reportLoadProgressLower(int progress, int total);

    void reportLoadProgressUpper(int progress, int total);

    /**
     * The index calls this while FeatureSearch.load adds the features: the upper half of the load
     * progress.
     */
    @Override
    default void updateProgress(int workDone, int max) {
        reportLoadProgressUpper(workDone, max);
    }
}
