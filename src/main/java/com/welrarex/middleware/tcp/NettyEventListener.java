/*
 * Callbacks from the network handlers: errors, incoming learn info, added features, and queries
 * answered with a feature result.
 */
package com.welrarex.middleware.tcp;

import com.welrarex.middlewareInterface.bean.FeatureResult;

public interface NettyEventListener {

	void onError(Throwable cause);

	void onLearnInfo(String addr, String json);

	void onFeatureAdd(String json);

	FeatureResult onQuery(String json);
}
