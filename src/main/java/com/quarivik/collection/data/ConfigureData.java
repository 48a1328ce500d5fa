/*
 * Serializable record for one configuration entry, holding id, name, conid, value, pid and an edit
 * flag. Only id, name and value have setters; the others have getters only.
 */
package com.quarivik.collection.data;

import java.io.Serializable;

public class ConfigureData implements Serializable {
    
    private String id;

    private String name;
    
    private String conid;
    
    private String value;
    
    private String pid;
    
    private boolean isEdit;

    public String getId() {
        return id;
    }
    
    public String getPid(){
        return pid;
    }
    
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        boolean b = false;
        if (obj instanceof ConfigureData) {
            ConfigureData date = (ConfigureData) obj;
            // Equality compares ids only, and the other entry's id must be non-null or equals
            // throws.
            if (date.getId().equals(id)) {
                b = true;
            }
        }
        return b;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public String getConid() {
        return conid;
    }
    
    public boolean isEdit() {
        return isEdit;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String con_val) {
        this.value = con_val;
    }
}
