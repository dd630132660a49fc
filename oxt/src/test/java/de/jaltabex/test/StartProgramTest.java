/*
 * Checks that OOoBootstrapTest.main opens exactly one more Writer document, by counting the
 * desktop's components that support the TextDocument service before and after the call.
 */
package de.jaltabex.test;

import com.sun.star.container.XEnumeration;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.uno.UnoRuntime;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The start program opens a new Writer document in the office. */
public class StartProgramTest
{
    private static int countWriterDocuments() throws Exception
    {
        int nCount = 0;
        XEnumeration xEnum = Office.getDesktop().getComponents().createEnumeration();
        while ( xEnum.hasMoreElements() )
        {
            XServiceInfo xInfo = (XServiceInfo)UnoRuntime.queryInterface( XServiceInfo.class, xEnum.nextElement() );
            // Components without XServiceInfo give null and are skipped.
            if ( xInfo != null && xInfo.supportsService( "com.sun.star.text.TextDocument" ) )
                nCount++;
        }
        return nCount;
    }

    @Test
    public void mainOpensANewWriterDocument() throws Exception
    {
        int nBefore = countWriterDocuments();
        OOoBootstrapTest.main( new String[0] );
        // Holds only if nothing else opens or closes a Writer document during the call.
        assertEquals( nBefore + 1, countWriterDocuments() );
    }
}
