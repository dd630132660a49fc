/*
 * Checks the options-page event handler against a running office. Each test builds a page from the
 * extension's Calc1 dialog, parented to a Writer window. It then sends the handler "initialize"
 * and "ok" events and compares the page's controls with the Calc1 configuration leaf. The handler
 * and the parent peer are set up once in createHandler and shared by both tests, while each test
 * creates its own page.
 */
package com.sun.star.comp.extensionoptions;

import com.sun.star.awt.XContainerWindowEventHandler;
import com.sun.star.awt.XContainerWindowProvider;
import com.sun.star.awt.XControl;
import com.sun.star.awt.XWindow;
import com.sun.star.awt.XWindowPeer;
import com.sun.star.frame.XModel;
import com.sun.star.uno.UnoRuntime;
import de.jaltabex.test.Office;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The options page loads its controls from the extension's configuration and saves them on OK. */
public class OptionsPageTest
{
    /**
     * The order matters to the value choice in the first test. Indices 0 and 1 are text fields, 2
     * to 4 hold "0"/"1" states, and 5 is a list box.
     */
    private static final String[] m_aControls = { "String0", "String1", "CheckBox1", "OptionButton1", "OptionButton2", "ListBox1" };
    private static final ComponentHelper m_aHelper = new ComponentHelper();
    private static XContainerWindowEventHandler m_xHandler;
    private static XWindowPeer m_xParent;

    /**
     * Runs once before any test, so all pages share one handler and one parent. The Writer
     * document is loaded only so that its frame's container window can serve as the parent peer.
     */
    @BeforeAll
    public static void createHandler() throws Exception
    {
        // the handler as the options dialog gets it: by the service name of OptionsDialog.xcu
        m_xHandler = (XContainerWindowEventHandler)UnoRuntime.queryInterface( XContainerWindowEventHandler.class,
            Office.create( "com.sun.star.comp.extensionoptions.OptionsEventHandler" ) );
        XModel xModel = (XModel)UnoRuntime.queryInterface( XModel.class, Office.loadDocument( "private:factory/swriter" ) );
        m_xParent = (XWindowPeer)UnoRuntime.queryInterface( XWindowPeer.class, xModel.getCurrentController().getFrame().getContainerWindow() );
    }

    /**
     * Gives a fresh page on each call. With an empty window type and a null handler, events reach
     * m_xHandler only through the test's explicit callHandlerMethod calls.
     */
    private static XWindow createPage() throws Exception
    {
        XContainerWindowProvider xProvider = (XContainerWindowProvider)UnoRuntime.queryInterface( XContainerWindowProvider.class,
            Office.create( "com.sun.star.awt.ContainerWindowProvider" ) );
        return xProvider.createContainerWindow( Office.getExtensionLocation() + "/dialogs/Calc1.xdl", "", m_xParent, null );
    }

    /**
     * The first test calls this again after "ok" instead of reusing the earlier object, so the
     * values it checks are read after the save.
     */
    private static Object getLeaf() throws Exception
    {
        return new ConfigurationAccess( Office.getContext(), "/org.openoffice.desktop.deployment.options.ExtensionData/Leaves" ).getChild( "Calc1" );
    }

    private static XControl getControl( XWindow xPage, String aName )
    {
        return m_aHelper.getControlFromContainer( xPage, aName );
    }

    private static String flip( String aState )
    {
        // Any state other than "1", including "0" and null, becomes "1".
        return "1".equals( aState ) ? "0" : "1";
    }

    @Test
    public void pageLoadsTheConfigurationAndOkSavesIt() throws Exception
    {
        XWindow xPage = createPage();
        // The handler must claim the "initialize" event before the controls are compared with the
        // stored values.
        assertTrue( m_xHandler.callHandlerMethod( xPage, "initialize", "external_event" ) );

        Object xLeaf = getLeaf();
        String[] aNew = new String[m_aControls.length];
        for ( int i = 0; i < m_aControls.length; i++ )
        {
            String aValue = m_aHelper.getPropertyStringValue( getControl( xPage, m_aControls[i] ) );
            // The control name is the failure message, so a mismatch shows which control failed.
            assertEquals( m_aHelper.getPropertyStringValue( xLeaf, m_aControls[i] ), aValue, m_aControls[i] );
            // Text fields get "Saved " plus nanoTime, which is new on each run, so the later check
            // cannot pass on an old value. Toggles invert, for example "0" becomes "1". The list
            // box swaps "Item 1" for "Item 3", and any other entry, such as "Item 2", becomes
            // "Item 1".
            aNew[i] = i < 2 ? "Saved " + System.nanoTime() : i < 5 ? flip( aValue ) : ( "Item 1".equals( aValue ) ? "Item 3" : "Item 1" );
        }

        for ( int i = 0; i < m_aControls.length; i++ )
            assertTrue( m_aHelper.setPropertyValue( getControl( xPage, m_aControls[i] ), aNew[i] ) );
        // "ok" is what writes the page's controls back into the configuration leaf.
        assertTrue( m_xHandler.callHandlerMethod( xPage, "ok", "external_event" ) );

        xLeaf = getLeaf();
        for ( int i = 0; i < m_aControls.length; i++ )
            assertEquals( aNew[i], m_aHelper.getPropertyStringValue( xLeaf, m_aControls[i] ), m_aControls[i] );
    }

    @Test
    public void handlerLeavesAloneWhatItDoesNotServe() throws Exception
    {
        XWindow xPage = createPage();
        // A method name other than "external_event" is refused.
        assertFalse( m_xHandler.callHandlerMethod( xPage, "ok", "other_method" ) );
        // An event object that is not a string is refused as well.
        assertFalse( m_xHandler.callHandlerMethod( xPage, Integer.valueOf( 1 ), "external_event" ) );

        // a page under another name is neither loaded nor saved
        m_aHelper.setPropertyValue( m_aHelper.getModel( xPage ), "Name", "Calc2" );
        // The control gets a value that the following "ok" must not store.
        m_aHelper.setPropertyValue( getControl( xPage, "String0" ), "not saved" );
        // The handler still returns true for a page it skips, so the return value only shows that
        // the event was accepted.
        assertTrue( m_xHandler.callHandlerMethod( xPage, "initialize", "external_event" ) );
        assertEquals( "not saved", m_aHelper.getPropertyStringValue( getControl( xPage, "String0" ) ) );
        assertTrue( m_xHandler.callHandlerMethod( xPage, "ok", "external_event" ) );
        assertNotEquals( "not saved", m_aHelper.getPropertyStringValue( getLeaf(), "String0" ) );

        // a label holds no stored value: it reads as null and takes none
        assertNull( m_aHelper.getPropertyStringValue( getControl( xPage, "Label0" ) ) );
        assertFalse( m_aHelper.setPropertyValue( getControl( xPage, "Label0" ), "not saved" ) );
    }
}
