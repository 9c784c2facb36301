package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

/** One driving indicator of a trip: its code, name, value against its maximum, and rating. */
public class KPI implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String name;
    private int value;
    private int maxScore;
    private String scoreDesc;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public int getMaxScore() {
        return maxScore;
    }

    public String getScoreDesc() {
        return scoreDesc;
    }
}
