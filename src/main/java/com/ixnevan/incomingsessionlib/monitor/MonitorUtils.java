package com.ixnevan.incomingsessionlib.monitor;

import android.os.Environment;
import android.text.TextUtils;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Provides some utility functions to the monitor classes
 */
public class MonitorUtils
{

	/**
	 * Returns the primary external storage if it is removable. Otherwise tries to locate a
	 * removable sdcard from the 'vold.fstab' file.
	 * 
	 * @return Returns the path to the external memory card. If the card is not available, returns
	 *         NULL
	 */
	public static String getSdCardPath()
	{
		return findExternalSdCardPath();
	}

	/**
	 * Searches for an external SDCARD path, reads the 'vold.fstab' file.<br />
	 * <br />
	 * Constraints:<br />
	 * <ul>
	 * <li>Only dev_mount entries are regarded.</li>
	 * <li>The mount point must be different than the primary external storage path.</li>
	 * <li>Entries with an option containing 'nonremovable' are skipped.</li>
	 * <li>The first of the found mount points that exists is returned.</li>
	 * </ul>
	 * 
	 * @return External sdcard path or NULL
	 */
	private static String findExternalSdCardPath()
	{
		File path = Environment.getExternalStorageDirectory();
		if (path == null)
		{
			Logging.d("MonitorUtils", "External path is null.");
			return null;
		}

		String absolutePath = path.getAbsolutePath();

		// A removable primary storage is itself the sdcard; vold.fstab is only read otherwise.
		if (Environment.isExternalStorageRemovable())
		{
			// primary external storage is removable
			return absolutePath;
		}

		// otherwise look for a removable sdcard in vold.fstab
		ArrayList<String> mountPoints = new ArrayList<>();

		// entries are separated by spaces
		String voldFstabFile = Environment.getRootDirectory().getAbsolutePath() + "/etc/vold.fstab";

		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(' ');
		File file = new File(voldFstabFile);
		if (file.exists())
		{
			// build line list
			List<String> lines = HelperFuncs.readFileLines(voldFstabFile);
			// An existing but empty or unreadable file ends the search with null.
			if (lines == null || lines.size() == 0)
			{
				Logging.d("MonitorUtils", "Reading mount information failed.");
				return null;
			}

			// parse all dev_mount entries
			ListIterator<String> iter = lines.listIterator();
			while (iter.hasNext())
			{
				String line = iter.next().trim();
				splitter.setString(line);

				// Expected field order: dev_mount, label, mount point, then options; e.g.
				// 'dev_mount sdcard /mnt/ext 1 /devices/x' gives mount point /mnt/ext.
				if (!splitter.next().equals("dev_mount"))
				{
					continue;
				}

				// skip label
				splitter.next();

				// extract mount point
				String mountPoint = splitter.next().trim();

				// must not be external storage path
				boolean isSdCard = !mountPoint.equals(absolutePath);

				// not an sdcard if any of the remaining entries contains "nonremovable"
				while (splitter.hasNext())
				{
					// Scans every remaining field, including partition and sysfs path.
					if (splitter.next().contains("nonremovable"))
					{
						isSdCard = false;
					}
				}

				if (isSdCard)
				{
					mountPoints.add(mountPoint);
				}
			}
		} else
		{
			Logging.b("MonitorUtils", "External SD Card slot not available.");
			return null;
		}

		// find first mount point, which exists
		for (int i = 0; i < mountPoints.size(); i++)
		{
			File f = new File(mountPoints.get(i));
			if (f.exists())
			{
				return mountPoints.get(i);
			}
		}

		Logging.b("MonitorUtils", "External SD Card slot not available.");
		return null;
	}

	public static boolean isWritable(String path)
	{
		// Null or missing paths count as not writable.
		if (path == null)
		{
			return false;
		}

		File file = new File(path);
		if (!file.exists() || !file.canWrite())
		{
			return false;
		}

		return true;
	}
}
