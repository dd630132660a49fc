/*
 * Copies values between an options page's controls and configuration nodes, driven by window
 * events. A call with method name "external_event" goes to handleExternalEvent, which reads the
 * event string: "ok" saves the control values into configuration and commits them, while "back"
 * and "initialize" load them into the controls. Both paths go on only if the Name of the window's
 * control model is in the window-name list. They then take the configuration child of that name
 * and walk the fixed control-name list, using ComponentHelper for the controls and
 * ConfigurationAccess for the node.
 */
package com.sun.star.comp.extensionoptions;

public class OptionsEventHandler
{
    public static class _OptionsEventHandler extends com.sun.star.lib.uno.helper.WeakBase
                                       implements com.sun.star.lang.XServiceInfo, com.sun.star.awt.XContainerWindowEventHandler
    {
        public _OptionsEventHandler( com.sun.star.uno.XComponentContext xCompContext)
        {
            // Each page's settings are a child of this fixed node, looked up by the page's window
            // name. If the configuration provider cannot be created, the access object keeps a
            // null node, and later reads print a stack trace and return null.
            configAccess = new ConfigurationAccess ( xCompContext , "/org.openoffice.desktop.deployment.options.ExtensionData/Leaves");
        }
        
        public boolean callHandlerMethod(com.sun.star.awt.XWindow aWindow, Object aEventObject,    String sMethod)
        {
            // Only "external_event" is dispatched; any other method name, or an exception thrown
            // while handling the event, returns false.
            if ( sMethod.equals("external_event"))
            {   
                try
                {
                    return handleExternalEvent(aWindow, aEventObject);
                }
                catch ( java.lang.RuntimeException e )
                {
                    e.printStackTrace();
                }
                catch ( java.lang.Exception e )
                {
                    e.printStackTrace();
                }
            }
            return false;
        }
        public String[] getSupportedMethodNames()
        {
            return new String[] { "external_event"};
        }
        
        private boolean handleExternalEvent( com.sun.star.awt.XWindow aWindow, Object aEventObject)
        {
            try
            {
                // AnyConverter.toString throws IllegalArgumentException when the event object is
                // not a string, which returns false below. Event strings other than "ok", "back"
                // and "initialize" still return true.
                String sMethod = com.sun.star.uno.AnyConverter.toString(aEventObject);
                if ( sMethod.equals("ok"))
                    saveData(aWindow);
                else if (sMethod.equals("back") || sMethod.equals("initialize") )
                    loadData(aWindow);
                return true;
            }
            
            catch ( com.sun.star.lang.IllegalArgumentException e )
            {
                e.printStackTrace();
                return false;
            }
        }
        
        private void loadData(com.sun.star.awt.XWindow aWindow)
        {
            Object child = null;
            
            // A page whose model name is not listed in m_arWindowNames is left untouched.
            String sWindowName = getWindowName(aWindow);
            if ( sWindowName == null )
                return;
                
            child = configAccess.getChild(sWindowName);
            for( int i = 0; i < mControls.length; i++)
            {
                // The control name is also used as the configuration property name. For example, a
                // stored "1" under "CheckBox1" is written to that checkbox's State as Short 1 by
                // ComponentHelper.setPropertyValue.
                String sValue = configAccess.getPropertyStringValue(child, mControls[i]);
                com.sun.star.awt.XControl xControl = xCompHelper.getControlFromContainer(aWindow, mControls[i]);
                xCompHelper.setPropertyValue(xControl, sValue);
            }
        }
        
        private void saveData( com.sun.star.awt.XWindow aWindow)
        {
            Object child = null;
            
            String sWindowName = getWindowName(aWindow);
            if ( sWindowName == null )
                return;
              
            child = configAccess.getChild(sWindowName);
            for( int i = 0; i < mControls.length; i++)
            {
                com.sun.star.awt.XControl xControl = xCompHelper.getControlFromContainer(aWindow, mControls[i]);
                // ComponentHelper picks the property from the control's supported services: Text
                // for edit fields, State for check boxes and radio buttons, and the selected item
                // for list boxes.
                String sValue = xCompHelper.getPropertyStringValue(xControl);
                configAccess.setPropertyValue(child, mControls[i], sValue);
            }
            
            // The values are committed once, after the loop, as a single batch; until this call
            // they stay pending in the update access.
            configAccess.commitChanges();
         }
      
        private String getWindowName( com.sun.star.awt.XWindow aWindow )
        {
            // Reads the Name property of the window's control model.
            String sName = xCompHelper.getControlName(aWindow);
            
            for( int i = 0; i < m_arWindowNames.length; i++ )
            {
                if ( m_arWindowNames[i].equals(sName) )
                    return sName;
            }

            return null;
        }

        public String[] getSupportedServiceNames()
        {
            return getServiceNames();
        }

        public static String[] getServiceNames()
        {
            String[] sSupportedServiceNames = { "com.sun.star.comp.extensionoptions.OptionsEventHandler" };
            return sSupportedServiceNames;
        }

        public boolean supportsService(String sServiceName)
        {
            return ( sServiceName.equals("com.sun.star.comp.extensionoptions.OptionsEventHandler"));
        }

        public String getImplementationName()
        {
            return _OptionsEventHandler.class.getName();
        }

        private static final String __serviceName = "com.sun.star.comp.extensionoptions.OptionsEventHandler";

        private ConfigurationAccess configAccess = null;
        private ComponentHelper  xCompHelper = new ComponentHelper();
        // Names of the option pages handled by this event handler
        private String m_arWindowNames[] = { "Calc1" };
        /**
         * Each entry must be both a control name on the page and a property name under the page's
         * configuration child.
         */
        private String mControls[] =  {"String0", "String1", "CheckBox1", "OptionButton1", "OptionButton2", "ListBox1" };
    }
    


    /**
     * Returns null for any implementation name other than the inner class's name.
     */
    public static com.sun.star.lang.XSingleComponentFactory __getComponentFactory( String sImplName)
    {
        com.sun.star.lang.XSingleComponentFactory xFactory = null;
        if ( sImplName.equals( _OptionsEventHandler.class.getName() ) )
        {
            xFactory = com.sun.star.lib.uno.helper.Factory.createComponentFactory(
                            _OptionsEventHandler.class, com.sun.star.comp.extensionoptions.OptionsEventHandler._OptionsEventHandler.getServiceNames() );
        }
        return xFactory;
    }

    /**
     * Registers the inner class under the one service name returned by getServiceNames.
     */
    public static boolean __writeRegistryServiceInfo( com.sun.star.registry.XRegistryKey regKey)
    {
        return com.sun.star.lib.uno.helper.Factory.writeRegistryServiceInfo(
                    _OptionsEventHandler.class.getName(),
                    com.sun.star.comp.extensionoptions.OptionsEventHandler._OptionsEventHandler.getServiceNames(),
                    regKey);
    }

    public void initialize( Object[] object ) throws com.sun.star.uno.Exception
    {
    }     
}
