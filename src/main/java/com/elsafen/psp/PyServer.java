/*
 * Server helpers for page scripts, each instance pairing one request with its application context.
 * Cache reset and statistics are handed to static PSP methods, while the encoding helpers are
 * plain string functions that keep no state.
 */
package com.elsafen.psp;

import javax.servlet.http.HttpServletRequest;

import org.python.core.Py;
import org.python.core.PyClass;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.python.core.PyTuple;

public class PyServer extends PyObject
{
	// ========================================================================
	// Constants and Statics
	public static PyObject ServerError = new PyClass( "ServerError", new PyTuple( new PyObject[] { Py.Exception } ), new PyStringMap() );

	public static PyException ServerError( String msg ) 
	{
		return new PyException( ServerError, msg );
	}

	// ========================================================================
	// Fields
	HttpServletRequest	m_req;
	/**
	 * Supplies the name returned by appName.
	 */
	PSPAppContext			m_app;
  
	// ========================================================================
	// Class Implementation
  
	public PyServer( HttpServletRequest req, PSPAppContext app )
	{
		m_app = app;
		m_req = req;
	}
  
	public void reset()
	{
		// Delegates to the static PSP.clearCache, so the call does not depend on this instance's
		// request.
		PSP.clearCache(true);
	}
  	  
	public PyDictionary appStats()
	{
		return PSP.getAppStats();
	}
  
	public String appName()
	{
		return m_app.g_appName;
	}
  
	/**
	 * Returns null for null input; otherwise replaces the five HTML-special characters, e.g. "a<b"
	 * gives "a&lt;b" and "&amp;" gives "&amp;amp;".
	 */
	public String HTMLEncode( String str )
	{
		if ( str == null )
		{
			return null;
		}
		// Sized to the input; the buffer grows when entities make the result longer.
		StringBuffer result = new StringBuffer( str.length() );
		for ( int i = 0; i < str.length(); i++ )
		{
			char c = str.charAt( i );
			switch ( c )
			{
				case '&':
					result.append( "&amp;" );
					break;
				case '<':
					result.append( "&lt;" );
					break;
				case '>':
					result.append( "&gt;" );
					break;
				case '\"':
					result.append( "&quot;" );
					break;
				case '\'':
					result.append( "&#39;" );
					break;
				default:
					result.append( c );
					break;
			}
		}
		return result.toString();
	}
  
	public String MapPath( String virtualPath )
	{
		// Resolved through the request; the servlet API returns null when the path cannot be
		// mapped to a file system location.
		return m_req.getRealPath( virtualPath );
	}
  
	public String URLEncode( String str ) throws java.io.UnsupportedEncodingException
	{
		// Form encoding in UTF-8: a space becomes "+" rather than the "%20" from PyResponse's
		// escaping, e.g. "a b&c" gives "a+b%26c".
		return java.net.URLEncoder.encode( str, "UTF-8" );
	}
}
