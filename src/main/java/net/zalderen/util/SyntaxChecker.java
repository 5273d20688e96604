/*
 * Static checks for the registration form. The e-mail must have one @ between non-blank parts and
 * end in a dot-separated last part, and the password needs at least six characters.
 */
package net.zalderen.util;

/**
 * Syntax rules for the registration form: an e-mail address of the form local@domain.tld and a
 * password of a minimum length.
 */
public class SyntaxChecker
{
	public static final int PASSWORD_MIN_LENGTH = 6;

	public static boolean checkEmail(String email)
	{
		return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");
	}

	public static boolean checkPasswordLength(String password)
	{
		return password.length() >= PASSWORD_MIN_LENGTH;
	}
}
