package com.sun.star.addons;

import com.sun.star.awt.XButton;
import com.sun.star.awt.XDialog;
import com.sun.star.awt.XDialogProvider2;
import com.sun.star.awt.XWindow;
import com.sun.star.beans.PropertyValue;
import com.sun.star.comp.extensionoptions.ComponentHelper;
import com.sun.star.comp.extensionoptions.ConfigurationAccess;
import com.sun.star.deployment.XPackageInformationProvider;
import com.sun.star.frame.DispatchDescriptor;
import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XStatusListener;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.lib.uno.helper.Factory;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.uno.AnyConverter;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.URL;

/**
 * The protocol handler of the fax commands: the login dialog while no password is kept, then the
 * fax form. The jar's registration class too, for this handler and for eFaxMessengerJob.
 */
public class eFaxMessenger extends WeakBase
    implements XServiceInfo, com.sun.star.frame.XDispatchProvider, XDispatch, com.sun.star.lang.XInitialization
{
    public static String[] m_pGeneralError = { "The fax could not be sent. Please try again later." };

    private static final String m_aProtocol = "com.sun.star.addons.efaxmessenger:";
    private static final String m_aExtensionId = "com.sun.star.addons.efaxmessenger";
    private static final String m_aSettingsPath = "/com.sun.star.addons.EFaxMessenger";
    private static final int m_nFaxFormMinHeight = 80;
    private static final int m_nFaxFormMaxHeight = 190;

    // Kept in memory for this office session only.
    private static String m_aUserName = "";
    private static String m_aPassword = null;

    private final XComponentContext m_xContext;
    private final ComponentHelper m_aHelper = new ComponentHelper();
    private XFrame m_xFrame;
    private boolean m_bRelogin;

    public eFaxMessenger( XComponentContext xContext )
    {
        m_xContext = xContext;
    }

    // XInitialization: the frame the commands are dispatched in
    public void initialize( Object[] aArguments ) throws com.sun.star.uno.Exception
    {
        if ( aArguments.length > 0 )
            m_xFrame = (XFrame)UnoRuntime.queryInterface( XFrame.class, aArguments[0] );
    }

    // XDispatchProvider
    public XDispatch queryDispatch( URL aURL, String aTargetFrameName, int nSearchFlags )
    {
        if ( aURL.Protocol.equals( m_aProtocol )
          && ( aURL.Path.equals( "SendAFaxToolbar" ) || aURL.Path.equals( "SendAFaxFileMenu" ) ) )
            return this;
        return null;
    }

    public XDispatch[] queryDispatches( DispatchDescriptor[] pDescriptors )
    {
        XDispatch[] pDispatches = new XDispatch[pDescriptors.length];
        for ( int i = 0; i < pDescriptors.length; i++ )
            pDispatches[i] = queryDispatch( pDescriptors[i].FeatureURL, pDescriptors[i].FrameName, pDescriptors[i].SearchFlags );
        return pDispatches;
    }

    // XDispatch
    public void dispatch( URL aURL, PropertyValue[] aArguments )
    {
        if ( queryDispatch( aURL, "", 0 ) == null )
            return;

        try
        {
            do
            {
                m_bRelogin = false;
                if ( m_aPassword == null && !ExecuteLoginDialog() )
                    return;

                String[] pFields = ExecuteFaxForm();
                if ( pFields != null )
                {
                    // the sending goes here
                }
            }
            while ( m_bRelogin );
        }
        catch ( com.sun.star.uno.Exception e ) {}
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
        m_aHelper.setPropertyValue( getControl( xDialog, "UserName" ), m_aUserName );

        boolean bDefaultRegistration = AnyConverter.toBoolean( getSetting( m_xContext, "DefaultRegistration" ) );
        m_aHelper.setPropertyValue( m_aHelper.getModel( getControl( xDialog, "SignUpButton" ) ), "DefaultButton", Boolean.valueOf( bDefaultRegistration ) );
        m_aHelper.setPropertyValue( m_aHelper.getModel( getControl( xDialog, "OKButton" ) ), "DefaultButton", Boolean.valueOf( !bDefaultRegistration ) );

        addActionListener( xDialog, "ForgotButton", new EFaxForgottenPassListener( m_xContext, this, xDialog ) );
        addActionListener( xDialog, "SignUpButton", new EFaxRegisterListener( m_xContext, this, xDialog ) );

        boolean bOK = xDialog.execute() == 1;
        if ( bOK )
        {
            m_aUserName = getText( xDialog, "UserName" );
            m_aPassword = getText( xDialog, "Password" );
        }
        dispose( xDialog );
        return bOK;
    }

    /**
     * Shows the fax form; on Send it gives recipient name, company, fax number and cover page
     * text, else null.
     */
    private String[] ExecuteFaxForm() throws com.sun.star.uno.Exception
    {
        XDialog xDialog = createDialog( "FaxForm" );
        m_aHelper.setPropertyValue( getControl( xDialog, "Account" ), m_aUserName );
        AdjustFaxFormDialog( xDialog, AnyConverter.toBoolean( getSetting( m_xContext, "FaxFormMaximized" ) ), false, false );

        addActionListener( xDialog, "MoreButton", new EFaxFormSwitchListener( m_xContext, this, xDialog, true ) );
        addActionListener( xDialog, "LessButton", new EFaxFormSwitchListener( m_xContext, this, xDialog, false ) );
        addActionListener( xDialog, "ReloginButton", new EFaxReloginListener( m_xContext, this, xDialog ) );

        String[] pFields = null;
        if ( xDialog.execute() == 1 )
            pFields = new String[] { getText( xDialog, "RecipientName" ), getText( xDialog, "Company" ),
                                     getText( xDialog, "FaxNumber" ), getText( xDialog, "CoverBody" ) };
        dispose( xDialog );
        return pFields;
    }

    /**
     * Switches the fax form between its smaller form and its larger one with the cover page text.
     */
    public void AdjustFaxFormDialog( XDialog xDialog, boolean bMaximize, boolean bStoreSize, boolean bMoveFocus )
    {
        m_aHelper.setPropertyValue( m_aHelper.getModel( (XComponent)UnoRuntime.queryInterface( XComponent.class, xDialog ) ),
            "Height", Integer.valueOf( bMaximize ? m_nFaxFormMaxHeight : m_nFaxFormMinHeight ) );
        getWindow( xDialog, "CoverBodyLabel" ).setVisible( bMaximize );
        getWindow( xDialog, "CoverBody" ).setVisible( bMaximize );
        getWindow( xDialog, "MoreButton" ).setVisible( !bMaximize );
        getWindow( xDialog, "LessButton" ).setVisible( bMaximize );

        if ( bStoreSize )
            setSetting( m_xContext, "FaxFormMaximized", Boolean.valueOf( bMaximize ) );
        if ( bMoveFocus )
            getWindow( xDialog, bMaximize ? "CoverBody" : "FaxNumber" ).setFocus();
    }

    /**
     * Forgets the kept password and ends the fax form, so that the login dialog comes again.
     */
    public void makeRelogin( XDialog xDialog )
    {
        m_aPassword = null;
        m_bRelogin = true;
        if ( xDialog != null )
            xDialog.endExecute();
    }

    private static Object getSetting( XComponentContext xContext, String aName )
    {
        ConfigurationAccess aConfig = new ConfigurationAccess( xContext, m_aSettingsPath );
        return aConfig.getPropertyValue( aConfig.getChild( "Settings" ), aName );
    }

    private static void setSetting( XComponentContext xContext, String aName, Object aValue )
    {
        ConfigurationAccess aConfig = new ConfigurationAccess( xContext, m_aSettingsPath );
        aConfig.setPropertyValue( aConfig.getChild( "Settings" ), aName, aValue );
        aConfig.commitChanges();
    }

    public static String getSendLabel( XComponentContext xContext )
    {
        ConfigurationAccess aConfig = new ConfigurationAccess( xContext, m_aSettingsPath );
        return aConfig.getPropertyStringValue( aConfig.getChild( "Settings" ), "SendLabel" );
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
        return Factory.writeRegistryServiceInfo( eFaxMessenger.class.getName(), getServiceNames(), xRegKey )
            && Factory.writeRegistryServiceInfo( eFaxMessengerJob.class.getName(), eFaxMessengerJob.getServiceNames(), xRegKey );
    }
}
