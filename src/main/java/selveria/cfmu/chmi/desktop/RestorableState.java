package selveria.cfmu.chmi.desktop;

/**
 * Marker of the parameters an application saves with a workspace component, written by XStream.
 */
public interface RestorableState {
}
