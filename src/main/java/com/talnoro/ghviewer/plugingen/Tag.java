/*
 * Holds one substitution placeholder: the literal text searched for in templates, a friendly name
 * and description shown in the prompt, and the value the user types, which stays null until set.
 */
package com.talnoro.ghviewer.plugingen;

public class Tag {
	
	private String m_tagName;
	private String m_tag;
	private String m_description;
	
	private String m_value;

	
	/**
	 * Tag text comes first, then name and description, the same order as the columns of tags.def.
	 */
	public Tag( String p_tag, String p_name, String p_description ) {
		m_tagName = p_name;
		m_tag = p_tag;
		m_description = p_description;
	}

	
	public String getDescription() {
		return m_description;
	}

	public void setDescription( String p_description ) {
		this.m_description = p_description;
	}

	public String getTag() {
		return m_tag;
	}

	public void setTag( String p_tag ) {
		this.m_tag = p_tag;
	}

	public String getName() {
		return m_tagName;
	}

	public void setTagName( String p_name ) {
		this.m_tagName = p_name;
	}

	public String getValue() {
		return m_value;
	}

	public void setValue( String p_value ) {
		this.m_value = p_value;
	}
}
