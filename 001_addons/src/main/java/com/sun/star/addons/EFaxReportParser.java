/*
 * Turns an XML reply string from the fax service into an array of readable error messages. The
 * static entry point writes the string into a UNO temp file, rewinds it, and passes its input
 * stream to a UNO SAX parser, with a new instance of this class as the document handler. Of the
 * callbacks, only startElement acts. The first request or response element records the success
 * flag and opens the block. Later error elements add mapped messages while success is false. Every
 * element outside those cases aborts parsing with a SAXException. After parsing, the collected
 * messages are returned, falling back to a general error array when nothing was collected.
 */
package com.sun.star.addons;

import com.sun.star.io.XInputStream;
import com.sun.star.io.XOutputStream;
import com.sun.star.io.XSeekable;
import com.sun.star.io.XStream;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.uno.AnyConverter;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.xml.sax.InputSource;
import com.sun.star.xml.sax.XAttributeList;
import com.sun.star.xml.sax.XParser;

import java.util.Vector;

public class EFaxReportParser
    extends WeakBase
    implements com.sun.star.xml.sax.XDocumentHandler
{

    /**
     * If the reply did not report success and no known error code was collected, this returns the
     * shared general error array, so a failed reply never yields an empty result. A successful
     * reply gives an empty array.
     */
    protected String[] getResAsStringArray()
    {
        String[] ErrMessageSeq = new String[m_aErrors.size()];
        m_aErrors.toArray(ErrMessageSeq);

        if ( ErrMessageSeq.length == 0 && !m_bSuccess)
            ErrMessageSeq = eFaxMessenger.m_pGeneralError;

        return ErrMessageSeq;
    }

    /**
     * Only codes 0 to 15 and 21 have messages. Codes 16 to 20, codes above 21 and negative codes
     * give null, which startElement drops.
     */
    protected String GetErrorFromCode ( int Code )
    {
        switch( Code )
        {
        case 0 :
            return "The request was invalid.";
        case 1 :
            return "Suspended account.";
        case 2 :
            return "Unauthorized access or invalid credentials.";
        case 3 :
            return "Improper fax attachment format.";
        case 4 :
            return "Missing or invalid destination fax number.";
        case 5 :
            return "Invalid recipient company.";
        case 6 :
            return "Invalid recipient name.";
        case 7 :
            return "Destination information was invalid.";
        case 8 :
            return "No fax content was submitted.";
        case 9 :
            return "No source email address is available for this account.";
        case 10 :
            return "Invalid destination fax number.";
        case 11 :
            return "Missing or badly formatted password field.";
        case 12 :
            return "Missing or badly formatted username field.";
        case 13 :
            return "Missing VID parameter";
        case 14 :
            return "Missing pwdVID parameter";
        case 15 :
            return "Unauthorized VID";
        case 21 :
            return "Invalid cover page body.";
        }

        return null;
    }

    // XDocumentHandler
    public void startDocument() throws com.sun.star.xml.sax.SAXException
    {
    }

    public void endDocument() throws com.sun.star.xml.sax.SAXException
    {
    }

    /**
     * Example: with <response success="false"><error code="4"/>, the message "Missing or invalid
     * destination fax number." is added. With success="true", the same error element falls into
     * the else branch and throws, because the error branch requires success to be false.
     */
    public void startElement(String aName, XAttributeList xAttribs)
        throws com.sun.star.xml.sax.SAXException
    {
        if ( !m_bInBlock &&
                ( aName.equals("request") || aName.equals("response") ) )
        {
            // the "success" attribute of <request> or <response> is read
            if ( xAttribs != null )
            {
                // Any exception while reading the attribute is swallowed, so m_bSuccess stays
                // false and the reply counts as failed.
                try
                {
                    Object anAttr = xAttribs.getValueByName ("success");
                    if ( AnyConverter.toString(anAttr).equals("true") )
                        m_bSuccess = true;
                    else
                        m_bSuccess = false;
                }
                catch (Exception e){}
            }
            // This is set even when the attribute list is null. As a result, a second request or
            // response element is no longer accepted and throws.
            m_bInBlock = true;
        }
        else if ( m_bInBlock && aName.equals("error") && !m_bSuccess )
        {
            // the "code" attribute of the error tag is read
            if ( xAttribs != null )
            {
                try
                {
                    Object anAttr = xAttribs.getValueByName ("code");
                    String aErrCode = AnyConverter.toString(anAttr);
                    // A non-numeric code makes parseInt throw, and that exception is swallowed, so
                    // the error is skipped without a message.
                    String aNewErrString = GetErrorFromCode( Integer.parseInt(aErrCode) );

                    if ( aNewErrString != null )
                        m_aErrors.addElement( aNewErrString );
                }
                catch (Exception e){}
            }
        }
        else
            throw new com.sun.star.xml.sax.SAXException();
    }

    public void endElement(String aName) throws com.sun.star.xml.sax.SAXException
    {
    }

    public void characters(String aChars) throws com.sun.star.xml.sax.SAXException
    {
    }

    public void ignorableWhitespace(String aWhitespaces)
        throws com.sun.star.xml.sax.SAXException
    {
    }

    public void processingInstruction(String aTarget, String aData)
        throws com.sun.star.xml.sax.SAXException
    {
    }

    public void setDocumentLocator(com.sun.star.xml.sax.XLocator xLocator)
        throws com.sun.star.xml.sax.SAXException
    {
    }


    /**
     * The context must be non-null. A RuntimeException is thrown when the temp file, its streams
     * or interfaces, the parser, or the handler interface cannot be obtained.
     */
    public static String[] ParseEFaxReport ( String aResultString,
                                         XComponentContext xContext )
                                        throws com.sun.star.uno.Exception
    {
        if ( xContext == null )
            throw new com.sun.star.uno.RuntimeException();

        XMultiComponentFactory xServiceManager = xContext.getServiceManager();
        Object xTempFileObj = xServiceManager.createInstanceWithContext( "com.sun.star.io.TempFile", xContext );

        XStream xTempFile = UnoRuntime.queryInterface(XStream.class, xTempFileObj );
        XSeekable xSeekable = UnoRuntime.queryInterface(XSeekable.class, xTempFileObj );
        if ( xTempFile != null && xSeekable != null )
        {
            XOutputStream xOutStream = xTempFile.getOutputStream();
            XInputStream xInStream = xTempFile.getInputStream();
            if ( xOutStream != null && xInStream != null )
            {
                // getBytes uses the platform default charset to encode the reply before it is
                // parsed.
                xOutStream.writeBytes( aResultString.getBytes() );
                xOutStream.flush();

                // The temp file was just written, so its position is at the end. Rewinding lets
                // the input stream read the reply from the start; otherwise the parser would see
                // no data.
                xSeekable.seek( 0 );

                XParser xParser  = UnoRuntime.queryInterface(XParser.class, xServiceManager.createInstanceWithContext( "com.sun.star.xml.sax.Parser", xContext ) );
                if ( xParser == null )
                    throw new com.sun.star.uno.RuntimeException();

                EFaxReportParser aParser = new EFaxReportParser();

                com.sun.star.xml.sax.XDocumentHandler xDocHandler = UnoRuntime.queryInterface(com.sun.star.xml.sax.XDocumentHandler.class, aParser );
                if ( xDocHandler == null )
                    throw new com.sun.star.uno.RuntimeException();

                InputSource aSource = new InputSource();
                aSource.aInputStream = xInStream;
                aSource.sSystemId = "EFaxRespond";

                xParser.setDocumentHandler( xDocHandler );
                // The finally block closes both streams even when parsing throws. The exception
                // still propagates, so no result is returned in that case.
                try
                {
                    xParser.parseStream( aSource );
                }
                finally
                {
                    xInStream.closeInput();
                    xOutStream.closeOutput();
                }

                return aParser.getResAsStringArray();
            }
        }

        // This is reached when the temp file lacks XStream or XSeekable, or when either of its
        // streams is null.
        throw new com.sun.star.uno.RuntimeException();
    }

    /**
     * The constructor is protected, so instances are created by ParseEFaxReport.
     */
    protected EFaxReportParser()
    {
        m_aErrors = new Vector();
    }

    /**
     * Becomes true at the first request or response element and is never reset.
     */
    private boolean m_bInBlock = false;
    /**
     * Stays false unless the success attribute reads exactly "true".
     */
    private boolean m_bSuccess = false;
    /**
     * Holds message strings in the order in which the error elements appear.
     */
    private Vector m_aErrors;


}
