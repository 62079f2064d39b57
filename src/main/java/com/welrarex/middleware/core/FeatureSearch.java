/*
 * Keeps an HNSW nearest-neighbour index of feature vectors, compared by inner product, alongside
 * two per-label maps of match entries, dynamic and fixed, each capped by a per-label limit. load
 * fills the maps and the index either from labelled picture folders or from the databases.
 * addFeature, the remove methods and renameSku keep the maps, the index and the database rows in
 * step. search turns a query vector into candidate labels, optionally filtered by
 * NativeFeatureEngine, and collect writes a sample from the last kept results. init sets the
 * limits from fs.ini, and load must run before any map-based method, because both maps stay null
 * until load assigns them.
 */
package com.welrarex.middleware.core;

import com.github.jelmerk.knn.DistanceFunctions;
import com.github.jelmerk.knn.SearchResult;
import com.github.jelmerk.knn.hnsw.HnswIndex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.FeatureIndex;
import com.welrarex.middleware.bean.FeatureVector;
import com.welrarex.middleware.bean.Options;
import com.welrarex.middleware.bean.ProductRecord;
import com.welrarex.middleware.bean.RecognizeItem;
import com.welrarex.middleware.callback.FilterListener;
import com.welrarex.middleware.callback.ProgressListener;
import com.welrarex.middleware.collect.SampleCollector;
import com.welrarex.middleware.database.BranchFeatureLoader;
import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middleware.database.PreDatabase;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.DeviceUtils;
import com.welrarex.middleware.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeatureSearch implements FilterListener {
    /**
     * Per-label cap on dynamic entries, enforced in addFeature by evicting the set's first entry.
     * It is static, so a value read by init applies to every instance.
     */
    public static int dynamicLimit = 20;
    /**
     * Per-label cap on fixed entries, used in addFeature when fixed is true.
     */
    public static int fixedLimit = 10;
    /**
     * Keyed by feature id string. It is null until the first load and again after release, and
     * load rebuilds it when null.
     */
    private HnswIndex<String, float[], FeatureVector, Float> search;
    /**
     * Label to ordered match entries. The set is taken from FeatureIndex.getExactMatches on load;
     * type 2 entries here mark a label whose features came from the pre-annotation database.
     */
    private Map<String, SortedSet<FeatureIndex.MatchInfo>> dynamicMap;
    private Map<String, SortedSet<FeatureIndex.MatchInfo>> fixedMap;
    private boolean loaded = false;
    private SampleCollector collector;
    /**
     * Raw neighbours of the latest search, kept only while data collection is on. It is created on
     * first use, then cleared and refilled, and collect reads it.
     */
    private List<SearchResult<FeatureVector, Float>> lastResults = null;

    public FeatureSearch() {
        // Registers this instance as the engine's FilterListener; the two overrides below answer
        // from dynamicMap.
        NativeFeatureEngine.setListener(this);
    }

    private synchronized void buildIndex() {
        // Capacity is the larger of a floor set by the limits and an estimate from the fresh
        // count. With the default limits the floor is 30 × 2000 = 60000. A fresh count of 3000
        // gives (10 + 1) × 10000 = 110000, while a count of 0 gives 10000, so 60000 is used.
        int dimensions = ModelManager.getFeatureDimensions();
        // 按已存类目数估算索引容量
        int maxItemCount = Math.max((dynamicLimit + fixedLimit) * 2000,
                (int) ((DatabaseManager.getInstance().getFreshCount() / 300.0F + 1.0F) * 10000.0F));
        int m = 16;
        int ef = 200;
        int efConstruction = 200;
        LogcatManager.printLogcat("dimensions=%d, maxItemCount=%d,withM=%d,withEf=%d,withEfConstruction=%d",
                dimensions, maxItemCount, m, ef, efConstruction);
        // Remove must be enabled because eviction, removeSku and the other remove methods call
        // search.remove. Calling this again replaces the whole index, which is how resetAll
        // empties it.
        search = HnswIndex.newBuilder(dimensions,
                DistanceFunctions.FLOAT_INNER_PRODUCT, maxItemCount).withM(m).withEf(ef).withEfConstruction(efConstruction).withRemoveEnabled()
                .build();
    }

    private FeatureIndex loadLocalFeatures() {
        DatabaseManager.getInstance().clearFreshFeatures();
        DatabaseManager.getInstance().clearPictures();
        FeatureIndex index = new FeatureIndex();
        MiddlewareImpl middleware = (MiddlewareImpl) Middleware.getInstance();
        File pictureDir = middleware.getContext().getExternalFilesDir("middleware_picture");

        if (pictureDir.exists()) {
            File[] labels = pictureDir.listFiles();
            if (labels != null) {
                for (File label : labels) {
                    File[] pictures = label.listFiles();
                    if (pictures != null) {
                        for (File file : pictures) {
                            float[] feature = new float[ModelManager.getFeatureDimensions()];
                            if (middleware.extractPhotoFeature(feature, file.getPath())) {
                                StringBuilder builder = new StringBuilder();
                                for (int i = 0; i < feature.length; i++) {
                                    if (i > 0) builder.append(",");
                                    // Rounds to six decimals so the stored string and the
                                    // in-memory vector hold the same values; for example,
                                    // 0.12345678 becomes 123456.78, rounds to 123457, and is
                                    // stored as 0.123457.
                                    feature[i] = Math.round(feature[i] * 1000000) / 1000000F;
                                    builder.append(feature[i]);
                                }
                                // Pictures whose name contains "HQ" get score 1, all others 0, and
                                // every entry here is type 0.
                                float score = file.getName().contains("HQ") ? 1F : 0F;
                                // The database row id becomes the vector id, which is the
                                // featureId that later removals look up.
                                long id = DatabaseManager.getInstance().addFeature(label.getName(), file.getPath(), builder.toString(), score);
                                FeatureVector vector = new FeatureVector(label.getName(), feature, String.valueOf(id));
                                index.addFeature(vector, score, 0);
                            }
                        }
                    }
                }
            }
        }
        return index;
    }

    /**
     * Builds a FeatureIndex from the database. Stored pictures are re-extracted with the latest
     * model version, and when update is set, pre-annotated features are copied for the record
     * list.
     */
    private FeatureIndex loadFeatures(boolean update, boolean force, ProgressListener listener) {
        FeatureIndex index;

        List<ProductRecord> records = null;

        // force (mode 2) starts from an empty index and skips the branch loader entirely.
        if (force) {
            index = new FeatureIndex();
        } else {
            BranchFeatureLoader branchFeatureLoader = new BranchFeatureLoader();
            index = branchFeatureLoader.loadFeatures(listener);
        }

        if (update) {
            DatabaseManager.getInstance().clearOutdatedFresh();
            records = DatabaseManager.getInstance().getRecordList();
        }
        // The force flag is passed to getPictures as well.
        List<RecognizeItem> items = DatabaseManager.getInstance().getPictures(force);
        LogcatManager.printLogcat("FeatureSearch update record size = %d", items.size());

        MiddlewareImpl middleware = (MiddlewareImpl) Middleware.getInstance();
        // The total spans both phases, so progress runs from the pictures through the records. For
        // example, 5 pictures and 3 records report steps 0 to 7 out of 8.
        int count = 0, total = items.size() + (records == null ? 0 : records.size());
        int version = ModelManager.getInstance().getLatestModelVersion();
        for (int i = 0; i < items.size(); i++) {
            RecognizeItem item = items.get(i);
            File file = new File(item.getPath());
            if (file.exists()) {
                float[] feature = new float[ModelManager.getFeatureDimensions()];
                if (middleware.extractPhotoFeature(feature, file.getPath())) {
                    StringBuilder builder = new StringBuilder();
                    for (int j = 0; j < feature.length; j++) {
                        if (j > 0) builder.append(",");
                        feature[j] = Math.round(feature[j] * 1000000) / 1000000F;
                        builder.append(feature[j]);
                    }
                    DatabaseManager.getInstance().saveFeature(item.getFeatureId(), builder.toString(), version);
                    FeatureVector vector = new FeatureVector(item.getSku(), feature, item.getFeatureId());
                    index.addFeature(vector, item.getScore(), 0);
                }
            } else {
                // A picture whose file is gone has its row deleted and is not indexed, but still
                // counts toward progress.
                DatabaseManager.getInstance().deleteById(item.getFeatureId());
                LogcatManager.printLogcat("%s not exists,delete", file.getName());
            }
            listener.reportFeatureProgress(count++, total);
        }

        // records is non-null only when update is set. Each record looks up a precomputed feature
        // by category name and uses only the first row; it is indexed as type 2 with score 0.
        if (records != null) {
            SQLiteDatabase db = PreDatabase.getInstance().open();
            if (db != null) {
                // 查询预标注数据库
                for (int i = 0; i < records.size(); i++) {
                    Cursor cursor = db.rawQuery("SELECT feature FROM T where category = ?", new String[]{records.get(i).name});
                    if (cursor.moveToFirst()) {
                        String feature = cursor.getString(0);
                        DatabaseManager.getInstance().saveFeature(records.get(i).id, feature, version);
                        FeatureVector vector = new FeatureVector(records.get(i).sku, DeviceUtils.parseFloatArray(feature), records.get(i).id);
                        index.addFeature(vector, 0, 2);
                        LogcatManager.printLogcat("更新%s", records.get(i).name);
                    }
                    cursor.close();
                    listener.reportFeatureProgress(count++, total);
                }
                db.close();
            } else {
                // If the pre-annotation database cannot be opened, fresh data is cleared and
                // progress jumps to complete.
                DatabaseManager.getInstance().clearFresh();
                listener.reportFeatureProgress(total, total);
            }
        }
        return index;
    }

    /**
     * Sets the limits from fs.ini before any load. Spaces are removed and the line is uppercased,
     * so "dynamic = 30" becomes "DYNAMIC=30" and sets dynamicLimit to 30. A missing file leaves
     * the defaults.
     */
    public void init(Context context) {
        // 读取配置文件fs.ini
        List<String> lines = FileUtil.readLines(new File(context.getExternalFilesDir(null), "fs.ini"));
        if (lines != null) {
            for (String line : lines) {
                line = line.replace(" ", "").toUpperCase();
                int index = line.indexOf("DYNAMIC=");
                if (index >= 0) {
                    // The key may sit anywhere in the line, and the rest of the line must parse as
                    // an int; otherwise Integer.parseInt throws out of init. DYNAMIC is tested
                    // first, and continue skips the FIXED test for that line.
                    dynamicLimit = Integer.parseInt(line.substring(index + "DYNAMIC=".length()));
                    continue;
                }
                // 底库数量
                index = line.indexOf("FIXED=");
                if (index >= 0) {
                    fixedLimit = Integer.parseInt(line.substring(index + "FIXED=".length()));
                }
            }
        }
        // Expired features are removed before the collector is created and before any load reads
        // the database.
        DatabaseManager.getInstance().removeExpiredFeatures();
        collector = new SampleCollector(context);
        Log.e("FeatureSearch", String.format("Dynamic=%d, Fixed=%d", dynamicLimit, fixedLimit));
    }

    public boolean load(boolean update, int mode, ProgressListener listener) {
        LogcatManager.printLogcat("features loading update=%s, type=%d", update, mode);
        // The index is built once and reused. Without release or resetAll, a later load adds to
        // the vectors already in it.
        if (search == null) {
            buildIndex();
        }

        FeatureIndex index;
        // If bit 0 of mode is set, features come from the picture folder. Otherwise they come
        // from the databases, and mode 2 means starting from an empty FeatureIndex instead of
        // the branch loader.
        if ((mode & 1) == 0) {
            index = loadFeatures(update, mode == 2, listener);
        } else {
            index = loadLocalFeatures();
        }
        // Only the branch loader path can yield null here; the force and picture-folder paths
        // always return a FeatureIndex.
        if (index == null) {
            return false;
        } else {
            // Both maps are replaced wholesale by the new index's maps, so entries added earlier
            // through addFeature are dropped from the maps, though not from the HNSW index.
            dynamicMap = index.getExactMatches();
            fixedMap = index.getScoredMatches();
            LogcatManager.printLogcat("dynamicMap sku count %d", dynamicMap.size());
            LogcatManager.printLogcat("fixedMap sku count %d", fixedMap.size());

            try {
                // Loads every collected feature using one thread per available processor. loaded
                // is true only if this finishes without interruption.
                search.addAll(index.features, Runtime.getRuntime().availableProcessors(), listener, 1000);
                loaded = true;
            } catch (InterruptedException e) {
                loaded = false;
                Thread.currentThread().interrupt();
                LogcatManager.printLogcat("features load exception %s", e.getMessage());
            }
            return loaded;
        }
    }

    public boolean hasSku(String sku) {
        return dynamicMap.containsKey(sku) || fixedMap.containsKey(sku);
    }

    /**
     * Adds one vector and keeps its label's set within the limit. A non-type-2 feature first
     * clears any pre-annotated (type 2) dynamic entries for its label, judged by the set's first
     * entry, from the index, the map and the database. This keeps such a label from mixing both
     * kinds.
     */
    public void addFeature(FeatureVector vector, boolean fixed, int type) {
        // 需要判断模式是否一致
        if (type != 2) {
            SortedSet<FeatureIndex.MatchInfo> features = dynamicMap.get(vector.getLabel());
            if (features != null && features.first().type == 2) {
                for (FeatureIndex.MatchInfo feature : features) {
                    search.remove(feature.featureId, 0L);
                }
                dynamicMap.remove(vector.getLabel());
                DatabaseManager.getInstance().deleteFeaturesBySku(vector.getLabel());
            }
        }
        // The fixed flag chooses both the map and its cap.
        Map<String, SortedSet<FeatureIndex.MatchInfo>> map = fixed ? fixedMap : dynamicMap;
        int max = fixed ? fixedLimit : dynamicLimit;
        SortedSet<FeatureIndex.MatchInfo> features = map.get(vector.getLabel());
        FeatureIndex.MatchInfo info = new FeatureIndex.MatchInfo();
        info.featureId = vector.id();
        info.score = 0;
        info.type = type;
        if (features == null) {
            // Sets are ordered by FeatureIndex.ID_ORDER, and first() is the entry evicted when the
            // set is full.
            features = new TreeSet<>(FeatureIndex.ID_ORDER);
            features.add(info);
            map.put(vector.getLabel(), features);
        } else {
            // Below the cap, the entry is simply added. At the cap, the first entry by ID_ORDER is
            // evicted from the set, the index and the fresh table before the new one goes in. For
            // example, with dynamicLimit 20 and 20 entries, the set stays at 20.
            if (features.size() < max) {
                features.add(info);
            } else {
                FeatureIndex.MatchInfo head = features.first();
                features.remove(head);
                search.remove(head.featureId, 0L);
                DatabaseManager.getInstance().deleteFreshById(head.featureId);
                features.add(info);
                LogcatManager.printLogcat("delFeature %s", head.featureId);
            }
        }

        // The dynamic flag mirrors the map the entry went into; the add result is only logged.
        vector.setDynamic(!fixed);
        boolean b = search.add(vector);
        LogcatManager.printLogcat("addFeature " + vector.id() + ", " + b);
    }

    /**
     * Drops the label from both maps and its vectors from the index; database rows are left as
     * they are.
     */
    public void removeSku(String sku) {
        SortedSet<FeatureIndex.MatchInfo> features = dynamicMap.remove(sku);
        if (features != null) {
            for (FeatureIndex.MatchInfo info : features) {
                search.remove(info.featureId, 0L);
            }
        }
        features = fixedMap.remove(sku);
        if (features != null) {
            for (FeatureIndex.MatchInfo info : features) {
                search.remove(info.featureId, 0L);
            }
        }
        LogcatManager.printLogcat("remove features %s", sku);
    }

    /**
     * Removes every fixed entry whose id equals featureId, using the iterator so the set can
     * shrink during the loop. An emptied set removes the label.
     */
    public void removeFixedFeature(String sku, String featureId) {
        SortedSet<FeatureIndex.MatchInfo> index = fixedMap.get(sku);
        if (index != null) {
            Iterator<FeatureIndex.MatchInfo> iterator = index.iterator();
            while (iterator.hasNext()) {
                FeatureIndex.MatchInfo info = iterator.next();
                if (TextUtils.equals(featureId, info.featureId)) {
                    iterator.remove();
                    search.remove(info.featureId, 0L);
                }
            }
            if (index.isEmpty()) {
                fixedMap.remove(sku);
            }
        }
        LogcatManager.printLogcat("remove fixed feature %s", sku);
    }

    /**
     * Returns false only when newPlu is already used in either map. If oldPlu is unknown, nothing
     * changes and true is still returned. Labels inside the index are renamed in place on the
     * stored items.
     */
    public boolean renameSku(String newPlu, String oldPlu) {
        if (dynamicMap.containsKey(newPlu) || fixedMap.containsKey(newPlu))
            return false;
        SortedSet<FeatureIndex.MatchInfo> dynamic = dynamicMap.remove(oldPlu);
        SortedSet<FeatureIndex.MatchInfo> fixed = fixedMap.remove(oldPlu);
        if (dynamic != null || fixed != null) {
            if (dynamic != null) {
                dynamicMap.put(newPlu, dynamic);
                DatabaseManager.getInstance().updatePlu(newPlu, oldPlu, false);
            }
            if (fixed != null) {
                fixedMap.put(newPlu, fixed);
                DatabaseManager.getInstance().updatePlu(newPlu, oldPlu, true);
            }
            search.items().forEach(item -> {
                if (TextUtils.equals(item.getLabel(), oldPlu)) {
                    item.setLabel(newPlu);
                }
            });
        }
        return true;
    }

    /**
     * Removes the single dynamic entry whose id matches the database id recorded for this label.
     * It deletes the picture file, the row and the vector, then returns at once so the loop never
     * continues over the modified set. It returns false when there is no such entry.
     */
    public boolean removeDynamicFeature(String sku) {
        SortedSet<FeatureIndex.MatchInfo> features = dynamicMap.get(sku);
        if (features != null) {
            String id = DatabaseManager.getInstance().getIdByPlu(sku);
            if (!TextUtils.isEmpty(id)) {
                for (FeatureIndex.MatchInfo info : features) {
                    if (TextUtils.equals(id, info.featureId)) {
                        features.remove(info);
                        FileUtil.deleteFileAt(DatabaseManager.getInstance().getPicturePath(info.featureId));
                        // 同时从数据库和硬盘删除这条记录
                        DatabaseManager.getInstance().deleteById(id);
                        search.remove(info.featureId, 0L);
                        if (features.isEmpty()) {
                            dynamicMap.remove(sku);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Like removeSku but only for the fixed map; the dynamic set of the label stays.
     */
    public void removeFixedSku(String sku) {
        SortedSet<FeatureIndex.MatchInfo> features = fixedMap.remove(sku);
        if (features != null) {
            for (FeatureIndex.MatchInfo info : features) {
                search.remove(info.featureId, 0L);
            }
        }
        LogcatManager.printLogcat("remove all fixed feature %s", sku);
    }

    /**
     * Empties both maps and swaps in a fresh empty index; loaded and the database are left
     * untouched.
     */
    public void resetAll() {
        LogcatManager.printLogcat("remove all feature");
        fixedMap.clear();
        dynamicMap.clear();
        buildIndex();
    }

    /**
     * Drops the index so the next load rebuilds it with the current capacity estimate; the maps
     * are cleared but stay non-null.
     */
    public void release() {
        fixedMap.clear();
        dynamicMap.clear();
        search = null;
        loaded = false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getFeatureCount() {
        return loaded ? search.size() : 0;
    }

    public int getSkuCount() {
        return loaded ? fixedMap.size() + dynamicMap.size() : 0;
    }

    /**
     * A label with no dynamic set counts as not full.
     */
    public boolean isDynamicNotFull(String sku) {
        SortedSet<FeatureIndex.MatchInfo> features = dynamicMap.get(sku);
        return features != null ? features.size() < dynamicLimit : true;
    }

    public boolean isDynamicEmpty(String sku) {
        SortedSet<FeatureIndex.MatchInfo> features = dynamicMap.get(sku);
        return features == null || features.isEmpty();
    }

    /**
     * Looks only at dynamicMap, and is true when the first entry there is type 2, meaning
     * pre-annotated.
     */
    public boolean isFixedSku(String sku) {
        SortedSet<FeatureIndex.MatchInfo> features = dynamicMap.get(sku);
        return features != null && !features.isEmpty() && features.first().type == 2;
    }

    @Override
    public int getCountByCategoryData(String categoryData) {
        SortedSet<FeatureIndex.MatchInfo> features = dynamicMap.get(categoryData);
        return features != null ? features.size() : 0;
    }

    @Override
    public int getScoresByCategory(String categoryData) {
        // Reports 2 for labels whose dynamic entries are pre-annotated and 0 otherwise.
        return isFixedSku(categoryData) ? 2 : 0;
    }

    /**
     * Always asks for 60 neighbours; topK is used only by the native filter. The field is read
     * once into a local so a concurrent release cannot null it mid-call. It returns null for no
     * index or an empty query.
     */
    public String[] search(float[] feature, boolean sv, int topK) {
        HnswIndex<String, float[], FeatureVector, Float> index = search;
        if (index == null || feature == null || feature.length == 0) return null;
        final int top_k = 60;
        List<SearchResult<FeatureVector, Float>> results = index.findNearest(feature, top_k);
        LogcatManager.printLogcat("hnsw handle before %s", results.toArray(), 20);
        // Results are kept only while collection is on, so collect works from the most recent
        // search.
        if (ModelManager.getInstance().isDataCollection()) {
            if (lastResults == null) {
                lastResults = new CopyOnWriteArrayList<>();
            } else {
                lastResults.clear();
            }
            lastResults.addAll(results);
        }

        String[] handled;

        // With sv, the parallel label, id and distance arrays go to NativeFeatureEngine.filter,
        // which returns the final labels. Otherwise the LinkedHashSet keeps each label once, in
        // the order findNearest returned them.
        if (sv) {
            String[] labels = new String[results.size()], ids = new String[results.size()];
            float[] scores = new float[results.size()];
            for (int i = 0; i < results.size(); i++) {
                SearchResult<FeatureVector, Float> item = results.get(i);
                labels[i] = item.item().getLabel();
                ids[i] = item.item().id();
                scores[i] = item.distance();
            }
            handled = NativeFeatureEngine.filter(labels, ids, scores, results.size(), topK);
        } else {
            Set<String> labels = new LinkedHashSet<>();
            for (SearchResult<FeatureVector, Float> item : results) {
                labels.add(item.item().getLabel());
            }
            handled = labels.toArray(new String[0]);
        }
        LogcatManager.printLogcat("hnsw handle after %s", Arrays.toString(handled));
        return handled;
    }

    /**
     * Writes a training sample for the chosen label. It skips when collection is off, when less
     * than 10% of storage is free (for example, 5 GB of 64 GB is about 0.078), or when no results
     * were kept.
     */
    public void collect(String sku) {
        if (ModelManager.getInstance().isDataCollection()) {
            StatFs fs = DeviceUtils.getStatFs();
            if (fs == null || 1F * fs.getAvailableBytes() / fs.getTotalBytes() < 0.1)
                return;
            // No search has kept its results since collection was turned on.
            if (lastResults == null)
                return;
            SortedSet<FeatureIndex.MatchInfo> index = dynamicMap.get(sku);
            boolean full = index != null && index.size() >= dynamicLimit;
            // Up to 20 of the kept neighbours become options, each marking whether it has the
            // chosen label and where its picture is stored.
            List<Options> options = new ArrayList<>(Math.min(lastResults.size(), 20));
            for (int i = 0; i < Math.min(lastResults.size(), 20); i++) {
                Options bean = new Options();
                bean.hit = sku.equals(lastResults.get(i).item().getLabel());
                bean.path = DatabaseManager.getInstance().getPicturePath(lastResults.get(i).item().id());
                // When the SKU's dynamic set is full, the candidate that would be evicted next is
                // marked evicted.
                bean.evicted = full && TextUtils.equals(lastResults.get(i).item().id(), index.first().featureId);
                options.add(bean);
            }
            // Each sample gets its own timestamped folder holding the current photo as query.png,
            // which is then passed to the collector with the options.
            File folder = new File(collector.getCollectDir(), "temp_" + System.currentTimeMillis());
            folder.mkdir();
            File query = new File(folder, "query.png");
            MiddlewareImpl middleware = (MiddlewareImpl) Middleware.getInstance();
            middleware.savePhotoToFile(query.getPath());
            collector.collect(folder, options);
        }
    }

    /**
     * Union of both key sets, so a label present in both maps appears once.
     */
    public Set<String> getAllSkus() {
        Set<String> skus = new HashSet<>();
        skus.addAll(dynamicMap.keySet());
        skus.addAll(fixedMap.keySet());
        return skus;
    }
}
