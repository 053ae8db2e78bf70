/*
 * Picks the Format for a preference: its own specific format, else one registered for its exact
 * key class, else one for any registered supertype; otherwise it throws.
 */
package selveria.cfmu.chmi.preference.format;

import selveria.cfmu.chmi.preference.Preference;

import java.text.Format;
import java.util.HashMap;
import java.util.Map;

public class PreferenceFormatHelper
{

	public static final String NOT_DEFINED = "<value not defined>";
	private static final Map<Class<?>,Format>	formatMap = new HashMap<Class<?>,Format>();
	
	public static void setDefaultFormatForPreferenceClass(Class<?> clazz,Format f)
	{
		// Replaces any format already registered for that class.
		formatMap.put(clazz, f);
	}
	
	public static Format getFormat(Preference<?> pref)
	{
		Class<?> prefClass = pref.getKey().getPreferenceClass();
		Format	format = pref.getSpecificFormat();
		
	
		if (format == null)
		{
			format = formatMap.get(prefClass);
			if (format == null)
			{
				// fall back to the format of a registered super type
				for(Class<?> clazz:formatMap.keySet())
				{
					// With several matching supertypes, whichever the HashMap iterates first wins.
					if (clazz.isAssignableFrom(prefClass))
					{
						format = formatMap.get(clazz);
						break;
					}
				}
			}
		}
		
		if (format == null)
		{
			throw new IllegalArgumentException("No format for preference "+pref.getKey().toString());
		}
		return format;
	}
}
