/*
 * Converts between milliseconds and text durations made of number-and-token pairs, where w, d, h,
 * m and s stand for weeks, days, hours, minutes and seconds. Both directions use the
 * DURATION_OPTIONS table, which is ordered from the largest unit to the smallest.
 */
package com.talnoro.ghviewer.client.alerts.filter;

public class DurationConverter
{
	private static DurationOption[] DURATION_OPTIONS =
	{
		new DurationOption( 'w', 24L * 3600000L * 7L ),
		new DurationOption( 'd', 24L * 3600000L ),
		new DurationOption( 'h', 3600000L ),
		new DurationOption( 'm', 60000L ),
		new DurationOption( 's', 1000L ),
	};

	/**
	 * Works greedily from the largest unit down. For example, 90061000 gives "1d 1h 1m 1s " with a
	 * trailing space. Units with a zero count are skipped, and anything under 1000, including
	 * negative values, returns an empty string; leftover milliseconds below one second are
	 * dropped.
	 */
	public static String convertToText( long p_milliSeconds )
	{
		String durationText = "";
		long 	lowestOptionDuration = DURATION_OPTIONS[DURATION_OPTIONS.length-1].getDuration();
		while ( p_milliSeconds >= lowestOptionDuration	)
		{
			for ( int i=0;i<DURATION_OPTIONS.length;i++ )
			{
				long multiples = p_milliSeconds / DURATION_OPTIONS[i].getDuration();
				if ( multiples > 0 )
				{
					durationText += multiples + String.valueOf( DURATION_OPTIONS[i].getToken() ) + " ";
					p_milliSeconds %= DURATION_OPTIONS[i].getDuration();
				}
			}
		}
		
		return durationText;
	}
	
	
	/**
	 * Spaces and tabs are skipped, and digits collect until a token, which adds the count times
	 * its unit: "1d 2h" gives 93600000. A count of 0 is treated as 1, and digits with no token
	 * after them are ignored. A token with no digits before it makes Long.parseLong throw
	 * NumberFormatException. Tokens are case-sensitive, so 'M' counts as an invalid character.
	 */
	public static long convertToMilliseconds( String p_text ) throws InvalidCharacterException
	{
		long milliseconds = 0;
		
		char[] text = p_text.toCharArray();
		
		int textLength = text.length;
		
		if ( textLength > 0 )
		{
			StringBuffer temp = new StringBuffer();
			for ( int i=0;i<textLength;i++ )
			{
				if ( ( text[i] != ' ' ) && ( text[i] != '\t' ) )
				{
					if ( ( text[i] < '0' ) || ( text[i]> '9' ) )
					{
						DurationOption option = null;
						for ( int j=0;j<DURATION_OPTIONS.length;j++ )
						{
							if ( text[i] == DURATION_OPTIONS[j].getToken() )
							{
								option = DURATION_OPTIONS[j];
								break;
							}
						}

						if ( option == null )
						{
							throw new InvalidCharacterException( "Invalid character found: '" + text[i] + "', within text: '" + p_text );
						}
						else
						{
							long quantity = Long.parseLong( temp.toString() );
							if ( quantity == 0 )
							{
								quantity = 1;
							}
							milliseconds += quantity * option.getDuration();
							temp.delete(0, temp.length() );
						}
					}
					else
					{
						temp.append( text[i] );
					}
				}
			}
		}
		
		
		return milliseconds;
		
	}
	
	public static class DurationOption
	{
		private char m_token = 0;
		private long m_duration = 0;		
		
		public DurationOption( char p_tokenChar, long p_duration )
		{
			m_token = p_tokenChar;
			m_duration = p_duration;			
		}
		
		public char getToken()
		{
			return m_token;
		}
		
		public long getDuration()
		{
			return m_duration;
		}
	}
	

	
}
