package com.welrarex.middleware.tcp;

import OSNn.OSNN.OSnn.s3.i;

public interface ChannelCallback {

	void initChannel(i channel);
}
