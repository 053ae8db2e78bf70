package selveria.cfmu.chmi.preference;

import selveria.cfmu.chmi.log.LoggerAccess;
import selveria.cfmu.chmi.preference.format.PreferenceFormatHelper;
import selveria.cfmu.chmi.util.WorkingEnvironment;
import selveria.cfmu.cua.domain.DateHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * PreferenceService is the central component to handle CFMU HMI preferences.
 * <ul>
 * <li> PreferenceKeys shall be defined according to the {@link  PreferenceKey} specification
 * <li> Preferences attributes shall be defined as a {@link Preference}
 * <li> A preference object shall be held in a PreferenceContainer to be grouped
 * <li> PreferenceContainers shall be registered within the PreferenceService
 * <li> Listeners can register within the PreferenceService to be notified of Preference changed events.
 * </ul>
 */
public class PreferenceService {

    private static final String WORKING_ENVIRONMENT_KEY = "chmi.preferences";

    private static final String WORKING_ENVIRONMENT_LOCATION = "etc/preferences";

    private static Map<PreferenceKey, Preference> preferencesById;

    private static List<PreferenceListener> generalListeners;

    private static Map<PreferenceKey, List<PreferenceListener>> specificListeners;

    private static WorkingEnvironment workingEnvironment;

    private static PreferenceContainer rootContainer;

    private PreferenceService() {
        // No instances; all methods are static
    }

    /**
     * Method to initialize the service
     *
     * @param userName : the user name to select the preference file
     */
    public static void initialize(String userName) {

        // Calling this again discards every registered preference and listener.
        preferencesById = new HashMap<>();
        generalListeners = new ArrayList<>();
        specificListeners = new HashMap<>();
        workingEnvironment = new WorkingEnvironment(WORKING_ENVIRONMENT_KEY, userName, WORKING_ENVIRONMENT_LOCATION);
        rootContainer = new PreferenceContainer("CHMI");

        // Preferences must be registered with the service thanks to theirs containers
        load(preferencesById.keySet());
        //Fire changes after registration
        for (Preference pref : preferencesById.values()) {
            firePreferenceChanged(pref.getKey(), pref.getDefaultValue(), pref.getValue());
        }
    }

    /**
     * The working environment serves as the marker that initialize has run.
     */
    private static void checkIfInitialized() {
        if (workingEnvironment == null) {
            throw new IllegalStateException("Preference service not initialized");
        }
    }

    /**
     * Return the root container for all the registered preferences
     *
     * @return the root container
     */
    static PreferenceContainer getRootContainer() {
        return rootContainer;
    }

    /**
     * Check if the given Preference Key is registered
     *
     * @param id : PreferenceKey
     * @return true if the given PreferenceKey is registered
     */
    public static boolean isRegistered(PreferenceKey id) {
        checkIfInitialized();
        return ((id != null) && preferencesById.containsKey(id));
    }

    /**
     * Register given preferences
     *
     * @param containers : List of container of preferences describing the CHMI preferences panel structure
     */
    public static void registerPreferences(List<PreferenceContainer> containers) {
        checkIfInitialized();
        Set<PreferenceKey> idsToLoad = new HashSet<>();

        // SubPreferenceContainers Labels must conform to the client rootContainer
        // Skip preference containers that are not labelled with the CHMI client
        for (PreferenceContainer container : containers) {
            // Only top-level containers labelled like the root are taken. Their children are
            // attached directly under the root, not the container itself.
            if (container.getDisplayLabel().equals(rootContainer.getDisplayLabel())) {
                for (PreferenceContainer subContainer : container.getContainerChilds()) {
                    idsToLoad.addAll(registerPreferences(rootContainer, subContainer));
                }
                for (Preference p : container.getPreferenceChilds()) {
                    idsToLoad.add(registerPreference(rootContainer, p));
                }

            } else {
                LoggerAccess.getLogger().trace("Skipped preference container " + container.getDisplayLabel()
                        + " Since it is not labelled " + rootContainer.getDisplayLabel());
            }
        }
        load(idsToLoad);
        // Fire changes after registration
        for (PreferenceKey key : idsToLoad) {
            Preference pref = preferencesById.get(key);
            // This fires for every registered key with the default as the old value, even when the
            // file had no entry and old and new are equal.
            firePreferenceChanged(key, pref.getDefaultValue(), pref.getValue());
        }
    }

    /**
     * Register given preference in the CHMI preference panel
     *
     * @param preference to register
     */
    public static void registerPreference(Preference preference) {
        checkIfInitialized();
        Set<PreferenceKey> idsToLoad = new HashSet<>();
        idsToLoad.add(registerPreference(rootContainer, preference));
        // Only this preference's own key is read from the file.
        load(idsToLoad);
        // Fire change after registration
        firePreferenceChanged(preference.getKey(), preference.getDefaultValue(), preference.getValue());
    }

    /**
     * The key is returned so callers can collect the ids to read from the file.
     */
    private static PreferenceKey registerPreference(PreferenceContainer parent, Preference preference) {
        insertPreferences(parent, preference);
        return preference.getKey();
    }

    /**
     * Register recursively PreferenceContainer
     * Container with the same DisplayLabel are concatenated
     *
     * @param container : PreferenceContainer to register
     * @return a set of PreferenceKey loaded from the preference file
     */
    private static Set<PreferenceKey> registerPreferences(PreferenceContainer parent,
                                                          PreferenceContainer container) {

        Set<PreferenceKey> ids = new HashSet<>();
        // Check if a container already exists with the same display label and reuse it
        PreferenceContainer matchingContainer = null;
        // A child with the same display label is reused, so containers registered separately under
        // one label are merged. The first match wins.
        for (PreferenceContainer existing : parent.getContainerChilds()) {
            if (existing.getDisplayLabel().equals(container.getDisplayLabel())) {
                matchingContainer = existing;
                break;
            }
        }
        if (matchingContainer == null) {
            matchingContainer = new PreferenceContainer(container.getDisplayLabel());
            parent.addChild(matchingContainer);
        }

        for (Preference element : container.getPreferenceChilds()) {
            ids.add(registerPreference(matchingContainer, element));
        }

        for (PreferenceContainer element : container.getContainerChilds()) {
            ids.addAll(registerPreferences(matchingContainer, element));
        }
        return ids;
    }

    private static void insertPreferences(PreferenceContainer parent,
                                          Preference pref) {
        // Duplicate detection relies on Preference equality, so the same preference is not listed
        // twice in one container.
        if (!parent.getPreferenceChilds().contains(pref)) {
            parent.addChild(pref);
        }
        if (!preferencesById.containsKey(pref.getKey())) {
            preferencesById.put(pref.getKey(), pref);
        } else if (preferencesById.get(pref.getKey()).getKey() != pref.getKey()) {
            throw new IllegalStateException(
                    "Attempt to register preference that already exists: " + pref.getKey().toString());
        }
    }

    /**
     * Adds a preference listener.
     *
     * @param preferenceId ID whose changes are to be reported to the listener. If null, all
     * changes shall be reported by the listener.
     * @param listener listener to notify.
     */
    public static void addPreferenceListener(PreferenceKey preferenceId, PreferenceListener listener) {
        if (listener == null) {
            return;
        }

        if (preferenceId == null) {
            if (!generalListeners.contains(listener)) {
                generalListeners.add(listener);
            }
        } else {
            // A specific listener can only be added for a key that is already registered. Register
            // the preference first.
            if (!preferencesById.keySet().contains(preferenceId)) {
                throw new IllegalArgumentException("Preference " + preferenceId + " does not exist");
            }
            List<PreferenceListener> listeners = specificListeners.get(preferenceId);
            if (listeners == null) {
                listeners = new ArrayList<>();
                specificListeners.put(preferenceId, listeners);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removes a preference listener from all preferences.
     *
     * @param listener listener to remove.
     */
    public static void removePreferenceListener(PreferenceListener listener) {
        if (listener == null || generalListeners == null) {
            return;
        }
        generalListeners.remove(listener);
        Iterator<List<PreferenceListener>> it = specificListeners.values().iterator();
        while (it.hasNext()) {
            List<PreferenceListener> specific = it.next();
            specific.remove(listener);
            // Emptied lists are dropped so that no key keeps an empty listener entry.
            if (specific.isEmpty()) {
                it.remove();
            }
        }
    }

    /**
     * Sets the value of a preference. Fires a preference event and stores the new value. This
     * operation can be time consuming in pathological cases : so, use it with care (e.g. do not
     * use it at high rate, cache the value locally between changes, ...)
     *
     * @param preferenceId ID of the preference of which we want to set the value.
     * @param newValue new value to which the preference must be set.
     * @param <T> Parameterized type of the Preference.
     */
    public static <T> void setValue(PreferenceKey<T> preferenceId, T newValue) {
        setValue(preferenceId, newValue, false);
    }

    /**
     * While loading, nothing is fired and nothing is stored. The load callers fire one event per
     * key afterwards, and storing here would rewrite the file while it is still being read.
     */
    private static <T> void setValue(PreferenceKey<T> preferenceId, T newValue, boolean isLoading) {
        if (!isLoading) {
            checkIfInitialized();
        }
        Preference<T> pref = preferencesById.get(preferenceId);
        if (pref == null) {
            throw new IllegalArgumentException("Preference " + preferenceId + " does not exist");
        }
        // Only mandatory preferences reject null; others may be set to null.
        if (pref.isMandatory() && (newValue == null)) {
            throw new IllegalArgumentException(
                    "Preferences " + preferenceId + " is mandatory and cannot be set to null");
        }
        T oldValue = pref.getValue();
        pref.setValue(newValue);
        // The value is assigned even when equal. Events and the store happen only on a real
        // change, with arrays compared by content.
        if (!isLoading && !areEqual(oldValue, newValue)) {
            firePreferenceChanged(preferenceId, oldValue, newValue);
            store();
        }
    }

    /**
     * Return a boolean to know if the preference has be modified or not.
     *
     * @param preferenceId ID of the preference of which we want to get the value.
     * @return TRUE if the preference has been modified
     */
    public static boolean isChanged(PreferenceKey preferenceId) {
        checkIfInitialized();
        Preference pref = preferencesById.get(preferenceId);
        if (pref == null) {
            throw new IllegalArgumentException("Preference " + preferenceId + " does not exist");
        }
        // This compares against the default with areEqual, so an array equal in content to the
        // default counts as unchanged.
        return (!areEqual(pref.getValue(), pref.getDefaultValue()));
    }

    /**
     * Return the value of a preference.
     *
     * @param preferenceId ID of the preference of which we want to get the value.
     * @param <T> Parameterized type of the Preference.
     * @return preference value.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(PreferenceKey<T> preferenceId) {
        checkIfInitialized();
        Preference<T> pref = preferencesById.get(preferenceId);
        if (pref == null) {
            throw new IllegalArgumentException("Preference " + preferenceId + " does not exist");
        }
        return pref.getValue();
    }

    @SuppressWarnings("unchecked")
    public static <T> T getDefaultValue(PreferenceKey<T> preferenceId) {
        checkIfInitialized();
        Preference<T> pref = preferencesById.get(preferenceId);
        if (pref == null) {
            throw new IllegalArgumentException("Preference " + preferenceId + " does not exist");
        }
        return pref.getDefaultValue();
    }

    /**
     * @param preferenceId ID of the preference of which we want to get the editable.
     * @param <T> Parameterized type of the Preference.
     * @return true if the value of the preference is editable
     */
    public static <T> boolean isEditable(PreferenceKey<T> preferenceId) {
        checkIfInitialized();
        Preference<T> pref = preferencesById.get(preferenceId);
        if (pref == null) {
            throw new IllegalArgumentException("Preference " + preferenceId + " does not exist");
        }
        return pref.isEditable();
    }

    /**
     * Resets the value of the specified preference to its default value.
     *
     * @param preferenceId ID of the preference to reset to its default value.
     */
    public static void reset(PreferenceKey preferenceId) {
        reset(preferenceId, true);
    }

    /**
     * Return the display name for the preference with the given preferenceId
     *
     * @param preferenceId ID of the preference of the displayed name.
     * @return The display name of the preference.
     */
    public static String getDisplayName(PreferenceKey preferenceId) {
        return preferencesById.get(preferenceId).getDisplayLabel();
    }

    private static void reset(PreferenceKey preferenceId, boolean storeNow) {
        checkIfInitialized();
        Preference pref = preferencesById.get(preferenceId);
        if (pref == null) {
            throw new IllegalArgumentException("Preference " + preferenceId + " does not exist");
        }
        Object oldValue = pref.getValue();
        pref.setValue(pref.getDefaultValue());
        if (!areEqual(oldValue, pref.getValue())) {
            firePreferenceChanged(preferenceId, oldValue, pref.getValue());
            if (storeNow) {
                store();
            }
        }
    }

    /**
     * Resets all values to their default value.
     */
    @SuppressWarnings("unchecked")
    public static void resetAll() {
        checkIfInitialized();
        // The keys are copied so that a listener registering a preference during a reset does not
        // disturb the iteration.
        List<PreferenceKey> ids = new ArrayList<>(preferencesById.keySet());
        for (PreferenceKey id : ids) {
            // Storing is deferred so the file is written once after all resets. It is written even
            // if nothing changed.
            reset(id, false);
        }
        store();
    }

    private static <T> void firePreferenceChanged(PreferenceKey<T> key, T oldValue, T newValue) {

        // The listeners are copied into a set, so a listener registered both generally and for
        // this key is notified only once. Iterating the copy also lets listeners add or remove
        // listeners during notification. The notification order is not defined.
        Set<PreferenceListener> listeners = new HashSet<>();
        listeners.addAll(generalListeners);
        List<PreferenceListener> specifics = specificListeners.get(key);
        if (specifics != null) {
            listeners.addAll(specifics);
        }
        for (PreferenceListener listener : listeners) {
            listener.preferenceChanged(key, oldValue, newValue);
        }
    }

    public static void exportPreferences(OutputStream os) throws Exception {
        checkIfInitialized();
        // An empty Properties is used, so the export holds only this session's saveable
        // non-default values, with no merge from the file.
        store(os, new Properties());
    }

    public static void importPreferences(InputStream is) throws Exception {
        checkIfInitialized();
        // Keys absent from the stream keep their current value rather than being reset.
        load(is, preferencesById.keySet());
        store();
        for (Preference pref : preferencesById.values()) {
            // Listeners receive the default as the old value, not the value held before the
            // import.
            firePreferenceChanged(pref.getKey(), pref.getDefaultValue(), pref.getValue());
        }
    }

    private static void store() {
        // The existing file is read first and merged, so entries for keys not registered in this
        // session, or not saveable, survive the rewrite.
        Properties previousProperties = new Properties();
        // Load existing properties
        InputStream inputStream = workingEnvironment.getLoadStream();
        if (inputStream != null) {
            try {
                previousProperties.load(inputStream);
            } catch (IOException ex) {
                LoggerAccess.getLogger().log("Unable to open or write file for working environment "
                        + WORKING_ENVIRONMENT_KEY, ex);
            } catch (RuntimeException ex) {
                LoggerAccess.getLogger().log("Unable to open or write file for working environment "
                        + WORKING_ENVIRONMENT_KEY, ex);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    LoggerAccess.getLogger().log("Unable to close input file", ex);
                }
            }
        }

        // Write the existing properties merged with the current values
        OutputStream outputStream = workingEnvironment.getSaveStream();
        // Without a writable file, changes stay in memory only.
        if (outputStream == null) {
            LoggerAccess.getLogger()
                    .trace("No writable private user or public user group file found for working environment "
                            + WORKING_ENVIRONMENT_KEY);
            return;
        }
        try {
            store(outputStream, previousProperties);
        } catch (IOException ex) {
            LoggerAccess.getLogger().log("Unable to open or write file for working environment "
                    + WORKING_ENVIRONMENT_KEY, ex);
        } catch (RuntimeException ex) {
            LoggerAccess.getLogger().log("Unable to open or write file for working environment "
                    + WORKING_ENVIRONMENT_KEY, ex);
        } finally {
            try {
                outputStream.close();
            } catch (IOException ex) {
                LoggerAccess.getLogger().log("Unable to close output file", ex);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void store(OutputStream fos, Properties previousPreferences) throws IOException {

        for (Preference pref : preferencesById.values()) {
            if (pref.isSaveable()) {
                if (!areEqual(pref.getDefaultValue(), pref.getValue())) {
                    Format format = PreferenceFormatHelper.getFormat(pref);
                    if (pref.getValue() != null) {
                        // Stored as "<value class name>(<formatted value>)". For example, an
                        // Integer formatted as "42" is written as "java.lang.Integer(42)". The
                        // loader below relies on this shape.
                        String propertyVal = pref.getValue().getClass().getName()
                                + "(" + format.format(pref.getValue()) + ")";
                        previousPreferences.setProperty(pref.getKey().getId(), propertyVal);
                    } else {
                        // A null value that differs from the default is not written, and whatever
                        // entry the file already had for this key is left in place.
                        LoggerAccess.getLogger().log("Invalid preference value format for "
                                + pref.getKey().getId() + ", ignoring value!");
                    }

                } else {
                    // Values equal to their default are removed, so the file only ever holds
                    // values that differ from the default.
                    previousPreferences.remove(pref.getKey().getId());
                }
            }
        }

        try {
            // Properties.store writes the timestamp as a comment header line.
            previousPreferences.store(fos, DateHelper.formatTimestamp(DateHelper.createTimestamp()));
        } finally {
            try {
                // This method always closes the stream it is given, including the caller's stream
                // passed through exportPreferences.
                fos.close();
            } catch (IOException e) {
                LoggerAccess.getLogger().log("Unable to close output file", e);
            }
        }
    }

    private static void load(Set<PreferenceKey> idsToLoad) {
        InputStream inputStream = workingEnvironment.getLoadStream();
        // Without a file, every preference keeps the value it already holds.
        if (inputStream == null) {
            LoggerAccess.getLogger()
                    .trace("No private user or public user group file found for working environment "
                            + WORKING_ENVIRONMENT_KEY + ", using empty property pools.");
            return;
        }
        try {
            load(inputStream, idsToLoad);
        } catch (IOException ex) {
            LoggerAccess.getLogger().log("Unable to open or read file for working environment "
                    + WORKING_ENVIRONMENT_KEY, ex);
        } catch (RuntimeException ex) {
            LoggerAccess.getLogger().log("Unable to open or read file for working environment "
                    + WORKING_ENVIRONMENT_KEY, ex);
        } finally {
            try {
                inputStream.close();
            } catch (IOException ex) {
                LoggerAccess.getLogger().log("Unable to close input file", ex);
            }
        }
    }

    /**
     * Method to load the given preferenceIds using the given InputStream
     *
     * @param fis : The given InputStream to read from
     * @param idsToLoad : The preferenceIds to be loaded
     * @throws IOException if any IOException occurs
     */
    @SuppressWarnings("unchecked")
    private static void load(InputStream fis, Set<PreferenceKey> idsToLoad) throws IOException {
        Properties props = new Properties();
        props.load(fis);
        for (PreferenceKey id : idsToLoad) {
            Preference pref = preferencesById.get(id);
            // The file is keyed by the key's id string, matching what store writes.
            String value = props.getProperty(id.getId());
            if (value != null) {
                value = value.trim();

                int firstParenIndex = value.indexOf("(");
                int lastParenIndex = value.lastIndexOf(")");

                // Both "(" and a later ")" are required. A bare "42" is skipped, while "X()"
                // passes an empty string to the format.
                if ((firstParenIndex < 0) || (lastParenIndex <= firstParenIndex)) {
                    LoggerAccess.getLogger()
                            .trace("Skipping invalid property value for " + pref.getKey().toString()
                                    + ":  " + value);
                    continue;
                }

                // Only the text between the first "(" and the last ")" is parsed; the class name
                // prefix is ignored. For example "java.lang.String(a(b))" yields "a(b)", because
                // nested parentheses survive the use of lastIndexOf.
                String toParse = value.substring(firstParenIndex + 1, lastParenIndex);
                try {
                    Format format = PreferenceFormatHelper.getFormat(pref);
                    // A parse failure, or a null result for a mandatory preference, is caught
                    // below and only logged. The preference then keeps its current value.
                    setValue(pref.getKey(), format.parseObject(toParse), true);
                } catch (Throwable t) {
                    LoggerAccess.getLogger()
                            .log("Error while parsing preference " + pref.getKey().toString() + " using value " + toParse, t);
                }
            }
        }
    }

    /**
     * Utility method used to test equality of any two objects, with support for testing equality
     * of equivalent array values.
     *
     * @param o1 First object.
     * @param o2 Second object.
     * @return true if both objects are equal or are both equivalent arrays, false otherwise.
     */
    private static boolean areEqual(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        if ((o1 == null) || (o2 == null)) {
            return false;
        }
        // Arrays are compared element by element and recursively, with primitives boxed by
        // Array.get. So int[]{1, 2} equals Integer[]{1, 2}, and nested arrays compare by content.
        if (o1.getClass().isArray() && o2.getClass().isArray()) {
            int len1 = Array.getLength(o1);
            int len2 = Array.getLength(o2);
            if (len1 != len2) {
                return false;
            } else {
                for (int i = 0; i < len1; ++i) {
                    Object obj1 = Array.get(o1, i);
                    Object obj2 = Array.get(o2, i);
                    if (!areEqual(obj1, obj2)) {
                        return false;
                    }
                }
                return true;
            }
        } else {
            return o1.equals(o2);
        }
    }
}
