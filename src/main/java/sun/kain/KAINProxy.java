package sun.kain;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import sun.proxyurlhandler.ProxyURLHandler;

import uk.ac.calvidor.cs.img.cohse.proxy.ProxyRequest;
import uk.ac.calvidor.cs.img.cohse.proxy.ProxySession;
import uk.ac.calvidor.cs.img.cohse.proxy.ProxySessionManager;

/******************************************************************************
* This class represents a URL-forwarding proxy. It provides some support for  *
* cookies, rewrites links in the forwarded content and adds COHSE links to    *
* HTML pages.                                                                 *
******************************************************************************/
public class KAINProxy extends HttpServlet {
 
  //One value per request thread, as one servlet instance serves many requests at once
  private ThreadLocal<String> myURL = new ThreadLocal<String>( ) ;                   //Used by filter(..) and filterJavascript(..) to replace urls
  private ThreadLocal<String> theMainURL = ThreadLocal.withInitial( ( ) -> "" ) ;   //Used by the error handler
 
  //initialized from parameters passed to servlet
  private String  proxy = "";
  private int     proxyPort = -1; 
  private boolean useRemoteCache = false;
  private boolean allowClientCache = false;
  private int     loglvl = 0;
 
  //Java version, parsed in init()
  private double  jVersion = 1.1;
  
  // an object to manage the user sessions of kain
  private ProxySessionManager sessionManager = new ProxySessionManager();
  
  // holds default values for the portal properties
  private ResourceBundle defaultProperties = null;
 
  /** init() method, used to set/initialize all servlet parameters.            
    ***------------------------------------------------------------------------
    *** Behaviour  : Method provides initialization parameter configurration.  
      \------------------------------------------------------------------------*/
  public void init() throws ServletException {
    log("Initialising Servlet.");

    //Get the version of java being used
    String strVersion = System.getProperty("java.version");
    
    //Get at most the first three characters of the version ("21" has two). Parse to double
    jVersion = Double.parseDouble(strVersion.substring(0, Math.min(3, strVersion.length())));
    
    //Disable URLConnection auto-follow
    HttpURLConnection.setFollowRedirects ( false ) ;  
  

    //These are used in case a proxy server is needed for the web access.
 
    if ( getInitParameter( "proxyHost" ) != null ) proxy = getInitParameter( "proxyHost" ) ;
    
    if ( getInitParameter( "proxyPort" ) != null ) {
      try {
        proxyPort = Integer.parseInt ( getInitParameter( "proxyPort" ) ) ;
      }
      catch ( NumberFormatException n ) {
        log ( "Initialization Error : An invalid proxyPort parameter was specified " +
              " ( " + getInitParameter( "proxyPort" ) + " ). Continuing with default port of 80." 
            , n 
            ) ;   
        proxyPort = 80 ;
      }      
    }        

    //Set the log level if it has been set in the web.xml..
    try {
      loglvl = Integer.parseInt( getInitParameter( "logLevel" ) ) ;
    }
    catch ( NumberFormatException n ) {}

    

    if ( getInitParameter( "allowClientCache" ) != null ) allowClientCache = 
        Boolean.valueOf( getInitParameter( "allowClientCache" ) ).booleanValue( ) ;
    if ( getInitParameter( "useRemoteCache" ) != null ) useRemoteCache = 
        Boolean.valueOf( getInitParameter( "useRemoteCache" ) ).booleanValue( ) ;
    
    log ( 1, "\n\nLoaded init parameters" ) ;
    
    log( "Initialising Complete. Logging Level: " + getInitParameter( "logLevel" ) ) ;
    
  }  
  





  /** log() methods                                                            
    ***------------------------------------------------------------------------
    *** Log the message only if the configured log level is above the given level.
      \------------------------------------------------------------------------*/  
  private void log( int level, String message ) {
    if ( loglvl > level ) log( message ) ;
  }

  
  private void log( int level, String message, Throwable t ) {
    if ( loglvl > level ) log( message, t ) ;
  }
  



  /** service(..) method                                                            
    ***------------------------------------------------------------------------
    *** Override of the standard service method in order to get the current URL, 
    *** and to process the various alternative operations possible, namely POST  
    *** processing and javascript redirects.                                     
      \------------------------------------------------------------------------*/
  @Override
  public void service( HttpServletRequest req, HttpServletResponse res  ) 
  throws IOException, ServletException {
    
    //Grab the current URL so that it can be prepended to all hyperlinks
    myURL.set(getProxyURL(req));
    
    //JAVASCRIPT REDIRECTS
    //Send redirect to correct nonPOST url if it is an
    //automatic javascript submit.
    if ( req.getParameterValues ( "theurl" ) != null ) {
        if ( req.getRequestURL( ).toString( ).equalsIgnoreCase( myURL.get() ) ){
          if ( req.getMethod( ).equalsIgnoreCase( "post" ) ) {
            res.sendRedirect( myURL.get() + req.getParameterValues ( "theurl" )[ 0 ] ) ;
            return ;
        }
      }
    }
    
    //start COHSE SPECIAL - used by toolbar jsp
    //check to see if the linkbox request has been sent
    if (req.getParameter("getbox")!=null){
      String idStr = req.getParameter("getbox");
      if(idStr!=null){
        int id = 0;
        try{
          id = Integer.parseInt(idStr);
        }catch (NumberFormatException e){
          System.out.println ("KAINProxy - NumberFormatException: Could not "+
          "get the Integer value from the Http Request");
          return;
        }
        ProxySession proxySession = getExistingProxySession(req);
        if (proxySession==null) return;
        
        //return the linkbox to the web browser
        getLinkBox(proxySession, res, id, req.getParameter("href"), 
                   req.getParameter("txt"));
        return;
      }
    }
    //end COHSE SPECIAL
    
    try {
      super.service ( req, res ) ;
    }
    catch ( Throwable e ) {
      respondError( "An error prevented this request from being fulfilled." 
                  , e 
                  , res 
                  ) ;
      log ( 1, "Super.service(..) try block caught Throwable and called 'respondError'", e ) ;
    }
    
  }

  
  /** doGet(..) method                                                         
    ***------------------------------------------------------------------------
    *** Deals with GET requests                                                 
    *** 
      \------------------------------------------------------------------------*/ 
  public void doGet( HttpServletRequest req, HttpServletResponse res ) 
  throws ServletException, IOException {
    
    HttpURLConnection theCon = null ;
    
    //Try to create/fill the URLConnection object using the makeConnection method
    log ( 1, "Started doGet(..) method, entering Try Block to call 'makeConnection(..)'" ) ;
    
    try {
      theCon = makeConnection( req, res ) ;
      if ( theCon != null ) {
        log ( 1, "Successfully called 'makeConnection(..)' method" ) ;
      }
      else {
        log ( 0, "Failed to create a connection in doGet()" ) ;
      }
    }
    catch ( Exception e ) {
      //Catch any errors generated by the makeConnection method.
      respondError( "An error occured whilst trying to create a forwarding URL from \"" +
                    escapeHtml( req.getRequestURL().toString() ) + "\"."
                  , e
                  , res
                  ) ;
      log ( 0, "Try block around 'makeConnection(..)' call produced Exception", e ) ;
      log ( 0, "called respondError" ) ;
      return ;
    }
    
    //If all went according to plan and 'theCon' is not null, then call the
    //methods to handle the HttpURLConnection's URL object, and call the
    //methods required to return the content of the request.
    if ( theCon != null ) {
      
      log ( 1, "Attempting to get the URL object from the connection returned by 'makeConnection(..)'" ) ;
      URL theURL = theCon.getURL();
      
      //Connect to the desired site. If an exception occurs, call the respondError
      //methods. Upon successful completion of the inner try block, then call the
      //handleResponse( .. ) method fo th HttpURLConnection object.
      log ( 1, "Entering Try Block around the URLConnection's 'connect()' method" ) ;
      try {
        theCon.connect() ;
        log ( 1, "Successfully called 'connect()' method" ) ;
      }
      catch ( Exception b ) {
        respondError( "An error occured whilst trying to connect to : <a href=\"" +
                      escapeHtml( theURL.toExternalForm() ) + "\">" +
                      escapeHtml( theURL.toExternalForm() ) + "</a>."
                    , b
                    , res
                    ) ;
        log ( 1, "Try block around URLConnection.connect() caught exception and called respondError", b ) ;
        return ;
      }
      
      //Call to the method to deal with copying the response headers and content
      //copy across from the HttpURLConnection object to the Servlet's 
      //client stream.
      log ( 1, "Entering Try Block around the 'handleResponse(..)' method" ) ;
      try {
        handleResponse( res, theCon, req ) ;
        log ( 1, "Successfully called the 'handleResponses(..)' method" ) ;
      } 
      catch ( Exception c ) {
        //Catch any errors generated by the handleResponse method, 
        //and report error to client.
        respondError( "Unable to handle the response from the GET request sent to : \"" +
                      escapeHtml( theURL.toExternalForm() ) + "\"."
                    , c
                    , res
                    ) ; 
        log ( 1, "Try block around 'handleResponses(..)' method caught exception and called respondError", c ) ;
        return ;
      }
      
    }
    else if ( !res.isCommitted() ) {

      //This condition will be reached if the makeConnection(..) method does not
      //*technically* throw an exception, but the connection object returned is
      //null. This should never(!) be the case.
      //Try to report the error to the client and continue with the processing
      //of other requests and ignoring the current fault.
      respondError( "An unknown error occured in doGet() and the remote URL could not be constructed. <br /> \"" +
                    escapeHtml( req.getRequestURL().toString() ) + "\"."
                  , new ServletException ( "Could not connect to the URL defined in \"" +
                                           req.getRequestURL().toString() +
                                           "\"."
                                         ) 
                  , res
                  ) ;
      log ( 1, "Response was not committed at the end of the doGet() method. Unable to go further, called respondError" ) ;
    }
    else {
      
      //Another catch all just in case another condition arises that allows
      //the request to get this far with a null object and no errors.
      log ( 0, "An unknown error occured in doGet() and the remote URL could not be constructed. <br /> \"" +
                req.getRequestURL().toString() + "\"."
            ) ;
    }
  }
  

  /** doPost(..) method*/
  public void doPost( HttpServletRequest req, HttpServletResponse res ) 
  throws ServletException, IOException {
    
    HttpURLConnection theCon = null ;
    
    //Try to create/fill the URLConnection object using the makeConnection method
    log ( 1, "Start of doPost method, entering Try block around method 'makeConnection(..)'" ) ;
    
    try {
      
      theCon = makeConnection( req, res ) ;  
      log ( 1, "Method 'makeConnection(..)' successfully called.") ;  
      
    } catch ( Exception e ) {
      
      respondError( "An error occured whilst trying to create a forwarding URL from \"" +
                    escapeHtml( req.getRequestURL().toString() ) + "\"."
                  , e
                  , res
                  ) ;
      log ( 1, "Try block around 'makeConnection(..) caught an exception and called respondError", e ) ;
      return ;
    }
    
    if ( theCon != null ) {
      
      log ( 1, "Attempting to retrieve URL object from makeConnection's URLConnection" ) ;
      
      URL theURL = theCon.getURL() ;
      String parameters = "" ;

      //Character encoding used to encode the POST parameters
      String encf = "UTF-8";
      log(1,  "Getting Character Encoding" ) ;
      if ( req.getCharacterEncoding( ) != null ) { encf = req.getCharacterEncoding( ) ; }
      
      //Get the parameters from the request
      log(0,  "Attempting to get and encode POST parameters" ) ;
      for ( Enumeration e = req.getParameterNames( ) ; e.hasMoreElements( ) ; ) {
        String name = (String)e.nextElement( ) ; 
        
        String values[] = req.getParameterValues( name ) ; 
        
        if ( values != null ) {
          for ( int vnum = 0 ; vnum < values.length ; vnum++ ) {
            
            parameters += URLEncoder.encode( name, encf ) + "=" +
                          URLEncoder.encode( values[ vnum ], encf ) ;
                          
            if ( vnum < values.length - 1 ) parameters += "&" ;
          }
          
          if ( e.hasMoreElements( ) ) {
            parameters += "&";
          }
        }
      }
      log(0,  "POST parameters were retrieved and encoded" ) ;
      
      //Set the URLConnection's DoOutput A.K.A. POST
      log ( 1, "Setting the URLConnection's 'setDoOutput(..)' method to TRUE for POST request." ) ;
      theCon.setDoOutput(true);
      
      //Connect to the desired site. If an exception occurs, call the respondError
      //methods. Upon successful completion of the inner try block, then call the
      //handleResponse( .. ) method for the HttpURLConnection object.
      log ( 1, "Entering Try Block around the URLConnection's 'connect()' method" ) ;
      try {
        theCon.connect();
      }
      catch ( Exception b ) {
        respondError( "An error occured whilst trying to connect to : <a href=\"" +
                      escapeHtml( theURL.toExternalForm() ) + "\">" +
                      escapeHtml( theURL.toExternalForm() ) + "</a>."
                    , b
                    , res
                    ) ;
        log ( 1, "Try Block around the URLConnection's 'connect()' method returned an exception and called respondError", b ) ;
        return ;
      }
      
      //Send POST output.
      log ( 1, "Entering Try Block around the code to write to the POST stream." ) ;
      try {
        DataOutputStream wr = 
          new DataOutputStream ( theCon.getOutputStream( ) ) ;
        wr.writeBytes ( parameters ) ;
        wr.flush ( ) ;
        wr.close ( ) ;
        log(0,  "POST Stream successfuly written" ) ;
      } 
      catch ( Exception c ) {
        //Catch any errors generated while writing the POST stream, 
        //and report error to client.
        respondError( "An error occured whilst trying to write the POST parameters : <br /> \"" +
                      escapeHtml( parameters ) + "\" to : \"" + escapeHtml( theURL.toExternalForm() ) + "\"."
                    , c
                    , res
                    ) ;
        log ( 0, "Try Block around the POST STREAM writing methods returned an exception and called respondError", c ) ;
        return ;
      }
      
      //Call to the method to deal with copying the response headers and content
      //copy across from the HttpURLConnection object to the Servlet's 
      //client stream.
      log ( 1, "Entering Try Block around the 'handleResponse(..)' method" ) ;
      try {
        handleResponse( res, theCon, req ) ;
        log ( 1, "The 'handleResponse(..)' method was called successfully." ) ;
      } catch ( Exception d ) {
        //Catch any errors generated by the handleResponse method, 
        //and report error to client.
        respondError( "Unable to handle the response from the GET request sent to : \"" +
                      escapeHtml( theURL.toExternalForm() ) + "\"."
                    , d
                    , res
                    ) ; 
        log ( 1, "Try block around the 'handleResponse(..) method returned an Exception and called the respondError method.", d ) ;
        return ;
      }
      
    }
    else if ( !res.isCommitted() ) {
      
      //This condition will be reached if the makeConnection(..) method does not
      //*technically* throw an exception but the connection object returned is
      //null. This should never(!) be the case.
      //Try to report the error to the client and continue with the processing
      //of other requests and ignoring the current fault.
      respondError( "An unknown error occured in doPost() and the remote URL could not be constructed. <br /> \"" +
                    escapeHtml( req.getRequestURL().toString() ) + "\"."
                  , new ServletException ( "Could not connect to the URL defined in \"" +
                                           req.getRequestURL( ).toString( ) +
                                           "\"."
                                         ) 
                  , res
                  ) ;
    }
    else {
      
      //Another catch all just in case another condition arises that allows
      //the request to get this far with a null object and no errors.
      log ( 0, "An unknown error occured in doPost() and the remote URL could not be constructed. <br /> \"" +
                req.getRequestURL().toString() + "\"."
            ) ;
    }
  }
  



  /** makeConnection(..) method - boss(ish) method                             
    ***------------------------------------------------------------------------
    *** Returns a HttpURLConnection to the specified site using the details    *
    *** passed to the Servlet.                                                 *
    *** Behaviour  : Builds the desired URL from the path info and copies the *
    ***                 filtered HttpServletRequest headers across to the     *
    ***                 HttpURLConnection.                                    *
      \------------------------------------------------------------------------*/ 
  public HttpURLConnection makeConnection ( HttpServletRequest req
                                          , HttpServletResponse res 
                                          )
  throws Exception
  {
    
    log ( 1, "Entering the makeConnection method." ) ;
    
    String  port = "" ;
    String  pInfo = req.getPathInfo( ) ;
    String  query = "";
    
    //Grab the query from the request and prepend an '?'
    if ( req.getQueryString( ) != null ) query = "?" + req.getQueryString( ) ;
    
    if ( ( pInfo != null ) && ( !( pInfo.equals ( "/" ) ) ) ) {

      String path = parsePathInfo(pInfo, false);
      if (path==null){
        theMainURL.set(path);
        throw new ProtocolException ( "Protocol not understood or not " +
                                      "found in URL: " + theMainURL.get() ) ;
      }
      
      log ( 1, "Entering Try Block around the ProxyURLHandler's newURL(..) method" ) ;
      URL theURL = null ;
      try {//to create a URL object using the ProxyURLHandler
        theURL =
             ProxyURLHandler.newURL(
               path.substring ( 0, path.indexOf ( ":" ) )
               + "://"
               + path.substring ( path.indexOf ( "/" ) + 1 )
               + query
             , proxy
             , proxyPort
             ) ;
        theMainURL.set( theURL.toExternalForm( ) ) ;
        log ( 1, "ProxyURLHandler's newURL method called successfully" ) ;
      } 
      catch ( Exception bleh ) {
        try {
          URL perhaps = new URL (
                                  path.substring ( 0, path.indexOf ( ":" ) )
                                  + "://"
                                  + path.substring ( path.indexOf ( "/" ) + 1 )
                                  + query
                                 ) ;
          theMainURL.set( perhaps.toExternalForm( ) ) ;
        } catch (Throwable unl) { theMainURL.set( path + query ) ; }
        log ( 1, "Try bock around ProxyURLHandler's newURL method returned an Exception", bleh ) ;
        throw bleh ;
      }
      
      //Set the port, if required. This will be used later for various assignments
      if ( theURL.getPort( ) > -1 ) port = ":" + theURL.getPort( ) ;
	    
	    //Attempt to open the connection on the proxy URL		
      log ( 1, "Attempting to call the created URL's openConnection() method" ) ;
      HttpURLConnection theCon = (HttpURLConnection)theURL.openConnection( ) ;
      log ( 1, "Call was successful" ) ;
      
	    //Set the UseCaches property
      theCon.setUseCaches( useRemoteCache ) ; 
      
   	  theCon.setAllowUserInteraction( true )  ;
      
      //Copy Headers from HttpServletRequest to the URLConnection object
      log ( 1, "Entering for-loop to copy and filter headers" ) ;
      for ( Enumeration e = req.getHeaderNames( ); e.hasMoreElements( ) ; ) {
        String thisHeader = (String)e.nextElement( ) ;
        if ( ( thisHeader.toLowerCase( ).indexOf( "if-" ) < 0 ) &&
        !(thisHeader.equalsIgnoreCase("accept-encoding" ) ) ) {
          if ( thisHeader.equalsIgnoreCase("host") ) {
            theCon.setRequestProperty( thisHeader
                                     , theURL.getHost( ) + port
                                     ) ;
            log ( 1, "Header set : " + thisHeader + " = " + theURL.getHost() + port ) ;
          } 
          else if ( thisHeader.equalsIgnoreCase( "referer" ) ) {
            theCon.setRequestProperty ( thisHeader, replaceAll( myURL.get(), "", req.getHeader ( thisHeader ) )  ) ;
            log ( 1, "Header set : " + thisHeader + " = " + theURL.getHost() + port ) ;
          }
          else {
            theCon.setRequestProperty( thisHeader, req.getHeader( thisHeader ) ) ;
          }
        }
      } 
      
      log ( 1, "Headers successfully copied into URLConnection object." ) ;

      //Set the request method
      theCon.setRequestMethod ( req.getMethod () ) ;
      
      log ( 1, "Returning the URLConnection object." ) ;
	    
      //return the connection
      return theCon ;
    } 
    else {
      
      theMainURL.set( "invalid" ) ;
      throw new MalformedURLException ( "No URL Defined : " + pInfo ) ;
    }
  }





  /** handleResponse(..) method                                                
    ***------------------------------------------------------------------------
    *** Copy response headers and content from the HttpURLConnection object    *
    *** to the Servlet's client stream (the HttpServletResponse object).       * 
    *** Non-text content is redirected to the original URL; text content is   *
    *** filtered, and HTML content gets COHSE links added.                     *
      \------------------------------------------------------------------------*/ 
  public void handleResponse( HttpServletResponse res
                            , HttpURLConnection theCon
                            , HttpServletRequest req ) throws IOException 
  {
    log ( 1, "Entering the handleResponse method." ) ;
    
    URL theURL = theCon.getURL( ) ;
    String achar ;

    res.setBufferSize ( 8192 ) ;
    
    BufferedReader content = null ;
    InputStream contentInputStream = null;
    
    log ( 1, "May be problems here of an unknown nature with regard to the HttpURLConnection api's retrieval of header information" ) ;
    log ( 1, "Entering the IF body : If the content type does not contain 'text' we redirect." 
             + theCon.getHeaderField( "Content-type" ) ) ;
    
    //Check if the webpage contains plain text or is an image, binary or html file
    //Determine whether we need to manually buffer read the stream and if we need
    //to perform filtering or not.
    if ( ( theCon.getHeaderField( "Content-type" ) != null ) &&
         ( theCon.getHeaderField( "Content-type" ).indexOf( "text" ) < 0 ) &&
         theCon.getHeaderField( "Content-type" ).indexOf( "javascript" ) < 0 )
    {
      //THE PAGE IS NON-TEXT : WE DO NOT FILTER, WE REDIRECT
      //FOR NON TEXT USE REDIRECT ON THE ORIGINAL URL
      //AND NOT A CALCULATED PATH
      log ( 1, "Starting redirect." ) ;
      res.sendRedirect ( theURL.toExternalForm ( ) ) ;
      theCon.disconnect ( ) ;
      log ( 1, " --- Redirecting --- : " + theURL.toExternalForm( ) ) ;
      res.flushBuffer( ) ;
      return ;
    } 

    //THE PAGE IS TEXT BASED : WE MANUALLY BUFFERED COPY THE RESPONSE STREAM
    //AND FILTER THE CONTENT OF THE STREAM AS WE SEND IT TO THE RESPONSE WRITER
    int i = 0 ;
    
    log ( 1, "Copying Header fields across to the HttpServletResponse object" ) ;
    
    while ( ( ( theCon.getHeaderFieldKey( i ) != null ) || ( i < 3 ) ) && ( i < 55 ) ) {
      //for each header, with an index up to 55
      if ( ( theCon.getHeaderFieldKey( i ) != null ) && 
            ( theCon.getHeaderField( i ) != null ) &&
            !( theCon.getHeaderField( i ).equalsIgnoreCase( "Keep-Alive" ) ) &&
            !( theCon.getHeaderFieldKey( i ).equalsIgnoreCase( "Keep-Alive" ) ) &&
            !( theCon.getHeaderFieldKey( i ).equalsIgnoreCase( "Content-Length" ) ) &&
            !( theCon.getHeaderField( i ).equalsIgnoreCase( "chunked" ) )
      ) {
        log ( 1, "Entering 'if' subsection of the header copying while loop" ) ;
        if ( theCon.getHeaderFieldKey( i ).equalsIgnoreCase( "location" ) ) {
          //location param
          String value = theCon.getHeaderField( i ) ;
          
          //Create URL object
          URL tempURL = new URL ( theURL, value ) ;
          
          //Create new value for location param
          value = myURL.get() + tempURL.toExternalForm( ) ; 
          res.setHeader( theCon.getHeaderFieldKey( i )
                       , value
                       ) ;
          log ( 1, "Header set : " + theCon.getHeaderFieldKey( i ) + " = " + value ) ;
        } 
        else if ( theCon.getHeaderFieldKey( i ).equalsIgnoreCase( "Set-Cookie" ) ) {
          try {
            res.addHeader ( theCon.getHeaderFieldKey ( i )
                          , filterCookie ( theCon.getHeaderField ( i ), theURL ) 
                          ) ;
          } 
          catch ( RESyntaxException r ) {
            respondError( "This shouldn't have happened... Something is quite out of whack."
                        , r
                        , res
                        ) ;
            log ( 0, "A regex syntax error occured. Erm. This shouldn't be possible..." ) ;
          }
        } 
        else {
          res.setHeader( theCon.getHeaderFieldKey( i )
                       , theCon.getHeaderField( i )
                       ) ;
          log ( 1, "Header set : " + theCon.getHeaderFieldKey( i ) + " = " + theCon.getHeaderField( i ) ) ;
        }//End header set
      }//End out if
      log ( 1, "Header Dealt With : " + i ) ;
      i++ ;
    }//End While
    
    if ( !allowClientCache ) res.setHeader ( "Pragma", "no-cache" ) ;//Stop caching at client
    
    res.setContentType ( theCon.getHeaderField( "Content-type" ) ) ;
    
    if ( theCon.getResponseCode( ) != 200 ) res.setStatus ( theCon.getResponseCode( ) ) ;   
    

    log ( 1, "Entering Try Block to copy & Filter the content" ) ;
    try {
      log ( 1, "Trying to get the standard inputStream" ) ;
      //decoded in the charset that the writer encodes in, that of the upstream content type
      content = new BufferedReader (new InputStreamReader
                (new DataInputStream (theCon.getInputStream( )), res.getCharacterEncoding( )));
      contentInputStream = theCon.getInputStream();
      log ( 1, "Got the standard input Stream" ) ;

    } 
    catch ( Exception e1 ) {
      
      //Fall back to the error stream, which may still hold headers and data.
      log ( 1, "Failed to get the standard Input Stream, trying to get the error Input Stream" ) ;
      
      try {
        content = new BufferedReader ( new InputStreamReader ( 
                                       new DataInputStream ( theCon.getErrorStream( ) )
                                     , res.getCharacterEncoding( ) ) ) ;
        contentInputStream = theCon.getErrorStream();
        log ( 1, "Got the error input Stream" ) ;
      }
      catch ( Exception e2 ) {
        log ( 0, " -> Could not get Error Reader: ", e2 ) ;
        log ( 1, "Failed to get any input stream. Sent headers only." ) ;
      }
    }


    //EXTRACT THE DATACONTENT
    if ( content != null ) {
      log ( 1, "Trying to get the response writer" ) ;
      PrintWriter out = res.getWriter( ) ;
      log ( 1, "Got the response writer. Writing the data." ) ;
      
      HttpSession session = req.getSession();
      if ( session != null ) {
        boolean tidy = theCon.getHeaderField( "Content-type" ) != null 
           && ( theCon.getHeaderField( "Content-type" ).indexOf( "text/html" ) != -1
           || theCon.getHeaderField( "Content-type" ).indexOf( "text/xhtml" ) != -1 );
        if ( tidy && contentInputStream != null ) {
          checkUserIdOverride( req.getPathInfo(), session ) ;
          //read once, so that the page can still be sent as it came when no links are added
          byte[] page = contentInputStream.readAllBytes( ) ;
          content = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(page), res.getCharacterEncoding( )));
          InputStream cohseInputStream = addCohseLinks(new ByteArrayInputStream(page), 
                                                       req, theURL.toString(), res.getCharacterEncoding( ));
          if (cohseInputStream != null) {
            content = new BufferedReader(new InputStreamReader(
                      new DataInputStream(cohseInputStream)));
          }
        }
      }

      
      if ( theCon.getHeaderField( "Content-type" ) != null && theCon.getHeaderField( "Content-type" ).indexOf( "javascript" ) > 0 ) {
        while ( ( achar = content.readLine( ) ) != null ) {
          out.println( filterJavascript ( achar, theURL ) ) ;
        }
      }
      else {
        while ( ( achar = content.readLine( ) ) != null ) {
          out.println( filter ( achar, theURL ) ) ;
        } 
      }
      
      log ( 1, "Finished writing the data, closing connections..." ) ;
      //Close the filters
      out.flush( ) ;
      out.close( ) ;
      content.close( ) ;
      log ( 1, "Connections closed." ) ;
      
    }
    else {
      log ( 0, " --- No Content Present --- : Sent headers only " ) ;
    }

    log ( 1, "Flushing the response buffer : Writing all content & headers to output and closing the connection for good." ) ;
    res.flushBuffer( ) ;
  }




  /** filterCookie(..) method                                                  
    ***------------------------------------------------------------------------
    *** Clears the cookie's "path=" value and sets "domain=" to the host of    *
    *** this proxy, so that the client accepts cookies set by the remote host  *
    *** despite the difference in recorded and forwarded domains / paths.     *
      \------------------------------------------------------------------------*/                       
  public String filterCookie( String cookie, URL url ) throws RESyntaxException {
    
    log ( 1, "Filtering Cookie : " + cookie ) ;
    RE regex = new RE ( ";" ) ;
    String cookieParams[ ] = regex.split ( cookie ) ;
    String domain = null ;
    String test = "" ;
    int pathx = -1, domainx = -1 ;
    
    //the first element is the cookie's name=value, the attributes follow it
    for ( int i = 1 ; i < cookieParams.length ; i++ ) {
      if ( cookieParams[ i ] != null ) {
        test = cookieParams[ i ].trim( ).toLowerCase( ) ;
        if ( test.startsWith( "path" ) ) {
          pathx = i ;
        } else if ( test.startsWith( "domain" ) ) {
          domainx = i ;
          domain = test.substring( test.indexOf( "=" ) + 1 ) ;
        }
      }
    }

    try {
      URL newURL = new URL ( myURL.get() ) ;

      domain = newURL.getHost( ) ;
      if ( pathx > -1 )
        cookieParams[ pathx ] = " path=" ;
      if ( domainx > -1 )
        cookieParams[ domainx ] = " domain=" + domain ;
      cookie = "" ;
      for (int i = 0 ; i < cookieParams.length ; i++ ) {
        cookie += cookieParams[ i ] ;
        if ( i < cookieParams.length - 1) cookie += ";"  ;
      }
      log ( 1, "Cookie successfully filtered" ) ;
    } 
    catch ( Exception e ) {
      log ( 0, "Unable to filter cookie : " + cookie + "; because : " + e ) ;
    }
    return cookie ;

  }





  /** Filter Methods                                                           
    ***------------------------------------------------------------------------
    *** A simple filter to modify the document links etc.                      
    *** Uses regular expressions to replace any occurances of recorded strings 
    *** with the calculated url's.                                             
      \------------------------------------------------------------------------*/
  public String filter( String line, URL url ) 
  { 
    String hostline = url.getHost( ) ;
    if ( url.getPort( ) > -1 ) hostline += ":" + url.getPort( ) ;
    //Css Filtering.
    line=replaceAll("url\\(/",             "url(" + url.getProtocol() + "://" + hostline + "/"  , line ) ;
    line=replaceAll("url\\(\"/",           "url(\"" + url.getProtocol() + "://" + hostline + "/"  , line ) ;
    line=replaceAll("url\\('/",            "url('" + url.getProtocol() + "://" + hostline + "/"  , line ) ;
    line=replaceAll("url\\(http://",       "url(" + myURL.get() + "http://" , line);    
    line=replaceAll("url\\(\"http://",     "url(\"" + myURL.get() + "http://" , line);  
    line=replaceAll("url\\('http://",      "url('" + myURL.get() + "http://" , line); 	
    line=replaceAll("url\\(https://",       "url(" + myURL.get() + "https://" , line);    
    line=replaceAll("url\\(\"https://",    "url(\"" + myURL.get() + "https://" , line);  
    line=replaceAll("url\\('https://",     "url('" + myURL.get() + "https://" , line); 	
	
    //Css Filtering
    line=replaceAll("@import \"/",           "@import \"" + url.getProtocol() + "://" + hostline + "/"  , line ) ;
    line=replaceAll("@import \"http://",     "@import \"" + myURL.get() + "http://" , line) ;     
    line=replaceAll("@import \"https://",    "@import \"" + myURL.get() + "https://" , line ) ;     
	
    line=replaceAll("@import '/",           "@import '" + url.getProtocol() + "://" + hostline + "/", line ) ;
    line=replaceAll("@import 'http://",     "@import '" + myURL.get() + "http://" , line ) ;     
    line=replaceAll("@import 'https://",    "@import '" + myURL.get() + "https://" , line ) ;     
	
    //basic filtering //with CSS manipulation support 
    line=replaceAll("src=/",           "src=" + url.getProtocol() + "://" + hostline + "/"  , line ) ;
    line=replaceAll("src=\"/",           "src=\"" + url.getProtocol() + "://" + hostline + "/"  , line ) ;
    line=replaceAll("src='/",           "src='" + url.getProtocol() + "://" + hostline + "/"  , line ) ;
	
    line=replaceAll("src=http://",     "src=" + myURL.get() + "http://" , line);    
    line=replaceAll("src=\"http://",   "src=\"" + myURL.get() + "http://" , line);  
    line=replaceAll("src='http://",    "src='" + myURL.get() + "http://" , line); 
	
    line=replaceAll("href=/",             "href=" + url.getProtocol() + "://" + hostline + "/"  , line ) ;
    line=replaceAll("href=\"/",           "href=\"" + url.getProtocol() + "://" + hostline + "/"  , line ) ;
    line=replaceAll("href='/",           "href='" + url.getProtocol() + "://" + hostline + "/"  , line ) ;
	
    line=replaceAll("href=http://",           "href=" + myURL.get() + "http://" , line); 
    line=replaceAll("href=\"http://",           "href=\"" + myURL.get() + "http://" , line);  
    line=replaceAll("href='http://",           "href='" + myURL.get() + "http://" , line); 
	
    line=replaceAll("action=/",           "action=" + url.getProtocol() + "://" + hostline + "/" , line ) ;
    line=replaceAll("action=\"/",           "action=\"" + url.getProtocol() + "://" + hostline + "/" , line ) ;
    line=replaceAll("action='/",           "action='" + url.getProtocol() + "://" + hostline + "/" , line ) ;
    line=replaceAll("action=http://", "action=" + myURL.get() + "http://" , line ) ;     
    line=replaceAll("action=\"http://", "action=\"" + myURL.get() + "http://" , line ) ;     
    line=replaceAll("action='http://", "action='" + myURL.get() + "http://" , line ) ;     	
	
    line=replaceAll("url=/",           "url=" + url.getProtocol() + "://" + hostline + "/" , line);
    line=replaceAll("url=\"/",           "url=\"" + url.getProtocol() + "://" + hostline + "/" , line);
    line=replaceAll("url='/",           "url='" + url.getProtocol() + "://" + hostline + "/" , line);
    line=replaceAll("url=http://",     "url=" + myURL.get() + "http://" , line);    
    line=replaceAll("url=\"http://",   "url=\"" + myURL.get() + "http://" , line);  
    line=replaceAll("url='http://",    "url='" + myURL.get() + "http://" , line);  
    line=replaceAll("url=https://",     "url=" + myURL.get() + "https://" , line);    
	line=replaceAll("url=\"https://",   "url=\"" + myURL.get() + "https://" , line);  
    line=replaceAll("url='https://",    "url='" + myURL.get() + "https://" , line);
	
    line=replaceAll("action=https://", "action=" + myURL.get() + "https://" , line) ;     	
	line=replaceAll("action=\"https://", "action=\"" + myURL.get() + "https://" , line) ;     	
	line=replaceAll("action='https://", "action='" + myURL.get() + "https://" , line) ;     	

	line=replaceAll("href=https://", "href=" + myURL.get() + "https://" , line) ;     	
	line=replaceAll("href=\"https://", "href=\"" + myURL.get() + "https://" , line) ;     	
	line=replaceAll("href='https://", "href='" + myURL.get() + "https://" , line) ; 
    return line ;
  }
   
	 
  public String filterJavascript( String line, URL url ) {
    String hostline = url.getHost( ) ;
    if ( url.getPort( ) > -1 ) hostline += ":" + url.getPort( ) ;
    line=replaceAll("\\|/",           "|" + url.getProtocol() + "://" + hostline + "/"  ,line);// src=|/ and href=|/
    line=replaceAll("http://",           myURL.get() + "http://",  line);
    line=replaceAll("https://",           myURL.get() + "https://",  line);
    return line ;
  }	
   

  /** addCohseLinks method
   * Adds cohse links to the document
   */
  public InputStream addCohseLinks(InputStream pageIn, HttpServletRequest req,
                                   String pageURL, String charset){
    //create the DOM from the InputStream using the tidy transformer,
    //then add links
    //and then return the DOM as an InputStream
    HttpSession session = req.getSession ( ) ;
    if ( session == null ) {
      System.err.println("Session is null, so the dom object will not be modified");
      return null;
    }
    
    log ( 1, "addCohseLinks: try to (1) create DOM, (2) add COHSE links, (3) return modified DOM as InputStream." ) ;
    TidyTransformer tidyTransformer = new TidyTransformer( );
    ByteArrayOutputStream tidyOut = new ByteArrayOutputStream( );

    //set tidy to create the DOM object out of the passed inputStream
    tidyTransformer.setDom( null );
    tidyTransformer.setInputStream( pageIn );
    tidyTransformer.setInputEncoding( charset );
    tidyTransformer.setOutputStream( tidyOut );
    //create DOM
    try{
      tidyTransformer.transform( );
    }catch (Exception e1){
      log ( 0, "addCohseLinks - TidyTransformer problem: couldn't create the DOM object." ) ;
      return null;
    }
    //fetch the dom Document
    Document dom = tidyTransformer.getDom( );
    if ( dom == null ) {
        log ( 0, "TidyTransformer couldn't parse the document and the DOM object is null." ) ;
        return null;
    }
    
    else if (dom.getDocumentElement( )==null) {
        log ( 0, "TidyTransformer document - element object is null." ) ;
        return null;
    }
   
    
    ProxySession proxySession = getProxySession (req);
    if (proxySession==null){
      System.err.println("Error obtaining proxySession, so the dom object will not be modified");
      return null;
    }
    //call the proxy session to annotate the DOM
    log ( 1, "***** Annotation in process*****" ) ;
    try{
      proxySession.annotateDocument(dom, decodeURL(pageURL)); 
    }catch (Exception e2){
      log ( 1, "Annotation in process and the proxySession couldn't handle the DOM object." ) ;
    }
    //reparse the DOM as an InputStream and
    //and return it
    try{
        tidyTransformer.transform( );
    }catch (Exception e3){
        log ( 0, "Annotation in process and the tidyTransformer couldn't turn DOM object to the OutputStream." ) ;
        return null;
    }
    
    return new ByteArrayInputStream(tidyOut.toByteArray());
  }//addCohseLinks method

  
  /**
   * COHSE SPECIAL
   * create the link box i.e. html with all linkIds related to the linkBoxId,
   * finally output it at the PrintWriter
   */
  public void getLinkBox( ProxySession proxySession, HttpServletResponse res,
                          int id, String href, String txt ){
    //create a separate document for the link box from an empty document
    TidyTransformer tidyTransformer = new TidyTransformer();
    Document document = tidyTransformer.createEmptyDocument();
    proxySession.addLinkBoxToDocument(document, id);

    // an id the session never gave out leaves the document without a box, so without a body
    // only a web address becomes the original link, never a script
    if(href!=null && !href.equals("null") && href.matches("(?i)https?://.*") && document.getElementsByTagName("body").getLength() > 0){
      //append the href to the HTML
      Element html = document.getDocumentElement();
      Element body = (Element) html.getElementsByTagName("body").item(0);
      Element div = (Element) body.getElementsByTagName("div").item(0);
      Element p = (Element) div.getElementsByTagName("p").item(0);
      Element newDiv = document.createElement("div");
      newDiv.setAttribute("class","pageLink");
      Element a = document.createElement("a");
      a.setAttribute("href",href);
      if(txt!=null && !txt.equals("null")){
        a.appendChild(document.createTextNode(txt));
        newDiv.appendChild(a);
        newDiv.appendChild(document.createTextNode(" (original link)"));
      }else{
        a.appendChild(document.createTextNode("(original link)"));
        newDiv.appendChild(a);
      }
      div.insertBefore(newDiv,p);
    } 
    
    //set up the transformer to create an outputStream
    ByteArrayOutputStream bytOut = new ByteArrayOutputStream();
    tidyTransformer.setDom(document);
    tidyTransformer.setInputStream(null);
    tidyTransformer.setOutputStream(bytOut);
    //serialise the given document to the stream
    try{
      tidyTransformer.transform();
    } catch (Exception e){
      log (0, "KAINProxy - getLinkBox: TidyTransformer couldn't serialise the given " +
         "document object");
      return;
    }
    res.setContentType("text/html");
    //use the writer to output the DOM
      try{
      PrintWriter out = res.getWriter();
      out.write(bytOut.toString());
      out.flush();
      out.close();
      
    }catch(IOException e){
      log(0, "KAINProxy - getLinkBox - IOException: Couldn't use " + 
           "PrintWriter to write back the HTML file for the linkBoxId=" + id);
      return;
    }
    return;
  }//getLinkBox

  
  private String replaceAll( String reg, String repl, String string  ) {
    try {
      RE theReg = new RE ( reg, RE.MATCH_CASEINDEPENDENT ) ;
      return theReg.subst ( string, repl ) ;
    } catch ( RESyntaxException e ) {
      return string ;
    }
  }





//servlet information method
  public String getServletInfo( ) {
    return "KAIN URL-Forwarding Proxy Servlet." ;
  }





  /** respondError(..) method                                                  
    ***------------------------------------------------------------------------
    *** Error handling method main                                             *
    *** Removes any content in response buffer and attempts to send a 500      *
    *** response with a html message detailing the nature of the error which   *
    *** includes the stacktrace.                                               *
      \------------------------------------------------------------------------*/ 
  public void respondError( String msg
                          , Throwable e
                          , HttpServletResponse theResponse 
                          ) 
  {
    if ( !theResponse.isCommitted() ) {
      String proxyInfo = "" ;
      if ( proxy != null && !"".equals( proxy ) ) {
        proxyInfo = "<br /><br /><font size=\"2\">Using Proxy: " + proxy + ":" + proxyPort + "</font><br />" ;
      } 
      theResponse.reset() ;
      theResponse.setBufferSize( 8192 ) ;
      theResponse.setStatus( 500 ) ;
      theResponse.setContentType( "text/html" ) ;
      theResponse.setHeader( "Pragma", "no-cache" ) ;//Stop caching at client
      try {
        PrintWriter out = theResponse.getWriter() ;
        
        out.println ( "<html><head>" + 
                      "<title>KAIN Forwarding Proxy : Error</title></head><body bgcolor=\"#FFFFFF\" text=\"#000000\">" +
                      "<font size=\"3\"><h1>KAIN Forwarding Proxy : Error</h1></font>" +
                      "<hr size=\"4\" noshade>" +
                      "Whilst trying to process URL : <a href=\"" + escapeHtml( theMainURL.get() ) + "\">" +
                      escapeHtml( theMainURL.get() ) + "</a>" +
                      "<br /><br />" +
                      msg + 
                      "<br /> <ul><li>" +
                      escapeHtml( e.toString() ) + "</li></ul>" +
                      "<table border=\"1\" width=\"100%\" align=\"center\" bgcolor=\"#dedede\" cellpadding=\"10\"><tr>" + 
                      "<td>" +
                      "To use the Forwarding Proxy correctly, please append a <i>valid</i> URL to : <br /> <br />" +
                      "<center> " + 
                      escapeHtml( myURL.get() ) +
                      " </center> <br /> " +
                      "Or enter the URL below and click the \"Get\" button (requires javascript) : <center> <br />" +
                      "<form name=\"getform\" action=\""+ escapeHtml( myURL.get() ) +"\" method=\"POST\"><input type=\"text\" name=\"theurl\" value=\"" +
                      escapeHtml( theMainURL.get() ) + "\" size=\"40\"> " +
                      "<input type=\"button\" name=\"Get\" value=\"Get\" onClick=\"document.location='" + 
                      escapeHtml( myURL.get() ) + "' + window.document.getform.theurl.value;\">" +
                      "</form> <i>You must include the 'http://' or 'https://'</i> </center> <br />" +
                      "</td></tr></table>" +
                      proxyInfo + 
                      "<hr size=\"4\" noshade>" +
                      "<font size=\"2\"><pre>"
                   ) ;
        
        StringWriter trace = new StringWriter( ) ;
        e.printStackTrace( new PrintWriter( trace ) ) ;
        out.print( escapeHtml( trace.toString( ) ) ) ;
      
        out.println( "</pre></font><hr size=\"4\" noshade><font size=\"3\"><i>Generated by KAINProxy</i></font></body></html>" ) ;
        out.flush( ) ;
        out.close( ) ;
        theResponse.flushBuffer( ) ;
      }
      catch( Exception bad ) {
        try {
          theResponse.sendError ( 500,
                                  "An error (\"" 
                                  + e.toString( )
                                  + "\") occured whilst attempting to report an exception : " 
                                  + bad.toString( )
                                ) ;
        }
        catch( Exception justsilly ) {
          log ( 0, "Unable to report exception \"" 
                   + e.toString( ) 
                   + "\" to the Client due to first \"" 
                   + bad.toString( ) 
                   + "\" and then \"" 
                   + justsilly.toString( )
              ) ;
        }
      }
    }
    else {
      log ( 0, "Unable to report exception \"" 
               + e.toString( ) 
               + "\" to the Client as the response was already committed." 
          ) ;
    }
  }
  
  /** 
   * checks if a user-id is given at the start of the path info;
   * if it is, then puts it at the session, so that the proxy and portlet services
   * impersonate it. Note that impersonation is relevant only at COHSE servlets.
   * For example if the user-id is uid1, then
   * the path info would be: /uid1/&lt;url&gt; and the original
   * path info will be: &lt;url&gt;
   */
  private void checkUserIdOverride(String pathInfo, HttpSession session){
      String userIdOverride = parsePathInfo(pathInfo, true);
      if (userIdOverride != null) session.setAttribute("user-id", userIdOverride);

  }
    
  /**
   * corresponding to the following path info syntax
   *      [/cohse-prefix/]cohse-url
   * returns the cohse url, without the initial /
   * @param pathInfo the path info
   * @param wantPrefix true to return the prefix instead of the url
   * @return the specified part of the path info - prefix if wantPrefix is true
   */
  private String parsePathInfo(String pathInfo, boolean wantPrefix) {
    String path = null;
    String prefix = null;
    int urlStart = pathInfo.indexOf("http");
    if (urlStart > 0) {
      path = pathInfo.substring(urlStart);
      if (urlStart > 1) {
        prefix = extractCohsePrefix(pathInfo, urlStart) ;
        if (prefix==null){
          path=null;
        }
      }
    }
    return wantPrefix? prefix : path;
  }

  /**
   * extracts the cohse prefix out of the path info, the syntax of the path info
   *         [/prefix/]url, and the prefix does not have forward slashes
   * @param pathInfo a string beginning with / since it is part of the url
   * @param urlStart index of url within it
   * @return the prefix between the first slash and the slash before the url,
   *         or null if the url is not preceded by a slash
   */
  private String extractCohsePrefix(String pathInfo, int urlStart) {

    String prefix = pathInfo.substring(1, urlStart);

    int prefixLast = prefix.length() - 1;

    if (prefix.charAt(prefixLast) == '/') {
      return prefix.substring(0, prefixLast);
    }
    return null;
  }      

  /**
   * returns the proxy session, an object which carries all the
   * Kain request-specific objects and data, which are necessary for the various
   * Kain toolkit methods
   *
   * @param request   the request object to obtain the user and set from
   *
   * @return the <code>ProxySession</code> instance, or null on error
   *
   */
  private ProxySession getProxySession( HttpServletRequest request ) {
    try {
      String sessionId = request.getSession( ).getId( );
      return sessionManager.getSession( sessionId, createProxyRequest(request));
    } catch (Exception e) {
      System.err.println( "ERROR: " + e.getMessage( ) );
    }
    return null;
  }
    
  /**
   * returns the existing proxy session used for the current user
   *
   * @param request   the request object to obtain the user and set from
   *
   * @return the <code>ProxySession</code> instance
   *
   */
  private ProxySession getExistingProxySession( HttpServletRequest request ) {
    return sessionManager.getSession(request.getSession( ).getId( ));
  }

  private ProxyRequest createProxyRequest(HttpServletRequest request) 
                                            throws Exception {
    String serviceURL = getServiceURL( request );
    String proxyURL = getProxyURL( request );
    KAINProperties props = 
      new KAINProperties(request.getSession(), getDefaultProperties());
    return new ProxyRequest(serviceURL, proxyURL, props);
  }

  private ResourceBundle getDefaultProperties( ) 
                                            throws MissingResourceException {
    if (defaultProperties == null) {
      try {
        String bundleName = "COHSEPortlet";
        Locale locale     = Locale.getDefault( );
        defaultProperties = ResourceBundle.getBundle(bundleName, locale);
      } catch (MissingResourceException e) {
        System.err.println("COHSEPortlet.properties file cannot be found!");
        throw e;
      }
    }
    return defaultProperties;
  }

  private String getProxyURL( HttpServletRequest request ) {
    return getServiceURL( request ) + "/kain" + "/";
  }
  
  private String getServiceURL( HttpServletRequest request ) {
    String url = "http://";
    url += request.getServerName( );
    if (request.getServerPort( ) > -1) {
      url += ":" + request.getServerPort( );
    }
    url += request.getContextPath( );
    return url;
  }
   
  private static String escapeHtml( String text ) {
    if ( text == null ) return null;
    StringBuffer sb = new StringBuffer( text.length( ) );
    for ( int i = 0; i < text.length( ); i++ ) {
      char c = text.charAt( i );
      switch ( c ) {
        case '&':  sb.append( "&amp;" );  break;
        case '<':  sb.append( "&lt;" );   break;
        case '>':  sb.append( "&gt;" );   break;
        case '"':  sb.append( "&quot;" ); break;
        case '\'': sb.append( "&#39;" );  break;
        default:   sb.append( c );
      }
    }
    return sb.toString( );
  }

  private String decodeURL(String url) {
    String decurl;
    try {
      decurl = URLDecoder.decode( url, "UTF-8" );
    } catch (Exception e) {
      decurl = url;
    }
    return decurl;
  }
}
