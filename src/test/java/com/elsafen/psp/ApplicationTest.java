/*
 * Runs per-application hooks and sessions through a live Jetty server with real HTTP requests,
 * comparing raw response bodies. A folder holding global.psa is one application, and every page
 * below it, including subfolders, shares that script's globals and sessions. start writes
 * shop/global.psa before any test, so each shop page sees the same application. runsEndHooks
 * builds its own server because it stops that server at the end.
 */
package com.elsafen.psp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class ApplicationTest {
  static WebServer web;

  @BeforeClass
  public static void start( ) throws Exception {
    web = new WebServer( );
    // Session_OnStart stores parameter p only when a session is created, so a later request
    // carrying the cookie keeps the first value.
    web.write( "shop/global.psa", "starts = []\n"
      + "def Application_OnStart( ):\n  starts.append( 1 )\n"
      + "def Session_OnStart( Session, Request, Response, Server ):\n  Session[ 'first' ] = Request.params.get( 'p' )\n" );
  }

  @Test
  public void runsGlobalScriptOncePerApplication( ) throws Exception {
    web.write( "shop/cart/view.psp", "<%= Server.appName( ) %> <%= starts %>" );
    web.write( "shop/other.psp", "<%= Server.appName( ) %> <%= starts %>" );
    web.write( "outside/page.psp", "<%= Server.appName( ) %> <%= globals( ).has_key( 'starts' ) %>" );
    // starts stays [1] across three requests in two folders of /shop, so Application_OnStart ran
    // once; the outside page belongs to "/", whose globals have no starts, so has_key prints 0.
    assertEquals( "/shop [1]\r\n", web.get( "/shop/cart/view.psp" ) );
    assertEquals( "/shop [1]\r\n", web.get( "/shop/cart/view.psp" ) );
    assertEquals( "/shop [1]\r\n", web.get( "/shop/other.psp" ) );
    assertEquals( "/ 0\r\n", web.get( "/outside/page.psp" ) );
  }

  @Test
  public void keepsSessionsAcrossRequests( ) throws Exception {
    // n counts requests within one session, while 'first' comes from Session_OnStart.
    web.write( "shop/session.psp", "<% Session[ 'n' ] = Session.get( 'n', 0 ) + 1 %><%= Session[ 'first' ] %> <%= Session[ 'n' ] %>" );
    web.write( "shop/forget.psp", "<% del Session[ 'first' ] %><%= Session.has_key( 'first' ) %> <%= Session.keys( ) %> <%= len( Session ) %>" );
    HttpURLConnection c = web.open( "/shop/session.psp?p=one" );
    assertEquals( "one 1\r\n", WebServer.body( c ) );
    String session = WebServer.cookie( c );
    c = web.open( "/shop/session.psp?p=two" );
    c.setRequestProperty( "Cookie", session );
    assertEquals( "one 2\r\n", WebServer.body( c ) );
    c = web.open( "/shop/forget.psp" );
    c.setRequestProperty( "Cookie", session );
    // With 'first' deleted, has_key prints 0, and only 'n' remains, so len is 1.
    assertEquals( "0 ['n'] 1\r\n", WebServer.body( c ) );
  }

  @Test
  public void runsEndHooks( ) throws Exception {
    WebServer ending = new WebServer( );
    File ends = new File( ending.root, "ends.txt" );
    // Both hooks append to ends.txt in the temporary root, so the file records the order in which
    // they fire.
    ending.write( "ending/global.psa", "def end( what ):\n  f = open( '" + ends + "', 'a' )\n  f.write( what + '\\n' )\n  f.close( )\n"
      + "def Session_OnEnd( ):\n  end( 'session' )\ndef Application_OnEnd( ):\n  end( 'application' )\n" );
    ending.write( "ending/page.psp", "page" );
    ending.write( "ending/sub/page.psp", "sub" );
    HttpURLConnection c = ending.open( "/ending/page.psp" );
    assertEquals( "page\r\n", WebServer.body( c ) );
    ending.get( "/ending/sub/page.psp" );
    // The session id is the cookie value after '='.
    String id = WebServer.cookie( c ).substring( WebServer.cookie( c ).indexOf( '=' ) + 1 );
    // The file is read right after invalidate, so Session_OnEnd must already have run by the time
    // invalidate returns.
    ending.context.getSessionHandler( ).getSession( ending.context.getSessionHandler( ).getSessionIdManager( ).getId( id ) ).invalidate( );
    assertEquals( "session\n", new String( Files.readAllBytes( ends.toPath( ) ) ) );
    ending.server.stop( );
    // Stopping the server adds the application line after the single session line.
    assertEquals( "session\napplication\n", new String( Files.readAllBytes( ends.toPath( ) ) ) );
  }

  @Test
  public void passesPythonErrorsToTheContainer( ) throws Exception {
    web.write( "shop/error.psp", "before<% 1 / 0 %>" );
    try {
      WebServer.body( web.open( "/shop/error.psp" ) );
      // The page fails after "before" has been produced, and reading the body must throw rather
      // than return normally.
      fail( "the container did not end the response" );
    }
    catch (IOException e) {}
  }
}
