/*
 * Mutable description of one image whose identity is its path alone. equals and hashCode ignore
 * the folder, date and orientation, so hash sets and maps keep one entry per path.
 */
package com.mirarex.pbandroid.util;

/**
 * One image of the MediaStore (or of the thumbnail table); two are the same image when their
 * paths are equal.
 */
public class AndroidImageFile {

	private String path;
	private String folderName;
	private int modifiedDate;
	private int orientation;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public int getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(int modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof AndroidImageFile))
			return false;
		String other = ((AndroidImageFile) o).path;
		// Two null paths count as equal, which matches hashCode giving 0 for null.
		return path == null ? other == null : path.equals(other);
	}

	@Override
	public int hashCode() {
		// Changing the path after the object is put in a hash set or map leaves it filed under the
		// old hash.
		return path == null ? 0 : path.hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(path);
	}
}
