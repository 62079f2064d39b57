/*
 * Bundles three recognition settings, a top-k count and two flags, with five shared presets built
 * through the three-argument constructor.
 */
package com.welrarex.middlewareInterface.bean;

public class RecognizeConfig {
    /**
     * Presets are shared mutable instances, so a setter call on one changes it for every caller;
     * build a new object to adjust.
     */
    public static final RecognizeConfig DEFAULT = new RecognizeConfig(4, true, false);
    public static final RecognizeConfig ACCURATE = new RecognizeConfig(4, true, true);
    public static final RecognizeConfig TOP3 = new RecognizeConfig(3, false, false);
    public static final RecognizeConfig TOP5 = new RecognizeConfig(5, false, false);
    public static final RecognizeConfig TOP10 = new RecognizeConfig(10, false, false);

    /**
     * 返回识别TOP K
     */
    int top_k;

    /**
     * 是否对输出结果进行双条码校验
     */
    boolean sv;

    /**
     * 是否极高精准度模式
     */
    boolean accurate;

    /**
     * The no-argument form leaves top_k at 0 and both flags false until setters are called.
     */
    public RecognizeConfig(){

    }
    public RecognizeConfig(int top_k,boolean sv,boolean accurate){
        this.top_k=top_k;
        this.sv=sv;
        this.accurate=accurate;
    }


    public int getTop_k() {
        return top_k;
    }

    public void setTop_k(int top_k) {
        this.top_k = top_k;
    }

    public boolean isSv() {
        return sv;
    }

    public void setSv(boolean sv) {
        this.sv = sv;
    }

    public boolean isAccurate() {
        return accurate;
    }

    public void setAccurate(boolean accurate) {
        this.accurate = accurate;
    }
}
