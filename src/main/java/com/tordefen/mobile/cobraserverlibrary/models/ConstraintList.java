/*
 * Serializable wrapper around a list of Constraint entries, used by Contract; the list is null
 * until assigned, not empty.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;
import java.util.ArrayList;

public class ConstraintList implements Serializable {
    private static final long serialVersionUID = 1L;

    public ConstraintList() {
    }
    
    public ArrayList<Constraint> constraint;  
}
