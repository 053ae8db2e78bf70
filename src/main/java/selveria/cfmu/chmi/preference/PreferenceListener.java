package selveria.cfmu.chmi.preference;

/**
 * Listener of preference value changes.
 */
public interface PreferenceListener {

  <T> void preferenceChanged(PreferenceKey<T> key, T oldValue, T newValue);
}
