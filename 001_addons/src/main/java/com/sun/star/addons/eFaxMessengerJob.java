package com.sun.star.addons;

import com.sun.star.beans.NamedValue;
import com.sun.star.frame.XController;
import com.sun.star.frame.XModel;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.uno.AnyConverter;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

/**
 * The job that Jobs.xcu starts for each new document view: it has an EFaxLayoutManagerListener put
 * the fax button and menu entry into the view's frame.
 */
public class eFaxMessengerJob extends WeakBase implements XServiceInfo, com.sun.star.task.XJob
{
    /**
     * The document services the add-on supports, each with the filter that exports it to PDF.
     */
    static final String[][] m_pSupportedServices = {
        { "com.sun.star.text.TextDocument", "writer_pdf_Export" },
        { "com.sun.star.sheet.SpreadsheetDocument", "calc_pdf_Export" },
        { "com.sun.star.presentation.PresentationDocument", "impress_pdf_Export" },
        { "com.sun.star.drawing.DrawingDocument", "draw_pdf_Export" } };

    private final XComponentContext m_xContext;

    public eFaxMessengerJob( XComponentContext xContext )
    {
        m_xContext = xContext;
    }

    /**
     * The first supported document service that the model has, or null.
     */
    public static String getSupportedServiceFromModel( XModel xModel )
    {
        // A model without XServiceInfo gives null, the same as an unsupported one.
        XServiceInfo xInfo = (XServiceInfo)UnoRuntime.queryInterface( XServiceInfo.class, xModel );
        if ( xInfo != null )
        {
            // The table's order decides which service is given when a model supports several.
            for ( int i = 0; i < m_pSupportedServices.length; i++ )
                if ( xInfo.supportsService( m_pSupportedServices[i][0] ) )
                    return m_pSupportedServices[i][0];
        }
        return null;
    }

    // XJob
    public Object execute( NamedValue[] aArguments ) throws com.sun.star.lang.IllegalArgumentException
    {
        // The model comes from the "Model" entry of the Environment argument; without it nothing
        // is inserted.
        XModel xModel = null;
        for ( int i = 0; i < aArguments.length; i++ )
        {
            if ( aArguments[i].Name.equals( "Environment" ) )
            {
                NamedValue[] aEnvironment = (NamedValue[])AnyConverter.toArray( aArguments[i].Value );
                for ( int j = 0; j < aEnvironment.length; j++ )
                    if ( aEnvironment[j].Name.equals( "Model" ) )
                        xModel = (XModel)UnoRuntime.queryInterface( XModel.class, aEnvironment[j].Value );
            }
        }

        // With no model or no controller the job does nothing and returns null.
        XController xController = xModel == null ? null : xModel.getCurrentController();
        if ( xController != null )
        {
            // Where the view's toolbars are already laid out (Calc), no unlock follows, so the
            // items are inserted at once too; the listener skips what is already there.
            EFaxLayoutManagerListener aListener = new EFaxLayoutManagerListener( m_xContext, xController.getFrame() );
            aListener.startListening();
            aListener.InsertEFaxButton();
            aListener.InsertEFaxMenu( eFaxMessenger.getSendLabel( m_xContext ) );
        }

        return null;
    }

    public static String[] getServiceNames()
    {
        return new String[] { "com.sun.star.task.Job" };
    }

    public String[] getSupportedServiceNames()
    {
        return getServiceNames();
    }

    public boolean supportsService( String aServiceName )
    {
        return aServiceName.equals( "com.sun.star.task.Job" );
    }

    public String getImplementationName()
    {
        return eFaxMessengerJob.class.getName();
    }
}
