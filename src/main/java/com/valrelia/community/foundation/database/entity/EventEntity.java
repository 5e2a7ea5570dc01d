/*
 * Records one event as seventeen text fields covering the client, document, content type, event
 * type, five free-form info slots, location, two objects, search tags, sharing details, time spent
 * and timestamp. Each public field has a matching constant whose value is the camelCase column
 * name.
 */
package com.valrelia.community.foundation.database.entity;

public class EventEntity extends EntityBase {

	public static final String TABLE = "EventEntity";

	public static final String CLIENTID = "clientId";
	public static final String CONTENTTYPE = "contentType";
	public static final String DOCUMENTID = "documentId";
	public static final String EVENTTYPE = "eventType";
	/**
	 * The five info columns have no fixed meaning in this class; what they hold depends on the
	 * code that fills them.
	 */
	public static final String INFO1 = "info1";
	public static final String INFO2 = "info2";
	public static final String INFO3 = "info3";
	public static final String INFO4 = "info4";
	public static final String INFO5 = "info5";
	public static final String LOCATIONID = "locationId";
	public static final String OBJECT1 = "object1";
	public static final String OBJECT2 = "object2";
	public static final String SEARCHTAGS = "searchTags";
	public static final String SHAREDTO = "sharedTo";
	public static final String SHARETYPE = "shareType";
	public static final String TIMESPENT = "timeSpent";
	public static final String TIMESTAMP = "timeStamp";

	public String clientId;
	public String contentType;
	public String documentId;
	public String eventType;
	public String info1;
	public String info2;
	public String info3;
	public String info4;
	public String info5;
	public String locationId;
	public String object1;
	public String object2;
	public String searchTags;
	public String sharedTo;
	public String shareType;
	public String timeSpent;
	public String timeStamp;

	/**
	 * All seventeen parameters are Strings, even timeSpent and timeStamp, so the compiler cannot
	 * catch two arguments passed in swapped positions; the order here matches the field
	 * declarations.
	 */
	public EventEntity(String clientId, String contentType, String documentId,
			String eventType, String info1, String info2, String info3,
			String info4, String info5, String locationId, String object1,
			String object2, String searchTags, String sharedTo,
			String shareType, String timeSpent, String timeStamp) {
		this.clientId = clientId;
		this.contentType = contentType;
		this.documentId = documentId;
		this.eventType = eventType;
		this.info1 = info1;
		this.info2 = info2;
		this.info3 = info3;
		this.info4 = info4;
		this.info5 = info5;
		this.locationId = locationId;
		this.object1 = object1;
		this.object2 = object2;
		this.searchTags = searchTags;
		this.sharedTo = sharedTo;
		this.shareType = shareType;
		this.timeSpent = timeSpent;
		this.timeStamp = timeStamp;

	}

}
