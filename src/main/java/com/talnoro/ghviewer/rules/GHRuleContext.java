/*
 * Holds one condition template of a counter id, an operator symbol, a threshold value and an
 * identifier flag. createCondition joins it with a subsource id to build a GHRuleCondition.
 * equals, compareTo and clone all work field by field.
 */
package com.talnoro.ghviewer.rules;

public class GHRuleContext
implements Cloneable, Comparable
{
	private String m_counterId;

	/**
	 * Text for operator
	 */
	private String m_operator;

	/**
	 * Users threshold value
	 */
	private String m_value;

	private boolean m_isIdentifier;

	/**
	 * The default operator "==" is the first symbol in GHRuleOperators' list.
	 */
	public GHRuleContext()
	{
		m_counterId = "";
		m_operator = "==";
		m_value = "";
		m_isIdentifier = false;
	}


	public GHRuleContext( String p_counterId, String p_operator, String p_value, boolean p_isIdentifier)
	{
		setContext(p_counterId, p_operator, p_value, p_isIdentifier);
	}

	public void setContext( String p_counterId, String p_operator, String p_value, boolean p_isIdentifier)
	{
		m_counterId = p_counterId;
		m_operator = p_operator;
		m_value = p_value;
		m_isIdentifier = p_isIdentifier;
	}

	public String getCounterId()
	{
		return m_counterId;
	}

	public String getValue()
	{
		return m_value;
	}

	public String getOperator()
	{
		return m_operator;
	}

	public boolean isIdentifier()
	{
		return m_isIdentifier;
	}

	public GHRuleCondition createCondition( String subsourceId )
	{
		return new GHRuleCondition( subsourceId, m_counterId, m_operator, m_value, m_isIdentifier );
	}

	/**
	 * Two contexts are equal only when all four fields match; anything that is not a GHRuleContext
	 * falls back to identity comparison.
	 */
	public boolean equals( Object obj )
	{
		if(obj instanceof GHRuleContext)
		{
			GHRuleContext cxtObj = (GHRuleContext)obj;
			if(m_counterId.equals(cxtObj.getCounterId()) && m_isIdentifier==cxtObj.isIdentifier() &&
			   m_operator.equals(cxtObj.getOperator()) && m_value.equals(cxtObj.getValue()))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return super.equals(obj);
	}
	
	public String toString() {
		return m_counterId+" "+m_operator+" "+m_value;
	}

	/**
	 * Builds new String objects, so the copy shares no field references with the original.
	 */
	public Object clone() {
		GHRuleContext clone = new GHRuleContext();
		clone.m_counterId   = new String(this.m_counterId);
		clone.m_operator    = new String(this.m_operator);
		clone.m_value       = new String(this.m_value);
		clone.m_isIdentifier= this.m_isIdentifier;
		return clone;
	}

	/**
	 * Orders by counter id, then operator, then value; the identifier flag is not compared, so
	 * contexts that differ only in that flag return 0.
	 */
	public int compareTo( Object o ) {
		if ( o == null ) throw new NullPointerException();
		GHRuleContext itm = (GHRuleContext)o;
		int v;
		if ( (v=this.m_counterId.compareTo(itm.m_counterId)) != 0 ) return v;
		if ( (v=this.m_operator.compareTo(itm.m_operator)) != 0 ) return v;
		return this.m_value.compareTo(itm.m_value);
	}
}
