/*
 * Creates the fax form from the installed extension and calls AdjustFaxFormDialog directly. After
 * each call it checks the dialog height, which controls are visible, and the stored
 * FaxFormMaximized setting. A second test sets DefaultRegistration and clears it again through the
 * configuration.
 */
package com.sun.star.addons;

import com.sun.star.awt.XDialog;
import com.sun.star.awt.XWindow2;
import com.sun.star.comp.extensionoptions.ComponentHelper;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import de.jaltabex.test.Office;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The login dialog's setting and the two sizes of the fax form. */
public class FaxDialogsTest
{
    private static final ComponentHelper m_aHelper = new ComponentHelper();

    private static boolean isVisible( XComponent xDialog, String aName )
    {
        // The control is queried for XWindow2 because that interface offers isVisible.
        return ( (XWindow2)UnoRuntime.queryInterface( XWindow2.class, m_aHelper.getControlFromContainer( xDialog, aName ) ) ).isVisible();
    }

    private static void assertFaxForm( XDialog xDialog, boolean bMaximized )
    {
        XComponent xComp = (XComponent)UnoRuntime.queryInterface( XComponent.class, xDialog );
        // The expected numbers are the form's maximized and collapsed heights.
        assertEquals( bMaximized ? 190 : 80, m_aHelper.getPropertyValue( m_aHelper.getModel( xComp ), "Height" ) );
        assertEquals( bMaximized, isVisible( xComp, "CoverBody" ) );
        assertEquals( !bMaximized, isVisible( xComp, "MoreButton" ) );
        assertEquals( bMaximized, isVisible( xComp, "LessButton" ) );
    }

    @Test
    public void adjustFaxFormSwitchesItsSizeAndStoresItOnlyWhenAsked() throws Exception
    {
        eFaxMessenger aMessenger = new eFaxMessenger( Office.getContext() );
        XDialog xDialog = aMessenger.createDialog( "FaxForm" );

        aMessenger.AdjustFaxFormDialog( xDialog, true, true, false );
        assertFaxForm( xDialog, true );
        assertEquals( Boolean.TRUE, eFaxMessenger.getSetting( Office.getContext(), "FaxFormMaximized" ) );

        // The store flag is true here, so the collapse is written as FALSE.
        aMessenger.AdjustFaxFormDialog( xDialog, false, true, true );
        assertFaxForm( xDialog, false );
        assertEquals( Boolean.FALSE, eFaxMessenger.getSetting( Office.getContext(), "FaxFormMaximized" ) );

        // Maximized but with storing off, so the setting keeps the FALSE written by the previous
        // call.
        aMessenger.AdjustFaxFormDialog( xDialog, true, false, false );
        assertFaxForm( xDialog, true );
        assertEquals( Boolean.FALSE, eFaxMessenger.getSetting( Office.getContext(), "FaxFormMaximized" ) );
    }

    @Test
    public void noMoreDefaultRegistrationClearsTheSetting() throws Exception
    {
        // Setting TRUE first makes the clearing visible whatever value the configuration held
        // before.
        eFaxMessenger.setSetting( Office.getContext(), "DefaultRegistration", Boolean.TRUE );
        eFaxMessenger.NoMoreDefaultRegistration( Office.getContext() );
        assertEquals( Boolean.FALSE, eFaxMessenger.getSetting( Office.getContext(), "DefaultRegistration" ) );
    }
}
