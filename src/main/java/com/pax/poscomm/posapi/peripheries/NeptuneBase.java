/*
 * Finds, once per process, a class loader that can load the device API classes, and caches it in a
 * static field. It first asks two helper libraries in turn for a DAL object and uses that object's
 * class loader. Failing that, it uses the thread context loader if that loader can load DALProxy.
 * Failing that, it rebuilds a dex file from hex-string fields of POSLinkCore under the app files
 * directory and loads it with a DexClassLoader.
 */
package com.pax.poscomm.posapi.peripheries;

import android.content.Context;

import com.pax.poscomm.utils.CommLog;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NeptuneBase {

	private static ClassLoader posApiClassLoader;

	public final static String DEX_PATH_NAME = "Pax";
	public final static String DCL_SO_NAME = "libDCL.so";
	public final static String DEX_NAME = "POSLinkCore.dex";
	public final static String GL_BAR_SO_NAME = "libIGLBarDecoder.so";

	public synchronized static ClassLoader loadDex(Context context) throws Exception {
		// A null result from getClassLoader is not cached, so a later call tries every source
		// again.
		if (posApiClassLoader != null) {
			return posApiClassLoader;
		}
		posApiClassLoader = getClassLoader(context);
		return posApiClassLoader;
	}

	private static synchronized ClassLoader getClassLoader(Context context) {
		ClassLoader classLoader = null;
		context = context.getApplicationContext();
		Object dal = getDalObjectFromNeptuneLib(context);
		if (dal != null) {
			return dal.getClass().getClassLoader();
		}
		try {
			classLoader = Thread.currentThread().getContextClassLoader();
			CommLog.v("Start init peripheries");
			try {
				// This load is only a probe: if DALProxy is visible, the context loader is used as
				// it is; otherwise the dex fallback is built.
				classLoader.loadClass("com.pax.dal.impl.DALProxy");
			} catch (ClassNotFoundException e) {
				classLoader = createNeptuneDexClassLoader(context);
			}

			return classLoader;
		} catch (Exception e) {
			CommLog.exceptionLog(e);
		}
		return null;
	}

	private static Object getDalObjectFromNeptuneLib(Context context) {
		Object dal = null;
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

		if (dal == null) {
			// Each helper swallows its own exceptions and returns null, so a missing library just
			// moves on to the next source; the Diamond variant is tried before the Lite one.
			dal = getDalObjFromNeptuneDiamond(context, classLoader);
		}

		if (dal == null) {
			dal = getDalObjFromNeptuneLite(context, classLoader);
		}
		return dal;
	}

	private static Object getDalObjFromNeptuneDiamond(Context context, ClassLoader classLoader) {
		Object dal = null;
		try {
			Class<?> cls = classLoader.loadClass("com.pax.neptune.diamond.api.NeptuneDiamondUser");
			Object instance = cls.getMethod("getInstance").invoke(null);
			Method getDal = cls.getMethod("getDal", Context.class);
			CommLog.v("Load NeptuneDiamond success");
			dal = getDal.invoke(instance, context);
		} catch (Exception e) {
		}

		return dal;
	}

	private static Object getDalObjFromNeptuneLite(Context context, ClassLoader classLoader) {
		Object dal = null;

		try {
			Class<?> cls = classLoader.loadClass("com.pax.neptunelite.api.NeptuneLiteUser");
			Object instance = cls.getMethod("getInstance").invoke(null);
			Method getDal = cls.getMethod("getDal", Context.class);
			CommLog.v("Load NeptuneLite success");
			dal = getDal.invoke(instance, context);
		} catch (Exception e) {
		}
		return dal;
	}

	private static Object createDalObjectFromDalProxy(Context context, ClassLoader loader, String classProxy) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		Class dalProxy = loader.loadClass(classProxy);
		Constructor c = dalProxy.getConstructor(Context.class);
		Object obj = c.newInstance(context);
		Method getDal = obj.getClass().getMethod("getDal");
		return getDal.invoke(obj);
	}

	private static boolean checkFilesExist(Context context) {
		String path = getUnZipPath(context);
		// All three files must exist under the unzip path; if any one is missing, the dex is
		// written again.
		if (!new File(path + DEX_NAME).exists() || !new File(path + DCL_SO_NAME).exists() || !new File(path + GL_BAR_SO_NAME).exists()) {
			return false;
		}
		return true;
	}

	private static String getUnZipPath(Context context) {
		return context.getFilesDir().getAbsolutePath() + DEX_PATH_NAME + File.separator;
	}

	private static ClassLoader createNeptuneDexClassLoader(Context context) throws IOException {
		if (!checkFilesExist(context)) {
			CommLog.v("Unzipping Peripheries Resource Files");
			writeNepcoreFile(getUnZipPath(context), DEX_NAME);
		}
		CommLog.v("Loading Peripheries DEX Files");
		// Mode 0 is Context.MODE_PRIVATE; this directory receives the optimized output of the
		// loaded dex, while native libraries come from nativeLibraryDir.
		File dexOutputDir = context.getDir("dex", 0);
		String path = getUnZipPath(context);
		String soPath = context.getApplicationInfo().nativeLibraryDir;
		DexClassLoader loader = new DexClassLoader(path + DEX_NAME, dexOutputDir.getAbsolutePath(), soPath, context.getClassLoader());
		File file = new File(path + DEX_NAME);
		if (file.exists()) {
			// The dex file is removed once the loader exists, so the existence check in a later
			// process finds it missing and writes it again.
			file.delete();
		}
		return loader;
	}

	private static synchronized void writeNepcoreFile(String path, String fileName) throws IOException {
		FileOutputStream out = null;
		try {
			File file = new File(path + fileName);
			// An existing file is deleted, and the FileOutputStream below creates it again; only a
			// new file needs its parent directories made.
			if (file.exists()) {
				file.delete();
			} else {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			out = new FileOutputStream(file);
			POSLinkCore core = new POSLinkCore();
			// The dex bytes are the hex fields poslinkCore0, poslinkCore1 and onward, joined in
			// index order up to count-1; an index with no such field is skipped.
			for (int i = 0; i < core.count; i++) {
				String fieldName = "poslinkCore" + i;
				String content = getNepcoreFieldValue(core, fieldName);
				if (content != null) {
					byte[] buffer = strToBcd(content);
					out.write(buffer, 0, buffer.length);
				}
			}
			out.flush();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void unzipToPath(String path, InputStream inputStream) throws IOException {
		ZipInputStream in = new ZipInputStream(inputStream);
		ZipEntry entry;
		while ((entry = in.getNextEntry()) != null) {
			String name = entry.getName();
			if (entry.isDirectory()) {
				// Zip directory entry names end with a slash, which is stripped before the
				// directories are made.
				String fixedName = name.substring(0, name.length() - 1);
				File directory = new File(path + fixedName);
				directory.mkdirs();
			} else {
				File file = new File(path + name);
				if (!file.exists()) {
					file.getParentFile().mkdirs();
					file.createNewFile();
				}

				try (FileOutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[4096];
					int readLength = 0;
					// ZipInputStream.read returns -1 at the end of the current entry, so this loop
					// copies exactly one entry in 4096-byte chunks.
					while ((readLength = in.read(buffer)) != -1) {
						out.write(buffer, 0, readLength);
						out.flush();
					}
				}

			}
		}
		in.close();
	}

	/**
	 * Packs a hex string into bytes, two characters per byte; an odd length is padded with '0'.
	 */
	public static byte[] strToBcd(String s) {
		byte[] buf;
		int bLen = s.length();
		if (bLen % 2 != 0) {
			s = s + "0";
		}
		bLen = s.length();
		if (bLen >= 2) {
			buf = new byte[bLen / 2];
		} else {
			buf = new byte[bLen];
		}
		byte[] bs = s.getBytes();
		int j = 0;
		// Worked example: "1A3" is padded to "1A30". '1' gives 1 and 'A' gives 65-65+10=10, so the
		// first byte is (1<<4)+10=0x1A and the second is 0x30. An empty string gives an empty
		// array.
		for (int i = 0; i < (s.length() / 2); i++, j++) {
			int high;
			if (bs[2 * i] >= 97 && bs[2 * i] <= 122) {
				high = (bs[2 * i] - 97) + 10;
			} else if (bs[2 * i] >= 65 && bs[2 * i] <= 90) {
				high = (bs[2 * i] - 65) + 10;
			} else {
				high = (bs[2 * i] - 48);
			}
			int low;
			if (bs[2 * i + 1] >= 97 && bs[2 * i + 1] <= 122) {
				low = (bs[2 * i + 1] - 97) + 10;
			} else if (bs[2 * i + 1] >= 65 && bs[2 * i + 1] <= 90) {
				low = (bs[2 * i + 1] - 65) + 10;
			} else {
				low = (bs[2 * i + 1] - 48);
			}
			int value = (high << 4) + low;
			buf[j] = (byte) value;
		}
		return buf;
	}

	private static String getNepcoreFieldValue(POSLinkCore core, String name) {

		// Scans the declared fields by name so that private fields can be read after
		// setAccessible; a missing field or a failed access yields null.
		for (Field field : core.getClass().getDeclaredFields()) {
			if (name.equals(field.getName())) {
				field.setAccessible(true);
				try {
					return (String) field.get(core);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}

			}
		}

		return null;
	}

}
