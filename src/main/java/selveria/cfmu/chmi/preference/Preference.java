package selveria.cfmu.chmi.preference;

import java.text.Format;

/**
 * A preference: its key, its default and current value, how it is shown in the preferences dialog and how it is
 * kept. A preference that is neither visible, editable nor saveable is hidden, fixed and kept for the session only.
 *
 * @param <T> the class of the value
 */
public class Preference<T> {

    private final PreferenceKey<T> key;

    private final T defaultValue;

    private final String displayLabel;

    private final String description;

    private boolean editable;

    private final boolean visible;

    private final boolean mandatory;

    private final boolean saveable;

    private final boolean restartNeeded;

    private T value;

    private Format specificFormat;

    private PreferenceUpdater<T> updater;

    /**
     * @param key the key of the preference
     * @param defaultValue the default value, also the first value
     * @param displayLabel the label shown in the preferences dialog
     * @param description the description shown in the preferences dialog
     * @param editable true if the user may change the value in the preferences dialog
     * @param visible true if the preference is shown in the preferences dialog
     * @param mandatory true if the value can never be null
     * @param saveable true if the value is stored in the user's preference file
     * @param restartNeeded true if a change takes effect at the next log-on only (the dialog says so)
     */
    public Preference(PreferenceKey<T> key, T defaultValue, String displayLabel, String description, boolean editable,
                      boolean visible, boolean mandatory, boolean saveable, boolean restartNeeded) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.displayLabel = displayLabel;
        this.description = description;
        this.editable = editable;
        this.visible = visible;
        this.mandatory = mandatory;
        this.saveable = saveable;
        this.restartNeeded = restartNeeded;
        this.value = defaultValue;
    }

    public PreferenceKey<T> getKey() {
        return key;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public T getValue() {
        return value;
    }

    /**
     * Sets the value, then lets the updater (if any) reflect it.
     *
     * @param value the new value
     */
    public void setValue(T value) {
        this.value = value;
        if (updater != null) {
            updater.update(this);
        }
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isSaveable() {
        return saveable;
    }

    public boolean isRestartNeeded() {
        return restartNeeded;
    }

    /**
     * @return the format of this preference, or null to use the default format of its class
     */
    public Format getSpecificFormat() {
        return specificFormat;
    }

    public void setSpecificFormat(Format specificFormat) {
        this.specificFormat = specificFormat;
    }

    /**
     * Sets the updater run on every value change (e.g. a DenyEditionUpdater) and runs it once for the current value.
     *
     * @param updater the updater, null for none
     */
    public void setUpdater(PreferenceUpdater<T> updater) {
        this.updater = updater;
        if (updater != null) {
            updater.update(this);
        }
    }

    @Override
    public String toString() {
        return displayLabel;
    }
}
