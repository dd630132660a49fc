/*
 * Starts a separate Java process on a free local port, points the ServerURL setting at it and
 * calls SendDocument on a new Writer document. The process is given the vendor id and one user
 * name and password pair, and the first test checks that its output folder then holds exactly one
 * file beginning with the PDF signature. A second send goes to a port with no listener, and a
 * third test checks the configured starter path and that startApplication returns -1 there.
 */
package com.sun.star.addons;

import com.sun.star.frame.XModel;
import com.sun.star.uno.UnoRuntime;
import de.jaltabex.test.Office;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** The document goes to the fax service (its stand-in) as a PDF; no native starter here. */
public class SendFaxTest
{
    private static Process m_aPortal;
    private static File m_aOutDir;
    private static int m_nPort;

    private static int getFreePort() throws Exception
    {
        // Port 0 lets the system choose a free port; try-with-resources closes the socket, so the
        // port is free again when it is returned.
        try ( ServerSocket aSocket = new ServerSocket( 0 ) )
        {
            return aSocket.getLocalPort();
        }
    }

    @BeforeAll
    public static void startPortal() throws Exception
    {
        m_aOutDir = Files.createTempDirectory( "faxes" ).toFile();
        m_nPort = getFreePort();
        // The arguments are the port, the output folder, the vendor id the request carries, and
        // the credentials that sendNewDocument posts.
        m_aPortal = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "../stubs/FaxPortal.java",
            String.valueOf( m_nPort ), m_aOutDir.getPath(), "VENDOR_ID", "alice:secret" ).redirectErrorStream( true ).start();
        // the first line says that it listens
        new BufferedReader( new InputStreamReader( m_aPortal.getInputStream() ) ).readLine();
    }

    @AfterAll
    public static void stopPortal()
    {
        m_aPortal.destroy();
    }

    private static String[] sendNewDocument( int nPort ) throws Exception
    {
        // ServerURL is written to the configuration, so each call replaces the previous address.
        eFaxMessenger.setSetting( Office.getContext(), "ServerURL", "http://127.0.0.1:" + nPort + "/fax" );
        XModel xModel = (XModel)UnoRuntime.queryInterface( XModel.class, Office.loadDocument( "private:factory/swriter" ) );
        eFaxMessenger aMessenger = new eFaxMessenger( Office.getContext() );
        // initialize gives SendDocument the frame whose document it exports.
        aMessenger.initialize( new Object[] { xModel.getCurrentController().getFrame() } );
        // The values follow the order of the request fields: user name, password, fax number,
        // recipient, company and cover text.
        return aMessenger.SendDocument( new String[] { "alice", "secret", "0123456789", "Bob", "ACME", "Three pages follow." } );
    }

    @Test
    public void documentIsSentAsPdf() throws Exception
    {
        assertArrayEquals( new String[0], sendNewDocument( m_nPort ) );
        File[] pFaxes = m_aOutDir.listFiles();
        assertEquals( 1, pFaxes.length );
        // ISO-8859-1 maps each of the first five bytes to one character for the signature check.
        assertEquals( "%PDF-", new String( Files.readAllBytes( pFaxes[0].toPath() ), 0, 5, "ISO-8859-1" ) );
    }

    @Test
    public void unreachableServiceGivesTheGeneralError() throws Exception
    {
        // A port that was just freed has no listener, so the connection fails and the general
        // error is returned.
        assertArrayEquals( eFaxMessenger.m_pGeneralError, sendNewDocument( getFreePort() ) );
    }

    @Test
    public void startApplicationFailsWhereTheFolderHoldsNoLibrary() throws Exception
    {
        String aPath = (String)eFaxMessenger.getSetting( Office.getContext(), "AppStarterPath" );
        assertTrue( aPath.startsWith( "vnd.sun.star.expand:" ) && aPath.endsWith( "/native/" ), aPath );
        // The configured folder holds no native library, so the starter returns -1.
        assertEquals( -1, EFaxAppStarter.startApplication( Office.getContext(), aPath ) );
    }
}
