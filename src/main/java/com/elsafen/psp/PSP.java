/*
 * Holds process-wide engine state: one shared Jython interpreter, the code-generator object, and a
 * synchronized map from directory paths to application contexts. Several directory keys can point
 * at the same context, so getApps removes duplicates before callers iterate. findRoot runs once at
 * class load to locate the install directory. makeCookies and getAppStats turn Java data into
 * Python dictionaries for scripts.
 */
package com.elsafen.psp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyLong;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.util.PythonInterpreter;

public class PSP {
  /**
   * Its locals are the base namespace that each new PSPAppContext copies when
   * PSPServlet.loadApplication creates it.
   */
  static PythonInterpreter interp = new PythonInterpreter( );
  /**
   * Stays null until PSPServlet's static initializer builds it; loadPythonServerPage calls its
   * generate method.
   */
  static PyObject codeGenerator = null;
  static Hashtable apps = new Hashtable( );
  /**
   * Computed during class initialization and may be null when PSP.jar is not on the class path.
   */
  static String pspRoot = findRoot( );

  static final String GLOBAL_SCRIPT = "global.psa";

  public static String findRoot( ) {
    // This method should return the directory where
    // the code generator lives.  We will find this by looking
    // for PSP.jar in the CLASSPATH.
    String p = System.getProperty( "java.class.path" );
    if (p == null) return null;
    int pspJar = p.toLowerCase( ).indexOf( "psp.jar" );
    if (pspJar == -1) return null;
    // Example: class path "/a/x.jar:/opt/psp/PSP.jar" yields "/opt/psp/", with the trailing
    // separator kept. If PSP.jar is the first entry, lastIndexOf gives -1, so the substring starts
    // at 0.
    int pathStart = p.lastIndexOf( java.io.File.pathSeparator, pspJar );
    return p.substring( pathStart + 1, pspJar );
  }

  static public synchronized void addApp(String path, PSPAppContext app) {
    apps.put(path, app);
  }

  static public synchronized PSPAppContext getApp(String path) {
    return (PSPAppContext)apps.get(path);
  }

  /**
   * Each loaded app once, however many folders map to it.
   */
  static public synchronized Vector getApps( ) {
    Vector result = new Vector( );
    for (Enumeration e = apps.elements( ); e.hasMoreElements( ); ) {
      Object app = e.nextElement( );
      if (!result.contains( app ))
        result.addElement( app );
    }
    return result;
  }

  public static synchronized void clearCache(boolean sessionsToo) {
    // Replacing the map drops every context, so the next request misses in getApplication and
    // builds a fresh context that reruns the global script.
    apps = new Hashtable( );
    System.gc();
  }

  public static synchronized PyDictionary getAppStats() {
	  Hashtable result = new Hashtable(apps.size());
	  Enumeration e = apps.elements(); 
	  while(e.hasMoreElements()) {
		  PSPAppContext app = (PSPAppContext)e.nextElement();
		  // Per app, maps each cached script path to the page-file timestamp stored in g_dates,
		  // keyed by app name. An app stored under several paths is visited once per path but
		  // overwrites the same name key.
		  Hashtable stats = new Hashtable(app.g_scripts.size());
		  Enumeration k = app.g_dates.keys();
		  while(k.hasMoreElements()) {
			  String key = (String)k.nextElement();
			  stats.put(new PyString(key), new PyLong((Long)app.g_dates.get(key)));
		  }
		  result.put(Py.java2py(app.g_appName), new PyDictionary(stats));
	  }
	  return new PyDictionary(result);
  }  
  
  
  public static PyDictionary makeCookies(javax.servlet.http.Cookie[] cookies) {
    // A request without cookies yields an empty dictionary rather than None.
    if (cookies == null)
      return new PyDictionary( );
    Hashtable result = new Hashtable( cookies.length );
    for (int i = 0; i < cookies.length; i++) {
      javax.servlet.http.Cookie c = cookies[i];
      // Cookies sharing a name collapse to the last one in the array.
      result.put( Py.java2py( c.getName( ) ), Py.java2py( c ) );
    }
    return new PyDictionary( result );
  }
}
