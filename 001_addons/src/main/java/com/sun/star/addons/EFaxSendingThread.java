/*
 * Thread subclass whose only added state is a string array result with accessors.
 */
package com.sun.star.addons;

public class EFaxSendingThread extends Thread
{
    private String[] m_pResult = null;

    public void setResult( String[] pResult )
    {
        m_pResult = pResult;
    }

    public String[] getResult()
    {
        return m_pResult;
    }
}
