/*
 * Reads, writes and deletes files in the app's private area by name through the Context. It also
 * handles files anywhere on disk by folder and name, and lists folders for choosers. listFiles
 * does the sorting and filtering that getFiles and getFolders build on. defaultFolder, the
 * external storage root, is where getFolders starts and where cameraPhotoPath lives. Every call
 * opens and closes its own stream.
 */
package ru.calbeto.taxi.driver.util;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * Files of the app: private files by name (Context.openFileInput/openFileOutput), files in a
 * folder given by path, folder listings and the path the camera writes its photo to.
 */
public final class FileStorage {

	/**
	 * Where the camera app is asked to put a new photo, and where the photo is read back from.
	 */
	public static String cameraPhotoPath = defaultFolder() + File.separator + "camera_photo.jpg";

	/** Opens an app-private file; a missing file throws FileNotFoundException. */
	public static InputStream read(Context context, String name) throws IOException {
		return context.openFileInput(name);
	}

	/** Replaces the app-private file with data. */
	public static void write(Context context, String name, byte[] data) throws IOException {
		// MODE_PRIVATE truncates earlier content; the finally closes the stream even when write
		// throws, and the IOException still reaches the caller.
		OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/** Deletes the app-private file; a missing file is not an error. */
	public static void clearFile(Context context, String name) {
		context.deleteFile(name);
	}

	public static void writeFile(String folder, String name, byte[] data) throws IOException {
		// FileOutputStream creates or truncates the file; the folder must already exist, or the
		// constructor throws FileNotFoundException.
		OutputStream out = new FileOutputStream(new File(folder, name));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/** The whole file, or null when it does not exist. */
	public static byte[] readFile(String folder, String name) throws IOException {
		File file = new File(folder, name);
		// isFile is false both for a missing path and for a folder, so either gives null rather
		// than an exception.
		if (!file.isFile()) {
			return null;
		}
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Copies in 4096-byte chunks until read returns -1 at end of file; an empty file gives
			// an empty array, not null.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** Deletes the files directly in the folder; sub-folders are left. */
	public static void clearDirectory(String folder) {
		// listFiles gives null for a missing or unreadable folder, which makes the call do
		// nothing; failed deletes are not reported.
		File[] files = new File(folder).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					f.delete();
				}
			}
		}
	}

	/**
	 * The entries of a folder, folders first, each group by name ignoring case; with foldersOnly
	 * the files are left out. Null when the path is not a readable folder.
	 */
	public static Vector<File> listFiles(String path, boolean foldersOnly, FileFilter filter) {
		File[] files = new File(path).listFiles(filter);
		if (files == null) {
			return null;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// When exactly one side is a folder, it sorts first: folder "b" comes before file
				// "A", and among files "a.txt" comes before "B.txt".
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		Vector<File> result = new Vector<File>();
		for (File f : files) {
			// The filter already ran inside File.listFiles, so foldersOnly only narrows what it
			// let through.
			if (!foldersOnly || f.isDirectory()) {
				result.add(f);
			}
		}
		return result;
	}

	/** Full paths of the files (not folders) in a folder; empty when it cannot be read. */
	public static Vector<String> getFiles(String path) {
		Vector<String> result = new Vector<String>();
		Vector<File> files = listFiles(path, false, null);
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					result.add(f.getAbsolutePath());
				}
			}
		}
		return result;
	}

	/** Full paths of the folders in the storage root. */
	public static Vector<String> getFolders() {
		Vector<String> result = new Vector<String>();
		Vector<File> files = listFiles(defaultFolder(), true, null);
		if (files != null) {
			for (File f : files) {
				result.add(f.getAbsolutePath());
			}
		}
		return result;
	}

	/** The root of the shared storage, where file and folder choosers start. */
	public static String defaultFolder() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
