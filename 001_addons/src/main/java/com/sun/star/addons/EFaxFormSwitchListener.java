/*
 * Asks the owning messenger to resize its fax form dialog, in the direction fixed at construction
 * by m_bMaximize. Once disposing has cleared the owner or the dialog, clicks are ignored.
 */
package com.sun.star.addons;

import com.sun.star.awt.ActionEvent;
import com.sun.star.lang.EventObject;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.uno.XComponentContext;

public class EFaxFormSwitchListener extends WeakBase implements com.sun.star.awt.XActionListener
{
    private final XComponentContext m_xContext;
    private eFaxMessenger m_aOwner;
    private com.sun.star.awt.XDialog m_xDialog;
    private boolean m_bMaximize;

    public EFaxFormSwitchListener( XComponentContext xContext, eFaxMessenger aOwner, com.sun.star.awt.XDialog xDialog, boolean bMaximize )
    {
        m_xContext = xContext;
        m_aOwner = aOwner;
        m_xDialog = xDialog;
        m_bMaximize = bMaximize;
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
        // Both references are needed because the owner adjusts the very dialog this listener was
        // created for.
        if ( m_aOwner != null && m_xDialog != null )
            m_aOwner.AdjustFaxFormDialog( m_xDialog, m_bMaximize, true, true );
    }

}
