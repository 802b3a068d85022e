/*
 * Plain holder filled by its caller. Nothing here derives one field from another, so imageCounts
 * need not match any list, and topImageAIF stays null until it is set.
 */
package com.mirarex.pbandroid.util;

/**
 * One album (folder) of the gallery: its path, name, number of photos and the photo on its cover.
 */
public class AlbumBean {

	private String folderPath;
	private String folderName;
	private int imageCounts;
	/**
	 * The cover photo is compared with other images by path alone.
	 */
	private AndroidImageFile topImageAIF;

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public int getImageCounts() {
		return imageCounts;
	}

	public void setImageCounts(int imageCounts) {
		this.imageCounts = imageCounts;
	}

	public AndroidImageFile getTopImageAIF() {
		return topImageAIF;
	}

	public void setTopImageAIF(AndroidImageFile topImageAIF) {
		this.topImageAIF = topImageAIF;
	}
}
