package com.sun.star.comp.extensionoptions;

import com.sun.star.uno.UnoRuntime;

/**
 * Wraps one writable configuration node given by path, with child reads and committing of changes.
 */
public class ConfigurationAccess extends PropertyBaseHelper
{

    public ConfigurationAccess( com.sun.star.uno.XComponentContext xCompContext, String sConfigNode)
    {
        // If the provider cannot be created, node stays null. Later getChild and commitChanges
        // then catch the resulting NullPointerException and return null or false.
        if ( createAccess(xCompContext) )
            setNode( sConfigNode );
    }

    /*
     * Create the configuration interface to provide access to the configuration
     * @xCompContext    The component context
     * @return          true on success, false for any exception
     */
    private boolean createAccess ( com.sun.star.uno.XComponentContext xCompContext )
    {
        try
        {
            // The configuration provider is created through the context's service manager and is
            // kept for opening node views.
            xConfig = UnoRuntime.queryInterface ( com.sun.star.lang.XMultiServiceFactory.class, xCompContext.getServiceManager().createInstanceWithContext (
                "com.sun.star.configuration.ConfigurationProvider", xCompContext ) );
                
            return true;
        }
        catch (Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }

    
    /*
     * Set the node from which should be changed
     * @sConfigNode The node as string
     * @return      An NameAccess pointer to the node 
     */    
    private com.sun.star.container.XNameAccess setNode( String sConfigNode )
    {
        Object[] args = new Object[1];
        // "nodepath" selects the subtree the view is rooted at.
        args[0] = new com.sun.star.beans.PropertyValue( "nodepath", 0, sConfigNode, com.sun.star.beans.PropertyState.DIRECT_VALUE );
        try
        {
            // An update access, unlike a plain read access, supports XChangesBatch, which
            // commitChanges needs.
            node = UnoRuntime.queryInterface(
                com.sun.star.container.XNameAccess.class, xConfig.createInstanceWithArguments(
                    "com.sun.star.configuration.ConfigurationUpdateAccess", args ) );
            return node;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return null;
    }
    
    
    /*
     * Get a child from the configuration node
     * @sChild  The child name
     * @return  The child from the node
     */
    public Object getChild(String sChild)
    {
        try
        {
            // Null when the node was never opened, the child does not exist, or the lookup fails.
            return node.getByName(sChild);
        }
        catch ( java.lang.NullPointerException e ) { e.printStackTrace(); }
        catch ( com.sun.star.container.NoSuchElementException e ) { e.printStackTrace(); }
        catch ( com.sun.star.lang.WrappedTargetException e ) { e.printStackTrace(); }
        return null;
    }
    
    
    /*
     * Save changes to the configuration.
     */
    public boolean commitChanges()
    {
        try
        {
            // Changes set on children stay pending until this batch is committed.
            com.sun.star.util.XChangesBatch xUpdateCommit = UnoRuntime.queryInterface( com.sun.star.util.XChangesBatch.class, node);
            xUpdateCommit.commitChanges();
            return true;
        }
        catch ( java.lang.NullPointerException e ) { e.printStackTrace(); }
        catch ( com.sun.star.lang.WrappedTargetException e ) { e.printStackTrace(); }
        
        return false;
    }

    private com.sun.star.lang.XMultiServiceFactory xConfig = null;
    private com.sun.star.container.XNameAccess node= null;
}
