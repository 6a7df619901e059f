/*
 * A combo entry for a SubSourceId that shows its display id and compares by its unique id.
 */
package com.talnoro.ghviewer.client.wizard;

import com.talnoro.ghviewer.SubSourceId;

/**
 * Represent a sub source
 */
class SubSourceItem {

    public SubSourceId ss;
    
    public SubSourceItem (SubSourceId ss) {
        this.ss = ss;
    }
    
    public String toString() {
        return ss.getDisplayId();
    }
    
    /**
     * Equality and hashCode both use the unique id, so items wrapping different SubSourceId
     * objects with the same unique id are equal in combo and collection lookups.
     */
    public boolean equals(Object obj) {
        
        if (obj == null) {
            return false;
        }
        
        SubSourceItem ssItem = (SubSourceItem) obj;
        
        return ss.getUniqueId().equals(ssItem.ss.getUniqueId());
    }
    
    public int hashCode() {
        return ss.getUniqueId().hashCode();
    }
    
}
