/*
 * Python-facing request wrapper whose Server, Cookies and Params values are built on first access
 * and then reused for this wrapper's lifetime. ExecContext creates one wrapper per page execution.
 * Cookie builds new cookie objects, and getBinarystream exposes the raw request body as a Python
 * file.
 */
package com.elsafen.psp;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyFile;
import org.python.core.PyObject;

public class PyRequest extends PyObject {
  HttpServletRequest m_req;
  PyParams m_pyParams;
  PyServerVariables m_pyServerVars;
  PyDictionary m_Cookies;

  public PyRequest(HttpServletRequest req) {
    m_req = req;
  }

  // Properties

  public PyServerVariables getServer( ) {
   if (m_pyServerVars == null)
     m_pyServerVars = new PyServerVariables( m_req );
   return m_pyServerVars;
  }

  public PyDictionary getCookies( ) {
    if (m_Cookies == null)
      m_Cookies = PSP.makeCookies( m_req.getCookies( ) );
    return m_Cookies;
  }

  public PyParams getParams( ) {
    if (m_pyParams == null)
      m_pyParams = new PyParams( m_req );
    return m_pyParams;
  }

  // Methods

  public PyObject Cookie(String name, String value) {
    return Py.java2py( new Cookie( name, value ) );
  }

  public PyObject Cookie(String name) {
    // A cookie created with only a name gets an empty value.
    return Py.java2py( new Cookie( name, "" ) );
  }

  public PyFile getBinarystream( ) throws IOException {
    // "http_request" is the file name the Python file object reports.
    return new PyFile( m_req.getInputStream( ), "http_request" );
  }
}
