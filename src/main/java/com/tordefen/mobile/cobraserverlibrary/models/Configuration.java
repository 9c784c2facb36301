/*
 * Serializable named configuration with an id, selection and activation flags, creation and update
 * dates, and a property list.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;
import java.util.Date;

public class Configuration  implements Serializable {

    private static final long serialVersionUID = 1L;

    public Configuration() { }

    /**
     * creationDate comes from its initializer as construction time, and updateDate stays null.
     */
    public Configuration(int id, String label, boolean selected, boolean active, PropertyList propertyList) {
        super();
        this.id = id;
        this.label = label;
        this.isSelected = selected;
        this.isActivated = active;
        this.propertyList = propertyList;
    }


    public int id;
    public String label;
    public boolean isActivated;
    public boolean isSelected;
    public Date creationDate = new Date();
    public Date updateDate;
    public PropertyList propertyList;
    
    /**
     * Leaves out the dates and the property list; for example, id 3, label A, selected and not
     * activated prints id:3, label:A,selected:true,activated:false.
     */
    public String toString() {
        return "id:" + id+", label:" + label + ",selected:" + isSelected + ",activated:" + isActivated;
        
    }
}
