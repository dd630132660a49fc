package com.sun.star.comp.extensionoptions;

import com.sun.star.uno.UnoRuntime;

/**
 * Maps dialog controls to the one control-model property that holds their stored value, and reads
 * or writes it as a string so it can round-trip through the configuration.
 */
public class ComponentHelper extends PropertyBaseHelper
{
  
    /*
     * Get the XControlContainer of a specific Component
     * @xComp    A component that contains controls (like a dialog)
     * @return   The control container interface
     */
    public com.sun.star.awt.XControlContainer getControlContainer(com.sun.star.lang.XComponent xComp)
    {
        // A null component gives null rather than an exception, and every caller here relies on
        // that.
        if ( xComp == null )
            return null;

        return UnoRuntime.queryInterface(com.sun.star.awt.XControlContainer.class, xComp);
    }

    /*
     * Get the control of a component through the XControlContainer
     * @xComp    A component that contains controls (like a dialog)
     * @sName    The name of the control
     * @return   The control from the container
     */
    public com.sun.star.awt.XControl getControlFromContainer(com.sun.star.lang.XComponent xComp, String sName) 
    {
        if ( xComp == null || sName == null || sName.equals("") )
            return null;
        
        // A component that does not support XControlContainer also gives null here.
        com.sun.star.awt.XControlContainer xContainer = getControlContainer(xComp);
        if ( xContainer == null )
            return null;        
            
        return xContainer.getControl(sName);
    }

    /*
     * Get all controls from the component through the XControlContainer
     * @xComp    A component that contains controls (like a dialog)
     * @return   All controls from the container
     */    
    public com.sun.star.awt.XControl[] getControlsFromContainer(com.sun.star.lang.XComponent xComp)
    {
        if ( xComp == null )
            return null;
         
        com.sun.star.awt.XControlContainer xContainer = getControlContainer(xComp);
        if ( xContainer == null )
            return null;
            
        return xContainer.getControls();
    }

    /*
     * Get the control name from the XControl value "Name"
     * @xComp    The control from which the Property is read
     * @return   String with the ControlName
     */
    public String getControlName(com.sun.star.lang.XComponent xComp)
    {
        // The name comes from the control model, not the control, so a component without a model
        // gives null or an empty string.
        return getPropertyStringValue(getModel(xComp), "Name");
    }
    
    /*
     * Get the XControl interface from the component
     * @xComp   Control with model implemented
     * @return  The control interface
     */
    public com.sun.star.awt.XControl getControl(com.sun.star.lang.XComponent xComp) 
    {
        if ( xComp == null )
            return null;
            
        return UnoRuntime.queryInterface( com.sun.star.awt.XControl.class, xComp);
        
    }
    
    /*
     * Get the model of a dialog control
     * @xComp   Control with model
     * @return  The model of the control
     */
    public com.sun.star.awt.XControlModel getModel(com.sun.star.lang.XComponent xComp)
    {
        com.sun.star.awt.XControl xControl = getControl(xComp);
        if ( xControl == null )
            return null;
            
        return xControl.getModel();
    }
    
    /*
     * Get the XPropertySet interface from the component
     * @xComp   A component that has a control model
     * @return  A property set for the subsequent access to the properties 
     */     
    public com.sun.star.beans.XPropertySet getPropertySet(com.sun.star.lang.XComponent xComp)
    {
        // Properties live on the control model, so the model is queried, not the control itself.
        com.sun.star.awt.XControlModel xModel = getModel(xComp);
        return getPropertySet(xModel);
    }
    
    
    /*
     * Get a specific property value from a control component
     * retrieve with a specific property name
     * @xComp       A component for which the value is read
     * @sName       The Property to read
     * @return      The property value as an object
     */
    public Object getPropertyValue(com.sun.star.lang.XComponent xComp, String sName)
    {
        com.sun.star.beans.XPropertySet xPropertSet = getPropertySet(xComp);
        return getPropertyValue(xPropertSet, sName);
    }
    
    
    /*
     * Get a String property value from a control
     * The property name is retrieved with getStorePropertyForComponent;
     * for a ListBox the selected item is read instead
     * @xComp       A component for which the value is read
     * @return      Returns the property depending on the component or null
     */
    public String getPropertyStringValue(com.sun.star.lang.XComponent xComp)
    {
        if ( xComp == null )
            return null;
            
        // Null when the component has no model or the model has no property set; the list box
        // branch does not use it.
        com.sun.star.beans.XPropertySet xPropertSet = getPropertySet(xComp);
        String sName = getStorePropertyForComponent(xComp);
        if ( sName == null )
            return null;

        // For the listbox the selected item is the real string value
        if ( sName.equals("com.sun.star.awt.UnoControlListBox") )
        {
            // The list box is read through the control's XListBox, so the value is the selected
            // item's text, not an index.
            com.sun.star.awt.XListBox listbox = UnoRuntime.queryInterface(com.sun.star.awt.XListBox.class, xComp);              
            return listbox.getSelectedItem();
        }
        
        // This resolves to the base overload taking Object, which turns short values into decimal
        // strings (a State of 1 gives "1").
        return getPropertyStringValue(xPropertSet, sName);    

    }
    
    /*
     * Set the stored property of the component to a string value
     * @xComp   A component that has a control model
     * @sValue  The string value to be set
     * @return  true for success or false when errors occur
     */
    public boolean setPropertyValue(com.sun.star.lang.XComponent xComp, String sValue)
    {
        if ( xComp == null || sValue == null )
            return false;

        // The write goes to the model's property set; only the list box branch works on the
        // control directly.
        com.sun.star.beans.XPropertySet xPropertSet = getPropertySet(xComp);
        String sName = getStorePropertyForComponent(xComp);
        if ( sName == null )
            return false;

        // CheckBox is checked with property shortvalue
        if ( sName.equals("State") && !sValue.equals("") )
            return setPropertyValue(xPropertSet, sName, Short.valueOf(sValue));
        
        // Special component
        else if ( sName.equals("com.sun.star.awt.UnoControlListBox") )
        {
            com.sun.star.awt.XListBox listbox = UnoRuntime.queryInterface(com.sun.star.awt.XListBox.class, xComp);
            // Selects the entry whose text equals sValue, which is the form the read path stores.
            listbox.selectItem(sValue, true);
            return true;
        }
        
        return setPropertyValue(xPropertSet, sName, sValue);    
    }
    
    /*
     * Get all supported services
     * @xComp       A component for which the services are returned
     * @return      returns all services as array
     */
    public String[] getSupportedServices(com.sun.star.lang.XComponent xComp)
    {
        if ( xComp == null )
            return null;
            
        // Null when the component does not support XServiceInfo, and the method then returns null.
        com.sun.star.lang.XServiceInfo xSupportedServices = UnoRuntime.queryInterface(com.sun.star.lang.XServiceInfo.class, xComp);
        
        if ( xSupportedServices != null )
            return xSupportedServices.getSupportedServiceNames();

        return null;
    }
    
    /*
     * Compare component with strings and return specific type
     * @xComp       A component that is compared
     * @return      a string that defines the type
     */
    public String getStorePropertyForComponent(com.sun.star.lang.XComponent xComp)
    {
        if ( xComp == null ) 
            return null;
            
        // Services are scanned in the order the component reports them, and the first known one
        // wins.
        String tmp[] = (getSupportedServices(xComp));
                
        // Check if supported services matches, return specific property
        for ( int i = 0 ; i < tmp.length; i++)
        {
            if ( tmp[i].equals("com.sun.star.awt.UnoControlEdit") )
                return "Text";
            else if ( tmp[i].equals("com.sun.star.awt.UnoControlCheckBox") )
                return "State";
            else if ( tmp[i].equals("com.sun.star.awt.UnoControlRadioButton") )
                return "State";
            else if ( tmp[i].equals("com.sun.star.awt.UnoControlListBox") )
                return tmp[i];
        }
        
        // Null means the component is none of the four control types above.
        return null;  
    }
}
