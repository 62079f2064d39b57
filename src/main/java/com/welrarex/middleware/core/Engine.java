/*
 * Lists the two inference engines, each pairing a model file suffix with a model name suffix.
 */
package com.welrarex.middleware.core;

//算法引擎列表
public enum Engine {
    MNN("ai", ""),
    RKNN("aik", "N");

    public String fileSuffix;       //加载模型文件的后缀名
    public String versionSuffix;    //模型name的后缀

    Engine(String fileSuffix, String versionSuffix){
        this.fileSuffix = fileSuffix;
        this.versionSuffix = versionSuffix;
    }
}
