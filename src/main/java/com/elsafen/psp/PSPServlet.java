/*
 * Servlet entry point that is also registered for session events. The static initializer prepares
 * the shared interpreter: it imports sys, puts the install root first on sys.path, imports the cg
 * module and builds the code generator with a cache directory under the root. Any failure there
 * stops the class from loading. Each request maps its servlet path to a directory, finds or
 * creates that directory's app context, and hands the page to processPage. destroy and
 * sessionDestroyed pass end hooks to each distinct app.
 */
package com.elsafen.psp;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.python.core.imp;

public class PSPServlet extends HttpServlet implements HttpSessionListener {
  Trace tr = new Trace( "PSPServlet.log" );
  PyObject m_cgEngine;

  static {
  	Trace t = new Trace("PSPServlet.log");
  	try {
	    t.setID("STARTUP");
	    t.WriteMessage(new StringBuffer("Python Server Pages ").append(Version.getVersion()).toString());
	    t.WriteMessage(Version.getCopyright());
	    t.WriteMessage("Initializing subsystems...");
	
	    PSP.interp.exec("import sys");
	    t.WriteMessage("System services available.");
	    t.WriteMessage(new StringBuffer("JPython ").append(PSP.interp.eval("sys.version").toString()).toString());
	
	    t.WriteMessage(new StringBuffer("Modifying module search path: ").append(PSP.pspRoot).toString());
	    PSP.interp.set("PSPSearchPath", Py.java2py(PSP.pspRoot));
	    // Prepending the root lets imp.load("cg") find the generator module in the install
	    // directory.
	    PSP.interp.exec("sys.path = [PSPSearchPath] + sys.path");
	
	    t.WriteMessage("Loading code generator.");
	    PyObject cg = imp.load("cg");
	    PyObject ver = cg.__getattr__("Version");
	    t.WriteMessage(new StringBuffer("Python Code Generator ").append(ver.toString()).toString());
	
	    // Appends "cache" directly, relying on findRoot's result ending with a separator.
	    String cachePath = new StringBuffer(String.valueOf(PSP.pspRoot)).append("cache").toString();
	    t.WriteMessage(new StringBuffer("Cache directory: ").append(cachePath).toString());
	    PSP.codeGenerator = cg.__getattr__("cgEngine").__call__(Py.java2py(cachePath));
	
	    t.WriteMessage("Initialization complete.");
	    t.WriteMessage("Ready.");
	  }
  	catch(Exception e) {
  		t.WriteException(e, "Unable to initialize PSPServlet.");
  		// Rethrowing makes class initialization fail, so every later use of this servlet class
  		// fails too.
  		throw new ExceptionInInitializerError(e);
  	}
  }

  public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
    String uri = ((HttpServletRequest)req).getServletPath( );
    tr.setID( req.getRemoteHost( ) );
    tr.WriteMessage( new StringBuffer("REQ ").append(uri).toString() );
    // The servlet path, e.g. "/shop/cart.psp", serves both as the app lookup input and as the
    // script cache key.
    getApplication( (HttpServletRequest)req ).processPage(uri, (HttpServletRequest)req, (HttpServletResponse)res );
    tr.WriteMessage( "REQ Done" );
  }

  public void destroy( ) {
    // getApps returns each app once, so Application_OnEnd runs once per app.
    for (Enumeration e = PSP.getApps( ).elements( ); e.hasMoreElements( ); )
      ((PSPAppContext)e.nextElement( )).applicationEnd( );
  }

  public void sessionCreated(HttpSessionEvent se) {
  }

  /**
   * web.xml registers the servlet class as a session listener too. There is no request when a
   * session ends.
   */
  public void sessionDestroyed(HttpSessionEvent se) {
    // Every loaded app gets Session_OnEnd, not only the app that served the session.
    for (Enumeration e = PSP.getApps( ).elements( ); e.hasMoreElements( ); )
      ((PSPAppContext)e.nextElement( )).sessionEnd( null, null );
  }

  public String getServletInfo( ) {
    return "Python Server Pages Engine.";
  }

  /**
   * Synchronized so that two first requests for one directory cannot create two contexts.
   */
  synchronized PSPAppContext getApplication(HttpServletRequest req) {
    // Example: "/shop/cart.psp" gives "/shop" (or "\shop" with backslash separators). "/index.psp"
    // gives the root separator.
    String scriptPath = req.getServletPath( ).replace('/', File.separatorChar).replace('\\', File.separatorChar);
    String dirname = new File( scriptPath ).getParent( );
    PSPAppContext app;
    if ((app = PSP.getApp( dirname )) != null)
       return app;
    return loadApplication( dirname, req );
  }

  PSPAppContext loadApplication(String path, HttpServletRequest req) {
    File f = new File( path );
    String pat = path;
    // Walks up the tree: "/shop/admin" checks "/shop/admin", then "/shop", then the root, stopping
    // at the first directory holding global.psa. getParent of the root returns null and ends the
    // loop.
    while (pat != null) {
      f = new File( pat );
      File appF = new File(
        req.getRealPath( new StringBuffer( pat ).append( File.separatorChar ).append( PSP.GLOBAL_SCRIPT ).toString( ) ) );
      if (appF.exists( ))
        break;
      pat = f.getParent( );
    }
    // When no directory has a global script, the app is keyed by the root separator.
    if (pat == null)
       pat = String.valueOf( File.separatorChar );
    PSPAppContext app = PSP.getApp( pat );
    if (app == null) {
      app = new PSPAppContext( (PyStringMap)PSP.interp.getLocals( ), tr, pat );
      PSP.addApp( pat, app );
    }
    // Stores the alias so later requests from this subdirectory hit getApp directly.
    if (!pat.equals( path ))
      PSP.addApp( path, app ); // Cache subpaths under the parent app
    return app;
  }
}
