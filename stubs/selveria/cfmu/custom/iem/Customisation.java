// Stand-in for the IEM library's Customisation (selveria.cfmu.custom.iem), which the CUA sign-in service gives for
// the logged-on user; not available outside the maker.
package selveria.cfmu.custom.iem;

/**
 * What the sign-in service gives for the user; CHMI only keeps it.
 */
public class Customisation {
}
