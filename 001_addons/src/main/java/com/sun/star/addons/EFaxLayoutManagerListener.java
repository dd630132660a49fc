/*
 * Adds a fax toolbar button and a fax menu entry to a frame whose document model yields a
 * supported service, each time the frame's layout manager reports an unlock with info 0. The
 * constructor fetches the frame's LayoutManager property, startListening registers this object
 * with it, and layoutEvent then runs InsertEFaxButton and InsertEFaxMenu. Both inserts find their
 * anchor item with GetIndexOfElement and pass the command they add as the stop command, so
 * repeated unlocks add no second copy. disposing clears the shared frame properties and layout
 * manager under the object's lock.
 */
package com.sun.star.addons;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XIndexAccess;
import com.sun.star.container.XIndexContainer;
import com.sun.star.frame.LayoutManagerEvents;
import com.sun.star.frame.XController;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XLayoutManager;
import com.sun.star.frame.XLayoutManagerEventBroadcaster;
import com.sun.star.frame.XModel;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.ui.XUIElement;
import com.sun.star.ui.XUIElementSettings;
import com.sun.star.uno.AnyConverter;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

public class EFaxLayoutManagerListener extends WeakBase implements com.sun.star.frame.XLayoutManagerListener {

    private final XComponentContext m_xContext;
    private XPropertySet m_xFrameProps;
    private XLayoutManager m_xLayoutManager;

    // With a stop command the search runs until the stop command shows up after the found element,
    // in which case -1 is returned.
    private int GetIndexOfElement(XIndexContainer xContainer, String aCommand, String aStopCommand) {
        // Without a stop command, nResult starts at -1 and the loop ends at the first match, so
        // the first matching index is returned. With a stop command, nResult starts at nCount - 1
        // only to keep the loop running; the scan still goes from index 0 upward, and bFound keeps
        // that start value from ever being returned.
        int nResult = -1;
        boolean bFound = false;

        if (xContainer != null) {
            int nCount = xContainer.getCount();

            boolean bReverse = false;
            if (aStopCommand != null && aStopCommand.length() > 0) {
                bReverse = true;
                nResult = nCount - 1;
            }

            // Example with stop S, searching for P: items [A, P, B] give 1, while [A, P, S] and
            // [S, A, P] give -1, because reaching S sets nResult to -1 and ends the loop. With [P,
            // A, P] the later match overwrites the earlier one, giving 2.
            for (int nLoop = 0; nLoop < nCount && ((!bReverse && nResult == -1) || (bReverse && nResult >= 0)); nLoop++) {
                PropertyValue[] pPropArray = null;
                try {
                    // Entries that are not property sequences, or whose read throws, are skipped.
                    pPropArray = (PropertyValue[])com.sun.star.uno.AnyConverter.toArray(xContainer.getByIndex(nLoop));
                } catch (Exception eE) {
                }
                if (pPropArray != null) {
                     for (int nProp = 0; nProp < pPropArray.length; nProp++) {
                        if (pPropArray[nProp].Name.equals("CommandURL")) {
                            String aElementURL = null;
                            try {
                                aElementURL = com.sun.star.uno.AnyConverter.toString(pPropArray[nProp].Value);
                            } catch (Exception eE) {
                            }
                            if (aElementURL != null) {
                                if (aElementURL.equals(aCommand)) {
                                    nResult = nLoop;
                                    bFound = true;
                                    break;
                                } else if (bReverse && aElementURL.equals(aStopCommand)) {
                                    nResult = -1;
                                }
                            }
                            // Only the first CommandURL property of an entry is compared: this
                            // break leaves the property loop whether or not it matched, and a
                            // non-string value counts as no match.
                            break;
                        }
                    }
                }
            }
        }

        return bFound ? nResult : -1;
    }

    public EFaxLayoutManagerListener(XComponentContext xContext, XFrame xFrame) {
        m_xContext = xContext;
        // If the frame lacks XPropertySet or reading LayoutManager fails, the fields stay null,
        // and every later insert and listener registration does nothing.
        try {
            m_xFrameProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, xFrame);
            if ( m_xFrameProps != null )
                m_xLayoutManager = (XLayoutManager)AnyConverter.toObject(XLayoutManager.class, m_xFrameProps.getPropertyValue("LayoutManager"));
        } catch (Exception e) {}
    }

    @Override
    public void layoutEvent(com.sun.star.lang.EventObject aSource, short aLayoutEvent, java.lang.Object aInfo) {
        // Only an unlock with info 0 triggers the insert, and only for frames whose model has a
        // supported service.
        if (aLayoutEvent == LayoutManagerEvents.UNLOCK && !NoIntegration())
        {
            try
            {
                // A non-integer info makes toInt throw; the exception is swallowed, so such
                // unlocks are ignored.
                if (AnyConverter.toInt(aInfo) == 0)
                {
                    this.InsertEFaxButton();
                    // A null or empty label makes InsertEFaxMenu skip the menu, while the button
                    // is still inserted.
                    this.InsertEFaxMenu(eFaxMessenger.getSendLabel(m_xContext));
                }
            }
            catch (Exception e) {}
        }
    } 

    @Override
    public void disposing(com.sun.star.lang.EventObject aSource) {
        // After this the inserts see null references and return without touching the UI.
        synchronized(this)
        {
            m_xLayoutManager = null;
            m_xFrameProps = null;
        }
    } 

    public void startListening()
    {
        synchronized(this)
        {
            // If the layout manager is null or lacks the broadcaster interface, nothing is
            // registered and layoutEvent is never called.
            com.sun.star.frame.XLayoutManagerEventBroadcaster xBrdCast = (com.sun.star.frame.XLayoutManagerEventBroadcaster)UnoRuntime.queryInterface(XLayoutManagerEventBroadcaster.class, m_xLayoutManager);
            if (xBrdCast != null) {
                try
                {
                    xBrdCast.addLayoutManagerEventListener(this);
                }
                catch (Exception e) {}
            }
        }
    }

    public void stopListening()
    {
        synchronized(this)
        {
            // This uses the same field as startListening, so after disposing has cleared it the
            // listener is not removed here.
            com.sun.star.frame.XLayoutManagerEventBroadcaster xBrdCast = (com.sun.star.frame.XLayoutManagerEventBroadcaster)UnoRuntime.queryInterface(XLayoutManagerEventBroadcaster.class, m_xLayoutManager);
            if (xBrdCast != null) {
                try
                {
                    xBrdCast.removeLayoutManagerEventListener(this);
                }
                catch (Exception e) {}
            }
        }
    }
 
    /**
     * Returns true, meaning skip, when the frame, its controller or its model is missing, when the
     * model has no supported service, or when any step throws. It returns false only when a
     * supported service is found.
     */
    private boolean NoIntegration()
    {
        XFrame xFrame = null;
        XController xController = null;
        XModel xModel = null;

        try
        {
            xFrame = (com.sun.star.frame.XFrame)UnoRuntime.queryInterface(XFrame.class, m_xFrameProps);
            if (xFrame != null )
                xController = xFrame.getController();
            if (xController != null)
                xModel = xController.getModel();

            if ( xModel == null || eFaxMessengerJob.getSupportedServiceFromModel(xModel) == null )
                return true;
        }
        catch (Exception e) {
            return true;
        }

        return false;
    }

    public void InsertEFaxButton()
    {
        if ( NoIntegration() )
            return;

        XPropertySet xFrameProps = null;
        XLayoutManager xLayoutManager = null;

        // Copies taken under the lock stop a concurrent disposing from nulling the references
        // halfway through the update.
        synchronized(this)
        {
            xFrameProps = m_xFrameProps;
            xLayoutManager = m_xLayoutManager;
        }

        if ( xFrameProps != null && xLayoutManager != null) {
            // Any exception is swallowed; if it comes before setSettings, only the edited copy
            // changed and the toolbar stays as it was.
            try {
                int nIndex = 0;
                XIndexContainer xToolbarIC = null;
                XPropertySet xToolbarProps;

                PropertyValue[] pIC;

                XUIElement xToolbar = xLayoutManager.getElement("private:resource/toolbar/standardbar");
                XUIElementSettings xToolbarSettings = (XUIElementSettings)UnoRuntime.queryInterface(XUIElementSettings.class, xToolbar);
                xToolbarProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, xToolbarSettings);
                if (xToolbarProps != null)
                {
                    // getSettings(true) asks for a writable copy of the items, and the edits take
                    // effect only once that copy is handed back through setSettings. A read-only
                    // result fails the XIndexContainer query, and then nothing is inserted.
                    XIndexAccess xToolbarItems = (XIndexAccess)UnoRuntime.queryInterface(XIndexAccess.class, xToolbarSettings.getSettings(true));
                    xToolbarIC = (XIndexContainer)UnoRuntime.queryInterface(XIndexContainer.class, xToolbarItems);

                    if ( xToolbarIC != null )
                    {
                        // A toolbar that already holds the fax command, or has no print preview,
                        // gives -1, and nothing is inserted.
                        nIndex = this.GetIndexOfElement(xToolbarIC, ".uno:PrintPreview", "com.sun.star.addons.efaxmessenger:SendAFaxToolbar");

                        if ( nIndex >= 0 )
                        {
                            // insert the item right after the print preview button
                            int nPosition = nIndex + 1;

                            pIC = new PropertyValue[2];
                            pIC[0] = new PropertyValue();
                            pIC[0].Name = "CommandURL";
                            pIC[0].Value = "com.sun.star.addons.efaxmessenger:SendAFaxToolbar";

                            pIC[1] = new PropertyValue();
                            pIC[1].Name = "Type";
                            pIC[1].Value = Short.valueOf(com.sun.star.ui.ItemType.DEFAULT);

                            xToolbarIC.insertByIndex(nPosition, pIC);

                            // The settings are applied while Persistent is false and the flag is
                            // then set back to true, so the added button is not written into the
                            // stored toolbar configuration.
                            xToolbarProps.setPropertyValue("Persistent", Boolean.valueOf(false));
                            xToolbarSettings.setSettings(xToolbarItems);
                            xToolbarProps.setPropertyValue("Persistent", Boolean.valueOf(true));
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public void InsertEFaxMenu(String aSendMenuName)
    {
        if ( NoIntegration() )
            return;

        if ( aSendMenuName == null || aSendMenuName.length() == 0 )
            return;

        XPropertySet xFrameProps = null;
        XLayoutManager xLayoutManager = null;

        synchronized(this)
        {
            xFrameProps = m_xFrameProps;
            xLayoutManager = m_xLayoutManager;
        }

        if ( xFrameProps != null && xLayoutManager != null) {
            try {
                int nIndex = 0;
                XIndexContainer xMenuBarIC = null;
                XPropertySet xMenuBarProps;

                PropertyValue[] pIC;

                XUIElement xMenuBar = xLayoutManager.getElement("private:resource/menubar/menubar");
                XUIElementSettings xMenuBarSettings = (XUIElementSettings)UnoRuntime.queryInterface(XUIElementSettings.class, xMenuBar);
                xMenuBarProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, xMenuBarSettings);
                if ( xMenuBarProps != null )
                {
                    XIndexAccess xMenuBarItems = (XIndexAccess)UnoRuntime.queryInterface(XIndexAccess.class, xMenuBarSettings.getSettings(true));
                    xMenuBarIC = (XIndexContainer)UnoRuntime.queryInterface(XIndexContainer.class, xMenuBarItems);

                    // The lookup goes three levels deep: the menu bar entry holding .uno:PickList,
                    // then .uno:SendToMenu inside its ItemDescriptorContainer, then
                    // .uno:NewGlobalDoc inside that submenu. At each level a -1 stops the descent,
                    // and so does a null container.
                    int nPick = this.GetIndexOfElement(xMenuBarIC, ".uno:PickList", null);
                    if (nPick >= 0)
                    {
                        pIC = (PropertyValue[])com.sun.star.uno.AnyConverter.toArray(xMenuBarIC.getByIndex(nPick));
                        com.sun.star.container.XIndexContainer xPickList = null;
                        // The loop stops at the first ItemDescriptorContainer property; if there
                        // is none, xPickList stays null and the next lookup returns -1.
                        for (int nLoop = 0; nLoop < pIC.length && xPickList == null; nLoop++)
                            if (pIC[nLoop].Name.equals("ItemDescriptorContainer"))
                                xPickList = (XIndexContainer)UnoRuntime.queryInterface(XIndexContainer.class, pIC[nLoop].Value);

                        nIndex = this.GetIndexOfElement(xPickList, ".uno:SendToMenu", null);
                        if (nIndex >= 0)
                        {
                            pIC = (PropertyValue[])com.sun.star.uno.AnyConverter.toArray(xPickList.getByIndex(nIndex));
                            com.sun.star.container.XIndexContainer xSendList = null;
                            for (int nLoop = 0; nLoop < pIC.length && xSendList == null; nLoop++)
                                if (pIC[nLoop].Name.equals("ItemDescriptorContainer"))
                                    xSendList = (XIndexContainer)UnoRuntime.queryInterface(XIndexContainer.class, pIC[nLoop].Value);

                            // A submenu that already contains the fax entry gives -1, so no
                            // duplicate is added.
                            nIndex = this.GetIndexOfElement(xSendList, ".uno:NewGlobalDoc", "com.sun.star.addons.efaxmessenger:SendAFaxFileMenu");
                            if (nIndex >= 0)
                            {
                                PropertyValue pFaxMap[] = new PropertyValue[3];
                                pFaxMap[0] = new PropertyValue();
                                pFaxMap[0].Name = "CommandURL";
                                pFaxMap[0].Value = "com.sun.star.addons.efaxmessenger:SendAFaxFileMenu";
                                pFaxMap[1] = new PropertyValue();
                                pFaxMap[1].Name = "Type";
                                pFaxMap[1].Value = Short.valueOf(com.sun.star.ui.ItemType.DEFAULT);
                                pFaxMap[2] = new PropertyValue();
                                pFaxMap[2].Name = "Label";
                                pFaxMap[2].Value = aSendMenuName;

                                // The fax entry takes NewGlobalDoc's place, and the separator then
                                // goes between them. Example: NewGlobalDoc at 3 gives the fax
                                // entry at 3, the separator at 4 and NewGlobalDoc at 5.
                                xSendList.insertByIndex(nIndex, pFaxMap);

                                // separator line after the fax entry
                                PropertyValue pSeparator[] = new PropertyValue[2];
                                pSeparator[0] = new PropertyValue();
                                pSeparator[0].Name = "CommandURL";
                                pSeparator[0].Value = new String();
                                pSeparator[1] = new PropertyValue();
                                pSeparator[1].Name = "Type";
                                pSeparator[1].Value = Short.valueOf(com.sun.star.ui.ItemType.SEPARATOR_LINE);

                                xSendList.insertByIndex(nIndex + 1, pSeparator);

                                // The whole menu bar settings are handed back with Persistent off,
                                // as for the toolbar.
                                xMenuBarProps.setPropertyValue("Persistent", Boolean.valueOf(false));
                                xMenuBarSettings.setSettings(xMenuBarItems);
                                xMenuBarProps.setPropertyValue("Persistent", Boolean.valueOf(true));
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
