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
	public void update(Preference<T> pref)
	{
		boolean	editable = false;
		T	prefValue = pref.getValue();
		
		switch(condition)
		{
			case EQUAL:
				editable = !onValue.equals(prefValue);
				break;
			case LOWER:
				editable = onValue.toString().compareTo(prefValue!=null?prefValue.toString():"") <= 0;
				break;
			case LOWER_OR_EQUAL:
				editable = onValue.toString().compareTo(prefValue!=null?prefValue.toString():"") < 0;
				break;
			case GREATER:
				editable = onValue.toString().compareTo(prefValue!=null?prefValue.toString():"") >= 0;
				break;
			case GREATER_OR_EQUAL:
				editable = onValue.toString().compareTo(prefValue!=null?prefValue.toString():"") > 0;
				break;
			default:
				throw new IllegalArgumentException("Invalid condition!");
		}
		
		for(Preference<?>	linkedPref:linkedPrefs)
			linkedPref.setEditable(editable );
	}

}
