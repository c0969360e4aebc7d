/*
 * Moves a directory tree file by file, recursing into subdirectories, so that one failure does not
 * stop the rest from being moved; only the returned flag reports it.
 */
package app.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/** moves a directory tree, e.g. <old storage>/outliner to <new storage>/outliner */
public abstract class DirectoryHelper {

	/**
	 * Moves every file and subdirectory of from into to, creating to when needed, and deletes
	 * from once it is empty. An existing file in to is replaced only with overwrite; otherwise it
	 * stays, its source is kept and the result is false. A rename is tried first; across storage
	 * volumes the file is copied and the source deleted.
	 */
	public static boolean moveDirectoryContents(File from, File to, boolean overwrite) {
		// listFiles gives null when from is missing or is not a directory, so there is nothing to
		// move and the call counts as a success.
		File[] fl = from.listFiles();
		// nothing to move
		if (fl == null) {
			return true;
		}
		if (!to.isDirectory() && !to.mkdirs()) {
			Log.e("at.ff.DirectoryHelper", "moveDirectoryContents(), mkdirs failed: "+to.getAbsolutePath());
			return false;
		}
		boolean success = true;
		for (File f : fl) {
			File target = new File(to, f.getName());
			if (f.isDirectory()) {
				// A failure below is ANDed into success, but the loop goes on, so the rest of the
				// tree is still moved.
				success &= moveDirectoryContents(f, target, overwrite);
			} else if (target.exists() && !overwrite) {
				success = false;
			} else if (!f.renameTo(target)) {
				try {
					AppUtil.copyFile(f, target);
					success &= f.delete();
				} catch (IOException e) {
					Log.e("at.ff.DirectoryHelper", "moveDirectoryContents(), copy failed: "+f.getAbsolutePath(), e);
					success = false;
				}
			}
		}
		// fails while anything was left behind
		from.delete();
		return success;
	}
}
