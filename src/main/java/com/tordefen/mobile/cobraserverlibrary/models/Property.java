/*
 * Pairs a string key with a string value; the value is parsed only when it is read as a number.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

/** One key and value of a configuration's property list. */
public class Property implements Serializable {

    private static final long serialVersionUID = 1L;

    public String key;
    public String value;

    public Property(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Double.parseDouble throws NumberFormatException for non-numeric text and
     * NullPointerException for null.
     */
    public double getDoubleValue() {
        return Double.parseDouble(value);
    }
}
