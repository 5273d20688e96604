/*
 * Empty checked exception; catching it by type is its only use.
 */
package net.zalderen.exceptions;

public class LoginApikeyInvalidException extends Exception{

	private static final long serialVersionUID = 1197676341554913703L;

}
