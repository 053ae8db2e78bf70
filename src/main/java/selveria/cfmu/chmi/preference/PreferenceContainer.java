/*
 * Holds one labelled node of the preferences tree, with its child containers and its preferences
 * kept in two lists in the order they were added.
 */
package selveria.cfmu.chmi.preference;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled group of preferences and of other containers: one node of the preferences dialog tree.
 */
public class PreferenceContainer {

    private final String displayLabel;

    private final List<PreferenceContainer> containerChilds = new ArrayList<>();

    private final List<Preference<?>> preferenceChilds = new ArrayList<>();

    public PreferenceContainer(String displayLabel) {
        this.displayLabel = displayLabel;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    /**
     * Returns the list itself, not a copy, so adding or removing through it changes this
     * container.
     */
    public List<PreferenceContainer> getContainerChilds() {
        return containerChilds;
    }

    public List<Preference<?>> getPreferenceChilds() {
        return preferenceChilds;
    }

    /**
     * Duplicates are not checked: adding the same child twice lists it twice.
     */
    public void addChild(PreferenceContainer child) {
        containerChilds.add(child);
    }

    public void addChild(Preference<?> child) {
        preferenceChilds.add(child);
    }

    @Override
    public String toString() {
        return displayLabel;
    }
}
