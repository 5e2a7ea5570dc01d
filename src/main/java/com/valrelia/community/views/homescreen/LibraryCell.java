/*
 * Holds one library row's texts, the path of its thumbnail file and its document id; an empty id
 * hides the row's delete label.
 */
package com.valrelia.community.views.homescreen;

public class LibraryCell {
		public String path,name,clientname;
		public String sharedon;
		public String docid;
		public LibraryCell(){
		}
		public LibraryCell(String path, String name,String clientname,String sharedon, String docId){
			this.path=path;
			this.name=name;
			this.clientname=clientname;
			this.sharedon=sharedon;
			this.docid=docId;
		}
}
