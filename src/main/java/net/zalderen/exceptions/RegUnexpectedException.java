/*
 * Checked exception that can only be built with an error text, kept as its message.
 */
package net.zalderen.exceptions;

public class RegUnexpectedException extends Exception
{
    private static final long serialVersionUID = 2403605904478972896L;
    
    public RegUnexpectedException(String error)
    {
    	super(error);
    }
}
