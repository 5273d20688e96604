package net.zalderen.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QRCodeParser
{
	public static int QR_MIN_LENGTH = 10;
	public static int QR_MAX_LENGTH = 30;
	
	public static String QR_PATTERN_MASTER  = "[A-Z]{2,4}-[A-Z0-9]{2,8}-[A-Z0-9]{2,8}";
	public static String QR_PATTERN_MYCARDS = QR_PATTERN_MASTER + "__[0-9]{1,3}";
	
	
	/**
	 * Get the QR Code from the MeCard QR string.
	 * 
	 * @param input QR Code as string
	 * @return QR Code or null if parsing is not possible.
	 */
	public static String parse(String input)
	{
		String output = null;
		
		// Only codes of 10 to 20 characters match. The loop keeps the last match, and the result
		// is null if nothing matches.
		Pattern p = Pattern.compile("C\\:([A-Z0-9]{10,20})");
		Matcher m = p.matcher(input);
		
		while (m.find())
		{
			output = m.group(1);
		}
		
		return output;
	}
	
	
	public static String getMasterQR(String qr)
	{
	    // Drops the "__" suffix of a MyCard code. A code without "__" is returned whole.
	    return qr.split("__")[0];
	}
	
	
	public static boolean isValidQR(String qr)
	{
	    return isValidQRMyCard(qr) || isValidQRMaster(qr);
	}
	
	public static boolean isValidQRMaster(String qr)
	{
	    // matches() needs the whole string. The pattern alone allows 8 characters, so the minimum
	    // length of 10 is stricter.
	    return qr.length() >= QR_MIN_LENGTH && qr.length() <= QR_MAX_LENGTH && qr.matches(QR_PATTERN_MASTER);
	}
	
	public static boolean isValidQRMyCard(String qr)
	{
	    return qr.length() >= QR_MIN_LENGTH && qr.length() <= QR_MAX_LENGTH && qr.matches(QR_PATTERN_MYCARDS);
	}
}
