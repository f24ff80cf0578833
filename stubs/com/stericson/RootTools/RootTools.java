/*
 * Stand-in for the RootTools library, which no registry we reach serves. The device's /system is
 * Environment.getRootDirectory() (ANDROID_ROOT under Robolectric); a rooted one holds xbin/su.
 */
package com.stericson.RootTools;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class RootTools {

	private static File onDevice(String path) {
		return path.startsWith("/system/") ? new File(Environment.getRootDirectory(), path.substring(8)) : new File(path);
	}

	public static boolean isAccessGiven() {
		return onDevice("/system/xbin/su").exists();
	}

	public static boolean exists(String path) {
		return onDevice(path).exists();
	}

	/**
	 * Ignores remountAsRw and preserveFileAttributes, which RootTools acts on.
	 */
	public static boolean copyFile(String source, String destination, boolean remountAsRw, boolean preserveFileAttributes) {
		try {
			Files.copy(onDevice(source).toPath(), onDevice(destination).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void restartAndroid() {
		System.out.println("RootTools stand-in: the device restarts now.");
	}
}
