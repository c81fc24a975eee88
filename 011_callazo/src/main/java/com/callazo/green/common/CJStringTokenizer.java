package com.callazo.green.common;

/**
 * Splits on a delimiter that may change from call to call. Text after the last delimiter is never
 * returned as a token.
 */
public class CJStringTokenizer 
{
	//Public Constructors
	public CJStringTokenizer(String stringOfTokens, String tokenDelimeter)
	{
		this.stringOfTokens = stringOfTokens;
		this.currentTokenDelimeter = tokenDelimeter;
	}

	//Public Methods
	public String nextToken()
	{
		return nextToken( this.currentTokenDelimeter );
	}
	public String nextToken(String tokenDelimeter)
	{
		// An empty string is returned both when tokens have run out and when no further delimiter
		// exists.
		String nextToken = "";

		//Each time we query for the next token, we need to keep track of the delimeter that we are to use.
		currentTokenDelimeter = tokenDelimeter;

		//Can't get the next token if we don't have tokens to retrieve
		if( hasMoreTokens() )
		{
			//Determine the value of the next token
			int endOfToken = stringOfTokens.indexOf(tokenDelimeter, nextTokenIndex);
			if( endOfToken != -1 )
			{
				nextToken = stringOfTokens.substring(nextTokenIndex, endOfToken);

				//Update our index to keep for remembering where we are
				tokenIndex = nextTokenIndex;

				//Update our nextTokenIndex to point to the end of the current token, plus the length of the delimeter we are using
				nextTokenIndex = tokenIndex + nextToken.length() + tokenDelimeter.length();
			}//end if
			else//No delimeter for the token is found, so no more tokens are returned
			{
				// Moving tokenIndex to the end makes hasMoreTokens false from here on.
				tokenIndex = stringOfTokens.length();//one past the end of the string
			}
		}

		return nextToken;
	}

	public boolean hasMoreTokens()
	{
		// tokenIndex is the start of the last token found, not the read position.
		return stringOfTokens != null && stringOfTokens.length() > 0 && stringOfTokens.length()-1 > tokenIndex;
	}

	public int getTokenIndex()
	{
		return tokenIndex;
	}

	public static String[] split(String source, int itemLength)
	{
		int numSplits;
		if(source.length()<=itemLength)
			numSplits = 1;
		else
		{
			// Ceiling division: length 10 with itemLength 4 gives three pieces of 4, 4 and 2
			// characters. An empty source still yields one empty piece.
			numSplits = source.length()/itemLength;
			if (source.length()%itemLength != 0)
				numSplits++;
		}
		String[] splitStr = new String[numSplits];
		for (int i=0; i<numSplits; i++)
			splitStr[i] = source.substring(i*itemLength, Math.min(i*itemLength+itemLength, source.length()));

		return splitStr;
	}

	public static String[] split(String source, String splitter)
	{
		String[] retval = new String[2];
		// Only the first occurrence splits, so "a=b=c" with "=" gives "a" and "b=c".
		int splitterPos = source.indexOf(splitter);

		if(splitterPos == -1)      // no splitter found
		{
			retval[0] = source;
			retval[1] = "";
		}
		else
		{
			retval[0] = source.substring(0, splitterPos);
			if (splitterPos+splitter.length() >= source.length())
				retval[1] = "";
			else
				retval[1] = source.substring(splitterPos + splitter.length());
		}

		return retval;
	}

	public static String  replaceFirstOccurence( String source, String replaceWhat, String replaceWith )
	{
		int indexOfReplaceWhat  = source.indexOf( replaceWhat );
		if( indexOfReplaceWhat == -1 )
			return source;

		StringBuffer buffer = new StringBuffer( source );
		buffer.replace( indexOfReplaceWhat, indexOfReplaceWhat + replaceWhat.length(), replaceWith );
		return buffer.toString();
	}

	public static int replaceSubstringOccurences( StringBuffer sourceStr, String templateStr, String replacementStr )
	{
		int nextReplaceAtStartingIndex = 0;
		int numberOfReplacements = 0;

		// The length check stops an empty template, which indexOf would match at every position,
		// from looping forever.
		while( templateStr.length() > 0 && (nextReplaceAtStartingIndex = sourceStr.indexOf( templateStr, nextReplaceAtStartingIndex )) != -1 )
		{
			sourceStr.replace( nextReplaceAtStartingIndex, nextReplaceAtStartingIndex + templateStr.length(), replacementStr );
			// Skipping past the inserted text keeps a replacement that contains the template from
			// being matched again. Replacing "a" with "aa" in "aa" gives "aaaa" and returns 2.
			nextReplaceAtStartingIndex += replacementStr.length();
			numberOfReplacements++;
		}

		return numberOfReplacements;
	}

	public static void test()
	{
		CJStringTokenizer cjst1;
		String token;

		cjst1= new CJStringTokenizer("fffafsd#(XXX)#fffafsd#(BBB)#fffafsd#(CCC)#fffafsd#(DDD)#fffafsd#(EEE)#fffafsd#(FFF)#","#(");

		System.out.println("Test2:(#");
		while (cjst1.hasMoreTokens() )
		{
			//Have to force cjst1 to read next part of string, so we can confirm if the attribute code is
			//followed by correct attribute
			cjst1.nextToken("#(");
			// Skips to "#(" and then reads up to ")#", printing XXX, BBB and so on.
			token = cjst1.nextToken(")#");
			if( token.length() > 0 )
			System.out.println("token = " + token + " at position " + cjst1.getTokenIndex() );
		}

	}

	//Private Data Members
	private String stringOfTokens = null;
	private String currentTokenDelimeter = null;
	private int nextTokenIndex = 0;
	private int tokenIndex = 0;


}
