/*
 * Checked exception with no fields or message, identified only by its type.
 */
package net.zalderen.exceptions;

public class HonorNotEnoughStampsException extends Exception{

	private static final long serialVersionUID = -2422472523005193676L;

}
