/*
 * Holds the settings of one printable book product as serializable fields with plain getters and
 * setters: identity, start side, output format, size, page and picture limits, bleed, resolution,
 * binding, weight and prices. No method checks or derives anything, so each value is stored
 * exactly as given. Fields that start at -1 mean "not set", while the component count, page limit,
 * binding, weight, page price and category fields start at concrete defaults instead.
 */
package com.mirarex.pbandroid.domain;

import java.io.Serializable;

public class BookProduct  implements Serializable {

	/**
	 * Start-side codes for bookStart; RIGHT is 0 and is the default.
	 */
	public static final int BOOK_START_RIGHT			= 0; 		
	public static final int BOOK_START_LEFT				= 1;		

	/**
	 * Output-format codes for bookOutputType; PDF, value 1, is the default.
	 */
	public static final int BOOK_OUTPUT_TYPE_PDF		= 1;
	public static final int BOOK_OUTPUT_TYPE_JPEG		= 2;	

	/**
	 * Unset markers: getters return these until a setter runs, so a caller must check for -1
	 * before using a size, page or picture count, bleed, resolution or price.
	 */
	public static final int INT_VALUE_NOT_SET			= -1;
	public static final float FLOAT_VALUE_NOT_SET		= -1f;

	private String pid;
	private String pname;

	private int bookStart				= BOOK_START_RIGHT; 		// By default the book starts on the right
	private int  bookOutputType			= BOOK_OUTPUT_TYPE_PDF;		// Default book output type is PDF
	
	/**
	 * The float dimensions start from the int sentinel, which widens to -1.0f and so still equals
	 * FLOAT_VALUE_NOT_SET.
	 */
	private float height				= BookProduct.INT_VALUE_NOT_SET;
	private float  width				= BookProduct.INT_VALUE_NOT_SET;
	private int  numOfPages				= BookProduct.INT_VALUE_NOT_SET;
	private int  numOfPictures			= BookProduct.INT_VALUE_NOT_SET;
	private int  maxPictures			= BookProduct.INT_VALUE_NOT_SET;
	private String pdescription			= "";
	private String version				= "";
	private String thumbnail			= "";
	private float price					= FLOAT_VALUE_NOT_SET;
	private String imageFile			= "";
	private boolean includeCoverWithBlock =false;
	private int bleed					= INT_VALUE_NOT_SET;
	private int dpiOfPicture			= INT_VALUE_NOT_SET;
	/**
	 * Unlike the fields above, these start at concrete values (0, 1, 0.0f) rather than the -1
	 * sentinel, so an unset value here cannot be told apart from a real 0 or 1.
	 */
	private int numOfComponents			= 0;
	private int maxPages				= 0;
	private int bindType				= 1;
	private float weight				= 0.0f;
	private float pagePrice				= 0.0f; 		// Unit page price
	private int category				= 1;
	
	public BookProduct() {
	}

	public int getCategory() {
		return category;
	}
	public void setCategory(int category) {
		this.category = category;
	}
	public int getBindType() {
		return bindType;
	}
	public void setBindType(int bindType) {
		this.bindType = bindType;
	}
	public float getWeight() {
		return weight;
	}
	public void setWeight(float weight) {
		this.weight = weight;
	}
	public float getPagePrice() {
		return pagePrice;
	}
	public void setPagePrice(float pagePrice) {
		this.pagePrice = pagePrice;
	}
	public int getMaxPages() {
		return maxPages;
	}
	public void setMaxPages(int maxPages) {
		this.maxPages = maxPages;
	}
	public int getNumOfComponents() {
		return numOfComponents;
	}
	public void setNumOfComponents(int numOfComponents) {
		this.numOfComponents = numOfComponents;
	}
	public int getDpiOfPicture() {
		return dpiOfPicture;
	}
	public void setDpiOfPicture(int dpiOfPicture) {
		this.dpiOfPicture = dpiOfPicture;
	}
	public int getBleed() {
		return bleed;
	}
	public void setBleed(int bleed) {
		this.bleed = bleed;
	}
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	/**
	 * The name and description accessors are backed by the pname and pdescription fields.
	 */
	public String getName() {
		return pname;
	}
	public void setName(String name) {
		this.pname = name;
	}
	public int getBookStart() {
		return bookStart;
	}
	public void setBookStart(int bookStart) {
		this.bookStart = bookStart;
	}
	public int getBookOutputType() {
		return bookOutputType;
	}
	public void setBookOutputType(int bookOutputType) {
		this.bookOutputType = bookOutputType;
	}
	public float getHeight() {
		return height;
	}
	public void setHeight(float height) {
		this.height = height;
	}
	public float getWidth() {
		return width;
	}
	public void setWidth(float width) {
		this.width = width;
	}
	public int getNumOfPages() {
		return numOfPages;
	}
	public void setNumOfPages(int numOfPages) {
		this.numOfPages = numOfPages;
	}
	public int getNumOfPictures() {
		return numOfPictures;
	}
	public void setNumOfPictures(int numOfPictures) {
		this.numOfPictures = numOfPictures;
	}
	public int getMaxPictures() {
		return maxPictures;
	}
	public void setMaxPictures(int maxPictures) {
		this.maxPictures = maxPictures;
	}
	public String getDescription() {
		return pdescription;
	}
	public void setDescription(String description) {
		this.pdescription = description;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getThumbnail() {
		return thumbnail;
	}
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public String getImageFile() {
		return imageFile;
	}
	public void setImageFile(String imageFile) {
		this.imageFile = imageFile;
	}
	public boolean isIncludeCoverWithBlock() {
		return includeCoverWithBlock;
	}
	/**
	 * The parameter name differs from the field, but it sets includeCoverWithBlock, which defaults
	 * to false.
	 */
	public void setIncludeCoverWithBlock(boolean includeCoverWithBookBlock) {
		this.includeCoverWithBlock = includeCoverWithBookBlock;
	}
}
