/*
 * Empty checked exception type that carries no message or state.
 */
package net.zalderen.exceptions;

public class ScanCodeUsedException extends Exception
{
    private static final long serialVersionUID = 3872778286310195166L;
}
