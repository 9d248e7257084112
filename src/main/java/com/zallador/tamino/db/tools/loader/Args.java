package com.zallador.tamino.db.tools.loader;

public class Args 
{
private String[] theArgs;
	public Args(String args[])
	{
		theArgs = args;
	}
	/**
	* creates a List with all positions where a tag is found in the args-Array.
	* Empty List if tag is not found
	**/
	private int[] locations(String sTag)
	{
		int anz=0;
		int i;
		for (i=0;i<theArgs.length;i++)
			if (theArgs[i].equals(sTag))
				anz++;
		int[] loc = new int[anz];
		if (anz==0)
			return loc;
		anz = 0;
		for (i=0;i<theArgs.length;i++)
			if (theArgs[i].equals(sTag))
				loc[anz++] = i;	
		return loc;
	}	
	/**
	* returns true if requested tag is found in list with amount ==howOften
	**/
		public boolean contains(String sTag, int howOften)
	{
		int[] locl = locations(sTag);
		return (locl.length==howOften);
	}
	/**
	* returns parameter of a specified tag.
	* defaultValue if tag or parameter is not found
	* @param int nr - specifies which appearence (1...n) of a tag to get
	* the parameter from.
	**/
	public String get(String sTag, int nr, String defaultValue)
	{
		int i;
		int[] loc = locations(sTag);
		if (nr > loc.length)
			return defaultValue;
		i = loc[nr-1]+1;
		if (i < theArgs.length)
			return theArgs[i];
		return defaultValue;
	}
		public String getUntagged (String defaultValue)
	{
		int i = 0;
		boolean lastWasTag = false;
		while (i< theArgs.length)
			if (theArgs[i++].startsWith("-"))
				lastWasTag = true;
			else
				if (!lastWasTag)
					return theArgs[i-1];
				else
					lastWasTag = false;
		return defaultValue;
	}
}
