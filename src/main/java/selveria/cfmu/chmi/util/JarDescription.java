/*
 * Plain holder of one jar's name, version, patch version and manifest text; AboutUtils updates its
 * public fields in place after construction.
 */
package selveria.cfmu.chmi.util;

public class JarDescription
{
	public String name;
	public String version;
	public String patchVersion;
	public String manifest;
	
	public JarDescription(String name, String version, String patchVersion, String manifest)
	{
		this.name = name;
		this.version = version;
		this.patchVersion = patchVersion;
		this.manifest = manifest;
	}
}
