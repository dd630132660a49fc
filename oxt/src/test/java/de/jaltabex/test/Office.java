/*
 * Holds one bootstrapped UNO context for all tests in the JVM, created lazily on first use. Every
 * other method reaches the office through getContext, so whichever is called first starts it.
 * create instantiates a service by name with that context, and loadDocument opens a document in a
 * new frame through the desktop. getExtensionLocation finds the installed extension's folder
 * through the package information singleton.
 */
package de.jaltabex.test;

import com.sun.star.beans.PropertyValue;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.deployment.XPackageInformationProvider;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.AnyConverter;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

/**
 * The one office that the tests share: started once, terminated when the test JVM ends.
 */
public final class Office
{
    private static XComponentContext m_xContext;

    /**
     * Synchronized so that concurrent first calls bootstrap only once. The shutdown hook is added
     * only with that first bootstrap.
     */
    public static synchronized XComponentContext getContext() throws Exception
    {
        if ( m_xContext == null )
        {
            m_xContext = Bootstrap.bootstrap();
            Runtime.getRuntime().addShutdownHook( new Thread( () -> {
                // Any failure while terminating is swallowed so it cannot disturb the JVM's exit.
                try { getDesktop().terminate(); } catch ( Exception e ) {}
            } ) );
        }
        return m_xContext;
    }

    public static Object create( String aService ) throws Exception
    {
        return getContext().getServiceManager().createInstanceWithContext( aService, getContext() );
    }

    public static XDesktop getDesktop() throws Exception
    {
        return (XDesktop)UnoRuntime.queryInterface( XDesktop.class, create( "com.sun.star.frame.Desktop" ) );
    }

    public static XComponent loadDocument( String aURL ) throws Exception
    {
        XComponentLoader xLoader = (XComponentLoader)UnoRuntime.queryInterface( XComponentLoader.class, getDesktop() );
        // The "_blank" target opens the document in a new frame, with search flags 0 and no load
        // arguments.
        return xLoader.loadComponentFromURL( aURL, "_blank", 0, new PropertyValue[0] );
    }

    /** The folder URL of the installed extension. */
    public static String getExtensionLocation() throws Exception
    {
        XPackageInformationProvider xProvider = (XPackageInformationProvider)AnyConverter.toObject( XPackageInformationProvider.class,
            getContext().getValueByName( "/singletons/com.sun.star.deployment.PackageInformationProvider" ) );
        // Returns the location URL of the extension with this identifier.
        return xProvider.getPackageLocation( "com.sun.star.addons.efaxmessenger" );
    }
}
