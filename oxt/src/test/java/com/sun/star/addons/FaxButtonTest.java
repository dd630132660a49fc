/*
 * Loads new documents in a running office and reads the items of the standard toolbar, and of a
 * submenu of the menubar, through each frame's layout manager. The tests check that the job placed
 * the fax command after Print Preview and the menu command with the configured label. Toolbar
 * reads are polled, because the button is expected only after the listener has had the layout
 * manager's unlock. The tests then fire one more unlock by hand to check that nothing is inserted
 * twice, and check that a Writer/Web document gets no button.
 */
package com.sun.star.addons;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XIndexAccess;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XLayoutManager;
import com.sun.star.frame.XModel;
import com.sun.star.lang.EventObject;
import com.sun.star.ui.XUIElementSettings;
import com.sun.star.uno.AnyConverter;
import com.sun.star.uno.UnoRuntime;
import de.jaltabex.test.Office;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The job puts the fax button and the File > Send entry into each supported document, once. */
public class FaxButtonTest
{
    private static final String m_aToolbarCommand = "com.sun.star.addons.efaxmessenger:SendAFaxToolbar";
    private static final String m_aMenuCommand = "com.sun.star.addons.efaxmessenger:SendAFaxFileMenu";

    /**
     * The factory name completes a private:factory URL; for example "scalc" opens a new
     * spreadsheet.
     */
    private static XFrame loadFrame( String aFactory ) throws Exception
    {
        XModel xModel = (XModel)UnoRuntime.queryInterface( XModel.class, Office.loadDocument( "private:factory/" + aFactory ) );
        return xModel.getCurrentController().getFrame();
    }

    /**
     * getSettings(false) asks the element for a read-only item container.
     */
    private static XIndexAccess getSettings( XFrame xFrame, String aResource ) throws Exception
    {
        XPropertySet xFrameProps = (XPropertySet)UnoRuntime.queryInterface( XPropertySet.class, xFrame );
        XLayoutManager xLayoutManager = (XLayoutManager)AnyConverter.toObject( XLayoutManager.class, xFrameProps.getPropertyValue( "LayoutManager" ) );
        XUIElementSettings xSettings = (XUIElementSettings)UnoRuntime.queryInterface( XUIElementSettings.class, xLayoutManager.getElement( aResource ) );
        return xSettings.getSettings( false );
    }

    /**
     * Returns the named property of one item, or null when the item lacks it.
     */
    private static Object getItemProperty( XIndexAccess xItems, int nIndex, String aName ) throws Exception
    {
        PropertyValue[] pProps = (PropertyValue[])AnyConverter.toArray( xItems.getByIndex( nIndex ) );
        for ( int i = 0; i < pProps.length; i++ )
            if ( pProps[i].Name.equals( aName ) )
                return pProps[i].Value;
        return null;
    }

    /**
     * String.valueOf turns an item without a CommandURL into the text "null" rather than failing.
     */
    private static List<String> getCommands( XIndexAccess xItems ) throws Exception
    {
        List<String> aCommands = new ArrayList<String>();
        for ( int i = 0; i < xItems.getCount(); i++ )
            aCommands.add( String.valueOf( getItemProperty( xItems, i, "CommandURL" ) ) );
        return aCommands;
    }

    /**
     * A missing command gives index -1, and the lookup then fails with an exception instead of
     * returning null.
     */
    private static XIndexAccess getSubmenu( XIndexAccess xItems, String aCommand ) throws Exception
    {
        return (XIndexAccess)UnoRuntime.queryInterface( XIndexAccess.class,
            getItemProperty( xItems, getCommands( xItems ).indexOf( aCommand ), "ItemDescriptorContainer" ) );
    }

    private static XIndexAccess getSendMenu( XFrame xFrame ) throws Exception
    {
        // Descends from the menubar into the menu of the .uno:PickList entry, then into its
        // .uno:SendToMenu submenu.
        return getSubmenu( getSubmenu( getSettings( xFrame, "private:resource/menubar/menubar" ), ".uno:PickList" ), ".uno:SendToMenu" );
    }

    /** The toolbar's commands, once the job's listener had the layout manager's unlock. */
    private static List<String> getToolbarCommands( XFrame xFrame, boolean bExpectButton ) throws Exception
    {
        List<String> aCommands = getCommands( getSettings( xFrame, "private:resource/toolbar/standardbar" ) );
        // Polls up to 50 times at 100 ms, about five seconds; with bExpectButton false the bar is
        // read only once.
        for ( int i = 0; i < 50 && bExpectButton && !aCommands.contains( m_aToolbarCommand ); i++ )
        {
            Thread.sleep( 100 );
            aCommands = getCommands( getSettings( xFrame, "private:resource/toolbar/standardbar" ) );
        }
        return aCommands;
    }

    @Test
    public void writerAndCalcGetTheButtonAndWriterTheMenuEntryOnce() throws Exception
    {
        List<String> aBar = getToolbarCommands( loadFrame( "scalc" ), true );
        // The button must sit right after Print Preview; if Print Preview were missing, indexOf
        // would give -1 and index 0 would be checked.
        assertEquals( m_aToolbarCommand, aBar.get( aBar.indexOf( ".uno:PrintPreview" ) + 1 ) );

        XFrame xFrame = loadFrame( "swriter" );
        aBar = getToolbarCommands( xFrame, true );
        assertEquals( m_aToolbarCommand, aBar.get( aBar.indexOf( ".uno:PrintPreview" ) + 1 ) );

        XIndexAccess xSend = getSendMenu( xFrame );
        int nFax = getCommands( xSend ).indexOf( m_aMenuCommand );
        // The label is compared with the SendLabel setting that the job passes to InsertEFaxMenu.
        assertEquals( eFaxMessenger.getSendLabel( Office.getContext() ), getItemProperty( xSend, nFax, "Label" ) );
        // Checks the position: exactly one item lies between the fax entry and .uno:NewGlobalDoc.
        assertEquals( ".uno:NewGlobalDoc", getCommands( xSend ).get( nFax + 2 ) );

        // a second unlock adds neither again
        new EFaxLayoutManagerListener( Office.getContext(), xFrame ).layoutEvent( new EventObject(), (short)1, Integer.valueOf( 0 ) );
        // Both counts must still be one after the extra event.
        assertEquals( 1, Collections.frequency( getToolbarCommands( xFrame, true ), m_aToolbarCommand ) );
        assertEquals( 1, Collections.frequency( getCommands( getSendMenu( xFrame ) ), m_aMenuCommand ) );
    }

    @Test
    public void noButtonWhereTheModelHasNoSupportedService() throws Exception
    {
        // a Writer/Web document is a WebDocument, not a TextDocument
        XFrame xFrame = loadFrame( "swriter/web" );
        // The job finds no supported service for this model, which is the precondition for the
        // rest of the test.
        assertNull( eFaxMessengerJob.getSupportedServiceFromModel( xFrame.getController().getModel() ) );
        new EFaxLayoutManagerListener( Office.getContext(), xFrame ).layoutEvent( new EventObject(), (short)1, Integer.valueOf( 0 ) );

        // No polling here, since the button is expected to stay absent.
        List<String> aBar = getToolbarCommands( xFrame, false );
        assertTrue( aBar.contains( ".uno:PrintPreview" ) );
        assertFalse( aBar.contains( m_aToolbarCommand ) );
    }
}
