/*
 * Feeds small XML reports to EFaxReportParser and checks the message array it returns: none on
 * success, one message per known error code in document order, the shared general error when no
 * code is known, and an exception for a nested element.
 */
package com.sun.star.addons;

import de.jaltabex.test.Office;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** What the fax service's report gives, read with the office's SAX parser. */
public class ReportParserTest
{
    private static String[] parse( String aReport ) throws Exception
    {
        return EFaxReportParser.ParseEFaxReport( aReport, Office.getContext() );
    }

    @Test
    public void successGivesNoMessage() throws Exception
    {
        assertArrayEquals( new String[0], parse( "<response success=\"true\"/>" ) );
    }

    @Test
    public void eachKnownCodeGivesItsMessageAndUnknownCodesAreDropped() throws Exception
    {
        // Codes 2 and 4 give their messages in document order, while the unknown 99 between them
        // is dropped.
        assertArrayEquals( new String[] { "Unauthorized access or invalid credentials.", "Missing or invalid destination fax number." },
            parse( "<response success=\"false\"><error code=\"2\"/><error code=\"99\"/><error code=\"4\"/></response>" ) );
    }

    @Test
    public void failureWithoutAKnownCodeGivesTheGeneralError() throws Exception
    {
        // A failure whose only code is unknown falls back to the general error rather than an
        // empty array.
        assertArrayEquals( eFaxMessenger.m_pGeneralError, parse( "<response success=\"false\"><error code=\"17\"/></response>" ) );
    }

    @Test
    public void secondReportElementFailsTheParse()
    {
        assertThrows( com.sun.star.uno.Exception.class, () -> parse( "<response success=\"true\"><request/></response>" ) );
    }
}
