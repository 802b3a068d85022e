/*
 * Stores a book project as XML and packs it with its photos into a zip. save rewrites each photo
 * path to a numbered file name, writes the XML and returns the map from old path to new name.
 * saveAndZip uses that map to name the compressed copies it zips beside the XML, then deletes the
 * temporary files. retrieveBookProject reads a project back from "<name>.xml" in the project
 * folder.
 */
package com.mirarex.pbandroid.dao;

import com.mirarex.pbandroid.domain.Book;
import com.mirarex.pbandroid.domain.BookProject;
import com.mirarex.pbandroid.domain.BookTemplate;
import com.mirarex.pbandroid.domain.Caption;
import com.mirarex.pbandroid.domain.Color;
import com.mirarex.pbandroid.domain.Page;
import com.mirarex.pbandroid.domain.PagePicture;
import com.mirarex.pbandroid.helper.BookHelper;
import com.mirarex.pbandroid.uploader.MyZip;
import com.mirarex.pbandroid.util.ContentManager;
import com.mirarex.pbandroid.util.MyMapperWrapper;
import com.mirarex.pbandroid.util.PictureUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * 获取书籍项目的工程文件。
 */
public class BookProjectDAO {

	/**
	 * Taken from ContentManager once at construction and used only by retrieveBookProject.
	 */
	private String projectFileDir = null;

	public BookProjectDAO() {
		projectFileDir = ContentManager.getInstance().getProjectFileDir();
	}

	/**
	 * 保存BookProject工程文件，图片路径改写为按序编号的文件名
	 * 
	 * @return 原图片路径到新文件名的映射
	 */
	public HashMap<String, String> save(BookProject bookProject, File file) {
		// Keyed by the original image path; each value is the numbered name that path received.
		HashMap<String, String> savedImageName = new HashMap<String, String>();
		XStream xstream = new XStream(new DomDriver()) {

			@Override
			protected MapperWrapper wrapMapper(MapperWrapper next) {
				return new MyMapperWrapper(next);
			}
		};

		// Numbering starts at 1 and counts only non-clipart pictures, across all pages in page
		// order. A photo placed more than once keeps the number it got first.
		int i = 1;
		for (Page page : bookProject.getBook().getPages()) {
			if (page.getPictures() != null) {
				for (PagePicture pagePicture : page.getPictures()) {
					if (!pagePicture.isClipart()) {
						String sourcePath = pagePicture.getImage().getPath();
						String n = savedImageName.get(sourcePath);
						if (n == null) {
							// The name is the counter plus the source extension, so photos
							// "/sd/x.jpg", "/sd/y.png", "/sd/x.jpg" become "1.jpg", "2.png",
							// "1.jpg".
							n = String.valueOf(i) + getExtensionName(sourcePath);
							i++;
							savedImageName.put(sourcePath, n);
						}
						// The path changes on the project object passed in, so after save its
						// pictures point at the numbered names, not the originals.
						pagePicture.getImage().setPath(n);
					}
				}
			}
		}
		
		xstream.alias("BookProject", BookProject.class);
		xstream.useAttributeFor(BookProject.class, "xmlns");
		xstream.alias("BookTemplate", BookTemplate.class);

		xstream.alias("Page", Page.class);
		xstream.alias("PagePicture", PagePicture.class);
		xstream.alias("Caption", Caption.class);
		xstream.alias("Color", Color.class);

		// Pages, and a page's pictures and captions, are written as repeated child elements with
		// no wrapping list element.
		xstream.addImplicitCollection(Book.class, "pages");
		xstream.addImplicitCollection(Page.class, "pictures", PagePicture.class);
		xstream.addImplicitCollection(Page.class, "captions", Caption.class);
		// 不保存BookProject的images域
		xstream.omitField(BookProject.class, "images");
		
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {

			fos = new FileOutputStream(file);
			osw = new OutputStreamWriter(fos, "UTF-8");
			
			// Errors are printed and not thrown. The returned map is still filled, because
			// numbering happens before writing.
			xstream.toXML(bookProject, fos);

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return savedImageName;
	}
	
	/**
	 * 取文件扩展名
	 */
	private String getExtensionName(String path) {
		// Returns the text from the last dot, so "/sd/p.jpg" gives ".jpg". With no dot, or a dot
		// as the last character, the whole path comes back; null and empty input are returned
		// unchanged.
		if ((path != null) && (path.length() > 0)) {
			int dot = path.lastIndexOf('.');
			if ((dot >-1) && (dot < (path.length() - 1))) {
				return path.substring(dot);
			}
		}

		return path;
	}

	/**
	 * 检索工程文件
	 * 
	 * @param fileName
	 *            提供Project的xml文件名称
	 * @return 返回Book工程
	 * @throws Exception
	 */
	public BookProject retrieveBookProject(String fileName) throws Exception {
		// Returns null when fileName is null or empty, or when "<fileName>.xml" is missing from
		// projectFileDir. A parse error is printed and thrown to the caller.
		BookProject project = null;
		File file = null;

		if ((fileName != null) && !fileName.isEmpty()) {
			file = new File(projectFileDir, fileName + ".xml");
			
			if (file.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);

					XStream xstream = new XStream();
					restrictTypes(xstream);

					// The reader maps the lower-case element names below and has no
					// MyMapperWrapper, so its setup is kept apart from the one in save.
					xstream.alias("bookTemplate", BookTemplate.class);

					xstream.alias("page", Page.class);
					xstream.alias("pagePicture", PagePicture.class);
					xstream.alias("caption", Caption.class);
					xstream.alias("color", Color.class);

					xstream.addImplicitCollection(Book.class, "pages");
					xstream.addImplicitCollection(Page.class, "pictures", PagePicture.class);
					xstream.addImplicitCollection(Page.class, "captions", Caption.class);

					project = new BookProject();
					// XStream fills the new BookProject given as root. The file has no images
					// field, because save omits it.
					project = (BookProject) xstream.fromXML(fis, project);

				} catch (Exception e) {
					e.printStackTrace();
					throw e;

				} finally {

					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

		}
		
		return project;
	}

	/**
	 * Denies every type first, then allows null, primitives, Collection and Map types, String,
	 * File, Date and classes under the domain package.
	 */
	private static void restrictTypes(XStream xstream) {
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypes(new Class[] { String.class, File.class, java.util.Date.class });
		xstream.allowTypesByWildcard(new String[] { "com.mirarex.pbandroid.domain.**" });
	}

	/**
	 * 保存工程文件，并将其与压缩后的图片一起打包为zip，最后删除临时文件。
	 */
	public void saveAndZip(BookProject bookProject, File file, String tmpImgDir) {
		try {
			File tmpImgDirFile = new File(tmpImgDir);
			if (!tmpImgDirFile.exists()) {
				tmpImgDirFile.mkdirs();
			}

			// The project XML goes next to the zip, named by replacing "_original.zip" with
			// ".phb": "b_original.zip" gives "b.phb".
			File bookFile = new File(file.toString().replace("_original.zip", ".phb"));
			// save must run first, because it fills the map used below to name each compressed
			// image and it rewrites the page image paths.
			HashMap<String, String> savedImageName = this.save(bookProject, bookFile);
			BookHelper bookHelper = new BookHelper();
			// Target pixel size for the compressed copies, which BookHelper works out from the
			// pages and the product's picture DPI.
			int reqSize = bookHelper.getPixelsOfPicture(bookProject.getBook().getPages(),
					bookProject.getBook().getProduct().getDpiOfPicture());
			
			Vector<File> selectedFiles = new Vector<File>();
			selectedFiles.add(bookFile);
			for (File f : bookProject.getImages()) {
				// Each project image is looked up by its path string, so that string must equal
				// the path its page picture held before save rewrote it.
				File outputFile = new File(tmpImgDir, savedImageName.get(f.getPath()));
				PictureUtil.compressImage(f.getPath(), outputFile.getPath(), reqSize);
				selectedFiles.add(outputFile);
			}

			// The zip holds the .phb file first, then the compressed images in project image
			// order.
			MyZip.createZip(file, selectedFiles);
			
			// After zipping, the .phb file and every file in the temporary image folder are
			// deleted, then the folder itself. Any exception is printed and skips the remaining
			// steps.
			if (bookFile.exists()) {
				bookFile.delete();
			}

			if (tmpImgDirFile.exists()) {
				File[] tmps = tmpImgDirFile.listFiles();
				for (int i = 0; i < tmps.length; i++) {
					tmps[i].delete();
				}

				tmpImgDirFile.delete();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
