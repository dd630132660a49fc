/*
 * Handles a dialog button click by opening a web page through the system shell and then ending the
 * dialog's modal execution. disposing clears both the owner and the dialog, and after that a click
 * does nothing.
 */
package com.sun.star.addons;

import com.sun.star.awt.ActionEvent;
import com.sun.star.lang.EventObject;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.system.XSystemShellExecute;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

public class EFaxForgottenPassListener extends WeakBase implements com.sun.star.awt.XActionListener
{
    private final XComponentContext m_xContext;
    private eFaxMessenger m_aOwner;
    private com.sun.star.awt.XDialog m_xDialog;

    public EFaxForgottenPassListener( XComponentContext xContext, eFaxMessenger aOwner, com.sun.star.awt.XDialog xDialog )
    {
        m_xContext = xContext;
        m_aOwner = aOwner;
        m_xDialog = xDialog;
    }

    @Override
    public void disposing( EventObject eo )
    {
        m_aOwner = null;
        m_xDialog = null;
    }

    @Override
    public void actionPerformed( ActionEvent aEvent )
    {
        if ( m_aOwner != null )
        {
            try
            {
                // The shell service is created anew on each click. A UNO failure while creating or
                // running it is swallowed, and the dialog is still closed below.
                Object xShellIface = m_xContext.getServiceManager().createInstanceWithContext( "com.sun.star.system.SystemShellExecute", m_xContext );
                XSystemShellExecute xShell = (XSystemShellExecute)UnoRuntime.queryInterface( XSystemShellExecute.class, xShellIface );
                if ( xShell != null )
                {
                    // Empty parameters and flags 0 ask the shell for its default handling of the
                    // address.
                    xShell.execute( "https://www.faxportal.example/en/page/forgotPassword", "", 0 );
                }
            }
            catch( com.sun.star.uno.Exception e ) {}
        }

        if ( m_xDialog != null )
            m_xDialog.endExecute();
    }

}
