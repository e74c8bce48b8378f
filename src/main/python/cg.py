# Python Server Pages code generator: turns a .psp page into a Python file that PSPAppContext
# compiles and runs with Session, Request, Response, Server, sys and __write__ bound.
# Runs on Jython 2.1 with no standard library: builtins and string methods only.
import sys
sys.add_package( "java.io" )
from java.io import File

Version = "1.0"

INDENT = 4
CONTINUATIONS = ( "else", "elif", "except", "finally" )

def literal( s ):
  # Quotes text as a Python string of plain ASCII; other characters become \xNN escapes.
  out = []
  for c in s:
    if c == "\\" or c == '"':
      out.append( "\\" + c )
    elif c == "\n":
      out.append( "\\n" )
    elif " " <= c <= "~":
      out.append( c )
    else:
      out.append( "\\x%02x" % ord( c ) )
  return '"' + "".join( out ) + '"'

def firstWord( s ):
  n = 0
  while n < len( s ) and ( s[ n ].isalnum( ) or s[ n ] == "_" ):
    n = n + 1
  return s[ :n ]

class cgEngine:
  def __init__( self, cachePath ):
    self.cachePath = cachePath
    File( cachePath ).mkdirs( )

  def generate( self, pspPath, overwrite ):
    # overwrite: always 1, as PSPAppContext asks only for pages it must build again; the
    # generated file is written anew each time.
    f = open( pspPath, "r" )
    page = f.read( )
    f.close( )
    name = "".join( [ ( c.isalnum( ) and c ) or "_" for c in pspPath ] ) + ".py"
    target = File( self.cachePath, name ).getPath( )
    out = open( target, "w" )
    out.write( str( pageCode( page ) ) )
    out.close( )
    return target

class pageCode:
  # Python source of a page: a run of text and values between statement blocks is one __write__.
  def __init__( self, page ):
    self.lines = []
    self.run = []
    self.levels = [ [ 0, 1 ] ] # indentation and whether the block holds a line yet
    pos = 0
    while 1:
      start = page.find( "<%", pos )
      if start == -1:
        self.text( page[ pos: ] )
        break
      self.text( page[ pos:start ] )
      end = page.find( "%>", start )
      if end == -1:
        raise SyntaxError, "%> missing after <% at character " + str( start )
      if page[ start + 2:start + 3 ] == "=":
        self.run.append( ( 0, page[ start + 3:end ].strip( ) ) )
      else:
        column = start - page.rfind( "\n", 0, start ) + 1
        self.statements( " " * column + page[ start + 2:end ] )
      pos = end + 2
    self.flush( )
    while len( self.levels ) > 1:
      self.close( )

  def __str__( self ):
    return "".join( [ line + "\n" for line in self.lines ] )

  def text( self, s ):
    if s:
      self.run.append( ( 1, s ) )

  def add( self, line ):
    self.lines.append( " " * self.levels[ -1 ][ 0 ] + line )
    self.levels[ -1 ][ 1 ] = 1

  def flush( self ):
    # Response.write ends each write with a line break, so the run's own last one is dropped.
    run = self.run
    self.run = []
    if not [ value for isText, value in run if not isText or value.strip( ) ]:
      return
    isText, value = run[ -1 ]
    if isText and value[ -1: ] == "\n":
      value = value[ :-1 ]
      if value[ -1: ] == "\r":
        value = value[ :-1 ]
      run[ -1 ] = ( isText, value )
    parts = []
    for isText, value in run:
      if isText:
        parts.append( literal( value ) )
      else:
        parts.append( "str( " + value + " )" )
    self.add( "__write__( " + " + ".join( parts ) + " )" )

  def close( self ):
    if not self.levels[ -1 ][ 1 ]:
      self.add( "pass" )
    self.levels.pop( )

  def statements( self, code ):
    self.flush( )
    code = [ line.rstrip( ) for line in code.replace( "\r", "" ).expandtabs( 8 ).split( "\n" ) ]
    code = [ line for line in code if line ]
    if not code:
      return
    margin = min( [ len( line ) - len( line.lstrip( ) ) for line in code ] )
    code = [ line[ margin: ] for line in code ]
    if code == [ "end" ]:
      if len( self.levels ) == 1:
        raise SyntaxError, "<% end %> closes no block"
      self.close( )
      return
    if firstWord( code[ 0 ] ) in CONTINUATIONS and len( self.levels ) > 1:
      self.close( )
    for line in code:
      self.add( line )
    last = code[ -1 ]
    if last[ -1: ] == ":":
      self.levels.append( [ self.levels[ -1 ][ 0 ] + len( last ) - len( last.lstrip( ) ) + INDENT, 0 ] )
