/*
 * Recognition statistics for one time value. They count how often an item appeared, how often it
 * was recognized, how often it ranked first, and how often it was the only entry listed. Every
 * counter starts at 0 and the setters apply no checks. Values such as totalSuccess or top1 staying
 * within totalCount rely on the callers.
 */
package com.welrarex.middleware.bean;

public class RecognizeRecord {
    /**
     * 时间
     */
    private String time;
    /**
     * 出现次数
     */
    private int totalCount;
    /**
     * 识别成功的次数
     */
    private int totalSuccess;
    /**
     * top1的次数
     */
    private int top1;
    /**
     * 只有上榜一名的次数
     */
    private int onlyOne;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getTotalSuccess() {
        return totalSuccess;
    }

    public void setTotalSuccess(int totalSuccess) {
        this.totalSuccess = totalSuccess;
    }

    public int getTop1() {
        return top1;
    }

    public void setTop1(int top1) {
        this.top1 = top1;
    }

    public int getOnlyOne() {
        return onlyOne;
    }

    public void setOnlyOne(int onlyOne) {
        this.onlyOne = onlyOne;
    }

    /**
     * Prints all five fields and quotes only time.
     */
    @Override
    public String toString() {
        return "RecognizeRecord{" +
                "time='" + time + '\'' +
                ", totalCount=" + totalCount +
                ", totalSuccess=" + totalSuccess +
                ", top1=" + top1 +
                ", onlyOne=" + onlyOne +
                '}';
    }
}
