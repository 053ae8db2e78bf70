/*
 * Checked exception with no state of its own beyond its serialization version id.
 */
package selveria.cfmu.chmi.workspace.impl;

public class EndOfXMLException extends Exception
{
    private static final long serialVersionUID = 2528039611470464329L;

}
