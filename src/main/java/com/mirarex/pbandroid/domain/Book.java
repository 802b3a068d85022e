package com.mirarex.pbandroid.domain;

import java.io.Serializable;
import java.util.Vector;

public class Book implements Serializable {

	private Vector<Page> pages = new Vector<Page>();
	private Page spine = null;
	private BookProduct product;
	private String Templateid = "";
	
	/**
	 * @param pages Pages to set
	 */
	public void setPages(Vector<Page> pages) {
		this.pages = pages;
	}
	/**
	 * @return Pages
	 */
	public Vector<Page> getPages() {
		return pages;
	}

	/**
	 * @return Pages
	 */
	public Vector<Page> getRegularPages() {
		// A null or empty list is returned as the same object, not as a new vector.
		if(pages == null || pages.isEmpty()) {
			return pages;
		}
		
		Vector<Page> regularPages = new Vector<Page>();
		
		// Drops the first and last entries as covers. For example, 10 pages give indexes 1 to 8,
		// and one or two pages give an empty vector.
		for(int i=1; i<pages.size() -1; i++) {// skip back and front covers
			regularPages.add(pages.elementAt(i));
		}
		
		return regularPages;
	}

	/**
	 * @return product
	 */
	public BookProduct getProduct() {
		return product;
	}
	/**
	 * @param product product to set
	 */
	public void setProduct(BookProduct product) {
		this.product = product;
	}
	/**
	 * @return spine
	 */
	public Page getSpine() {
		return spine;
	}
	/**
	 * @param spine spine to set
	 */
	public void setSpine(Page spine) {
		this.spine = spine;
	}
}
