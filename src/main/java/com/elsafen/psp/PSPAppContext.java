/*
 * Runs one application's Python code: a private copy of the shared interpreter namespace, caches
 * of compiled pages with their file timestamps, and the optional global script's start and end
 * hooks. processPage loads the global script once, then getPythonScript returns cached code or
 * regenerates it through the code generator and compile. exec runs that code in an ExecContext
 * whose locals are a fresh copy of the app dictionary plus Session, Request, Response and Server.
 * release then flushes the response.
 */
package com.elsafen.psp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyInteger;
import org.python.core.PyJavaInstance;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyStringMap;
import org.python.core.__builtin__;
import org.python.util.PythonInterpreter;

class PSPAppContext {
  static final String APP_START = "Application_OnStart";
  static final String APP_END = "Application_OnEnd";
  static final String SESSION_START = "Session_OnStart";
  static final String SESSION_END = "Session_OnEnd";

  final class ExecContext {
    /**
     * Copied at construction, so names a page assigns stay out of g_dict and out of other
     * requests.
     */
    public PyObject Locals = g_dict.copy( );
    HttpServletRequest m_req;
    HttpServletResponse m_res;
    PySession m_session;
    PSPAppContext m_app;

    /**
     * With no request, no Session or servlet objects are bound and __write__ is not defined.
     */
    public ExecContext( ) {
      this( null, null, null, false );
    }

    public ExecContext(HttpServletRequest req, HttpServletResponse res, PSPAppContext app) {
      this( req, res, app, true );
    }

    public ExecContext(HttpServletRequest req, HttpServletResponse res, PSPAppContext app, boolean callSessionStart) {
      m_req = req;
      m_res = res;
      m_app = app;
      if (m_req != null) {
        // getSession(true) creates the session if needed. Session_OnStart runs only when the
        // session is new, before the page code.
        m_session = new PySession( req.getSession( true ) );
        if (callSessionStart && m_session.m_ses.isNew( ))
          PSPAppContext.this.sessionStart( req, res );
      }
      // __write__ calls Response, so it must be defined after initDictionary binds Response.
      if (m_req != null) {
        initDictionary( Locals, m_req, m_res );
        // Define __write__, which forwards output to Response.write
        Py.exec( g_WriteMethod, Locals, Locals );
      }
    }

    public void initDictionary(PyObject locals, HttpServletRequest req, HttpServletResponse res) {
      // m_session was set by the constructor before this call.
      locals.__setitem__( "Session", m_session );
      locals.__setitem__( "Request", new PyJavaInstance( new PyRequest( req ) ) );
      locals.__setitem__( "Response", new PyJavaInstance( new PyResponse( res ) ) );
      locals.__setitem__( "Server", new PyJavaInstance( new PyServer( req, m_app ) ) );
    }

    final void release( ) {
      try {
        // Without a request, Response is unbound, so this exec raises. The empty catch swallows
        // the error and Locals stays set.
        Py.exec( g_FlushResponse, Locals, Locals );
        Locals = null;
      }
      catch (Exception e) {}
    }
  }

  /**
   * Set to true before the global script runs, so a failure there is not retried.
   */
  boolean g_globalsLoaded = false;
  String g_appName;
  PyObject g_WriteMethod;
  PyObject g_FlushResponse;
  PythonInterpreter g_interp;
  PyStringMap g_dict;
  Hashtable g_scripts = new Hashtable( ); // script path to PyCode objects
  Hashtable g_dates = new Hashtable( ); // script path to Long timestamp
  Trace m_tr;

  public PSPAppContext(PyStringMap dict, Trace tr, String appName) {
    m_tr = tr;
    g_appName = appName;
    g_dict = (PyStringMap)dict.copy( );
    g_interp = new PythonInterpreter( g_dict );
    m_tr.WriteMessage( new StringBuffer( "App loaded: " ).append( appName ).toString( ) );
    // Compiled once per app and executed into each request's locals.
    g_WriteMethod = __builtin__.compile(
					"import sys\n" +
					"def __write__( s ): Response.write(s)",
					"<string>", "exec" );
    g_FlushResponse = __builtin__.compile( "Response.flush()", "<string>", "exec" );
  }

  synchronized void loadGlobals(HttpServletRequest req) {
    if (g_globalsLoaded) return;
    g_globalsLoaded = true;
    // Resolves appName plus global.psa through the container, e.g. "/shop" becomes
    // "/shop/global.psa".
    String fName = req.getRealPath(
      new StringBuffer( g_appName ).append( java.io.File.separatorChar ).append( PSP.GLOBAL_SCRIPT ).toString( ) );
    java.io.File f = new java.io.File( fName );
    if (f.exists( ))
      execfile( fName );
    // Runs after the global script so that any Application_OnStart it defines is found in g_dict.
    applicationStart( );
  }

  void applicationStart( ) {
    // Runs through exec with no request, so the hook sees a copy of g_dict without Session or
    // servlet objects.
    if (g_dict.has_key( new PyString( APP_START ) ))
      exec( new StringBuffer( APP_START ).append( "()" ).toString( ) );
  }

  void applicationEnd( ) {
    if (g_dict.has_key( new PyString( APP_END ) ))
      exec( new StringBuffer( APP_END ).append( "()" ).toString( ) );
  }

  synchronized void sessionStart(HttpServletRequest req, HttpServletResponse res) {
    if (!g_dict.has_key( new PyString( SESSION_START ) ))
      return;
    // Passing false stops this context's constructor from calling sessionStart again recursively.
    ExecContext c = new ExecContext( req, res, this, false );
    PyCode code = __builtin__.compile(
      "Session_OnStart( Session, Request, Response, Server )",
      "<string>", "exec" );
    try {
      Py.exec( code, c.Locals, c.Locals );
    }
    catch (PyException e) {
      // sys.exit in a script ends it quietly. Any other Python exception propagates to the
      // servlet.
      if (e.type != Py.SystemExit) throw e;
    }
    finally { c.release( ); }
  }

  void sessionEnd(HttpServletRequest req, HttpServletResponse res) {
    // The session listener calls this with null request and response, so the hook runs without
    // Session, Request or Response.
    if (g_dict.has_key( new PyString( SESSION_END ) ))
      exec( new StringBuffer( SESSION_END ).append( "()" ).toString( ), req, res );
  }

  void exec(PyCode code, HttpServletRequest req, HttpServletResponse res) {
    ExecContext c = new ExecContext( req, res, this );
    try {
      Py.exec( code, c.Locals, c.Locals );
    }
    catch (PyException e) {
      if (e.type != Py.SystemExit) throw e;
    }
    finally { c.release( ); }
  }

  void exec(String code, HttpServletRequest req, HttpServletResponse res) {
    exec( __builtin__.compile( code, "<string>", "exec" ), req, res );
  }

  void exec(String code) {
    exec( code, null, null );
  }

  void execfile(String filename, HttpServletRequest req, HttpServletResponse res) {
    ExecContext c = new ExecContext( req, res, this );
    try {
      // g_interp runs the file in g_dict itself, not in c.Locals, so its definitions persist for
      // the whole app. The context here only provides release.
      g_interp.execfile( filename );
    }
    finally { c.release( ); }
  }

  void execfile(String filename) {
    execfile( filename, null, null );
  }

  // processPage should be called for each new page request
  public void processPage(String scriptName, HttpServletRequest req, HttpServletResponse res) {
    // Unsynchronized pre-check; loadGlobals checks the flag again under the lock.
    if (!g_globalsLoaded)
       loadGlobals(req);
    exec( getPythonScript(scriptName, req), req, res );
  }

  synchronized PyCode getPythonScript(String scriptName, HttpServletRequest req) {
    // A missing timestamp means the page was never compiled successfully.
    Long dateObj = (Long)g_dates.get( scriptName );
    if (dateObj != null) {
      String realPath = req.getRealPath( scriptName );
      java.io.File f = new java.io.File( realPath );
      // Example: stored 1000 and file modified at 2000 means regenerate; equal times reuse the
      // cache. A deleted file reports 0, so the cached code stays in use.
      if (dateObj.longValue( ) < f.lastModified( )) {
        if (g_scripts.containsKey( scriptName ))
          m_tr.WriteMessage( "Cached page invalid." );
        return loadPythonServerPage( scriptName, req );
      }
      else
        return (PyCode)this.g_scripts.get( scriptName );
    }
    else
       return loadPythonServerPage( scriptName, req );
  }

  PyCode loadPythonServerPage(String scriptName, HttpServletRequest req) {
    PyCode theCode;
    String realPath = req.getRealPath( scriptName );
    m_tr.WriteMessage( new StringBuffer("PHY ").append(realPath).toString() );
    java.io.File f = new java.io.File( realPath );
    // The generator translates the page into a Python source file and returns that file's path.
    String fileName = PSP.codeGenerator.invoke( "generate", Py.java2py( realPath ), new PyInteger( 1 ) ).toString( );
    m_tr.WriteMessage( new StringBuffer("CREATED ").append(fileName).toString() );
    // The script path is passed as the code's file name, so tracebacks show the page path.
    theCode = compile( fileName, scriptName );
    if (theCode != null) {
    	m_tr.WriteMessage( new StringBuffer("COMPILED ").append(fileName).toString() );
    	this.g_scripts.put( scriptName, theCode );
    	// Stores the page file's own timestamp, and only on success, so a failed page is retried
    	// on every request.
    	this.g_dates.put( scriptName, new Long( f.lastModified( ) ) );
    }
    else
       m_tr.WriteMessage("ERR request could not be compiled.");
    return theCode;
  }

  PyCode compile(String srcName, String pythonName) {
    String line = null;
    BufferedReader r;
    StringBuffer source;
    try {
      // Rebuilds the source with "\n" line ends. Any read error returns null, while a Python
      // syntax error from compile below propagates.
      r = new BufferedReader( new FileReader( srcName ) );
      source = new StringBuffer( );
      do {
        line = r.readLine( );
        if (line != null)
          source.append( line ).append( "\n" );
      } while (line != null);
      r.close( );
    }
    catch (Exception e) {
      return null;
    }
    return __builtin__.compile( source.toString( ), pythonName, "exec" );
  }
}
