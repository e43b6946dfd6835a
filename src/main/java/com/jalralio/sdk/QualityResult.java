/*
 * Holds one quality outcome as an integer level and a float score.
 */
package com.jalralio.sdk;

/**
 * 输出评价结果，包括评分和等级，其中等级分为3个级别；
 */
public class QualityResult {
    public int level;
    public float score;

    public QualityResult(int level, float score) {
        this.level = level;
        this.score = score;
    }

    public QualityResult() {
    }
}
