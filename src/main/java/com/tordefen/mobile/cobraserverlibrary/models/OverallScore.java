package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

/** A trip's overall score out of its maximum. */
public class OverallScore implements Serializable {

    private static final long serialVersionUID = 1L;

    private int score;
    private int maxScore;

    public int getScore() {
        return score;
    }

    public int getMaxScore() {
        return maxScore;
    }
}
