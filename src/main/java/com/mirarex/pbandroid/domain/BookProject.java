/*
 * Serializable project that adds a Book and a list of image files to the fields inherited from
 * BookProjectSummary; both are replaced whole by their setters.
 */
package com.mirarex.pbandroid.domain;

import java.io.File;
import java.io.Serializable;
import java.util.Vector;

public class BookProject extends BookProjectSummary implements Serializable {
		
	private static final long serialVersionUID = 1L;
	private Book book;
	private Vector<File> images = new Vector<File>();
	private  String xmlns = "http://www.example.org/PhotoBook";
	
	public Book getBook() {
		return book;
	}
	
	public void setBook(Book book) {
		this.book = book;
	}
	
	public Vector<File> getImages() {
		return images;
	}
	
	public void setImages(Vector<File> images) {
		this.images = images;
	}
}
