/*
 * A registration button listener: while the owner is set, it opens a sign-up web page through the
 * system shell and records that the default registration prompt is no longer wanted. It then ends
 * the dialog's modal execution. disposing clears both references, and after that a click does
 * nothing.
 */
package com.sun.star.addons;

import com.sun.star.awt.ActionEvent;
import com.sun.star.lang.EventObject;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.system.XSystemShellExecute;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

public class EFaxRegisterListener extends WeakBase implements com.sun.star.awt.XActionListener
{
    private final XComponentContext m_xContext;
    private eFaxMessenger m_aOwner;
    private com.sun.star.awt.XDialog m_xDialog;

    public EFaxRegisterListener( XComponentContext xContext, eFaxMessenger aOwner, com.sun.star.awt.XDialog xDialog )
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
                // A UNO failure while creating or running the shell is swallowed, and the dialog
                // is still closed below.
                Object xShellIface = m_xContext.getServiceManager().createInstanceWithContext( "com.sun.star.system.SystemShellExecute", m_xContext );
                XSystemShellExecute xShell = (XSystemShellExecute)UnoRuntime.queryInterface( XSystemShellExecute.class, xShellIface );
                if ( xShell != null )
                {
                    xShell.execute( "http://home.faxportal.example/s/r/signup?VID=VENDOR_ID", "", 0 );
                    // This is reached only when the shell exists and execute returned without a
                    // UNO exception, so a failed launch leaves the registration state unchanged.
                    eFaxMessenger.NoMoreDefaultRegistration(m_xContext);
                }
            }
            catch( com.sun.star.uno.Exception e ) {}
        }

        if ( m_xDialog != null )
            m_xDialog.endExecute();
    }

}
