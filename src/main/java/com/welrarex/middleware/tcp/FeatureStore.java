/*
 * Stores feature results, checks sku and model pairs, and looks results up by sku and id.
 */
package com.welrarex.middleware.tcp;

import com.welrarex.middlewareInterface.bean.FeatureResult;

public interface FeatureStore {

	boolean verify(String sku, String model);

	void addFeature(FeatureResult featureResult);

	FeatureResult queryFeature(String sku, String id);
}
