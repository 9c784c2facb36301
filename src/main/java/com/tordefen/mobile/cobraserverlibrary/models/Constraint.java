/*
 * Serializable key/value pair that ConstraintList holds in a list; both fields start null.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

public class Constraint implements Serializable {
    private static final long serialVersionUID = 1L;

    public Constraint() { }
    
    public String key;
    public String value;
}
