/*
 * Exposes the HTTP session to scripts as a Python mapping. Each operation goes straight to the
 * session using the key's string form, so nothing is cached here and changes made elsewhere in the
 * same session show up at once. Values are stored as the Python objects given and passed through
 * Py.java2py when read.
 */
package com.elsafen.psp;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyTuple;

public class PySession extends PyObject
{
	// ========================================================================
	// Fields
	HttpSession	m_ses;

	// ========================================================================
	// Class Implementation

	PySession( HttpSession ses )
	{
		m_ses = ses;
	}
  
	public PyObject get(PyObject key, PyObject defaultValue)
	{
		// An absent attribute yields defaultValue rather than raising.
		PyObject got_item = __finditem__( key );
		if ( got_item == null )
		{
			return defaultValue;
		}
		return got_item;
	}

	public PyObject get(PyObject key)
	{
		return get( key,Py.None );
	}
  
	public boolean __nonzero__() throws PyException
	{
		// False when the session holds no attributes.
		if ( m_ses.getValueNames().length == 0 )
		{
			return false;
		}
		return true;
	}
  
	public PyString __repr__() throws PyException
	{
		String[] keys = m_ses.getValueNames();
		Enumeration vals = valueVector().elements();
		int rep_size = keys.length;
		StringBuffer repString = new StringBuffer("{");
		for ( int count = 0 ; count < rep_size; count++ )
		{
			// Names appear without quotes while values use their Python repr, e.g. {name: 'x'}.
			repString.append(keys[count]);
			repString.append(": ");
			repString.append(((PyObject)vals.nextElement()).__repr__().toString());
			if ( count < rep_size-1 )
			{
				repString.append(", ");
			}
		}
		repString.append("}");
		return new PyString(repString.toString());
	}
  
	public int __len__()
	{
		return m_ses.getValueNames().length;
	}

	public void __setitem__(PyObject key, PyObject val)
	{
		// The key's string form is the attribute name, so 1 and "1" refer to the same entry.
		m_ses.putValue( key.toString(), val );
	}

	public void __delitem__(PyObject key) throws PyException
	{
		m_ses.removeValue( key.toString() );
	}
  
	public PyObject __finditem__(PyObject key)
	{
		// null marks an absent attribute, which get turns into its default.
		Object retVal = m_ses.getValue( key.toString() );
		if ( retVal == null )
		{
			return null;
		}
		return Py.java2py(retVal);
	}
  
	public boolean has_key(PyObject key)
	{
		Object retVal = m_ses.getValue( key.toString() );
		if ( retVal == null )
		{
			return false;
		}
		return true;
	}
  
	public PyList items()
	{
		String[] keys = m_ses.getValueNames();
		int size = keys.length;
		Vector v = new Vector( size );
		for ( int count = 0; count < size; count++ )
		{
			// Reads each attribute directly from the session rather than through __finditem__.
			v.addElement( new PyTuple(new PyObject[] { Py.java2py(keys[count]), Py.java2py(m_ses.getValue(keys[count])) } ));
		}
		return new PyList(v);
	}
  
	public PyList keys()
	{
		String[] keys = m_ses.getValueNames();
		int size = keys.length;
		Vector v = new Vector( size );
		for ( int count = 0; count < size; count++ )
		{
			v.addElement( Py.java2py(keys[count]));
		}
		return new PyList(v);
	}
  	  
	public PyList values()
	{
		return new PyList( valueVector() );
	}
  
	Vector valueVector()
	{
		String[] keys = m_ses.getValueNames();
		int size = keys.length;
		Vector v = new Vector();
		for ( int count = 0; count < size; count++ )
		{
			// Each name is wrapped as a Python string for the lookup, which turns it back into the
			// same string.
			v.addElement( this.__finditem__( Py.java2py(keys[count]) ) );
		}
		return v;
	}
}
