/*
 * Checked exception whose single constructor keeps the given error text as its message.
 */
package net.zalderen.exceptions;

public class LoginUnexpectedException extends Exception
{
    private static final long serialVersionUID = -3166858659648200101L;
    
    public LoginUnexpectedException(String error)
    {
    	super(error);
    }
}
