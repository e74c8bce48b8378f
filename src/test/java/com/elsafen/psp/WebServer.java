package com.elsafen.psp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Jetty on 127.0.0.1 serving a temporary webapp folder through the project's own web.xml.
 */
class WebServer {
  static {
    // The tests read the trace log of this run alone, which stays under Trace's size limit.
    new File( "PSPServlet.log" ).delete( );
  }

  File root;
  Server server = new Server( );
  WebAppContext context = new WebAppContext( );
  int port;

  WebServer( ) throws Exception {
    root = Files.createTempDirectory( "psp" ).toFile( );
    ServerConnector connector = new ServerConnector( server );
    connector.setHost( "127.0.0.1" );
    server.addConnector( connector );
    context.setContextPath( "/" );
    context.setResourceBase( root.getPath( ) );
    context.setDescriptor( new File( System.getProperty( "basedir" ), "src/main/webapp/WEB-INF/web.xml" ).getPath( ) );
    server.setHandler( context );
    server.start( );
    port = connector.getLocalPort( );
  }

  /**
   * Writes a file under the webapp folder, with a modification time newer than any before it.
   */
  File write(String path, String text) throws Exception {
    File f = new File( root, path );
    f.getParentFile( ).mkdirs( );
    long before = f.lastModified( );
    FileWriter w = new FileWriter( f );
    w.write( text );
    w.close( );
    f.setLastModified( Math.max( System.currentTimeMillis( ), before + 2000 ) );
    return f;
  }

  HttpURLConnection open(String path) throws Exception {
    HttpURLConnection c = (HttpURLConnection)new URL( "http://127.0.0.1:" + port + path ).openConnection( );
    c.setInstanceFollowRedirects( false );
    return c;
  }

  static String body(HttpURLConnection c) throws Exception {
    InputStream in = c.getResponseCode( ) < 400 ? c.getInputStream( ) : c.getErrorStream( );
    ByteArrayOutputStream out = new ByteArrayOutputStream( );
    byte[] b = new byte[ 4096 ];
    for (int n; in != null && (n = in.read( b )) != -1; )
      out.write( b, 0, n );
    return out.toString( "ISO-8859-1" );
  }

  /**
   * The name=value part of the response's Set-Cookie header.
   */
  static String cookie(HttpURLConnection c) {
    String set = c.getHeaderField( "Set-Cookie" );
    return set.substring( 0, set.indexOf( ';' ) );
  }

  String get(String path) throws Exception {
    return body( open( path ) );
  }
}
