/*
 * Callbacks a streaming XML reader invokes for opening tags with attributes, text, and closing
 * tags.
 */
package selveria.cfmu.chmi.workspace.impl;

import java.util.Hashtable;

public interface XMLEventListener
{
    public void tagStarted(String aTagName, Hashtable<String, String> aAttributes);
    
    public void plaintextEncountered(String aPlainText);
    
    public void tagEnded(String aTagName);
}
