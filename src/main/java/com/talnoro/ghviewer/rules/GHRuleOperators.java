/*
 * Translates between the operator symbols stored in rule contexts and their display text. Two
 * vectors hold the symbols and the texts in the same order, and mathToText and textToMath are
 * inverse, case-insensitive lookups. Both lookups return UNDEFINED_TEXT when nothing matches.
 */
package com.talnoro.ghviewer.rules;

import java.util.Vector;

public class GHRuleOperators {
	/**
	 * Returned by both lookups for unknown input, so textToMath can return this word instead of a
	 * symbol.
	 */
	public static String UNDEFINED_TEXT         = "UNDEFINED";

	/**
	 * Integer codes for the operators, separate from the list positions below.
	 */
	public static final int EQUAL_TO_VAL         = 0;
	public static final int NOT_EQUAL_TO_VAL     = 1;
	public static final int GREATER_THAN_VAL     = 2;
	public static final int GREATER_EQUAL_TO_VAL = 3;
	public static final int LESS_THAN_VAL        = 4;
	public static final int LESS_EQUAL_TO_VAL    = 5;
	public static final int BEGIN_WITH_VAL       = 6;
	public static final int NOT_BEGIN_WITH_VAL   = 8;


	public static final String EQUAL_TO_AS_TEXT         = "EQUAL TO";
	public static final String NOT_EQUAL_TO_AS_TEXT     = "NOT EQUAL TO";
	public static final String GREATER_THAN_AS_TEXT     = "GREATER THAN";
	public static final String GREATER_EQUAL_TO_AS_TEXT = "GREATER OR EQUAL TO";
	public static final String LESS_THAN_AS_TEXT        = "LESS THAN";
	public static final String LESS_EQUAL_TO_AS_TEXT    = "LESS OR EQUAL TO";
	public static final String BEGIN_WITH_AS_TEXT       = "BEGINS WITH";
	public static final String NOT_BEGIN_WITH_AS_TEXT   = "DOES NOT BEGIN WITH";

	/**
	 * Parallel lists: index i in one matches index i in the other, for example index 2 holds ">"
	 * and "GREATER THAN".
	 */
	private static final Vector m_mathList = new Vector();
	private static final Vector m_textList = new Vector();

	static
	{
		m_mathList.add( "==" );
		m_mathList.add( "!=" );
		m_mathList.add( ">"  );
		m_mathList.add( ">=" );
		m_mathList.add( "<"  );
		m_mathList.add( "<=" );
		m_mathList.add( ".*" );
		m_mathList.add( "!.*" );

		m_textList.add( EQUAL_TO_AS_TEXT );
		m_textList.add( NOT_EQUAL_TO_AS_TEXT );
		m_textList.add( GREATER_THAN_AS_TEXT );
		m_textList.add( GREATER_EQUAL_TO_AS_TEXT );
		m_textList.add( LESS_THAN_AS_TEXT );
		m_textList.add( LESS_EQUAL_TO_AS_TEXT );
		m_textList.add( BEGIN_WITH_AS_TEXT );
		m_textList.add( NOT_BEGIN_WITH_AS_TEXT );
	}

	/**
	 * Returns the shared vector itself, so a caller that modifies it changes the list for every
	 * other caller.
	 */
	public static Vector getTextOperators()
	{
		return m_textList;
	}

	/**
	 * Calls equalsIgnoreCase on the argument, so a null argument throws. Example: ">=" returns
	 * "GREATER OR EQUAL TO" and "=<" returns "UNDEFINED".
	 */
	public static String mathToText( String p_math )
	{

		if ( p_math.equalsIgnoreCase( "==" ) )
		{
			return EQUAL_TO_AS_TEXT;
		}
		else
			if ( p_math.equalsIgnoreCase( "!=" ) )
			{
				return NOT_EQUAL_TO_AS_TEXT;
			}
			else
				if ( p_math.equalsIgnoreCase( ">" ) )
				{
					return GREATER_THAN_AS_TEXT;
				}
				else
					if ( p_math.equalsIgnoreCase( ">=" ) )
					{
						return GREATER_EQUAL_TO_AS_TEXT;
					}
					else
						if ( p_math.equalsIgnoreCase( "<" ) )
						{
							return LESS_THAN_AS_TEXT;
						}
						else
							if ( p_math.equalsIgnoreCase( "<=" ) )
							{
								return LESS_EQUAL_TO_AS_TEXT;
							}
							else
								if ( p_math.equalsIgnoreCase( ".*" ) )
								{
									return BEGIN_WITH_AS_TEXT;
								}
								else
									if ( p_math.equalsIgnoreCase( "!.*" ) )
									{
										return NOT_BEGIN_WITH_AS_TEXT;
									}
									else
									{
										return UNDEFINED_TEXT;
									}
	}

	/**
	 * Matching ignores case, so "less than" returns "<". Unknown text returns "UNDEFINED", which
	 * is not one of the symbols.
	 */
	public static String textToMath( String p_text )
	{

		if ( p_text.equalsIgnoreCase( EQUAL_TO_AS_TEXT ) )
		{
			return "==";
		}
		else
			if ( p_text.equalsIgnoreCase( NOT_EQUAL_TO_AS_TEXT ) )
			{
				return "!=";
			}
			else
				if ( p_text.equalsIgnoreCase( GREATER_THAN_AS_TEXT ) )
				{
					return ">";
				}
				else
					if ( p_text.equalsIgnoreCase( GREATER_EQUAL_TO_AS_TEXT ) )
					{
						return ">=";
					}
					else
						if ( p_text.equalsIgnoreCase( LESS_THAN_AS_TEXT ) )
						{
							return "<";
						}
						else
							if ( p_text.equalsIgnoreCase( LESS_EQUAL_TO_AS_TEXT ) )
							{
								return "<=";
							}
							else
								if ( p_text.equalsIgnoreCase( BEGIN_WITH_AS_TEXT ) )
								{
									return ".*";
								}
								else
									if ( p_text.equalsIgnoreCase( NOT_BEGIN_WITH_AS_TEXT ) )
									{
										return "!.*";
									}
									else
									{
										return UNDEFINED_TEXT;
									}
	}
}
