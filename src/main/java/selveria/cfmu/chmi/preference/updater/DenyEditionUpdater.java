package selveria.cfmu.chmi.preference.updater;

import selveria.cfmu.chmi.preference.Preference;
import selveria.cfmu.chmi.preference.PreferenceUpdater;

/**
 * This preference updater allows the linked preferences to be edited or not by comparing the value of the updated preference with a reference value.
 *
 */
public class DenyEditionUpdater<T> implements PreferenceUpdater<T>
{
	public static enum Condition {EQUAL,LOWER,GREATER,LOWER_OR_EQUAL,GREATER_OR_EQUAL};
	private final T onValue;
	private final Preference<?>[] linkedPrefs;
	private final Condition condition;
	
	public DenyEditionUpdater(T onValue,Preference<?>[] linkedPrefs)
	{
		this(onValue,Condition.EQUAL,linkedPrefs);
	}

	public DenyEditionUpdater(T onValue,Condition condition,Preference<?>[] linkedPrefs)
	{
		this.onValue = onValue;
		this.linkedPrefs = linkedPrefs;
		this.condition = condition;
	}
	
	/*
	 * @see selveria.cfmu.chmi.preference.PreferenceUpdater#update(selveria.cfmu.chmi.preference.Preference)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void update(Preference<T> pref)
	{
		boolean	editable = false;
		// onValue must not be null. A null or differently typed value is compared by text,
		// lexicographically, so "9" sorts after "10", and null compares as "".
		T	prefValue = pref.getValue();
		// numbers (and other comparable values) compare as such, not by their text
		int comparison = (onValue instanceof Comparable && onValue.getClass().isInstance(prefValue))
				? ((Comparable<T>) onValue).compareTo(prefValue)
				: onValue.toString().compareTo(prefValue!=null?prefValue.toString():"");
		
		// Linked preferences become read-only when the value meets the condition against onValue.
		// With onValue 10 and LOWER, a value of 5 gives comparison > 0, so editing is denied; 10
		// or 15 leaves it allowed.
		switch(condition)
		{
			case EQUAL:
				// A null value never equals onValue, so it leaves the linked preferences editable.
				editable = !onValue.equals(prefValue);
				break;
			case LOWER:
				editable = comparison <= 0;
				break;
			case LOWER_OR_EQUAL:
				editable = comparison < 0;
				break;
			case GREATER:
				editable = comparison >= 0;
				break;
			case GREATER_OR_EQUAL:
				editable = comparison > 0;
				break;
			default:
				throw new IllegalArgumentException("Invalid condition!");
		}
		
		for(Preference<?>	linkedPref:linkedPrefs)
			linkedPref.setEditable(editable );
	}

}
