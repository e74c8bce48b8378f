/*
 * Presents the request headers to scripts as a read-only Python mapping. The constructor records
 * the header names once as Python strings; each lookup then searches that list and reads the value
 * from the request. valueVector yields values in the same order as the names, which lets __repr__
 * and items walk the two in step.
 */
package com.elsafen.psp;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyTuple;

public class PyServerVariables extends PyObject
{
	// ========================================================================
	// Fields
	Vector	m_headerNames = new Vector();
	HttpServletRequest	m_req;
  
	// ========================================================================
	// Class Implementation
  
	PyServerVariables( HttpServletRequest req )
	{
		m_req = req;
		for (Enumeration e = m_req.getHeaderNames() ; e.hasMoreElements() ;)
		{
			String name = (String)e.nextElement();
			m_headerNames.addElement( new PyString(name) );
		}
	}
  
	public PyObject get(PyObject key,PyObject defaultValue)
	{
		// A missing name yields defaultValue instead of raising.
		PyObject got_item = __finditem__( key );
		if ( got_item == null )
		{
			return defaultValue;
		}
		return got_item;
	}

	public PyObject get(PyObject key)
	{
		// A missing name gives None.
		return get( key,Py.None );
	}
  
	public boolean __nonzero__() throws PyException
	{
		// False only when the request carried no headers.
		if ( m_headerNames.size() == 0 )
		{
			return false;
		}
		return true;
	}
  
	public PyString __repr__() throws PyException
	{
		Enumeration keys = m_headerNames.elements();
		// valueVector is built in the order of m_headerNames, so the n-th value belongs to the
		// n-th name.
		Enumeration vals = valueVector().elements();
		int rep_size = m_headerNames.size();
		StringBuffer repString = new StringBuffer("{");
		for ( int count = 0 ; count < rep_size; count++ )
		{
			repString.append(((PyObject)keys.nextElement()).__repr__().toString() );
			repString.append(": ");
			repString.append(((PyObject)vals.nextElement()).__repr__().toString() );
			if ( count<rep_size-1 )
			{
				repString.append(", ");
			}
		}
		repString.append("}");
		return new PyString(repString.toString());
	}
  
	public int __len__()
	{
		return m_headerNames.size();
	}

	public PyObject __finditem__(PyObject key)
	{
		// The key must be a PyString; the match is exact and case-sensitive against the names as
		// the container reported them, e.g. "host" does not find "Host".
		int index = findItem((PyString) key );
		if ( index != -1 )
		{
			// getHeader returns the first value when a header appears more than once.
			return Py.java2py(m_req.getHeader(m_headerNames.elementAt(index).toString()));
		}
		else
		{
			return null;
		}
	}
  
	public boolean has_key(PyObject key)
	{
		int index = findItem((PyString) key );
		if ( index != -1 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
  
	public PyList items()
	{
		Enumeration keys = m_headerNames.elements();
		Enumeration vals = valueVector().elements();
		int size = m_headerNames.size();
		Vector	v = new Vector(size);
		for ( int count = 0 ; count < size; count++ )
		{
			// Each entry is a (name, value) tuple, as dict.items() gives.
			v.addElement( new PyTuple(new PyObject[] { (PyObject)keys.nextElement(),(PyObject)vals.nextElement() } ));
		}
		return new PyList(v);
	}
  
	public PyList keys()
	{
		return new PyList(m_headerNames);
	}
  
	public PyList values()
	{
		return new PyList(valueVector());
	}

	Vector valueVector()
	{
		Vector resultVector = new Vector();
		for (Enumeration e = m_headerNames.elements() ; e.hasMoreElements() ;)
		{
			PyObject name = (PyObject) e.nextElement();
			resultVector.addElement( this.__finditem__(  name ) );
		}
		return resultVector;
	}
  
	//
	// Utils
	// Return -1 on not found
	//
  
	int findItem( PyString var )
	{
		// Linear scan returning the first index whose name equals var.
		for ( int j = 0; j < m_headerNames.size(); j++ )
		{
			if ( m_headerNames.elementAt(j).equals( var ) )
			{
				return j; 
			} 
		}
		return -1;
	}
}
