/*
 * Turns raw values into display text. Distances in km become rounded km or meter strings. API end
 * dates and remaining time become German text unless the date equals the infinity sentinel.
 * Address parts become one- or two-line addresses. formatSnippet with coordinates chains these
 * steps: Geo.distance gives km, formatDistance rounds them, and the String overload joins address
 * and distance. All methods are static and share no state.
 */
package net.zalderen.util;

import net.zalderen.main.App;

public class Formatter
{
	public static final String TAG = "Formatter";
	/**
	 * End dates equal to this exact string mean no end, and the date methods then return the
	 * caller's textInfinity without calling DateTimeHelper. end_date must not be null, since
	 * equals is called on it.
	 */
	public static final String DATETIME_INFINITY = "2037-12-31 23:59:59";
	
	/**
	 * distance is in km, as Geo.distance returns it. The method returns null at 10,000 km or more,
	 * which formatSnippet treats as no distance.
	 */
	public static String formatDistance(double distance)
	{
		String output;
		
		if(distance >= 10000) // do not show if distance is 10,000 km or more
		{
			output = null; 
		}
		else if(distance >= 5) // km without digits, e.g. 8 km
		{
			// Rounds to whole km using the locale's grouping separator, e.g. 1234.4 gives 1,234 km
			// in a locale using commas.
			output = String.format(App.LOCALE_DEFAULT, "%,d km", Math.round(distance));
		}
		else if(distance >= 0.8) // km with one digit, e.g. 2.3 km
		{
			output =  String.format(App.LOCALE_DEFAULT, "%.1f km", Math.round(distance*10)/10.0);
		}
		else if(distance >= 0.3) // xxx meters, e.g. 800 meters
		{
			// Rounds to the nearest 100 m: 0.62 km becomes 6.2, which rounds to 6, and times 100
			// gives 600 m.
			output = String.format(App.LOCALE_DEFAULT, "%d m", Math.round(distance*10)*100);
		}
		else // xxx meters, e.g. 200 meters
		{
			output = String.format(App.LOCALE_DEFAULT, "%d m", Math.round(distance*1000));
		}
		
		return output;
	}
	
	public static String formatTimeRemainingAndEndDate(String end_date, int timeleft, String textInfinity)
	{
		String time_remaining;
		
		if(end_date.equals(DATETIME_INFINITY))
		{
			time_remaining = textInfinity;
		}
		else
		{
			time_remaining = String.format("%s (%s)", DateTimeHelper.timeRemainingHumanGerman(timeleft), DateTimeHelper.api2GermanDate(end_date));
		}
		
		return time_remaining;
	}

	public static String formatTimeRemaining(String end_date, int timeleft, String textInfinity)
	{
		return formatTimeRemaining(end_date, timeleft, textInfinity, "");
	}

	public static String formatTimeRemaining(String end_date, int timeleft, String textInfinity, String prefix)
	{
		String time_remaining;
		
		if(end_date.equals(DATETIME_INFINITY))
		{
			time_remaining = textInfinity;
		}
		else
		{
			time_remaining = prefix + DateTimeHelper.timeRemainingHumanGerman(timeleft);
		}
		
		return time_remaining;
	}

	public static String formatEndDate(String end_date, String textInfinity)
	{
		String end_date_string;
		
		if(end_date.equals(DATETIME_INFINITY))
		{
			end_date_string = textInfinity;
		}
		else
		{
			end_date_string = DateTimeHelper.api2GermanDate(end_date);
		}
		
		return end_date_string;
	}

	public static String formatAddress(String street, String street_number, String zipcode, String city)
	{
	    // The inner trims drop the space when one part is empty. The final trim drops the newline
	    // when a whole line is empty, so a street and number with no city give just "Main St 5".
	    String line1 = String.format("%s %s", street, street_number).trim();
        String line2 = String.format("%s %s", zipcode, city).trim();

        String out = String.format("%s\n%s", line1, line2).trim();

        return out;
	}
	
	public static String formatAddressSingleLine(String street, String street_number, String zipcode, String city)
	{
		String text_street = String.format("%s %s", street, street_number).trim();
		String text_city = String.format("%s %s", zipcode, city).trim();
		StringBuilder sb = new StringBuilder();
		// trim never yields null, so only the empty checks decide the branch. If both parts are
		// empty, the result is an empty string.
		if(text_street != null && !text_street.equals("") && text_city != null && !text_city.equals(""))
		{
			// street and city
			sb.append(text_street);
			sb.append(", ");
			sb.append(text_city);
		}
		else if(text_street != null && !text_street.equals(""))
		{
			// only street
			sb.append(text_street);
		}
		else
		{
			// only city
			sb.append(text_city);
		}
		String text_address = sb.toString();
		
		return text_address;
	}
		
	/**
	 * A null text_distance means there is no distance to show. When both inputs are null, the
	 * result is null.
	 */
	public static String formatSnippet(String text_address, String text_distance)
	{
		String snippet;
		
		if(text_distance != null)
		{
			if(text_address != null && !text_address.equals(""))
			{
				// distance and address
				snippet = String.format("%s (%s)", text_address, text_distance);
			}
			else
			{
				// only distance
				snippet = text_distance;
			}
		}
		else // no distance
		{
			// only address
			snippet = text_address;
		}
		
		return snippet;
	}
	
	public static String formatSnippet(String text_address, Coordinates object_location, Coordinates my_location)
	{
		// Distance
		double distance = Geo.distance(object_location, my_location);
		String text_distance = Formatter.formatDistance(distance);

		String text_snippet = Formatter.formatSnippet(text_address, text_distance);
		
		return text_snippet;
	}
	
	/**
	 * A value of exactly 1 returns pattern_value_one as passed. Other whole values go through
	 * pattern_value with an int, e.g. 3.0 fills it with 3. Fractional values such as 2.5 use
	 * pattern_value_float.
	 */
	public static String formatCampaignValue(double value, String pattern_value, String pattern_value_float, String pattern_value_one)
	{
		if(value == Math.floor(value))
		{
			// integer value
			if(value != 1)
			{
				pattern_value_one = String.format(App.LOCALE_DEFAULT, pattern_value, (int)value);
			}
		}
		else
		{
			// float value
			pattern_value_one = String.format(App.LOCALE_DEFAULT, pattern_value_float, value);
		}
		
		return pattern_value_one;
	}

	/**
	 * Zero gives "keine". Other costs give e.g. € 12.50 with the locale's decimal separator. That
	 * text then fills the %s in stringExtraCosts.
	 */
	public static String formatExtraCosts(double costs, String stringExtraCosts)
	{
		String text_costs;
		if(costs == 0)
		{
			text_costs = "keine";
		}
		else
			text_costs = String.format(App.LOCALE_DEFAULT, "€ %.2f", costs);
	    return String.format(stringExtraCosts, text_costs);
	}

}
