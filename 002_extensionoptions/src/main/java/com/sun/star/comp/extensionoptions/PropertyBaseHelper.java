package com.sun.star.comp.extensionoptions;

import com.sun.star.uno.UnoRuntime;

/**
 * String-oriented access to UNO property sets, in which every failure is logged and mapped to
 * null, "" or false instead of thrown.
 */
public class PropertyBaseHelper
{
    public PropertyBaseHelper()
    {
    }

    
    /*
     * Get the XPropertySet interface from the component
     * @xComp   A component that has a control model
     * @return  A property set for the subsequent access to the properties 
     */     
    public com.sun.star.beans.XPropertySet getPropertySet(Object xComp)
    {
        // Any object is accepted. Null input, or an object without XPropertySet, gives null.
        if ( xComp == null )
            return null;

        return UnoRuntime.queryInterface( com.sun.star.beans.XPropertySet.class, xComp);
    }
    
    
    /*
     * Get a specific property value from a control component
     * retrieve with a specific property name
     * @xComp   A component for which the value is read
     * @sName   The Property to read
     */
    public Object getPropertyValue(Object xComp, String sName)
    {
        com.sun.star.beans.XPropertySet xPropertSet = getPropertySet(xComp);
        
        // Null is returned both for a missing property set and for any caught exception, so
        // callers cannot tell these cases apart.
        if ( xPropertSet == null )
            return null;
            
        // Get the property value
        try
        {
            return xPropertSet.getPropertyValue(sName);
        }
        catch ( java.lang.NullPointerException e )
        {
            e.printStackTrace();
        }
        catch ( com.sun.star.beans.UnknownPropertyException e )
        {
            e.printStackTrace();
        }
        catch ( com.sun.star.lang.WrappedTargetException e )
        {
            e.printStackTrace();
        }
        return null;
    }
    
    
    /*
     * Get a specific property value from a component as a string
     * retrieve with a specific property name
     * @xPropertySet   A component for which the value is read
     * @sName          The Property to read as a string
     */
    public String getPropertyStringValue(Object xPropertySet, String sName)
    {
        try
        {
            Object val = getPropertyValue(xPropertySet, sName);
            // A missing value becomes an empty string, while a failed conversion below gives null.
            if ( val == null )
                return "";
            
            // Convert short values into string
            String ret = null;
            // Shorts, such as a check box State of 1, become "1" so that the ComponentHelper write
            // path can parse them back with Short.valueOf.
            if ( com.sun.star.uno.AnyConverter.isShort( val ) )
            {
                short n = com.sun.star.uno.AnyConverter.toShort( val );
                ret = String.valueOf(n);
            }
            else
                ret = com.sun.star.uno.AnyConverter.toString(val);
                
            return ret;
        }
        catch ( java.lang.NullPointerException e )
        {
            e.printStackTrace();
        }
        catch ( com.sun.star.lang.IllegalArgumentException e )
        {
            e.printStackTrace();
        }
        return null;
    }
    
    
    /*
     * Set a specific property value of the component
     * @xComp   A component that has a property set
     * @sName   The property to set
     * @val     The value to be set
     * @return  true for success or false when errors occur
     */
    public boolean setPropertyValue(Object xComp, String sName, Object val)
    {
        // False for a missing property set and for every caught exception, including a value of
        // the wrong type for the property.
        com.sun.star.beans.XPropertySet xPropertSet = getPropertySet(xComp);
        if ( xPropertSet == null )
            return false;

        try
        {
            xPropertSet.setPropertyValue(sName, val);
            return true;
        }
        catch ( com.sun.star.beans.UnknownPropertyException e )
        {
            e.printStackTrace();
        }
        catch ( com.sun.star.beans.PropertyVetoException e )
        {
            e.printStackTrace();
        }
        catch ( com.sun.star.lang.IllegalArgumentException e )
        {
            e.printStackTrace();
        }
        catch ( com.sun.star.lang.WrappedTargetException e )
        {
            e.printStackTrace();
        }
        return false;
    }
}
