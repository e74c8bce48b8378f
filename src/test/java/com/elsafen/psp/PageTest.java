/*
 * Checks page compilation, caching, the Request and Server objects and the trace log, using one
 * server shared by all tests. Pages are written under the temporary root and fetched over HTTP.
 * log and count read PSPServlet.log in the working directory, which WebServer deletes once per
 * run. Tests therefore measure lookups by counting log lines, and expected bodies end with "\r\n".
 */
package com.elsafen.psp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class PageTest {
  static WebServer web;

  @BeforeClass
  public static void start( ) throws Exception {
    web = new WebServer( );
  }

  static String log( ) throws Exception {
    // ISO-8859-1 maps each byte of the log to one char, so reading never fails on odd bytes.
    return new String( Files.readAllBytes( new File( "PSPServlet.log" ).toPath( ) ), "ISO-8859-1" );
  }

  /**
   * Counts overlapping matches because the search restarts one character after each hit:
   * count("aaa", "aa") is 2, and text without part gives 0.
   */
  static int count(String text, String part) {
    int n = 0;
    for (int i = text.indexOf( part ); i != -1; i = text.indexOf( part, i + 1 ))
      n++;
    return n;
  }

  @Test
  public void servesTextValuesAndBlocks( ) throws Exception {
    // A block whose line ends in a colon stays open until <% end %>. The multi-line block turns n
    // from 2 into 3, so the loop prints 0 to 2 and the elif prints "three".
    web.write( "page/a.psp", "<h1><%= 6 * 7 %></h1>\n<% n = 2\n   if n:\n     n = n + 1 %>\n"
      + "<% for i in range( n ): %>\n<li><%= i %></li>\n<% end %>\n"
      + "<% if n > 5: %>\nbig\n<% elif n > 2: %>\nthree\n<% else: %>\nsmall\n<% end %>\nend\n" );
    assertEquals( "<h1>42</h1>\r\n\n<li>0</li>\r\n\n<li>1</li>\r\n\n<li>2</li>\r\n\nthree\r\n\nend\r\n",
      web.get( "/page/a.psp" ) );
  }

  @Test
  public void cachesPagesUntilTheirFileChanges( ) throws Exception {
    // write bumps the modification time by at least two seconds, so every rewrite is seen as a
    // change.
    File f = web.write( "cache/c.psp", "one" );
    String phy = "PHY " + f.getPath( );
    assertEquals( "one\r\n", web.get( "/cache/c.psp" ) );
    assertEquals( "one\r\n", web.get( "/cache/c.psp" ) );
    // The "PHY path" line appears once for two requests, so the second request was served from the
    // cache.
    assertEquals( 1, count( log( ), phy ) );
    web.write( "cache/c.psp", "two" );
    assertEquals( "two\r\n", web.get( "/cache/c.psp" ) );
    assertEquals( 2, count( log( ), phy ) );
    assertTrue( log( ).contains( "Cached page invalid." ) );
    // Broken code: both requests fail with 500, and each logs PHY again (2 becomes 4), so a page
    // that failed to compile is looked up on every request.
    web.write( "cache/c.psp", "<% x = " );
    assertEquals( 500, web.open( "/cache/c.psp" ).getResponseCode( ) );
    assertEquals( 500, web.open( "/cache/c.psp" ).getResponseCode( ) );
    assertEquals( 4, count( log( ), phy ) );
    web.write( "cache/c.psp", "three" );
    assertEquals( "three\r\n", web.get( "/cache/c.psp" ) );
  }

  @Test
  public void readsParameters( ) throws Exception {
    web.write( "params.psp", "<%= Request.params[ 'NAME' ] %> <%= list( Request.params[ 'x' ] ) %> "
      + "<%= Request.params.get( 'none', 'default' ) %> <%= Request.params.has_key( 'X' ) %> <%= len( Request.params ) %>" );
    // 'NAME' finds name=Ann and has_key('X') is 1, so parameter names match regardless of case;
    // repeated x gives a list, and len counts 2 distinct names.
    assertEquals( "Ann ['1', '2'] default 1 2\r\n", web.get( "/params.psp?name=Ann&x=1&x=2" ) );
  }

  @Test
  public void readsHeadersByExactName( ) throws Exception {
    // has_key('x-test') gives 0 even though the header was sent, so header names must match
    // exactly.
    web.write( "server.psp", "<%= Request.server[ 'X-Test' ] %> <%= Request.server.has_key( 'x-test' ) %> "
      + "<%= Request.server.get( 'X-None', 'none' ) %>" );
    HttpURLConnection c = web.open( "/server.psp" );
    c.setRequestProperty( "X-Test", "yes" );
    assertEquals( "yes 0 none\r\n", WebServer.body( c ) );
  }

  @Test
  public void readsCookies( ) throws Exception {
    // Request.cookies values have getValue, and Request.Cookie builds a new cookie object.
    web.write( "cookies.psp", "<%= Request.cookies[ 'k' ].getValue( ) %> <%= Request.Cookie( 'n', 'v' ).getName( ) %>" );
    HttpURLConnection c = web.open( "/cookies.psp" );
    c.setRequestProperty( "Cookie", "k=v" );
    assertEquals( "v n\r\n", WebServer.body( c ) );
  }

  @Test
  public void readsTheRequestBody( ) throws Exception {
    // read() returns the whole octet-stream body, which the container leaves unparsed as a form.
    web.write( "body.psp", "<%= Request.binarystream.read( ) %>" );
    HttpURLConnection c = web.open( "/body.psp" );
    c.setDoOutput( true );
    c.setRequestProperty( "Content-Type", "application/octet-stream" );
    OutputStream out = c.getOutputStream( );
    out.write( "raw body".getBytes( ) );
    out.close( );
    assertEquals( "raw body\r\n", WebServer.body( c ) );
  }

  @Test
  public void offersServerHelpers( ) throws Exception {
    web.write( "helpers/h.psp", "<%= Server.HTMLEncode( '<a href=\"x\">' ) %> <%= Server.URLEncode( 'a b' ) %> "
      + "<%= Server.appName( ) %> <%= Server.MapPath( '/helpers/h.psp' ) %>" );
    // HTMLEncode escapes < > and quotes, and URLEncode turns a space into +. appName is "/"
    // because helpers has no global.psa, and MapPath maps the URL to the file under the root.
    assertEquals( "&lt;a href=&quot;x&quot;&gt; a+b / " + new File( web.root, "helpers/h.psp" ).getPath( ) + "\r\n",
      web.get( "/helpers/h.psp" ) );
  }

  @Test
  public void listsAndResetsApplications( ) throws Exception {
    // global.psa makes /stats an application; appStats maps application to page path to that
    // file's lastModified.
    File page = web.write( "stats/s.psp", "<%= Server.appStats( )[ '/stats' ][ '/stats/s.psp' ] %>" );
    web.write( "stats/global.psa", "" );
    web.write( "stats/reset.psp", "<% Server.reset( ) %>" );
    assertEquals( page.lastModified( ) + "\r\n", web.get( "/stats/s.psp" ) );
    // After Server.reset, the next request loads /stats again, adding exactly one "App loaded"
    // line.
    int loads = count( log( ), "App loaded: /stats" );
    web.get( "/stats/reset.psp" );
    web.get( "/stats/s.psp" );
    assertEquals( loads + 1, count( log( ), "App loaded: /stats" ) );
  }

  @Test
  public void tracesStartUpAndRequests( ) throws Exception {
    web.write( "trace.psp", "traced" );
    web.get( "/trace.psp" );
    String log = log( );
    assertTrue( log.contains( "[STARTUP] Python Server Pages " + Version.getVersion( ) ) );
    assertTrue( log.contains( "[STARTUP] Python Code Generator " ) );
    assertTrue( log.contains( "[STARTUP] Cache directory: " ) );
    assertTrue( log.contains( "[STARTUP] Ready." ) );
    // The log accumulates across tests, so lastIndexOf picks this request's trace.
    String request = log.substring( log.lastIndexOf( "REQ /trace.psp" ) );
    assertTrue( request.contains( "PHY " ) );
    assertTrue( request.contains( "CREATED " ) );
    assertTrue( request.contains( "COMPILED " ) );
  }
}
