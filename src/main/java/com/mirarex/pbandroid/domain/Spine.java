/*
 * Maps a book's page count to a spine width through an ordered list of page-range steps. A new
 * Spine starts with one step covering pages 0 to 999999; addSpineStep appends steps built from
 * maps, and writeToMap writes a step back with the same keys.
 */
package com.mirarex.pbandroid.domain;

import com.mirarex.pbandroid.util.MyMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class Spine implements Serializable {
	
	public static final int UNDEFINED = -1;
	
	public static final int UNEDITABLE	= 0;
	public static final int EDITABLE 	= 1;
	
	public static final float defaultSpine = 27.0f;
	
	ArrayList<SpineStep> spineList = new ArrayList<Spine.SpineStep>(5);
	
	private int editable = UNDEFINED;
	
	public Spine(float spine) {
		SpineStep step = new SpineStep(0,999999,spine);
		spineList.add(step);
	}
	
	public Spine(int spine) {
		this((float)spine);
	}
	
	
	
    public Spine() {
    	this(defaultSpine);
    }
	
    protected ArrayList<SpineStep> getSpineList() { return spineList; }
    
	/**
	 * Returns the rounded width of the first step, in list order, whose inclusive range holds
	 * numOfPages, else 27. For example new Spine(10.6f).getSpineWidth(50) gives 11; a count of -1
	 * matches nothing and gives 27.
	 */
	public int getSpineWidth(int numOfPages) {
		for (int i=0; i < spineList.size(); i++) {
			if (spineList.get(i).isRightSpineWidth(numOfPages))
				return Math.round(spineList.get(i).getSpineWidth());
		}
		
		return (int) defaultSpine;
	}

	
	/**
	 * Only EDITABLE (1) gives true; UNDEFINED, the default, and UNEDITABLE give false.
	 */
	public boolean isEditable() {
		boolean editable = false;
		if (this.editable == Spine.EDITABLE) editable = true;
		
		return editable;
	}
	
	public void setEditable(int editable) {
		this.editable = editable;
	}

	protected void addSpineStep(MyMap map) {
		SpineStep step = new SpineStep(map);		
		spineList.add(step);
	}
	
	
	/**
	 * Overloads rather than overrides Object.equals. Compares the editable flags, then pairs steps
	 * by position up to the shorter list, so extra steps in the longer list do not affect the
	 * result.
	 */
	public boolean equals(Spine s) {
		boolean equals = false;
		
		if (this.isEditable() == s.isEditable())
			equals = true;

		Iterator<SpineStep> i = s.getSpineList().iterator();
		for (SpineStep si : spineList) {
			if (!i.hasNext()) break;
			
			SpineStep  s2 = i.next();
			equals = equals && si.equals(s2);
		}
		
		return equals;
	}

	public class SpineStep implements Serializable { 
		int fromPage;
		int toPage;
		float spineWidth;
		
		public SpineStep(int fromPage, int toPage, float width) {
			this.fromPage = fromPage;
			this.toPage = toPage;
			this.spineWidth = width;
		}
		
		/**
		 * Reads with the same keys writeToMap uses, passing 0, 999999 and defaultSpine as the
		 * second argument of each get.
		 */
		public SpineStep(MyMap map) {
			fromPage = map.get("fromPage", 0);
			toPage = map.get("toPage", 999999);
			spineWidth = (Float) map.get("spineWidth", Float.valueOf(defaultSpine));
		}
		
		public MyMap writeToMap() {
			MyMap item = new MyMap();
			item.put("fromPage", fromPage);
			item.put("toPage", toPage);
			item.put("spineWidth", spineWidth);
			return item;
		}
		
		public float getSpineWidth() {
			return spineWidth;
		}
		
		public boolean isRightSpineWidth(int pageCount) {
			return ((pageCount >= fromPage) && (pageCount <= toPage));
		}
		
		public boolean equals(SpineStep s) {
			boolean equals = false;
			if (s != null)
				equals = ((fromPage == s.fromPage) && (toPage == s.toPage) && (spineWidth == s.spineWidth));
			return equals;
		}
	}			
	
}
