/*
 * Lists background thumbnail files and maps a chosen thumbnail back to its full-size background.
 * Thumbnails sit in Thumbnails/InnerPage and Thumbnails/CoverPage under the background folder, and
 * a full image is matched to its thumbnail by file name alone.
 */
package com.mirarex.pbandroid.dao;

import java.io.File;
import java.util.Vector;

/**
 * 背景资源信息检索
 *
 */
public class BackgroundDAO {
	String backgroundDir = null;
	/**
	 * Both thumbnail folders are fixed at construction, so a later change to backgroundDir does
	 * not move them.
	 */
	String innerPageBackgroundThumbnailsDir = null;
	String coverPageBackgroundThumbnailsDir = null;
	
	public BackgroundDAO(String backgroundDir)
	{
		this.backgroundDir =backgroundDir;
		innerPageBackgroundThumbnailsDir = backgroundDir + File.separator + "Thumbnails" + File.separator + "InnerPage";
		coverPageBackgroundThumbnailsDir = backgroundDir + File.separator + "Thumbnails" + File.separator + "CoverPage";
	}
	
	public Vector<String> retrieveInnerPageBackgroundThumbnails()
	{
		Vector<String> thumbnails = new Vector<String>();
		File thumbnailsDir = new File(innerPageBackgroundThumbnailsDir);
		String[] fileList = thumbnailsDir.list();
		// Paths keep the order File.list gives, which is unspecified. A missing or unreadable
		// folder gives no paths.
		if(fileList != null)
			for(String file : fileList)
				thumbnails.add(innerPageBackgroundThumbnailsDir + File.separator + file);
		
		return thumbnails;
	}

	public Vector<String> retrieveCoverPageBackgroundThumbnails()
	{
		Vector<String> thumbnails = new Vector<String>();
		File thumbnailsDir = new File(coverPageBackgroundThumbnailsDir);
		String[] fileList = thumbnailsDir.list();
		if(fileList != null)
			for(String file : fileList)
				thumbnails.add(coverPageBackgroundThumbnailsDir + File.separator + file);
		
		return thumbnails;
	}

	/**
	 * Only the thumbnail's file name is kept, so "<dir>/Thumbnails/CoverPage/a.png" becomes
	 * "<dir>/a.png". The result is not checked for existence.
	 */
	public String retrieveBackgroundByThumbnails(String thumbnails)
	{
		File thumbnailsFile = new File(thumbnails);
		String fileName = thumbnailsFile.getName();
		return backgroundDir + File.separator + fileName;
	}
}
