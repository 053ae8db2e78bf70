package selveria.cfmu.chmi.preference;

import selveria.cfmu.chmi.model.BoundsAndStates;
import selveria.cfmu.chmi.preference.format.BoundsAndStatesFormat;
import selveria.cfmu.chmi.preference.format.PreferenceFormatHelper;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The preferences of the CHMI framework itself, their container labelled "CHMI" and the default formats of the
 * String, Integer and BoundsAndStates preference values.
 */
public final class FrameworkPreferences {

    /** The invalid certificates the user has accepted (CertificateUtil entries). */
    public static final PreferenceKey<String> CERTIFICATE_INFO =
            new PreferenceKey<>("chmi.certificate.info", String.class);

    /** The names of the workspaces open at the last quit, separated by '|'. */
    public static final PreferenceKey<String> CONTAINER_WORKSPACE_NAMES =
            new PreferenceKey<>("chmi.container.workspace.names", String.class);

    /** The pause between two restored workspace components, in milliseconds. */
    public static final PreferenceKey<Integer> WORKSPACE_RESTORE_PAUSE =
            new PreferenceKey<>("chmi.workspace.restore.pause", Integer.class);

    /** The pause between two restored workspace components of an archive application, in milliseconds. */
    public static final PreferenceKey<Integer> WORKSPACE_RESTORE_PAUSE_ARCHIVE =
            new PreferenceKey<>("chmi.workspace.restore.pause.archive", Integer.class);

    /** The Print Special sub-action the tool bar button runs: "Container", "Workspace" or "Component". */
    public static final PreferenceKey<String> PRINTSPECIAL_DEFAULT =
            new PreferenceKey<>("chmi.printspecial.default", String.class);

    /** The Save Special sub-action the tool bar button runs: "Container", "Workspace" or "Component". */
    public static final PreferenceKey<String> SAVESPECIAL_DEFAULT =
            new PreferenceKey<>("chmi.savespecial.default", String.class);

    private FrameworkPreferences() {
        // constants and static methods only
    }

    /**
     * Sets the default formats and registers the framework preferences with the PreferenceService, once per
     * {@link PreferenceService#initialize(String)}: call it right after that.
     */
    public static void register() {
        if (PreferenceService.isRegistered(CERTIFICATE_INFO)) {
            return;
        }
        PreferenceFormatHelper.setDefaultFormatForPreferenceClass(String.class, new StringFormat());
        PreferenceFormatHelper.setDefaultFormatForPreferenceClass(Integer.class, new IntegerFormat());
        PreferenceFormatHelper.setDefaultFormatForPreferenceClass(BoundsAndStates.class, new BoundsAndStatesFormat());

        Format specialFormat = new StringFormat("Container", "Workspace", "Component");
        Preference<String> printSpecial = new Preference<>(PRINTSPECIAL_DEFAULT, "Workspace", "Print Special button",
                "What the Print Special tool bar button prints: Container, Workspace or Component",
                true, true, true, true, false);
        printSpecial.setSpecificFormat(specialFormat);
        Preference<String> saveSpecial = new Preference<>(SAVESPECIAL_DEFAULT, "Workspace", "Save Special button",
                "What the Save Special tool bar button saves: Container, Workspace or Component",
                true, true, true, true, false);
        saveSpecial.setSpecificFormat(specialFormat);

        PreferenceContainer desktop = new PreferenceContainer("Desktop");
        desktop.addChild(printSpecial);
        desktop.addChild(saveSpecial);
        desktop.addChild(new Preference<>(WORKSPACE_RESTORE_PAUSE, 500, "Restore pause (ms)",
                "Pause between two components restored in a workspace, in milliseconds",
                true, true, true, true, false));
        desktop.addChild(new Preference<>(WORKSPACE_RESTORE_PAUSE_ARCHIVE, 2000, "Archive restore pause (ms)",
                "Pause between two archive components restored in a workspace, in milliseconds",
                true, true, true, true, false));
        desktop.addChild(new Preference<>(CONTAINER_WORKSPACE_NAMES, "", "Open workspaces",
                "The workspaces open at the last quit, opened again at log-on", false, false, false, true, true));

        PreferenceContainer certificates = new PreferenceContainer("Certificates");
        certificates.addChild(new Preference<>(CERTIFICATE_INFO, "", "Accepted invalid certificates",
                "Expired or not yet valid certificates accepted at log-on; reset it to be asked again",
                true, true, false, true, true));

        PreferenceContainer chmi = new PreferenceContainer("CHMI");
        chmi.addChild(desktop);
        chmi.addChild(certificates);
        PreferenceService.registerPreferences(Collections.singletonList(chmi));
    }

    /** Strings as they are (the empty one too); with a list of names, only those. */
    private static class StringFormat extends Format {

        private static final long serialVersionUID = 1L;

        private final List<String> names;

        StringFormat(String... names) {
            this.names = Arrays.asList(names);
        }

        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            return toAppendTo.append(obj);
        }

        @Override
        public Object parseObject(String source) throws ParseException {
            Object value = parseObject(source, new ParsePosition(0));
            if (value == null) {
                throw new ParseException("Not one of " + names + ": " + source, 0);
            }
            return value;
        }

        @Override
        public Object parseObject(String source, ParsePosition pos) {
            String value = source.substring(pos.getIndex());
            if (!names.isEmpty() && !names.contains(value)) {
                pos.setErrorIndex(pos.getIndex());
                return null;
            }
            pos.setIndex(source.length());
            return value;
        }
    }

    /** Decimal integers, parsed as Integer. */
    private static class IntegerFormat extends Format {

        private static final long serialVersionUID = 1L;

        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            return toAppendTo.append(obj);
        }

        @Override
        public Object parseObject(String source) throws ParseException {
            Object value = parseObject(source, new ParsePosition(0));
            if (value == null) {
                throw new ParseException("Not a whole number: " + source, 0);
            }
            return value;
        }

        @Override
        public Object parseObject(String source, ParsePosition pos) {
            try {
                Integer value = Integer.valueOf(source.substring(pos.getIndex()).trim());
                pos.setIndex(source.length());
                return value;
            } catch (NumberFormatException e) {
                pos.setErrorIndex(pos.getIndex());
                return null;
            }
        }
    }
}
