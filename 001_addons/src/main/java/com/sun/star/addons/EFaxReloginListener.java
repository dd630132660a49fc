/*
 * Hands a re-login request for its dialog to the owning messenger. Once disposing has cleared the
 * owner, clicks are ignored.
 */
package com.sun.star.addons;

import com.sun.star.awt.ActionEvent;
import com.sun.star.lang.EventObject;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.uno.XComponentContext;

public class EFaxReloginListener extends WeakBase implements com.sun.star.awt.XActionListener
{
    private final XComponentContext m_xContext;
    private eFaxMessenger m_aOwner;
    private com.sun.star.awt.XDialog m_xDialog;

    public EFaxReloginListener( XComponentContext xContext, eFaxMessenger aOwner, com.sun.star.awt.XDialog xDialog )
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
        // This listener never calls endExecute itself. m_xDialog is passed as it is and is null if
        // the constructor got null.
        if ( m_aOwner != null )
            m_aOwner.makeRelogin( m_xDialog );
    }

}
