/*
 * Handles this protocol's two fax commands for one document frame. dispatch first tries a native
 * starter. Unless that returns 0, it loops: it shows the login dialog only while no password is
 * held, then the fax form. On Send it exports the frame's document to PDF, posts it form-encoded
 * to the configured server on a separate thread, and shows the parsed report. User name and
 * password are static, so every instance in the session shares them; m_bRelogin is per instance
 * and is set through makeRelogin to repeat the loop. The class also supplies factories and
 * registry entries for itself and the job.
 */
package com.sun.star.addons;

import com.sun.star.awt.MessageBoxButtons;
import com.sun.star.awt.MessageBoxType;
import com.sun.star.awt.XButton;
import com.sun.star.awt.XDialog;
import com.sun.star.awt.XDialogProvider2;
import com.sun.star.awt.XMessageBox;
import com.sun.star.awt.XMessageBoxFactory;
import com.sun.star.awt.XWindow;
import com.sun.star.awt.XWindowPeer;
import com.sun.star.beans.PropertyValue;
import com.sun.star.comp.extensionoptions.ComponentHelper;
import com.sun.star.comp.extensionoptions.ConfigurationAccess;
import com.sun.star.deployment.XPackageInformationProvider;
import com.sun.star.frame.DispatchDescriptor;
import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStatusListener;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.lib.uno.helper.Factory;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.uno.AnyConverter;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.URL;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;

/**
 * The protocol handler of the fax commands: the native fax application where there is one, else
 * the login dialog while no password is kept, then the fax form, which sends the document to the
 * fax service. The jar's registration class too, for this handler and for eFaxMessengerJob.
 */
public class eFaxMessenger extends WeakBase
    implements XServiceInfo, com.sun.star.frame.XDispatchProvider, XDispatch, com.sun.star.lang.XInitialization
{
    /**
     * The report returned when the request or the parsing of its response throws; ShowReport shows
     * its single message in an error box.
     */
    public static String[] m_pGeneralError = { "The fax could not be sent. Please try again later." };

    /**
     * queryDispatch compares this exactly with URL.Protocol, so the trailing colon is part of the
     * match.
     */
    private static final String m_aProtocol = "com.sun.star.addons.efaxmessenger:";
    /**
     * The package identifier that createDialog passes to the package information provider to find
     * the installed folder.
     */
    private static final String m_aExtensionId = "com.sun.star.addons.efaxmessenger";
    /**
     * The configuration node under which getSetting and setSetting open their Settings child.
     */
    private static final String m_aSettingsPath = "/com.sun.star.addons.EFaxMessenger";
    // the vendor id that the sign-up link carries too
    private static final String m_aVendorId = "VENDOR_ID";
    // the request's fields after VID, in the order SendDocument takes their values
    private static final String[] m_pRequestFields = { "username", "password", "faxnumber", "recipientname", "company", "coverbody" };
    /**
     * Height of the collapsed fax form, set by AdjustFaxFormDialog; FaxDialogsTest asserts the
     * same number.
     */
    private static final int m_nFaxFormMinHeight = 80;
    /**
     * Height of the form with the cover text shown.
     */
    private static final int m_nFaxFormMaxHeight = 190;

    // Kept in memory for this office session only.
    private static String m_aUserName = "";
    /**
     * null means no password is held, so dispatch shows the login dialog first; makeRelogin sets
     * it back to null.
     */
    private static String m_aPassword = null;

    private final XComponentContext m_xContext;
    private final ComponentHelper m_aHelper = new ComponentHelper();
    /**
     * Set only by initialize; SendDocument and ShowReport dereference it, so initialize must have
     * received a frame before a fax is sent.
     */
    private XFrame m_xFrame;
    /**
     * Cleared at the start of each pass of dispatch's loop, so only a makeRelogin during that pass
     * repeats it.
     */
    private boolean m_bRelogin;

    public eFaxMessenger( XComponentContext xContext )
    {
        m_xContext = xContext;
    }

    // XInitialization: the frame the commands are dispatched in
    public void initialize( Object[] aArguments ) throws com.sun.star.uno.Exception
    {
        // With no arguments the frame stays null, and a non-frame first argument leaves it null
        // through queryInterface.
        if ( aArguments.length > 0 )
            m_xFrame = (XFrame)UnoRuntime.queryInterface( XFrame.class, aArguments[0] );
    }

    // XDispatchProvider
    public XDispatch queryDispatch( URL aURL, String aTargetFrameName, int nSearchFlags )
    {
        // Only these two paths are handled; every other URL, including other paths of this
        // protocol, gets null.
        if ( aURL.Protocol.equals( m_aProtocol )
          && ( aURL.Path.equals( "SendAFaxToolbar" ) || aURL.Path.equals( "SendAFaxFileMenu" ) ) )
            return this;
        return null;
    }

    public XDispatch[] queryDispatches( DispatchDescriptor[] pDescriptors )
    {
        // One entry per descriptor in the same order, null where queryDispatch declines.
        XDispatch[] pDispatches = new XDispatch[pDescriptors.length];
        for ( int i = 0; i < pDescriptors.length; i++ )
            pDispatches[i] = queryDispatch( pDescriptors[i].FeatureURL, pDescriptors[i].FrameName, pDescriptors[i].SearchFlags );
        return pDispatches;
    }

    // XDispatch
    public void dispatch( URL aURL, PropertyValue[] aArguments )
    {
        // Ignores any URL that queryDispatch would not hand to this object.
        if ( queryDispatch( aURL, "", 0 ) == null )
            return;

        try
        {
            // A result of 0 means the native application handled the command, so no dialog is
            // shown; SendFaxTest expects -1 where the folder holds no library, and then the
            // dialogs follow.
            if ( EFaxAppStarter.startApplication( m_xContext, AnyConverter.toString( getSetting( m_xContext, "AppStarterPath" ) ) ) == 0 )
                return;

            do
            {
                m_bRelogin = false;
                // Cancelling the login ends the command; a held password skips the dialog.
                if ( m_aPassword == null && !ExecuteLoginDialog() )
                    return;

                // null when the form ended without Send, in which case no report is shown.
                String[] pFields = ExecuteFaxForm();
                if ( pFields != null )
                    ShowReport( SendDocument( pFields ) );
            }
            while ( m_bRelogin );
        }
        catch ( java.lang.Exception e ) {}
    }

    public void addStatusListener( XStatusListener xListener, URL aURL )
    {
    }

    public void removeStatusListener( XStatusListener xListener, URL aURL )
    {
    }

    /**
     * Creates a dialog from the dialogs folder of the installed extension.
     */
    public XDialog createDialog( String aName ) throws com.sun.star.uno.Exception
    {
        XPackageInformationProvider xPackageInfo = (XPackageInformationProvider)AnyConverter.toObject( XPackageInformationProvider.class,
            m_xContext.getValueByName( "/singletons/com.sun.star.deployment.PackageInformationProvider" ) );
        XDialogProvider2 xProvider = (XDialogProvider2)UnoRuntime.queryInterface( XDialogProvider2.class,
            m_xContext.getServiceManager().createInstanceWithContext( "com.sun.star.awt.DialogProvider2", m_xContext ) );
        // For example "Login" resolves to the package location followed by /dialogs/Login.xdl.
        return xProvider.createDialog( xPackageInfo.getPackageLocation( m_aExtensionId ) + "/dialogs/" + aName + ".xdl" );
    }

    private com.sun.star.awt.XControl getControl( XDialog xDialog, String aName )
    {
        return m_aHelper.getControlFromContainer( (XComponent)UnoRuntime.queryInterface( XComponent.class, xDialog ), aName );
    }

    private void addActionListener( XDialog xDialog, String aButton, com.sun.star.awt.XActionListener xListener )
    {
        ( (XButton)UnoRuntime.queryInterface( XButton.class, getControl( xDialog, aButton ) ) ).addActionListener( xListener );
    }

    private XWindow getWindow( XDialog xDialog, String aName )
    {
        return (XWindow)UnoRuntime.queryInterface( XWindow.class, getControl( xDialog, aName ) );
    }

    private String getText( XDialog xDialog, String aName )
    {
        return m_aHelper.getPropertyStringValue( getControl( xDialog, aName ) );
    }

    private static void dispose( XDialog xDialog )
    {
        ( (XComponent)UnoRuntime.queryInterface( XComponent.class, xDialog ) ).dispose();
    }

    /**
     * Shows the login dialog; on OK the user name and password are kept.
     */
    private boolean ExecuteLoginDialog() throws com.sun.star.uno.Exception
    {
        XDialog xDialog = createDialog( "Login" );
        // Prefilled with the last accepted user name, which is empty before the first login.
        m_aHelper.setPropertyValue( getControl( xDialog, "UserName" ), m_aUserName );

        // Exactly one of the two buttons becomes the default: sign-up while DefaultRegistration is
        // true, OK otherwise; NoMoreDefaultRegistration turns it false.
        boolean bDefaultRegistration = AnyConverter.toBoolean( getSetting( m_xContext, "DefaultRegistration" ) );
        m_aHelper.setPropertyValue( m_aHelper.getModel( getControl( xDialog, "SignUpButton" ) ), "DefaultButton", Boolean.valueOf( bDefaultRegistration ) );
        m_aHelper.setPropertyValue( m_aHelper.getModel( getControl( xDialog, "OKButton" ) ), "DefaultButton", Boolean.valueOf( !bDefaultRegistration ) );

        addActionListener( xDialog, "ForgotButton", new EFaxForgottenPassListener( m_xContext, this, xDialog ) );
        addActionListener( xDialog, "SignUpButton", new EFaxRegisterListener( m_xContext, this, xDialog ) );

        // Execute result 1 is taken as OK; any other result counts as cancel.
        boolean bOK = xDialog.execute() == 1;
        if ( bOK )
        {
            // The texts are read only on OK, so cancelling keeps the previous values and the
            // password stays null.
            m_aUserName = getText( xDialog, "UserName" );
            m_aPassword = getText( xDialog, "Password" );
        }
        // Disposed on both paths, and only after its texts were read.
        dispose( xDialog );
        return bOK;
    }

    /**
     * Shows the fax form; on Send it gives the values of m_pRequestFields, else null.
     */
    private String[] ExecuteFaxForm() throws com.sun.star.uno.Exception
    {
        XDialog xDialog = createDialog( "FaxForm" );
        m_aHelper.setPropertyValue( getControl( xDialog, "Account" ), m_aUserName );
        // Opens at the stored size without writing the setting again or moving the focus.
        AdjustFaxFormDialog( xDialog, AnyConverter.toBoolean( getSetting( m_xContext, "FaxFormMaximized" ) ), false, false );

        // The same listener class serves both buttons; the flag is true for growing and false for
        // shrinking.
        addActionListener( xDialog, "MoreButton", new EFaxFormSwitchListener( m_xContext, this, xDialog, true ) );
        addActionListener( xDialog, "LessButton", new EFaxFormSwitchListener( m_xContext, this, xDialog, false ) );
        addActionListener( xDialog, "ReloginButton", new EFaxReloginListener( m_xContext, this, xDialog ) );

        String[] pFields = null;
        // The order matches m_pRequestFields; the first two values come from the session's login,
        // not from the form.
        if ( xDialog.execute() == 1 )
            pFields = new String[] { m_aUserName, m_aPassword, getText( xDialog, "FaxNumber" ),
                                     getText( xDialog, "RecipientName" ), getText( xDialog, "Company" ), getText( xDialog, "CoverBody" ) };
        dispose( xDialog );
        return pFields;
    }

    /**
     * Exports the frame's document to PDF and posts it with the values of m_pRequestFields to the
     * fax service; gives the messages of its report, none when the fax was sent.
     */
    public String[] SendDocument( String[] pFields ) throws java.lang.Exception
    {
        XModel xModel = m_xFrame.getController().getModel();
        // null when the model supports none of the listed services, and then aFilter stays null
        // too.
        String aService = eFaxMessengerJob.getSupportedServiceFromModel( xModel );
        String aFilter = null;
        // The service names in the table are distinct, so at most one row matches; a spreadsheet
        // model, for example, gives calc_pdf_Export.
        for ( int i = 0; i < eFaxMessengerJob.m_pSupportedServices.length; i++ )
            if ( eFaxMessengerJob.m_pSupportedServices[i][0].equals( aService ) )
                aFilter = eFaxMessengerJob.m_pSupportedServices[i][1];

        File aPdf = File.createTempFile( "fax", ".pdf" );
        // The finally block deletes the temporary PDF whether the send returns or throws.
        try
        {
            XStorable xStorable = (XStorable)UnoRuntime.queryInterface( XStorable.class, xModel );
            xStorable.storeToURL( "file://" + aPdf.toURI().getRawPath(), new PropertyValue[] {
                new PropertyValue( "FilterName", 0, aFilter, com.sun.star.beans.PropertyState.DIRECT_VALUE ) } );

            // The body has the form
            // VID=VENDOR_ID&username=…&password=…&faxnumber=…&recipientname=…&company=…&coverbody=…&content=….
            StringBuilder aRequest = new StringBuilder( "VID=" + m_aVendorId );
            for ( int i = 0; i < m_pRequestFields.length; i++ )
                aRequest.append( "&" + m_pRequestFields[i] + "=" + URLEncoder.encode( pFields[i], "UTF-8" ) );
            // The Base64 text is URL-encoded as well, because its plus, slash and equals
            // characters would otherwise be read as form syntax, with plus decoded as a space.
            aRequest.append( "&content=" + URLEncoder.encode( Base64.getEncoder().encodeToString( Files.readAllBytes( aPdf.toPath() ) ), "UTF-8" ) );

            // Declared final so the anonymous thread can capture it.
            final byte[] pRequest = aRequest.toString().getBytes( "UTF-8" );
            final String aServerURL = AnyConverter.toString( getSetting( m_xContext, "ServerURL" ) );
            EFaxSendingThread aThread = new EFaxSendingThread()
            {
                public void run()
                {
                    try
                    {
                        HttpURLConnection xConnection = (HttpURLConnection)new java.net.URL( aServerURL ).openConnection();
                        xConnection.setRequestMethod( "POST" );
                        xConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
                        xConnection.setDoOutput( true );
                        xConnection.getOutputStream().write( pRequest );
                        // HttpURLConnection throws here on an error status, so such a response
                        // also ends in the general error.
                        String aResponse = new String( xConnection.getInputStream().readAllBytes(), "UTF-8" );
                        // An empty array from the parser means the fax was sent.
                        setResult( EFaxReportParser.ParseEFaxReport( aResponse, m_xContext ) );
                    }
                    catch ( java.lang.Exception e )
                    {
                        // Any failure, such as an unreachable server, an error status or an
                        // unparsable report, collapses into the one general message.
                        setResult( m_pGeneralError );
                    }
                }
            };
            aThread.start();
            // join blocks the dispatching caller until run has stored its result, so getResult is
            // read only after the request ended.
            aThread.join();
            return aThread.getResult();
        }
        finally
        {
            aPdf.delete();
        }
    }

    /**
     * A message box over the document: that the fax was sent, or the messages one a line.
     */
    private void ShowReport( String[] pMessages ) throws com.sun.star.uno.Exception
    {
        XMessageBoxFactory xFactory = (XMessageBoxFactory)UnoRuntime.queryInterface( XMessageBoxFactory.class,
            m_xContext.getServiceManager().createInstanceWithContext( "com.sun.star.awt.Toolkit", m_xContext ) );
        // The box is parented to the frame's container window.
        XWindowPeer xParent = (XWindowPeer)UnoRuntime.queryInterface( XWindowPeer.class, m_xFrame.getContainerWindow() );
        // An empty array gives an info box saying the fax was sent; otherwise an error box lists
        // the messages, each on its own line.
        XMessageBox xBox = xFactory.createMessageBox( xParent,
            pMessages.length == 0 ? MessageBoxType.INFOBOX : MessageBoxType.ERRORBOX, MessageBoxButtons.BUTTONS_OK,
            "Send a Fax", pMessages.length == 0 ? "The fax was sent." : String.join( "\n", pMessages ) );
        xBox.execute();
        ( (XComponent)UnoRuntime.queryInterface( XComponent.class, xBox ) ).dispose();
    }

    /**
     * Switches the fax form between its smaller form and its larger one with the cover page text.
     */
    public void AdjustFaxFormDialog( XDialog xDialog, boolean bMaximize, boolean bStoreSize, boolean bMoveFocus )
    {
        // Sets the dialog model's Height to 190 when maximized and 80 otherwise.
        m_aHelper.setPropertyValue( m_aHelper.getModel( (XComponent)UnoRuntime.queryInterface( XComponent.class, xDialog ) ),
            "Height", Integer.valueOf( bMaximize ? m_nFaxFormMaxHeight : m_nFaxFormMinHeight ) );
        // The cover label and text are shown only when maximized; More shows only when collapsed
        // and Less only when maximized, so exactly one of the two buttons is visible.
        getWindow( xDialog, "CoverBodyLabel" ).setVisible( bMaximize );
        getWindow( xDialog, "CoverBody" ).setVisible( bMaximize );
        getWindow( xDialog, "MoreButton" ).setVisible( !bMaximize );
        getWindow( xDialog, "LessButton" ).setVisible( bMaximize );

        // The size is stored only on request; ExecuteFaxForm passes false when opening the form.
        if ( bStoreSize )
            setSetting( m_xContext, "FaxFormMaximized", Boolean.valueOf( bMaximize ) );
        // Focus goes to the cover text after growing and to the fax number after shrinking.
        if ( bMoveFocus )
            getWindow( xDialog, bMaximize ? "CoverBody" : "FaxNumber" ).setFocus();
    }

    /**
     * Forgets the kept password and ends the fax form, so that the login dialog comes again.
     */
    public void makeRelogin( XDialog xDialog )
    {
        // Clearing the static password affects every instance, so the next pass of any dispatch
        // loop shows the login dialog.
        m_aPassword = null;
        m_bRelogin = true;
        // With a null dialog only the state is reset.
        if ( xDialog != null )
            xDialog.endExecute();
    }

    static Object getSetting( XComponentContext xContext, String aName )
    {
        // A new configuration access is opened on each call.
        ConfigurationAccess aConfig = new ConfigurationAccess( xContext, m_aSettingsPath );
        return aConfig.getPropertyValue( aConfig.getChild( "Settings" ), aName );
    }

    static void setSetting( XComponentContext xContext, String aName, Object aValue )
    {
        ConfigurationAccess aConfig = new ConfigurationAccess( xContext, m_aSettingsPath );
        aConfig.setPropertyValue( aConfig.getChild( "Settings" ), aName, aValue );
        aConfig.commitChanges();
    }

    public static String getSendLabel( XComponentContext xContext )
    {
        // The cast requires the SendLabel setting to hold a string.
        return (String)getSetting( xContext, "SendLabel" );
    }

    public static void NoMoreDefaultRegistration( XComponentContext xContext )
    {
        setSetting( xContext, "DefaultRegistration", Boolean.FALSE );
    }

    public static String[] getServiceNames()
    {
        return new String[] { "com.sun.star.frame.ProtocolHandler" };
    }

    public String[] getSupportedServiceNames()
    {
        return getServiceNames();
    }

    public boolean supportsService( String aServiceName )
    {
        return aServiceName.equals( "com.sun.star.frame.ProtocolHandler" );
    }

    public String getImplementationName()
    {
        return eFaxMessenger.class.getName();
    }

    /**
     * Returns a factory for either implementation name and null for any other name.
     */
    public static com.sun.star.lang.XSingleComponentFactory __getComponentFactory( String aImplName )
    {
        if ( aImplName.equals( eFaxMessenger.class.getName() ) )
            return Factory.createComponentFactory( eFaxMessenger.class, getServiceNames() );
        if ( aImplName.equals( eFaxMessengerJob.class.getName() ) )
            return Factory.createComponentFactory( eFaxMessengerJob.class, eFaxMessengerJob.getServiceNames() );
        return null;
    }

    public static boolean __writeRegistryServiceInfo( com.sun.star.registry.XRegistryKey xRegKey )
    {
        // Because of the short-circuit, the job's entry is written only if the handler's entry
        // succeeded.
        return Factory.writeRegistryServiceInfo( eFaxMessenger.class.getName(), getServiceNames(), xRegKey )
            && Factory.writeRegistryServiceInfo( eFaxMessengerJob.class.getName(), eFaxMessengerJob.getServiceNames(), xRegKey );
    }
}
