/*
 * Stand-in for the fax web service that the add-on posts faxes to (setting ServerURL); it is not
 * packed into the .oxt. Run it with
 *     java stubs/FaxPortal.java PORT OUTDIR VENDORID USER:PASSWORD...
 * It listens on 127.0.0.1 only, checks each form-encoded request as the error codes of
 * EFaxReportParser describe, answers <response success="true"/> or success="false" with one
 * <error code="N"/> per fault, and writes each fax it accepts into OUTDIR as a PDF.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaxPortal
{
    private static String m_aVendorId;
    private static File m_aOutDir;
    private static final Map<String, String> m_aAccounts = new HashMap<String, String>();
    private static int m_nFaxCount = 0;

    public static void main( String[] args ) throws Exception
    {
        int nPort = Integer.parseInt( args[0] );
        m_aOutDir = new File( args[1] );
        m_aVendorId = args[2];
        for ( int i = 3; i < args.length; i++ )
        {
            int nColon = args[i].indexOf( ':' );
            m_aAccounts.put( args[i].substring( 0, nColon ), args[i].substring( nColon + 1 ) );
        }

        HttpServer aServer = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), nPort ), 0 );
        aServer.createContext( "/", FaxPortal::handle );
        aServer.start();
        System.out.println( "FaxPortal listening on 127.0.0.1:" + nPort );
    }

    private static boolean isEmpty( String aValue )
    {
        return aValue == null || aValue.length() == 0;
    }

    private static synchronized void handle( HttpExchange aExchange ) throws java.io.IOException
    {
        Map<String, String> aFields = new HashMap<String, String>();
        for ( String aPair : new String( aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ).split( "&" ) )
        {
            int nEquals = aPair.indexOf( '=' );
            if ( nEquals > 0 )
                aFields.put( aPair.substring( 0, nEquals ), URLDecoder.decode( aPair.substring( nEquals + 1 ), StandardCharsets.UTF_8 ) );
        }

        List<Integer> aErrors = new ArrayList<Integer>();
        String aVendorId = aFields.get( "VID" );
        if ( isEmpty( aVendorId ) )
            aErrors.add( 13 );
        else if ( !aVendorId.equals( m_aVendorId ) )
            aErrors.add( 15 );

        String aUserName = aFields.get( "username" );
        String aPassword = aFields.get( "password" );
        if ( isEmpty( aUserName ) )
            aErrors.add( 12 );
        if ( isEmpty( aPassword ) )
            aErrors.add( 11 );
        if ( !isEmpty( aUserName ) && !isEmpty( aPassword ) && !aPassword.equals( m_aAccounts.get( aUserName ) ) )
            aErrors.add( 2 );

        String aFaxNumber = aFields.get( "faxnumber" );
        if ( isEmpty( aFaxNumber ) )
            aErrors.add( 4 );
        else if ( !aFaxNumber.matches( "\\+?[0-9]+" ) )
            aErrors.add( 10 );

        if ( isEmpty( aFields.get( "recipientname" ) ) )
            aErrors.add( 6 );

        byte[] pContent = null;
        if ( isEmpty( aFields.get( "content" ) ) )
            aErrors.add( 8 );
        else
        {
            try
            {
                pContent = Base64.getDecoder().decode( aFields.get( "content" ) );
            }
            catch ( IllegalArgumentException e ) {}
            if ( pContent == null || !new String( pContent, 0, Math.min( 5, pContent.length ), StandardCharsets.ISO_8859_1 ).equals( "%PDF-" ) )
                aErrors.add( 3 );
        }

        StringBuilder aReply = new StringBuilder( "<response success=\"" + aErrors.isEmpty() + "\">" );
        for ( int nCode : aErrors )
            aReply.append( "<error code=\"" + nCode + "\"/>" );
        aReply.append( "</response>" );

        if ( aErrors.isEmpty() )
        {
            File aFax = new File( m_aOutDir, "fax-" + ( ++m_nFaxCount ) + ".pdf" );
            Files.write( aFax.toPath(), pContent );
            System.out.println( "fax to " + aFaxNumber + " for " + aFields.get( "recipientname" ) + " written to " + aFax );
        }

        byte[] pReply = aReply.toString().getBytes( StandardCharsets.UTF_8 );
        aExchange.getResponseHeaders().set( "Content-Type", "text/xml; charset=UTF-8" );
        aExchange.sendResponseHeaders( 200, pReply.length );
        aExchange.getResponseBody().write( pReply );
        aExchange.close();
    }
}
