/*
 * A serializable code/value pair whose identity is its code alone. equals and hashCode both ignore
 * value, so two entries with the same code and different values are equal and collide as hash
 * keys.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

public class ApplicationProperty implements Serializable
{
    private static final long serialVersionUID = 1L;
        
    public String code;
    public String value;

    public ApplicationProperty() {}
    
    public ApplicationProperty(String code, String value) {
        this.code = code;
        this.value = value;
    }

    /**
     * Works out to 31 + code.hashCode(), or 31 when code is null, which keeps it consistent with
     * equals.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result  = 1;
        result = prime * result + ((code == null) ? 0 : code.hashCode());
        return result;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals this type; two
     * null codes count as equal.
     */
    @Override
    public boolean equals(
        Object obj)
    {
        if(this  == obj)
        {
            return true;
        }
        if(obj == null)
        {
            return false;
        }
        if(getClass() != obj.getClass())
        {
            return false;
        }
        ApplicationProperty other = (ApplicationProperty) obj;
        if(code == null)
        {
            if(other.code != null)
            {
                return false;
            }
        } else if(!code.equals(other.code))
        {
            return false;
        }
        return true;
    }
}
