package com.elsafen.psp;

class Version
{
	public final static int major = 1;
	public final static int minor = 0;
	public final static int build = 2;

	public static String getVersion()
	{
		// Joins major, minor and build with dots, giving "1.0.2".
		StringBuffer version = new StringBuffer();
		version.append( Version.major );
		version.append( "." );
		version.append( Version.minor );
		version.append( "." );
		version.append( Version.build );
		return version.toString();
	}
  
	public static String getCopyright()
	{ return "Copyright (c) 1999 Example Software Corp. All rights reserved.";
	}
}
