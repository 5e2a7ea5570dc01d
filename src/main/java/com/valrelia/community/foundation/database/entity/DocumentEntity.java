/*
 * Carries one document's record (identifiers, descriptive text, sharing details, ratings, content
 * dimensions and local flags) and lets it move between Android components as a Parcelable.
 * writeToParcel flattens the fields in a fixed sequence, and CREATOR reads them back in that same
 * sequence before handing them to the constructor, so all three lists must stay aligned. Most
 * values, including counts and dimensions, are kept as text; only downloaded, isFavourite, isLocal
 * and pagecount are ints.
 */
package com.valrelia.community.foundation.database.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DocumentEntity extends EntityBase implements Parcelable {

	public static final String TABLE = "DocumentEntity";

	public static final String DOCID = "docId";
	public static final String ORIGINALIDSTR = "originalidstr";
	public static final String NAME = "name";
	public static final String DESC = "desc";
	public static final String WEBURL = "weburl";
	public static final String AVERAGERATING = "averagerating";
	public static final String CLIENTID = "clientid";
	public static final String CLIENTNAME = "clientname";
	public static final String SHARERID = "sharerid";
	public static final String SHARERNAME = "sharername";
	public static final String SHAREDON = "sharedon";
	public static final String RATINGCOUNT = "ratingcount";
	public static final String CONTENTTYPE = "contenttype";
	public static final String CONTENTWIDTH = "contentwidth";
	public static final String CONTENTHEIGHT = "contentheight";
	public static final String PAGECOUNT = "pagecount";
	public static final String DOWNLOADED = "downloaded";
	public static final String LASTVIEWEDON = "lastviewedon";
	public static final String ISSHARED = "isshared";
	public static final String ISFAVOURITE = "isFavourite";
	public static final String METADATA = "metadata";
	public static final String ISLOCAL = "isLocal";

	public String docId;
	public String originalidstr;
	public String name;
	public String desc;
	public String weburl;
	public String averagerating;
	public String clientid;
	public String clientname;
	public String sharerid;
	public String sharername;
	public String sharedon;
	public String ratingcount;
	public String contenttype;
	public String contentwidth;
	public String contentheight;
	public int pagecount;
	public int downloaded;
	public String lastviewedon;
	public String isshared;
	public int isFavourite;
	public String metadata;
	public int isLocal;

	/**
	 * Parameters follow neither the field order nor the column-constant order, and most of the
	 * twenty-two positional arguments are Strings, so a swapped pair still compiles; callers must
	 * match this exact sequence.
	 */
	public DocumentEntity(String averagerating, String contentheight,
			String contenttype, String contentwidth, String desc, String docId,
			int downloaded, int isFavourite, int isLocal, String isshared,
			String lastviewedon, String metadata, String name,
			String originalidstr, int pagecount, String ratingcount,
			String sharedon, String sharerid, String clientid,
			String clientname, String sharername, String weburl) {
		this.averagerating = averagerating;
		this.contentheight = contentheight;
		this.contenttype = contenttype;
		this.contentwidth = contentwidth;
		this.desc = desc;
		this.docId = docId;
		this.downloaded = downloaded;
		this.isFavourite = isFavourite;
		this.isLocal = isLocal;
		this.isshared = isshared;
		this.lastviewedon = lastviewedon;
		this.metadata = metadata;
		this.name = name;
		this.originalidstr = originalidstr;
		this.pagecount = pagecount;
		this.ratingcount = ratingcount;
		this.sharedon = sharedon;
		this.sharerid = sharerid;
		this.sharername = sharername;
		this.clientid = clientid;
		this.clientname = clientname;
		this.weburl = weburl;

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(averagerating);
		dest.writeString(contentheight);
		dest.writeString(contenttype);
		dest.writeString(contentwidth);
		dest.writeString(desc);
		dest.writeString(docId);
		dest.writeInt(downloaded);
		dest.writeInt(isFavourite);
		dest.writeInt(isLocal);
		dest.writeString(isshared);
		dest.writeString(lastviewedon);
		dest.writeString(metadata);
		dest.writeString(name);
		dest.writeString(originalidstr);
		dest.writeInt(pagecount);
		dest.writeString(ratingcount);
		dest.writeString(sharedon);
		dest.writeString(sharerid);
		dest.writeString(sharername);
		dest.writeString(clientid);
		dest.writeString(clientname);
		dest.writeString(weburl);

	}

	/**
	 * Android finds this public static field by the name CREATOR when it rebuilds a DocumentEntity
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<DocumentEntity> CREATOR = new Parcelable.Creator<DocumentEntity>() {
		@Override
		public DocumentEntity createFromParcel(Parcel source) {

			// Reads into locals in writeToParcel's order; reading an int where a string was
			// written, or the reverse, would throw off every value that follows.
			String averagerating = source.readString();
			String contentheight = source.readString();
			String contenttype = source.readString();
			String contentwidth = source.readString();
			String desc = source.readString();
			String docId = source.readString();
			int downloaded = source.readInt();
			int isFavourite = source.readInt();
			int isLocal = source.readInt();
			String isshared = source.readString();
			String lastviewedon = source.readString();
			String metadata = source.readString();
			String name = source.readString();
			String originalidstr = source.readString();
			int pagecount = source.readInt();
			String ratingcount = source.readString();
			String sharedon = source.readString();
			String sharerid = source.readString();
			String sharername = source.readString();
			String clientid = source.readString();
			String clientname = source.readString();
			String weburl = source.readString();

			// Reorders the locals into the constructor's parameter order, which moves sharername
			// after clientid and clientname.
			return new DocumentEntity(averagerating,
					contentheight, contenttype, contentwidth, desc, docId,
					downloaded, isFavourite, isLocal, isshared, lastviewedon,
					metadata, name, originalidstr, pagecount, ratingcount,
					sharedon, sharerid, clientid, clientname, sharername,
					weburl);

		}

		@Override
		public DocumentEntity[] newArray(int size) {
			// Returns an empty array of the requested size, as Parcelable array support requires.
			return new DocumentEntity[size];
		}

	};

}
