package com.valrelia.community.views.documentview;

import com.valrelia.community.foundation.database.entity.DocumentEntity;

/**
 * Row data for one edition. currenrEdtn and curDisplayed are flags, where 1 means set.
 */
public class EditionCell {
	public String path;
	public String publishedOn;
	public int currenrEdtn;
	public int curDisplayed;
	public DocumentEntity doc;
	public EditionCell() {}

	public EditionCell (String path, String publishedOn, int currenrEdtn,int curDisp, DocumentEntity doc) {
		this.path = path;
		this.publishedOn = publishedOn;
		this.currenrEdtn = currenrEdtn;
		this.curDisplayed = curDisp;
		this.doc = doc;
	}
}
