package com.welrarex.middleware;

import com.welrarex.middleware.core.Engine;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.welrarex.middleware";
  public static final String BUILD_TYPE = "debug";
  public static final int VersionCode = 21;
  public static final String VersionName = "3.3.1";

  /**
   * 打包模型文件校验码
   */
  public static final String assetsModelMd5 = "2B6600D8DC9F7C5D22AF8E1A414263D2";
  /**
   * 预学习模型文件校验码
   */
  public static final String preLearnMd5 = "7B93FFE2DFE0534A554FB7C75E7468CC";
  public static final Engine engine = Engine.MNN;
  /**
   * PID
   */
  public static final String pid = "03";

}
