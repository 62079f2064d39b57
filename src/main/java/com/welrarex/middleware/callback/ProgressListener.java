package com.welrarex.middleware.callback;

import engine.core.callback.base.BaseListener;

public interface ProgressListener extends BaseListener {}
