/*
 * Checked exception with no message; its constructor only calls super().
 */
package net.zalderen.exceptions;

public class ScanUnexpectedException extends Exception
{
    private static final long serialVersionUID = 5921883680784197662L;
    
    public ScanUnexpectedException()
    {
    	super();
    }
}
