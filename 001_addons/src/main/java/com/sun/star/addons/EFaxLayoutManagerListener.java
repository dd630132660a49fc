package com.sun.star.addons;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XIndexAccess;
import com.sun.star.container.XIndexContainer;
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

/**
 * Adds the fax button to the standard toolbar and a fax entry to the Send To menu each time the
 * layout manager reports the matching event for a supported document.
 */
public class EFaxLayoutManagerListener extends WeakBase implements com.sun.star.frame.XLayoutManagerListener {

    private final XComponentContext m_xContext;
    private XPropertySet m_xFrameProps;
    private XLayoutManager m_xLayoutManager;

    // With a stop command the search runs until the stop command shows up after the found element,
    // in which case -1 is returned.
    private int GetIndexOfElement(com.sun.star.container.XIndexContainer xManiIC, String aCommand, String aStopCommand) {
        // Without a stop command the loop ends at the first match; with one, nResult starts at the
        // last index so the loop condition keeps running.
        int nResult = -1;
        boolean bFound = false;

        if (xManiIC != null) {
            int nFirstIC = xManiIC.getCount();

            boolean bReverse = false;
            if (aStopCommand != null && aStopCommand.length() > 0) {
                bReverse = true;
                nResult = nFirstIC - 1;
            }

            // In reverse mode a stop command seen after a match resets nResult to -1, which ends
            // the loop, so an item that already exists is not added again.
            for (int nLoop = 0; nLoop < nFirstIC && ((!bReverse && nResult == -1) || (bReverse && nResult >= 0)); nLoop++) {
                PropertyValue[] pPropArray = null;
                try {
                    // Entries that cannot be read as property arrays are skipped.
                    pPropArray = (PropertyValue[])com.sun.star.uno.AnyConverter.toArray(xManiIC.getByIndex(nLoop));
                } catch (Exception eE) {
                }
                if (pPropArray != null) {
                     for (int nChecker = 0; nChecker < pPropArray.length; nChecker++) {
                        if (pPropArray[nChecker].Name.equals("CommandURL")) {
                            String aElementURL = null;
                            try {
                                aElementURL = com.sun.star.uno.AnyConverter.toString(pPropArray[nChecker].Value);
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
                            // Only the first CommandURL property of an entry is checked.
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
        try {
            m_xFrameProps = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, xFrame);
            if ( m_xFrameProps != null )
                m_xLayoutManager = (XLayoutManager)AnyConverter.toObject(XLayoutManager.class, m_xFrameProps.getPropertyValue("LayoutManager"));
        } catch (Exception e) {}
    }

    @Override
    public void layoutEvent(com.sun.star.lang.EventObject aSource, short aLayoutEvent, java.lang.Object aInfo) {
        // Only event 1 with info 0 triggers the insert, and only for frames whose model has a
        // supported service.
        if (aLayoutEvent == 1 && !NoIntegration())
        {
            try
            {
                if (AnyConverter.toInt(aInfo) == 0)
                {
                    this.InsertEFaxButton();
                    String aSendAFaxBtnLabel = eFaxMessenger.getSendLabel(m_xContext);
                    this.InsertEFaxMenu(aSendAFaxBtnLabel);
                }
            }
            catch (Exception e) {}
        }
    } 

    @Override
    public void disposing(com.sun.star.lang.EventObject aSource) {
        // Cleared under the lock so that the insert methods, which copy both fields under the same
        // lock, never see one cleared and the other not.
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
            // If the constructor failed to get a layout manager, the query yields null and nothing
            // is registered.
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
     * True when the frame, controller, model or supported service is missing, or when any lookup
     * throws, so missing data never leads to an insert.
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

        XPropertySet xStartableDoc = null;
        XLayoutManager xLayoutManager = null;

        // Local copies let the UNO calls below run outside the lock.
        synchronized(this)
        {
            xStartableDoc = m_xFrameProps;
            xLayoutManager = m_xLayoutManager;
        }

        if ( xStartableDoc != null && xLayoutManager != null) {
            try {
                int nMiddle = 0;
                XIndexContainer xManiIC = null;
                XPropertySet xManiElement;

                PropertyValue[] pIC;

                XUIElement aMili = xLayoutManager.getElement("private:resource/toolbar/standardbar");
                XUIElementSettings xMili = (XUIElementSettings)UnoRuntime.queryInterface(XUIElementSettings.class, aMili);
                xManiElement = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, xMili);
                if (xManiElement != null)
                {
                    XIndexAccess xMiliAccess = (XIndexAccess)UnoRuntime.queryInterface(XIndexAccess.class, xMili.getSettings(true));
                    xManiIC = (XIndexContainer)UnoRuntime.queryInterface(XIndexContainer.class, xMiliAccess);

                    if ( xManiIC != null )
                    {
                        xManiIC.getCount();

                        // Returns -1 when there is no print preview button or when the fax button
                        // already follows it, so a repeated event does not add it twice.
                        nMiddle = this.GetIndexOfElement(xManiIC, ".uno:PrintPreview", "com.sun.star.addons.efaxmessenger:SendAFaxToolbar");

                        if ( nMiddle >= 0 )
                        {
                            // insert the item right after the print preview button
                            int nPosition = nMiddle + 1;

                            // Example: a print preview button at index 4 puts the fax button at
                            // index 5.
                            pIC = new PropertyValue[2];
                            pIC[0] = new PropertyValue();
                            pIC[0].Name = "CommandURL";
                            pIC[0].Value = "com.sun.star.addons.efaxmessenger:SendAFaxToolbar";

                            pIC[1] = new PropertyValue();
                            pIC[1].Name = "Type";
                            pIC[1].Value = Short.valueOf(com.sun.star.ui.ItemType.DEFAULT);

                            xManiIC.insertByIndex(nPosition, pIC);

                            // Persistent is false only while setSettings runs, so the added item
                            // is not written to the user's saved toolbar; it is set back to true
                            // afterwards.
                            xManiElement.setPropertyValue("Persistent", Boolean.valueOf(false));
                            xMili.setSettings(xMiliAccess);
                            xManiElement.setPropertyValue("Persistent", Boolean.valueOf(true));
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

        XPropertySet xStartableDoc = null;
        XLayoutManager xLayoutManager = null;

        synchronized(this)
        {
            xStartableDoc = m_xFrameProps;
            xLayoutManager = m_xLayoutManager;
        }

        if ( xStartableDoc != null && xLayoutManager != null) {
            try {
                int nMiddle = 0;
                XIndexContainer xManiIC = null;
                XPropertySet xManiElement;

                PropertyValue[] pIC;

                // The target is found step by step: the PickList entry of the menubar, then its
                // SendToMenu submenu, then the NewGlobalDoc entry inside it.
                XUIElement aMib = xLayoutManager.getElement("private:resource/menubar/menubar");
                XUIElementSettings xMib = (XUIElementSettings)UnoRuntime.queryInterface(XUIElementSettings.class, aMib);
                xManiElement = (XPropertySet)UnoRuntime.queryInterface(XPropertySet.class, xMib);
                if ( xManiElement != null )
                {
                    XIndexAccess xMibAccess = (XIndexAccess)UnoRuntime.queryInterface(XIndexAccess.class, xMib.getSettings(true));
                    xManiIC = (XIndexContainer)UnoRuntime.queryInterface(XIndexContainer.class, xMibAccess);

                    int nPick = this.GetIndexOfElement(xManiIC, ".uno:PickList", null);
                    if (nPick >= 0)
                    {
                        // The submenu is the ItemDescriptorContainer property of the menu entry;
                        // if none is found, the next search gets null and returns -1.
                        pIC = (PropertyValue[])com.sun.star.uno.AnyConverter.toArray(xManiIC.getByIndex(nPick));
                        com.sun.star.container.XIndexContainer xPickList = null;
                        for (int nLoop = 0; nLoop < pIC.length && xPickList == null; nLoop++)
                            if (pIC[nLoop].Name.equals("ItemDescriptorContainer"))
                                xPickList = (XIndexContainer)UnoRuntime.queryInterface(XIndexContainer.class, pIC[nLoop].Value);

                        nMiddle = this.GetIndexOfElement(xPickList, ".uno:SendToMenu", null);
                        if (nMiddle >= 0)
                        {
                            pIC = (PropertyValue[])com.sun.star.uno.AnyConverter.toArray(xPickList.getByIndex(nMiddle));
                            com.sun.star.container.XIndexContainer xSendList = null;
                            for (int nLoop = 0; nLoop < pIC.length && xSendList == null; nLoop++)
                                if (pIC[nLoop].Name.equals("ItemDescriptorContainer"))
                                    xSendList = (XIndexContainer)UnoRuntime.queryInterface(XIndexContainer.class, pIC[nLoop].Value);

                            // The stop command makes this return -1 when a fax entry already
                            // follows NewGlobalDoc.
                            nMiddle = this.GetIndexOfElement(xSendList, ".uno:NewGlobalDoc", "com.sun.star.addons.efaxmessenger:SendAFaxFileMenu");
                            if (nMiddle >= 0)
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

                                // Inserting at the NewGlobalDoc index puts the fax entry before
                                // it; for example, NewGlobalDoc at 3 gives the fax entry at 3, the
                                // separator at 4 and NewGlobalDoc at 5.
                                xSendList.insertByIndex(nMiddle, pFaxMap);

                                // separator line after the fax entry
                                PropertyValue pFaxMapDef[] = new PropertyValue[2];
                                pFaxMapDef[0] = new PropertyValue();
                                pFaxMapDef[0].Name = "CommandURL";
                                pFaxMapDef[0].Value = new String();
                                pFaxMapDef[1] = new PropertyValue();
                                pFaxMapDef[1].Name = "Type";
                                pFaxMapDef[1].Value = Short.valueOf(com.sun.star.ui.ItemType.SEPARATOR_LINE);

                                xSendList.insertByIndex(nMiddle + 1, pFaxMapDef);

                                // As with the toolbar, the change is applied while Persistent is
                                // false, so the saved menubar is left as it was.
                                xManiElement.setPropertyValue("Persistent", Boolean.valueOf(false));
                                xMib.setSettings(xMibAccess);
                                xManiElement.setPropertyValue("Persistent", Boolean.valueOf(true));
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
