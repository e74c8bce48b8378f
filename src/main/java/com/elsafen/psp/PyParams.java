/*
 * Presents request parameters as a read-only Python mapping. Names are captured once at
 * construction, while values are fetched from the request on each lookup. Keys match
 * case-insensitively to the first captured name. items, values and __repr__ pair names with
 * valueVector by position.
 */
package com.elsafen.psp;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletRequest;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyTuple;

public class PyParams extends PyObject {
  Vector m_paramNames;
  ServletRequest m_req;

  PyParams(ServletRequest req) {
    m_paramNames = new Vector( );
    m_req = req;
    // Order follows the container's enumeration and is fixed for this object's lifetime.
    for (Enumeration e = m_req.getParameterNames( );
      e.hasMoreElements( ); )
      m_paramNames.addElement( new PyString( (String)e.nextElement( ) ) );
  }

  /**
   * A missing key returns the default; the one-argument form uses Py.None.
   */
  public PyObject get( PyObject key, PyObject defaultObj ) {
    PyObject result = __finditem__( key );
    if (result == null)
      return defaultObj;
    return result;
  }

  public PyObject get( PyObject key ) {
    return get( key, Py.None );
  }

  public boolean __nonzero__( ) throws PyException {
    if (m_paramNames.size( ) == 0)
      return false;
    return true;
  }

  public PyString __repr__( ) throws PyException {
    Enumeration nameEnum = m_paramNames.elements( );
    Enumeration valEnum = valueVector( ).elements( );
    int lim = m_paramNames.size( ) ;
    StringBuffer buf = new StringBuffer( "{" );
    for (int n = 0; n < lim; n++) {
      buf.append( ((PyObject)nameEnum.nextElement( )).__repr__( ).toString( ) );
      buf.append( ": " );
      buf.append( ((PyObject)valEnum.nextElement( )).__repr__( ).toString( ) );
      if (n < lim - 1)
        buf.append( ", " );
    }
    buf.append( "}" );
    return new PyString( buf.toString( ) );
  }

  public int __len__( ) {
    return m_paramNames.size( );
  }

  public PyObject __finditem__( PyObject key ) {
    // A key that is not a PyString fails the cast with a ClassCastException.
    int idx = findItem( (PyString)key );
    if (idx != -1) {
      String[] vs = m_req.getParameterValues( m_paramNames.elementAt( idx ).toString( ) );
      // Example: ?a=1 gives "1", while ?a=1&a=2 gives the converted two-element array. An empty
      // array is treated as missing.
      if (vs.length == 1)
         return Py.java2py( vs[ 0 ] );
      else if (vs.length > 1)
         return Py.java2py( vs );
    }
    return null;
  }

  public boolean has_key( PyObject key ) {
    if (findItem( (PyString)key ) == -1)
       return false;
    return true;
  }

  public PyList items( ) {
    Enumeration keys = m_paramNames.elements( );
    Enumeration vals = valueVector( ).elements( );
    int l = m_paramNames.size( );
    Vector v = new Vector( l );
    for (int n = 0; n < l; n++) {
      v.addElement( new PyTuple( new PyObject[] { (PyObject)keys.nextElement( ),
        (PyObject)vals.nextElement( ) } ) );
    }
    return new PyList( v );
  }

  public PyList keys( ) {
    return new PyList( m_paramNames );
  }

  public PyList values( ) {
    return new PyList( valueVector( ) );
  }

  /**
   * One lookup per captured name, in the same order, which keeps positional pairing with
   * m_paramNames valid.
   */
  Vector valueVector( ) {
    Vector v = new Vector( );
    for (Enumeration e = m_paramNames.elements( );
      e.hasMoreElements( );)
      v.addElement( __finditem__( (PyObject)e.nextElement( ) ) );
    return v;
  }

  int findItem( PyString key ) {
    // Example: key "ID" matches a parameter named "id". If both "id" and "Id" were sent, both keys
    // resolve to whichever comes first.
    String s = key.toString( ).toLowerCase( );
    for (int n = 0; n < m_paramNames.size( ); n++)
      if (m_paramNames.elementAt( n ).toString( ).toLowerCase( ).equals( s ))
        return n;
    return -1;
  }
}
