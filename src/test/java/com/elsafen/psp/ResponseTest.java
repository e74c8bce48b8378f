/*
 * Checks how a page's Response object controls buffering, headers, status, redirects and early
 * exit, each through a page written to the shared server. Headers travel with the first output, so
 * settings made after the body starts have no effect on what the client sees. Error statuses
 * replace the page's output with an error page, but the page still runs to its end.
 */
package com.elsafen.psp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResponseTest {
  static WebServer web;

  @BeforeClass
  public static void start( ) throws Exception {
    web = new WebServer( );
  }

  @Test
  public void buffersFlushesAndClears( ) throws Exception {
    // With buffering on, clear drops "two", which was buffered after the flush. The expected text
    // shows "\r\n" after each flushed chunk, while binaryWrite adds none before "four".
    web.write( "response/buffer.psp", "<% Response.buffer = 1 %>one<% Response.flush( ) %>two<% Response.clear( ) %>"
      + "three<% Response.flush( ) %><% Response.binaryWrite( 'raw' ) %>four" );
    assertEquals( "one\r\nthree\r\nrawfour\r\n", web.get( "/response/buffer.psp" ) );
  }

  @Test
  public void refusesToClearUnbufferedOutput( ) throws Exception {
    web.write( "response/clear.psp", "<% try: %>\n<% Response.clear( ) %>\n<% except Exception, e: %>\n"
      + "<%= e.__class__.__name__ %>: <%= e %>\n<% end %>" );
    // Calling clear without buffering raises ResponseError with "Output not buffered.", which the
    // page catches and prints.
    assertEquals( "\nResponseError: Output not buffered.\r\n", web.get( "/response/clear.psp" ) );
  }

  @Test
  public void sendsHeadersWithTheFirstWrite( ) throws Exception {
    web.write( "response/headers.psp", "<% Response.contenttype = 'text/plain'\n   Response.charset = 'utf-8'\n"
      + "   Response.expires = 10\n   Response.addHeader( 'X-Page', 'headers' )\n"
      + "   Response.cookies[ 'c' ] = Response.Cookie( 'c', 'v' ) %>body<% Response.contenttype = 'text/xml' %>" );
    HttpURLConnection c = web.open( "/response/headers.psp" );
    assertEquals( "text/plain;charset=utf-8", c.getContentType( ).replaceAll( " ", "" ).toLowerCase( ) );
    assertEquals( "headers", c.getHeaderField( "X-Page" ) );
    assertTrue( c.getHeaderField( "Set-Cookie" ).startsWith( "c=v" ) );
    SimpleDateFormat gmt = new SimpleDateFormat( "d MMM yyyy HH:mm:ss 'GMT'", Locale.US );
    gmt.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
    // expires = 10 means minutes from now; integer division of the remaining time allows 9 or 10.
    long minutes = (gmt.parse( c.getHeaderField( "Expires" ) ).getTime( ) - System.currentTimeMillis( )) / 60000;
    assertTrue( minutes >= 9 && minutes <= 10 );
    assertEquals( "body\r\n", WebServer.body( c ) );
  }

  @Test
  public void sendsStatusAsGivenOrAsAnError( ) throws Exception {
    web.write( "response/created.psp", "<% Response.status = ( 201, 'Made' ) %>made" );
    // A 404 status sends an error page with "Not here" and drops the page's text. The session
    // write after it still happens, which ran.psp then reads.
    web.write( "response/missing.psp", "<% Response.status = ( 404, 'Not here' ) %>dropped <%= unichr( 0x418 ) %><% Session[ 'ran' ] = 1 %>" );
    web.write( "response/ran.psp", "<%= Session.get( 'ran' ) %>" );
    HttpURLConnection c = web.open( "/response/created.psp" );
    assertEquals( 201, c.getResponseCode( ) );
    assertEquals( "made\r\n", WebServer.body( c ) );
    c = web.open( "/response/missing.psp" );
    assertEquals( 404, c.getResponseCode( ) );
    String error = WebServer.body( c );
    assertTrue( error.contains( "Not here" ) && !error.contains( "dropped" ) );
    String session = WebServer.cookie( c );
    c = web.open( "/response/ran.psp" );
    c.setRequestProperty( "Cookie", session );
    assertEquals( "1\r\n", WebServer.body( c ) );
  }

  @Test
  public void redirectsToTheEscapedUrlAndEndsThePage( ) throws Exception {
    // redirect escapes the space and the angle brackets in Location, sends 302 and stops the page
    // before "after".
    web.write( "response/redirect.psp", "<%= Response.encodeUrl( '/a b' ) %><% Response.redirect( '/to here.psp?x=<1>' ) %>after" );
    HttpURLConnection c = web.open( "/response/redirect.psp" );
    assertEquals( 302, c.getResponseCode( ) );
    String location = c.getHeaderField( "Location" );
    assertTrue( location.contains( "/to%20here.psp" ) && location.endsWith( "?x=%3C1%3E" ) );
    assertEquals( -1, WebServer.body( c ).indexOf( "after" ) );
  }

  @Test
  public void exitEndsThePageKeepingItsOutput( ) throws Exception {
    // sys.exit ends the page early but keeps "before" with status 200.
    web.write( "response/exit.psp", "before<% sys.exit( ) %>after" );
    HttpURLConnection c = web.open( "/response/exit.psp" );
    assertEquals( 200, c.getResponseCode( ) );
    assertEquals( "before\r\n", WebServer.body( c ) );
  }
}
