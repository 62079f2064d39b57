/*
 * Keeps all loaded feature vectors and, for each one, files a MatchInfo into a per-label set
 * sorted by numeric id. Entries with a score of exactly 0 go to exactMatches and all others go to
 * scoredMatches. addFeature also reports progress to the listener registered by
 * setProgressListener. The two getters return new maps that hold the same set objects. features is
 * a copy-on-write list, so it can be read while adds are running.
 */
package com.welrarex.middleware.bean;

import com.welrarex.middleware.callback.ProgressListener;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeatureIndex {

    /**
     * The upper bound sent to the progress listener. It stays 0 until setProgressListener is
     * called.
     */
    private int maxCount;

    public List<FeatureVector> features;

    public Map<String, SortedSet<MatchInfo>> exactMatches = new HashMap<>();
    public Map<String, SortedSet<MatchInfo>> scoredMatches = new HashMap<>();

    /**
     * Compares featureId values as parsed integers, so every id must be a numeric string, or the
     * add throws NumberFormatException. For example, "9" sorts before "10", which plain string
     * order would reverse.
     */
    public static final Comparator<MatchInfo> ID_ORDER = (o1, o2) -> {
        if (o1 == o2) return 0;
        return Integer.parseInt(o1.featureId) > Integer.parseInt(o2.featureId) ? 1 : -1;
    };



    /**
     * equals and hashCode use featureId alone, so score and type play no part in equality.
     */
    public static class MatchInfo {

        public float score;

        public String featureId;

        public int type;

        @Override
        public String toString() {
            return "Info{" +
                    "scores=" + score +
                    ", id='" + featureId + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MatchInfo matchInfo = (MatchInfo) o;

            return featureId != null ? featureId.equals(matchInfo.featureId) : matchInfo.featureId == null;
        }

        @Override
        public int hashCode() {
            return featureId != null ? featureId.hashCode() : 0;
        }
    }
    private ProgressListener progressListener;

    public void setProgressListener(int maxCount,ProgressListener progressListener) {
        this.progressListener = progressListener;
        this.maxCount = maxCount;
    }

    public FeatureIndex() {
        features = new CopyOnWriteArrayList<>();
    }

    /**
     * A score of exactly 0 files the match under exactMatches, any other score under
     * scoredMatches, keyed by label. Synchronized, as BranchFeatureLoader fills one index from two
     * threads.
     */
    public synchronized void addFeature(FeatureVector feature, float score, int type) {
        feature.setDynamic(score == 0);
        features.add(feature);
        MatchInfo info = new MatchInfo();
        info.score = score;
        info.featureId = feature.id();
        info.type = type;
        Map<String, SortedSet<MatchInfo>> map = (score == 0) ? exactMatches : scoredMatches;
        SortedSet<MatchInfo> set = map.get(feature.getLabel());
        if (set == null) {
            // The first entry for a label creates its TreeSet with ID_ORDER, so each label's set
            // stays sorted by numeric id.
            set = new TreeSet<>(ID_ORDER);
            set.add(info);
            map.put(feature.getLabel(), set);
        } else {
            set.add(info);
        }
        // Progress is features.size() against maxCount.
        if(this.progressListener !=null){
            // The count includes features added before the listener was set. For example, the
            // third add with maxCount 10 reports (3, 10).
            this.progressListener.reportLoadProgressLower(features.size(), maxCount);
        }
    }

    /**
     * Copies only the map. The sets are shared, so adding to one through the result changes
     * exactMatches too.
     */
    public Map<String, SortedSet<MatchInfo>> getExactMatches() {
        Map<String, SortedSet<MatchInfo>> map = new HashMap<>();
        for (String sku: exactMatches.keySet()){
            map.put(sku, exactMatches.get(sku));
        }
        return map;
    }

    /**
     * Builds the same kind of shallow copy as getExactMatches, but from scoredMatches.
     */
    public Map<String, SortedSet<MatchInfo>> getScoredMatches() {
        Map<String, SortedSet<MatchInfo>> map = new HashMap<>();
        for (String sku: scoredMatches.keySet()){
            map.put(sku, scoredMatches.get(sku));
        }
        return map;
    }
}
