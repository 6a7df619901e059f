/*
 * Four alert levels, each holding display text from GHMessages. toString returns that text and
 * textToEnum maps it back.
 */
package com.talnoro.ghviewer.api;

import com.talnoro.ghviewer.nls.GHMessages;

public enum AlertLevelEnum {

    HIGH(GHMessages.AlertLevelEnum_high),

    MEDIUM(GHMessages.AlertLevelEnum_medium),

    LOW(GHMessages.AlertLevelEnum_low),

    UNKNOWN(GHMessages.AlertLevelEnum_unknown)
    ;

    AlertLevelEnum(String p_text) {
        m_text = p_text;
    }

    public String toString() {
        return m_text;
    }

    /**
     * Exact, case-sensitive match on the display text. Null or unmatched text yields UNKNOWN
     * rather than an exception.
     */
    public static AlertLevelEnum textToEnum(String p_text){
    	for(AlertLevelEnum ale : AlertLevelEnum.values()) {
    		if(ale.m_text.equals(p_text)) {
    			return ale;
    		}
    	}
    	return UNKNOWN;
    }

    private String m_text;

}
