/*
 * Pairs a string identifier with a float similarity score.
 */
package com.lannelix.faceengine.bean;

public class MatchObject {
    public String Id = "";
    public float Similarity = 0;

    public MatchObject(String Id, float Similarity) {
        this.Id = Id;
        this.Similarity = Similarity;
    }
}
