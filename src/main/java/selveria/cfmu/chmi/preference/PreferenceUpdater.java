package selveria.cfmu.chmi.preference;

/**
 * Updates a preference to reflect changes made implicitly to its working environment entry.
 */
public interface PreferenceUpdater<T> {

    /**
     * Updates the given preference.
     *
     * @param preference the preference to update.
     */
    public abstract void update(Preference<T> preference);
}
