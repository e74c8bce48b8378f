/*
 * Appends timestamped, ID-tagged lines to a log file, opening and closing the file for each
 * message. A size limit checked before each message stops further writes once the file has reached
 * it, and trcUnlimited turns the check off. The error, warning and exception helpers format their
 * text and pass it through WriteMessage.
 */
package com.elsafen.psp;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

class Trace
{
	/**
	 * Passing this to setMaxFileSize disables the size check.
	 */
	public final static long 	trcUnlimited = -1;
	
	/**
	 * In bytes; messages are dropped once the existing file is at least this long.
	 */
	private long 					m_nMaxFileSize = 1000000;
	private String 					m_sFilename = "";
	/**
	 * Set when a message is dropped for size; nothing in this class clears it.
	 */
	private boolean 				m_bFileTooBig = false;
	private String 				m_sID	= "";
	private SimpleDateFormat m_sdf = new SimpleDateFormat( "yyyyMMdd HH:mm:ss.SS" );

	public Trace()
	{
	}

	public Trace( String sFilename )
	{
		OpenFile( sFilename );
	}

	public void setMaxFileSize( long nMaxFileSize )
	{
		m_nMaxFileSize = nMaxFileSize;
	}
  
	public long getMaxFileSize()
	{
		return m_nMaxFileSize;
	}
  
	public void setFilename( String sFilename )
	{
		m_sFilename = sFilename;
	}
  
	public String getFilename()
	{
		return m_sFilename;
	}
  
	public boolean FileLimitReached()
	{
		return m_bFileTooBig;
	}

	public void setID( String sID )
	{
		m_sID = sID;
	}

	public String getID()
	{
		return m_sID;
	}

	public void OpenFile( String sFilename )
	{
		setFilename( sFilename );
	}

	public void WriteMessage( String str )
	{
		// With no file name set, messages are ignored.
		if ( m_sFilename.length() == 0 )
			return;
      
		if ( m_nMaxFileSize != trcUnlimited )
		{
			File f = new File( m_sFilename );
			// Checked before writing, so the last accepted message can take the file past the
			// limit; e.g. at 999,990 of 1,000,000 bytes a long line is still appended.
			if ( f.exists() && f.length() >= m_nMaxFileSize )
			{
				m_bFileTooBig = true;
				return;
			}
		}
		try
		{
			// Append mode with autoflush; closing after each line releases the file between
			// messages.
			PrintWriter out = new PrintWriter( new FileWriter( m_sFilename, true ), true );
			// Each line reads: timestamp, then the ID in square brackets, then the text.
			out.println( new StringBuffer(m_sdf.format( new Date() )).append(" [").append( m_sID ).append("] ").append(str).toString() );
			out.close();
		}
		catch ( Exception e )
		{
			// Write failures go to standard error and are not rethrown.
			e.printStackTrace( System.err );
		}
	}

	// Writes the exception message and its stack trace, framed by marker lines.
	public void WriteException( Exception e, String msg )
	{
		WriteMessage( "**** RUNTIME ERROR ****" );
		WriteMessage( e.getMessage() );
		try
		{
			// The stack trace is appended directly, without WriteMessage's empty-name and size
			// checks; with an empty name the FileWriter fails and the trace goes to standard
			// error.
			PrintWriter out = new PrintWriter( new FileWriter( m_sFilename, true ), true );
			e.printStackTrace( out );
			out.close();
		}
		catch( Exception ex )
		{
			e.printStackTrace( System.err );
		} 
		WriteMessage( "**** END RUNTIME ERROR ****" );
	}
  
	public void WriteError( long nErr, String sObjectName, String sDescription )
	{
		// e.g. nErr 5, "Db", "timeout" gives "ERR (5) Db - timeout".
		WriteMessage( new StringBuffer("ERR (").append(Long.toString( nErr )).append(") ").append(sObjectName).append(" - ").append( sDescription ).toString() );
	}

	public void WriteWarning( long nWrn, String sObjectName, String sDescription )
	{
		// Same layout as WriteError with the WRN prefix.
		WriteMessage( new StringBuffer("WRN (").append( Long.toString( nWrn ) ).append(") ").append( sObjectName ).append(" - ").append( sDescription ).toString() );
	}
}
