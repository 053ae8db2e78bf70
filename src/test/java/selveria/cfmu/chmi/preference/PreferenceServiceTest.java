/*
 * Exercises PreferenceService with the framework preferences registered, the user and group homes
 * pointed at a temporary folder, and user "alice" logged on before each test. A second log-on is
 * simulated by initializing the service again and re-registering preferences, which shows which
 * values were written to the per-user file and which lived only in the session. The remaining
 * tests cover null refusal, change listeners, export and import, values a format rejects,
 * DenyEditionUpdater, and the group file used when there is no user.
 */
package selveria.cfmu.chmi.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import selveria.cfmu.chmi.model.BoundsAndStates;
import selveria.cfmu.chmi.preference.updater.DenyEditionUpdater;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PreferenceService with the framework preferences, their formats and the per-user file in a temporary folder.
 */
public class PreferenceServiceTest {

    /**
     * Test-only key whose preference each test registers itself with the flags it needs.
     */
    private static final PreferenceKey<BoundsAndStates> BOUNDS = new PreferenceKey<>("test.bounds", BoundsAndStates.class);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void logOn() {
        // Both homes point at the same temporary folder, so every file the service writes is
        // removed with the folder.
        System.setProperty("chmi.user.home", folder.getRoot().getPath());
        System.setProperty("chmi.group.home", folder.getRoot().getPath());
        // The framework preferences are registered only after initialize, which the other helpers
        // below also follow.
        PreferenceService.initialize("alice");
        FrameworkPreferences.register();
    }

    /**
     * Repeats the log-on, then registers the extra preference that the log-on alone would not know
     * about.
     */
    private void logOnAgain(Preference<?> extra) {
        PreferenceService.initialize("alice");
        FrameworkPreferences.register();
        PreferenceService.registerPreference(extra);
    }

    @Test
    public void savedValuesComeBackAtTheNextLogOn() {
        BoundsAndStates bounds = new BoundsAndStates();
        bounds.setBounds(new Rectangle(10, 20, 300, 200));
        bounds.setIconificationPosition(new Point(5, 6));
        bounds.setStateMaximization(true);
        PreferenceService.registerPreference(
                new Preference<>(BOUNDS, new BoundsAndStates(), "Bounds", "", true, true, false, true, false));
        PreferenceService.setValue(FrameworkPreferences.WORKSPACE_RESTORE_PAUSE, 750);
        PreferenceService.setValue(FrameworkPreferences.SAVESPECIAL_DEFAULT, "Component");
        PreferenceService.setValue(FrameworkPreferences.CONTAINER_WORKSPACE_NAMES, "One|Two (2)");
        PreferenceService.setValue(BOUNDS, bounds);

        // The same registration is needed again, or the stored bounds would have no preference to
        // be read into.
        logOnAgain(new Preference<>(BOUNDS, new BoundsAndStates(), "Bounds", "", true, true, false, true, false));

        assertEquals(Integer.valueOf(750), PreferenceService.getValue(FrameworkPreferences.WORKSPACE_RESTORE_PAUSE));
        assertEquals("Component", PreferenceService.getValue(FrameworkPreferences.SAVESPECIAL_DEFAULT));
        assertEquals("One|Two (2)", PreferenceService.getValue(FrameworkPreferences.CONTAINER_WORKSPACE_NAMES));
        BoundsAndStates restored = PreferenceService.getValue(BOUNDS);
        assertEquals(new Rectangle(10, 20, 300, 200), restored.getBounds());
        assertEquals(new Point(5, 6), restored.getIconificationPosition());
        assertTrue(restored.isStateMaximization());
        // Externalization was never set, so it must come back false, not lost or flipped.
        assertFalse(restored.isStateExternalization());
    }

    @Test
    public void preferenceWithoutFlagsIsKeptForTheSessionOnly() {
        BoundsAndStates bounds = new BoundsAndStates();
        bounds.setBounds(new Rectangle(1, 2, 3, 4));
        PreferenceService.registerPreference(
                new Preference<>(BOUNDS, new BoundsAndStates(), "", "", false, false, false, false, false));
        PreferenceService.setValue(BOUNDS, bounds);
        assertEquals(bounds, PreferenceService.getValue(BOUNDS));

        logOnAgain(new Preference<>(BOUNDS, new BoundsAndStates(), "", "", false, false, false, false, false));

        // Only the fresh default BoundsAndStates comes back, whose bounds are null.
        assertNull(PreferenceService.getValue(BOUNDS).getBounds());
    }

    @Test(expected = IllegalArgumentException.class)
    public void mandatoryPreferenceRefusesNull() {
        PreferenceService.setValue(FrameworkPreferences.PRINTSPECIAL_DEFAULT, null);
    }

    @Test
    public void listenersAreToldOfRealChangesOnly() {
        final List<Object> events = new ArrayList<>();
        PreferenceService.addPreferenceListener(FrameworkPreferences.PRINTSPECIAL_DEFAULT, new PreferenceListener() {
            @Override
            public <T> void preferenceChanged(PreferenceKey<T> key, T oldValue, T newValue) {
                events.add(oldValue + ">" + newValue);
            }
        });
        // The default is captured first, so the expected events can be written in terms of it.
        String initial = PreferenceService.getValue(FrameworkPreferences.PRINTSPECIAL_DEFAULT);

        PreferenceService.setValue(FrameworkPreferences.PRINTSPECIAL_DEFAULT, "Container");
        // Setting the same value twice must produce one event only.
        PreferenceService.setValue(FrameworkPreferences.PRINTSPECIAL_DEFAULT, "Container");
        // A change to another key must not reach a listener registered for PRINTSPECIAL_DEFAULT.
        PreferenceService.setValue(FrameworkPreferences.WORKSPACE_RESTORE_PAUSE, 1);
        PreferenceService.reset(FrameworkPreferences.PRINTSPECIAL_DEFAULT);

        // Only two events are expected: default to Container, then Container back to the default
        // through reset.
        assertEquals("[" + initial + ">Container, Container>" + initial + "]", events.toString());
    }

    @Test
    public void exportedValuesComeBackByImportAndAreKeptForTheNextLogOn() throws Exception {
        PreferenceService.setValue(FrameworkPreferences.WORKSPACE_RESTORE_PAUSE_ARCHIVE, 42);
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        PreferenceService.exportPreferences(exported);
        // After resetAll, 42 can only come back through the import.
        PreferenceService.resetAll();

        PreferenceService.importPreferences(new ByteArrayInputStream(exported.toByteArray()));
        // Logging on again proves the imported value was written to the user's file, not only kept
        // in memory.
        logOn();

        assertEquals(Integer.valueOf(42), PreferenceService.getValue(FrameworkPreferences.WORKSPACE_RESTORE_PAUSE_ARCHIVE));
    }

    @Test
    public void valueItsFormatRejectsIsIgnored() throws Exception {
        String initial = PreferenceService.getValue(FrameworkPreferences.SAVESPECIAL_DEFAULT);
        // The lines follow the id=type(value) form: "Everything" is rejected by the string
        // preference's format, and "soon" cannot be parsed as an Integer.
        String file = FrameworkPreferences.SAVESPECIAL_DEFAULT.getId() + "=java.lang.String(Everything)\n"
                + FrameworkPreferences.WORKSPACE_RESTORE_PAUSE.getId() + "=java.lang.Integer(soon)\n";

        // each refusal is logged as an error with its trace: not in the test's log
        Logger log = Logger.getLogger("selveria.cfmu.chmi");
        log.setLevel(Level.OFF);
        try {
            PreferenceService.importPreferences(new ByteArrayInputStream(file.getBytes(StandardCharsets.ISO_8859_1)));
        } finally {
            // A null level makes the logger inherit its parent's level again.
            log.setLevel(null);
        }

        // The first value is left as it was before the import, and the second stays at its
        // default.
        assertEquals(initial, PreferenceService.getValue(FrameworkPreferences.SAVESPECIAL_DEFAULT));
        assertEquals(PreferenceService.getDefaultValue(FrameworkPreferences.WORKSPACE_RESTORE_PAUSE),
                PreferenceService.getValue(FrameworkPreferences.WORKSPACE_RESTORE_PAUSE));
    }

    @Test
    public void denyEditionUpdaterFollowsTheValue() {
        PreferenceKey<String> modeKey = new PreferenceKey<>("test.mode", String.class);
        PreferenceKey<String> detailKey = new PreferenceKey<>("test.detail", String.class);
        Preference<String> mode = new Preference<>(modeKey, "auto", "Mode", "", true, true, false, true, false);
        Preference<String> detail = new Preference<>(detailKey, "", "Detail", "", true, true, false, true, false);
        // Per the name and the assertions: while mode equals "auto", detail cannot be edited.
        mode.setUpdater(new DenyEditionUpdater<>("auto", new Preference<?>[] {detail}));
        PreferenceService.registerPreference(mode);
        PreferenceService.registerPreference(detail);
        // Mode starts at its default "auto", so detail starts out denied.
        assertFalse(PreferenceService.isEditable(detailKey));

        PreferenceService.setValue(modeKey, "manual");

        assertTrue(PreferenceService.isEditable(detailKey));

        // numbers compare as numbers: above 9, the detail is denied
        PreferenceKey<Integer> levelKey = new PreferenceKey<>("test.level", Integer.class);
        Preference<Integer> level = new Preference<>(levelKey, 5, "Level", "", true, true, false, true, false);
        // With Condition.GREATER the deny applies when the value is above 9: 5 leaves detail
        // editable, 10 denies it.
        level.setUpdater(new DenyEditionUpdater<>(9, DenyEditionUpdater.Condition.GREATER, new Preference<?>[] {detail}));
        PreferenceService.registerPreference(level);
        assertTrue(PreferenceService.isEditable(detailKey));
        PreferenceService.setValue(levelKey, 10);
        assertFalse(PreferenceService.isEditable(detailKey));
    }

    @Test
    public void withoutAUserTheGroupFileIsUsedAndAnUnwritableOneIsNoError() throws Exception {
        // With a null user the group file is used, and a value set there survives a fresh
        // initialize.
        PreferenceService.initialize(null);
        FrameworkPreferences.register();
        PreferenceService.setValue(FrameworkPreferences.WORKSPACE_RESTORE_PAUSE, 750);
        PreferenceService.initialize(null);
        FrameworkPreferences.register();
        assertEquals(Integer.valueOf(750), PreferenceService.getValue(FrameworkPreferences.WORKSPACE_RESTORE_PAUSE));

        // a group home that is a file: no folder for the group file can be made
        System.setProperty("chmi.group.home", folder.newFile("group").getPath());
        PreferenceService.initialize(null);
        FrameworkPreferences.register();
        // The value still holds for the session, and no exception escapes setValue.
        PreferenceService.setValue(FrameworkPreferences.WORKSPACE_RESTORE_PAUSE, 800);
        assertEquals(Integer.valueOf(800), PreferenceService.getValue(FrameworkPreferences.WORKSPACE_RESTORE_PAUSE));
    }
}
