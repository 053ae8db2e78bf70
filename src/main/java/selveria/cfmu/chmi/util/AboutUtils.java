package selveria.cfmu.chmi.util;

import selveria.cfmu.chmi.log.LoggerAccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class AboutUtils
{
	/** location of help files */

	private static final String HELP_FILES_LOCATION = "/selveria/cfmu/chmi/text/";

	/** file containing text for the CHMI 'About' box */
	private static final String HELP_ABOUT_FILE = "HelpAbout.txt";

	/** file containing link for the CHMI User Guide */
	private static final String HELP_LINK_FILENAME = "HelpLink.txt";

	/** location of documentation files */

	private static final String DOC_FILES_LOCATION = "/selveria/cfmu/chmi/text/";

	/** file containing link for the CHMI documentation */
	private static final String DOC_LINK_FILENAME = "RadLink.txt";
	
	private static final String TEMPLATE_FILES_LOCATION = "/selveria/cfmu/chmi/text/";
	private static final String TEMPLATE_LINK_FILENAME = "TemplateLink.txt";


	private static File installationRoot = null;
	
	/** file containing the root url of the IFPUV error messages */
	private static final String IFPUV_ERROR_MSG_ROOT_URL_FILENAME = "IfpuvErrorMsgRootUrl.txt";


	
	/**
	 * Return JarDescription List retrieve from the index.txt file contained in the jar directory
	 * as well as the META-INF/MANIFEST.MF entries in jar files.
	 * 
	 * @return List<JarDescription>  list of JarDescription
	 */
	public static List<JarDescription> getJarDescription()
	{
		List<JarDescription> list = new ArrayList<JarDescription>();
		
		Map<String, JarDescription> map = new HashMap<String, JarDescription>();
		
		String installationRootPath = getInstallationRoot().getPath();
		
		// Get jar information
		try
		{
			File jarFile = new File(installationRootPath, "jar/index.txt");
			if ( jarFile.exists() )
			{
				InputStream jarInputStream = new FileInputStream( jarFile );
				InputStreamReader jarInputStreamReader = new InputStreamReader( jarInputStream );
				BufferedReader jarBufReader = new BufferedReader( jarInputStreamReader );
				String line;
				while ( ( line = jarBufReader.readLine() ) != null )
				{
					StringTokenizer st = new StringTokenizer( line );
					
					// Only lines with exactly two whitespace-separated tokens, name then version,
					// are used; all other lines are skipped.
					if ( st.countTokens() != 2 )
					{
						continue;
					}
					
					// Names are lowercased so they match the lowercased jar names in
					// parseManifests.
					String name = st.nextToken().toLowerCase();
					String version = st.nextToken();
					
					JarDescription jarDesc = new JarDescription(name, version, "", "");
					list.add(jarDesc);
					// A repeated name adds a second list entry, but the map keeps only the last
					// one, so patch versions and manifests reach only that entry.
					map.put(name, jarDesc);
				}
				
				jarBufReader.close();
			}
		}
		catch ( Exception e )
		{
			// A read failure is only traced, and entries read before it stay in the list.
			LoggerAccess.getLogger().trace("Caught Exception while retrieving jar description: " + e.getMessage());
		}
		
		// Get patch jar information (if any)
		try
		{
			File patchFile = new File(installationRootPath, "patch/index.txt");
			if ( patchFile.exists() )
			{
				InputStream patchInputStream = new FileInputStream( patchFile );
				InputStreamReader patchInputStreamReader = new InputStreamReader( patchInputStream );
				BufferedReader patchBufReader = new BufferedReader( patchInputStreamReader );
				String line;
				while ( ( line = patchBufReader.readLine() ) != null )
				{
					StringTokenizer st = new StringTokenizer( line );
					
					if ( st.countTokens() != 2 )
					{
						continue;
					}
					
					String name = st.nextToken().toLowerCase();
					String patchVersion = st.nextToken();
					// A patch line for a jar missing from jar/index.txt creates an entry with an
					// empty version.
					JarDescription jarDesc = map.get(name);
					
					if ( jarDesc == null )
					{
						jarDesc = new JarDescription(name, "", "", "");
						list.add(jarDesc);
						map.put(name, jarDesc);
					}
					
					// The patch version is recorded only when it differs from the installed
					// version; otherwise patchVersion stays "".
					if ( !jarDesc.version.equals(patchVersion) )
					{
						jarDesc.patchVersion = patchVersion;
					}
				}
				
				patchBufReader.close();
			}
		}
		catch ( Exception e )
		{
			LoggerAccess.getLogger().trace("Caught Exception while retrieving jar description: " + e.getMessage());
		}
		
		// Only try to retrieve mainfest info if we have at least one
		// jar installed
		if ( map.size() > 0 )
		{
			parseManifests(map);
		}
		
		// Entries from jar/index.txt come first, then patch-only jars in patch file order.
		return list;
	}
	
	/**
	 * Return the text for the CHMI 'About' box
	 * as loaded from the text file supplied with the application
	 * 
	 * @return String text for the CHMI 'About' box
	 */
	public static String getAboutText()
	{
		try
		{
			return getTextFromFile( HELP_FILES_LOCATION + HELP_ABOUT_FILE );
		}
		catch ( IOException e )
		{
			LoggerAccess.getLogger().trace("Caught Exception while retrieving About box text: " + e.getMessage());
			return e.getMessage();
		}
	}
	
	public static String getIfpuvErrorMsgRootUrlText() {
		String dir = null;
		
		// Lookup order is the patch directory, then the etc directory, then the class-path
		// resource, and the first readable file wins. If all three fail, the last cause is
		// rethrown unchecked.
		try {
			return dir = getLinkFromFile(getInstallationRoot().getPath() + "\\patch\\" + IFPUV_ERROR_MSG_ROOT_URL_FILENAME);
		} catch (Exception ioe) {
			LoggerAccess.getLogger().trace("The Rad link was not found in the patch directory: " + dir);
			try {
				return dir = getLinkFromFile(getInstallationRoot().getPath() + "\\etc\\" + IFPUV_ERROR_MSG_ROOT_URL_FILENAME);
			} catch (Exception ioe2) {
				LoggerAccess.getLogger().trace("The Rad link was not found in the etc directory: " + dir);
				try {
					return dir = getTextFromFile( DOC_FILES_LOCATION + IFPUV_ERROR_MSG_ROOT_URL_FILENAME );
				} catch (Exception ioe3) {
					LoggerAccess.getLogger().trace("The Ifpuv error msg root url file was not found in the development directory: " + dir);
					throw new RuntimeException(ioe3);
				}
			}
		}
	}
	
	public static String getHelpLinkText() {
		
		String dir = null;

		// Same patch, etc, class-path order as getIfpuvErrorMsgRootUrlText.
		try {  
			return dir = getLinkFromFile(getInstallationRoot().getPath() + "\\patch\\" + HELP_LINK_FILENAME);
		} catch (Exception ioe) {
			LoggerAccess.getLogger().trace("The Help link was not found in the patch directory: " + dir);
			try {			
				return dir = getLinkFromFile(getInstallationRoot().getPath() + "\\etc\\" + HELP_LINK_FILENAME);
			} catch (Exception ioe2) {
				LoggerAccess.getLogger().trace("The Help link was not found in the etc directory: " + dir);
				try {
					return dir = getTextFromFile( HELP_FILES_LOCATION + HELP_LINK_FILENAME );
				} catch (Exception ioe3) {
					LoggerAccess.getLogger().trace("The Help link was not found in the development directory: " + dir);
					throw new RuntimeException(ioe3);
				}
			}
		}
	}
	
	
	public static String getDocumentationLinkText() {
		String dir = null;
		
		// Same patch, etc, class-path order as getIfpuvErrorMsgRootUrlText.
		try {  
				return dir = getLinkFromFile(getInstallationRoot().getPath() + "\\patch\\" + DOC_LINK_FILENAME);
			} catch (Exception ioe) {
				LoggerAccess.getLogger().trace("The Rad link was not found in the patch directory: " + dir);
				try {			
					return dir = getLinkFromFile(getInstallationRoot().getPath() + "\\etc\\" + DOC_LINK_FILENAME);
				} catch (Exception ioe2) {
					LoggerAccess.getLogger().trace("The Rad link was not found in the etc directory: " + dir);
					try {
						return dir = getTextFromFile( DOC_FILES_LOCATION + DOC_LINK_FILENAME );
					} catch (Exception ioe3) {
						LoggerAccess.getLogger().trace("The Rad link was not found in the development directory: " + dir);
						throw new RuntimeException(ioe3);
					}
				}
			}
	}
	
	public static String getTemplateLinkText() {
		String dir = null;
		
		// Same patch, etc, class-path order as getIfpuvErrorMsgRootUrlText.
		try {
			return dir = getLinkFromFile(getInstallationRoot().getPath() + "\\patch\\" + TEMPLATE_LINK_FILENAME);
		} catch (Exception ioe) {
			LoggerAccess.getLogger().trace("The Template link was not found in the patch directory: " + dir);
			try {
				return dir = getLinkFromFile(getInstallationRoot().getPath() + "\\etc\\" + TEMPLATE_LINK_FILENAME);
			} catch (Exception ioe2) {
				LoggerAccess.getLogger().trace("The Template link was not found in the etc directory: " + dir);
				try {
					return dir = getTextFromFile( TEMPLATE_FILES_LOCATION + TEMPLATE_LINK_FILENAME );
				} catch (Exception ioe3) {
					LoggerAccess.getLogger().trace("The Template link was not found in the development directory: " + dir);
					throw new RuntimeException(ioe3);
				}
			}
		}
	}
	
	
	/**
	 * Return a String representing the text in the specific file
	 * 
	 * @param path  file path to load text from
	 * 
	 * @return String representing loaded text
	 * 
	 * @throws IOException if file cannot be accessed
	 */
	public static String getTextFromFile( String path )
	throws IOException
	{
		StringBuffer sb = new StringBuffer();
		
		// The leading '/' makes the path absolute from the class-path root, not relative to this
		// package.
		InputStream stream = AboutUtils.class.getResourceAsStream( path );
		if ( stream == null )
		{
			throw new FileNotFoundException( path );
		}
		InputStreamReader iStrReader = new InputStreamReader( stream );
		BufferedReader bufReader = new BufferedReader( iStrReader );
		
		String line;
		while ( ( line = bufReader.readLine() )!= null )
		{
			sb.append( line ).append( "\n" );
		}
		
		bufReader.close();
		
		// Lines are rejoined with "\n" and the result is trimmed, so surrounding blank lines and
		// spaces disappear.
		return sb.toString().trim();
	}

	
	/**
	 * Return a String representing the text in the specific file
	 * 
	 * @param path  file path to load text from
	 * 
	 * @return String representing loaded text
	 * 
	 * @throws IOException if file cannot be accessed
	 */
	public static String getLinkFromFile( String path )
	throws IOException
	{
		File file = new File(path);
		StringBuilder contents = new StringBuilder();
		// Reads from the file system, not the class path. A missing file makes FileReader throw
		// FileNotFoundException.
		BufferedReader input = new BufferedReader(new FileReader(file));
		try {
			String line = null; 
			while (( line = input.readLine()) != null) {
				// Lines are joined with no separator, so a link wrapped over several lines becomes
				// one string. The result is not trimmed.
				contents.append(line);
			}
		}
		finally {
			input.close();
		}
		return contents.toString();
	}
	
	
	/** 
	 * Returns the installation root, derived from the location of this class:
	 * two levels above the jar file containing it, or the class-path directory.
	 */
	private static File getInstallationRoot()
	{
		// The result is cached after the first successful computation. It stays null, and is
		// recomputed on the next call, when the jar's own URL is not a file URL.
		if (installationRoot == null) {
		
			String classPath = AboutUtils.class.getName().replace('.', '/') + ".class";
			// The system class loader is used here, and the URL protocol tells whether this class
			// came from a jar or a directory.
			URL classUrl = ClassLoader.getSystemResource( classPath );
			String protocol = classUrl.getProtocol();
			if ( "jar".equals( protocol ) )	{
				// typical value:
				// jar:file:/c:/app/jar/app.jar!/selveria/cfmu/chmi/util/AboutUtils.class
				// trim off the !/selveria/cfmu/chmi/util/AboutUtils.class
	
				String trailer = "!/" + classPath;
				String fileOfUrl = decode(classUrl.getFile());
				// The URL is decoded (%20 becomes a space) before the trailer is cut off. For
				// example, "file:/c:/app/jar/app.jar!/selveria/.../AboutUtils.class" leaves
				// "file:/c:/app/jar/app.jar".
				fileOfUrl = fileOfUrl.substring( 0, fileOfUrl.length() - trailer.length() );
	
				try	{
					URL jarUrl = new URL( fileOfUrl );
					if ( "file".equals( jarUrl.getProtocol() ) ) {
						// Goes two levels up from the jar, so c:/app/jar/app.jar gives c:/app.
						installationRoot = new File( jarUrl.getFile() ).getParentFile().getParentFile();
					}
				}
				catch ( MalformedURLException e ) {
					throw new AssertionError(e);
				}
			}
			else if ( "file".equals( protocol ) ) {
				// typical value:
				// file:/c:/app/classes/selveria/cfmu/chmi/util/AboutUtils.class
				String trailer = "/" + classPath;
				String fileOfUrl = decode(classUrl.getFile());
				fileOfUrl = fileOfUrl.substring( 0, fileOfUrl.length() - trailer.length() );
				// The root is the class-path directory itself, e.g. c:/app/classes.
				installationRoot = new File(fileOfUrl);
			}
			else {
				throw new AssertionError( "unexpected protocol: '" + protocol + "'" );
			}
		}
		
		return installationRoot;
	}
	
	
	/**
	 * Parses the MANIFEST.MF of each jar file for the specified jars.
	 * Stores the main attributes in the manifest field of the matching JarDescription
	 * 
	 * @param jarDescriptions  map of jars to load information
	 */
	private static void parseManifests( Map<String, JarDescription> jarDescriptions )
	{
		try
		{
			// ClassLoader.getResources(String resource) returns the URL of the
			// MANIFEST.MF resource in each of the class-path elements
			String resource = "META-INF/MANIFEST.MF";
			
			Enumeration<URL> manifests = AboutUtils.class.getClassLoader().getResources( resource );
			
			while ( manifests.hasMoreElements() )
			{
				URL url = manifests.nextElement();
				
				String jarFile = url.toString();
				// Only manifests inside jars contain the "!/" separator, so directory entries are
				// skipped.
				int index = jarFile.lastIndexOf("!/" + resource);
				if ( index < 0 )
				{
					// not inside a jar file
					continue;
				}
				jarFile = jarFile.substring(0, index);
				index = jarFile.lastIndexOf("/");
				// The key is the jar file name, lowercased.
				// jar:file:/c:/app/jar/Chmi.jar!/META-INF/MANIFEST.MF gives "chmi.jar", which is
				// matched against the names read from the index files.
				jarFile = jarFile.substring(index + 1).toLowerCase();
				
				if ( url.getProtocol().equals( "jar" ) && jarDescriptions.containsKey( jarFile )  )
				{
					try
					{
						InputStream inputStream = url.openStream();
						Manifest manifest = new Manifest( inputStream );
						Attributes attributes = manifest.getMainAttributes();
						
						StringBuffer sb = new StringBuffer();
						
						Iterator<Map.Entry<Object,Object>> entryIterator = attributes.entrySet().iterator();
						// Only main attributes are kept, one "key:value" line each. A later
						// manifest for the same jar name overwrites an earlier one.
						for ( int i = 0; i < attributes.size(); i++ )
						{
							Map.Entry<Object,Object> entry = entryIterator.next();
							
							sb.append(entry.getKey()).append(":").append(entry.getValue()).append("\n");
						}
					
						jarDescriptions.get(jarFile).manifest = sb.toString();
						inputStream.close();
					}
					catch (IOException e)
					{
						LoggerAccess.getLogger().trace("Caught IOException while parsing manifests:  " + e.getMessage());
					}
				}
			}
		}
		catch (IOException e)
		{
			LoggerAccess.getLogger().trace("Caught IOException while parsing manifests: " + e.getMessage());
		}	
	}
	
	
	/**
	 * Decodes encodedString using UTF-8
	 * 
	 * @param encodedString
	 * 
	 * @return String decoded string
	 */
	
	private static String decode( String encodedString )
	{
		try
		{
			// UTF-8 is a charset every Java platform must support. If decoding still fails, the
			// input is returned undecoded.
			return URLDecoder.decode( encodedString, "UTF-8" );
		}
		catch (UnsupportedEncodingException uee)
		{
			LoggerAccess.getLogger().trace("URL Decoder does not support UTF-8: " + uee.getMessage());
			return encodedString;
		}
	}
	
	
	/**
	 * Return the build number from chmi.jar
	 */
	public static String getBuildNumber()
	{
		// "?" is returned when no matching jar entry is found.
		String buildNumber = "?";
		for ( JarDescription jarDesc : AboutUtils.getJarDescription() )
		{
			// If several entries match, the last one decides.
			if ( "chmi.chmi_config.chmi.jar".equalsIgnoreCase(jarDesc.name) )
			{
				String s = null;
				// A patch version takes precedence over the installed version.
				if ( jarDesc.patchVersion != null && jarDesc.patchVersion.trim() != "" )
				{
					s = jarDesc.patchVersion;
				}
				else
				{
					s = jarDesc.version;
				}
				
				// With no '.', the index is -1 and the whole version is kept. "2.1.0.0.0.0.0.5"
				// gives "1.0.0.0.0.0.5".
				if ( s != null )
				{
					// read the version after the first '.'
					buildNumber = s.substring( s.indexOf(".") + 1 );
				}
			}
		}
		
		return buildNumber;
	}
	
	
	/**
	 * Return the CHMI version based on the tokens of the build number
	 * 
	 * If we have a build number of 1.0.0.0.0.0.762345, the CHMI version is 0.0.0/0.0.762345
	 * i.e. the first token of the build number is dropped.
	 * 
	 * @return String  CHMI version
	 */
	public static String getChmiVersion()
	{
		String buildNumber = AboutUtils.getBuildNumber();
		String[] tokens = buildNumber.split("\\.");
		// Tokens past the seventh are ignored, and shorter build numbers, including "?", are
		// returned unchanged.
		if ( tokens.length >= 7 )
		{
			return tokens[1] + "." + tokens[2] + "." + tokens[3] + "/" + tokens[4] + "." + tokens[5] + "." + tokens[6];
		}
		else
		{
			return buildNumber;
		}
	}
}
