package com.valrelia.community.views.documentview;

import com.valrelia.community.foundation.database.entity.DocumentEntity;

/**
 * Row data for one edition. currentEdition and curDisplayed are flags, where 1 means set.
 */
public class EditionCell {
	public String path;
	public String publishedOn;
	public int currentEdition;
	public int curDisplayed;
	public DocumentEntity doc;
	public EditionCell() {}

	public EditionCell (String path, String publishedOn, int currentEdition,int curDisp, DocumentEntity doc) {
		this.path = path;
		this.publishedOn = publishedOn;
		this.currentEdition = currentEdition;
		this.curDisplayed = curDisp;
		this.doc = doc;
	}
}
