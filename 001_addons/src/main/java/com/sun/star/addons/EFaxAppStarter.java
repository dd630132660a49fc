/*
 * Loads a native helper library from a location given as a UNO URL and then calls its native start
 * entry point, which works only after System.load has succeeded. The result is that entry point's
 * integer, or -1 when the arguments are null, macro expansion fails, or any Exception or Error
 * occurs.
 */
package com.sun.star.addons;

import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XMacroExpander;

import java.net.URI;

public class EFaxAppStarter {
    public static int startApplication( XComponentContext xContext, String aLibraryPath )
    {
        int nRet = -1;

        if ( xContext != null && aLibraryPath != null )
        {
            try
            {
                // The given location must already end with a separator, because mapLibraryName
                // only yields the platform file name, for example libefaxappstart.so on Linux.
                String aFullLibPath = aLibraryPath + java.lang.System.mapLibraryName( "efaxappstart" );
                String aResultLibPath = null;

                String aExpandStr = "vnd.sun.star.expand:";
                if ( aFullLibPath.startsWith( aExpandStr ) )
                {
                    String aMacroPath = aFullLibPath.substring( aExpandStr.length() );

                    XMacroExpander xMacroExpander = (XMacroExpander)com.sun.star.uno.AnyConverter.toObject(
                        XMacroExpander.class,
                        xContext.getValueByName( "/singletons/com.sun.star.util.theMacroExpander" ) );

                    if ( xMacroExpander != null )
                        aResultLibPath = xMacroExpander.expandMacros( aMacroPath );
                }
                else
                    aResultLibPath = aFullLibPath;

                if ( aResultLibPath != null )
                {
                    // The string is parsed as a URI and only its decoded path part is loaded, so a
                    // file URL becomes a plain file system path.
                    URI aLibURI = new URI( aResultLibPath );
                    String aFilePath = aLibURI.getPath();
                    java.lang.System.load( aFilePath );

                    nRet = startEFaxApplication();
                }
            }
            catch ( Exception e ) {}
            catch ( Error er ) {}
        }

        return nRet;
    }

    private native static int startEFaxApplication();
}
