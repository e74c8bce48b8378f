/*
 * Wraps a servlet response as a Python object for page scripts. Content type, charset, expiry,
 * status and cookies are kept in fields and only applied to the servlet response by writeHeaders,
 * which write, binaryWrite and flush call on first use. Text goes straight to the output stream
 * or, when buffering is on, into a list of strings that flush prints line by line. URLs given to
 * encodeUrl and redirect are first percent-escaped by TranslateForHTTP.
 */
package com.elsafen.psp;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.python.core.Py;
import org.python.core.PyClass;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyInteger;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.python.core.PyTuple;

public class PyResponse extends PyObject
{
	// ========================================================================
	// Constants and Statics

	public static PyObject ResponseError = new PyClass( "ResponseError", new PyTuple( new PyObject[] { Py.Exception } ), new PyStringMap() );

	/**
	 * Builds an exception of the ResponseError class carrying msg; callers throw the result.
	 */
	public static PyException ResponseError( String msg )
	{
		return new PyException( ResponseError, msg );
	}
	
	// ========================================================================
	// Fields

	HttpServletResponse	m_res;
	/**
	 * Starts as the servlet's stream and is replaced by a stream that discards everything once an
	 * error status has been sent.
	 */
	ServletOutputStream	m_out;
	/**
	 * Once true, changes to the header fields no longer reach the servlet response.
	 */
	boolean					m_headersWritten = false;
	PyDictionary			m_Cookies;
	String			 		m_charSet;
	String					m_contentType = "text/html";
	/**
	 * Minutes from now for the Expires header; the default 0 gives the current time, and a
	 * negative value gives a time in the past.
	 */
	int						m_expires;
	/**
	 * When non-empty, used verbatim as Expires in place of m_expires.
	 */
	String					m_expiresAbsolute = "";
	int						m_statusCode = 200;
	String					m_statusDescription = "Success";
	boolean					m_buffered = false;
	/**
	 * Lines held while buffering; null until the first buffered write and again after each flush.
	 */
	Vector					m_buffer;
	
	// ========================================================================
	// PyResponse Class Implementation

	public PyResponse( HttpServletResponse resp )
	{
		m_res = resp;
		try
		{
			m_out=m_res.getOutputStream();
		}
		catch ( Exception e )
		{

		}
	}
  
	// Methods
  
	public PyObject encodeUrl( String url )
	{
		// Escaping comes before the container's encoding, e.g. "a b" becomes "a%20b" before any
		// session ID is added.
		return Py.java2py( m_res.encodeUrl( TranslateForHTTP( url ) ) );
	}
  
	public PyDictionary getCookies()
	{
		if ( m_Cookies == null )
		{
			// Created on the first call, and the same dictionary is returned afterwards, so
			// scripts add cookies to it and writeCookies sends them with the headers.
			m_Cookies = PSP.makeCookies( null );
		}
		return m_Cookies;
	}
  
	public void redirect( String url ) throws java.io.IOException
	{
		// Convert any invalid chars to %nn escapes
		m_res.sendRedirect( m_res.encodeRedirectUrl( TranslateForHTTP( url ) ) );
		// Raising Python's SystemExit unwinds the calling script so none of its code runs after
		// the redirect.
		throw new PyException( Py.SystemExit, "redirect" );
	}
  
	public void clear( )
	{
		if ( m_buffered )
		{
			if ( null != m_buffer )
			{
				// Replacing the list discards text written since the last flush; a null list means
				// there is nothing to clear.
				m_buffer = new Vector();
			}
		}
		else
		{
			throw ResponseError("Output not buffered.");
		}
	}
  
	public void addHeader(String name,String value)
	{
		m_res.addHeader(name,value);
	}
  
	public void flush( ) throws java.io.IOException
	{
		// Headers go out before any body text, even when nothing has been written.
		if ( !m_headersWritten )
		{
			writeHeaders();
		}
		if ( null != m_buffer )
		{
			String s;
			for ( Enumeration e = m_buffer.elements() ; e.hasMoreElements() ;)
			{
				s = (String) e.nextElement();
				// println adds a line separator after each buffered piece, the same as write does
				// in unbuffered mode.
				m_out.println( s );
			}
			// Reset so later buffered writes start a fresh list.
			m_buffer = null;
		}
		m_out.flush();
	}
	
	void writeHeaders() throws java.io.IOException
	{
		// Repeated calls do nothing; only the first applies cookies, content type, Expires and
		// status.
		if ( !m_headersWritten )
		{
			writeCookies();
			if ( m_charSet != null )
			{
				// e.g. "text/html" with charset "UTF-8" gives "text/html; charset=UTF-8".
				m_res.setContentType ( new StringBuffer( m_contentType ).append("; charset=").append( m_charSet ).toString() );
			}
			else
			{
				m_res.setContentType( m_contentType );
			}
			if ( m_expiresAbsolute.length() > 0 )
			{
				m_res.setHeader("Expires",m_expiresAbsolute);
			}
			else
			{
				m_res.setHeader("Expires",MinutesToGMT(m_expires));
			}

			// Codes 400 to 599 use sendError, which commits the response, so all headers above
			// must be set first. The container's error page is the body: what the page writes or
			// flushes after it is dropped.
			if ( m_statusCode >= 400 && m_statusCode <= 599 )
			{
				m_res.sendError(m_statusCode,m_statusDescription);
				m_out = new ServletOutputStream()
				{
					public void write( int b ) {}
					public void print( String s ) {}
					public boolean isReady() { return true; }
					public void setWriteListener( WriteListener l ) {}
				};
			}
			else
			{
				// Any code outside 400 to 599, e.g. 200 or 302, only sets the status and lets the
				// page write its own body.
				m_res.setStatus(m_statusCode,m_statusDescription);
			}
		
		}
		m_headersWritten =true;
	}
		
	String MinutesToGMT( int minutes )
	{
		// Local clock plus the given minutes, then formatted in GMT; e.g. 30 gives a time half an
		// hour from now.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE,minutes);
		return c.getTime().toGMTString();
	}
	
	void writeCookies()
	{
		if (m_Cookies != null )
		{
			// Each value must convert to a servlet Cookie, as the objects made by the Cookie
			// methods do; the dictionary keys are not used here.
			PyList list = m_Cookies.values();
			PyObject obj;
			for (int i = 0; i < list.__len__(); i++)
			{
				obj = list.__finditem__(i);
				m_res.addCookie((Cookie)obj.__tojava__(Cookie.class));
			}
		}
	}
  
	public void write(String s) throws java.io.IOException
	{
		if ( !m_headersWritten )
		{
			// The first write commits content type, status and cookies, so setting them after any
			// write has no effect.
			writeHeaders();
		}
		if ( m_buffered )
		{
			// Buffered text stays in memory until flush, although the headers have already been
			// written.
			if ( m_buffer == null )
			{
				m_buffer = new Vector();
			}
			m_buffer.addElement( s );
		}
		else
		{
			m_out.println( s );
		}
	}
  
	public void binaryWrite(String s ) throws java.io.IOException
	{
		if ( !m_headersWritten )
		{
			writeHeaders();
		}
		// getBytes uses the platform default charset, and these bytes skip the buffer, so they
		// reach the stream ahead of any text still buffered.
		m_out.write(s.getBytes());
	}
  
	public PyObject Cookie(String key,String val)
	{
		// The cookie reaches the response through writeCookies only when it is stored in the
		// dictionary from getCookies.
		return Py.java2py( new Cookie( key,val ) );
	}
  
	public PyObject Cookie(String key)
	{
		// Same as the two-argument form with an empty value.
		return Py.java2py( new Cookie( key,"" ) );
	}
  
	// Properties
  
	public boolean getBuffer()
	{
		return m_buffered;
	}
  
	public void setBuffer(boolean buffer)
	{
		// Turning buffering on after unbuffered writes buffers only the text written later; clear
		// raises ResponseError while this is false.
		m_buffered = buffer;
	}

	public String getContenttype()
	{
		return m_contentType;
	}

	public void setContenttype(String type)
	{
		// Takes effect only if set before headers are written by the first write or flush.
		m_contentType = type;
	}

	public String getCharset()
	{
		return m_charSet;
	}

	public void setCharset(String cs)
	{
		m_charSet = cs;
	}

	public int getExpires()
	{
		return m_expires;
	}

	public void setExpires(int minutes)
	{
		m_expires = minutes;
	}
  
	public PyTuple getStatus()
	{
		// Returned as a (code, description) tuple, by default (200, "Success").
		PyObject[] s = {new PyInteger(m_statusCode),Py.java2py(m_statusDescription)};
		return new PyTuple(s);
	}

	public void setStatus(PyTuple pstatus)  throws java.io.IOException
	{
		// Expects a tuple such as (404, "Not Found"): item 0 is converted to an int and item 1 to
		// its string; like the other header fields it only counts before the first write or flush.
		m_statusCode = pstatus.__finditem__(0).__int__().getValue();
		m_statusDescription = pstatus.__finditem__(1).toString();
	}

	//
	// Utils
	//

	private String TranslateForHTTP( String toEncode )
	{
		char aChar;
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < toEncode.length(); i++)
		{
			aChar = toEncode.charAt(i);
			// Integer.toString gives lowercase hex, so a newline becomes "%0a" while the fixed
			// escapes below are uppercase.
			if ( ( aChar >= 0 ) && ( aChar <= 0x001F ) )
			{
				// Control chars, always as two hex digits
				result.append( new StringBuffer( aChar < 0x10 ? "%0" : "%" ).append( Integer.toString( aChar, 16 ) ).toString() );
			}
			else 
			{
				// Only the characters listed are escaped; anything else, including '%', '#', '?'
				// and every character above 0x7F, passes through unchanged.
				switch (aChar)
				{
					case ' ':
						result.append("%20");
						break;
					case '\"':
						result.append("%22");
						break;
					case '<':
						result.append("%3C");
						break;
					case '>':
						result.append("%3E");
						break;
					case '[':
						result.append("%5B");
						break;
					case '\\':
						result.append("%5C");
						break;
					case ']':
						result.append("%5D");
						break;
					case '^':
						result.append("%5E");
						break;
					case '`':
						result.append("%60");
						break;
					case '{':
						result.append("%7B");
						break;
					case '|':
						result.append("%7C");
						break;
					case '}':
						result.append("%7D");
						break;
					case '~':
						result.append("%7E");
						break;
					case 0x007f:
						result.append("%7F");
						break;
					// Anything else, just pass through...
					default:
						result.append( aChar );
						break;
				}
			}
	    }
	    return result.toString();
	}
}
