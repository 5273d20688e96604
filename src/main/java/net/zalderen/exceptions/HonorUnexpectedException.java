/*
 * Checked exception built with or without an error text, which both constructors pass straight to
 * Exception.
 */
package net.zalderen.exceptions;

public class HonorUnexpectedException extends Exception
{
    private static final long serialVersionUID = -6401679234035365824L;
    
    public HonorUnexpectedException()
    {
    	super();
    }
    
    public HonorUnexpectedException(String error)
    {
    	super(error);
    }
}
