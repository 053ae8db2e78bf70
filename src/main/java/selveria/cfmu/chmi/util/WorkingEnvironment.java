package selveria.cfmu.chmi.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Locates a working-environment file named we under a per-user directory, a per-group directory,
 * or both. When both are present, the user entry comes first in directories and in files.
 */
public class WorkingEnvironment {

	/**
	 * Pass null for user or group to skip that location. With both null, the two arrays are empty
	 * and both stream getters return null.
	 */
	public WorkingEnvironment(String we,
                              String user,
                              String group) {
        super();

        if (we == null) {
            throw new IllegalArgumentException("we");
        }

        Vector<String> directoryVector = new Vector<String>();
        Vector<String> fileVector = new Vector<String>();

        /*
         * We can load/save a working environment file in two places : - One in
         * the working directory of the user ; - One in the "group" working
         * directory of the user (i.e. the work directory shared between user of
         * the same group) If we are able to locate the first one, we add its
         * path to the needed directories, else the environment name is null
         */
        if (user != null) {
            // chmi.user.home takes precedence over user.home. The value is trimmed so that
            // surrounding whitespace does not become part of the path.
            String userHome = System.getProperty(
                                               "chmi.user.home",
                                               System.getProperty("user.home"));

            if (userHome == null) {
                throw new NullPointerException("chmi.user.home or user.home");
            }
            userHome = userHome.trim();

            File userRoot = new File(userHome);
            File userDir = new File(userRoot, user);
            userWorkingEnvironment = new File(userDir, we);

            directoryVector.add(userDir.getAbsolutePath());
            fileVector.add(userWorkingEnvironment.getAbsolutePath());
        }

        /*
         * If there is a "group" environment to load, we compute its value, and
         * store it ; if we manage to compute it, we add its path to the needed
         * directories, and its file to the working environment files location.
         */
        if (group != null) {
            // Unlike the user side there is no fallback, so asking for a group without
            // chmi.group.home set fails with NullPointerException.
            String groupHome = System.getProperty("chmi.group.home");

            if (groupHome == null) {
                throw new NullPointerException("chmi.group.home");
            }
            groupHome = groupHome.trim();

            File groupRoot = new File(groupHome);
            File groupDir = new File(groupRoot, group);
            groupWorkingEnvironment = new File(groupDir, we);

            directoryVector.add(groupDir.getAbsolutePath());
            fileVector.add(groupWorkingEnvironment.getAbsolutePath());
        }

        // We convert the "needed" directory vector into an array
        directories = directoryVector.toArray(new String[directoryVector.size()]);
        files = fileVector.toArray(new String[fileVector.size()]);
    }

    public String[] getDirectories() {
		return directories;
	}

	public String[] getFiles() {
		return files;
	}

	public InputStream getLoadStream() {
		try {
			// 0 means "absent or unreadable". A readable file whose lastModified also reports 0 is
			// treated as absent.
			long groupWe = ((groupWorkingEnvironment == null) ? 0
					: groupWorkingEnvironment.canRead() ? groupWorkingEnvironment
							.lastModified() : 0);
			long userWe = (userWorkingEnvironment == null) ? 0
					: userWorkingEnvironment.canRead() ? userWorkingEnvironment
					.lastModified()
					: 0;

			if (groupWe == 0 && userWe == 0) {
				return null;
			}

			// The newer file wins and a tie goes to the user file. For example, user 1000 and
			// group 2000 opens the group file.
			if (userWe >= groupWe) {
				return new FileInputStream(userWorkingEnvironment);
			} else {
				return new FileInputStream(groupWorkingEnvironment);
			}
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * Saving prefers the group file even when getLoadStream would read the user one. Returns null
	 * if neither can be opened.
	 */
	public OutputStream getSaveStream() {
		OutputStream out;

		// We first try the group environment
		if (groupWorkingEnvironment == null) out = null;
		else out = getStreamToWritableRegularFile(groupWorkingEnvironment);

		if (out != null) return out;

		// Then we try the user environment
		if (userWorkingEnvironment == null) out = null;
		else out = getStreamToWritableRegularFile(userWorkingEnvironment);
		return out;
	}

	/**
	 * Returns null instead of throwing when the path is not a regular file, is not writable, or
	 * its parent chain cannot be created.
	 */
	private OutputStream getStreamToWritableRegularFile(File file) {
		try {
			if (file.exists()) {
				return (file.isFile() && file.canWrite()) ? new FileOutputStream(
						file) : null;
			} 
			
			if (!ensureWritableParentExists(file)) {
				return null;
			} 
			
			return new FileOutputStream(file);
		} 
		catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * Creates missing ancestors from the top down by recursion. Returns false when there is no
	 * parent, an existing ancestor is not a writable directory, or mkdir fails.
	 */
	private boolean ensureWritableParentExists(File file) {
		File parent = file.getParentFile();
		if (parent == null)
			return false;
		else if (parent.exists())
			return parent.isDirectory() && parent.canWrite();
		else if (ensureWritableParentExists(parent))
			return parent.mkdir();
		else
			return false;
	}

	private File userWorkingEnvironment = null;

	private File groupWorkingEnvironment = null;

	private String[] directories = null;

	private String[] files = null;

}
