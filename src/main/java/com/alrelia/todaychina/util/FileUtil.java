package com.alrelia.todaychina.util;

import java.io.File;

public class FileUtil {

	/**
	 * Deletes everything inside dir; dir itself too when deleteSelf is true. Returns false when
	 * something could not be deleted.
	 */
	public static boolean deleteDirectory(File dir, boolean deleteSelf) {
		// A null or missing directory counts as already deleted and returns true.
		if (dir == null || !dir.exists()) {
			return true;
		}
		boolean ok = true;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Contents go first, because a directory must be empty before it can be
					// deleted. Failures are collected, not stopped at.
					ok &= deleteDirectory(file, true);
				} else {
					ok &= file.delete();
				}
			}
		}
		if (deleteSelf) {
			ok &= dir.delete();
		}
		return ok;
	}
}
