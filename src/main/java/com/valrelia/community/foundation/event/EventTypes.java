/*
 * Event name constants for EventDispatcher. Each value is the same text as its field name, and the
 * dispatcher matches names as exact map keys, so the code that subscribes and the code that fires
 * must use the same string, with the same spelling and case.
 */
package com.valrelia.community.foundation.event;

/**
 * 
 * Contains pre-defined event type string constants
 * 
 */
public class EventTypes {
	
	/**
	 * No two constants share a value, so each one selects its own set of handlers in the
	 * dispatcher.
	 */
	public static final String SYSTEM_CONFIGURED = "SYSTEM_CONFIGURED";
	public static final String CONNECTIVITY_CHANGED = "CONNECTIVITY_CHANGED";
	public static final String GETDOCUMENT = "GETDOCUMENT";
	public static final String GETCLIENTS = "GETCLIENTS";
	public static final String GETCONTENTS = "GETCONTENTS";
	public static final String GETEDITIONS = "GETEDITIONS";
	public static final String GETCATEGORIES = "GETCATEGORIES";
	public static final String EVENTTRACKER = "EVENTTRACKER";
	public static final String AUTHENTICATE = "AUTHENTICATE";
	public static final String LOGOUT = "LOGOUT";
	public static final String FORGOTPWD = "FORGOTPWD";
	public static final String EDIT_GRIDFRAME = "EDIT_GRIDFRAME";
	/**
	 * The start and complete keys are separate, so a listener subscribed to one is not called for
	 * the other.
	 */
	public static final String BACKGROUND_CONTENT_START = "BACKGROUND_CONTENT_START";
	public static final String BACKGROUND_CONTENT_COMPLETE = "BACKGROUND_CONTENT_COMPLETE";
	/**
	 * A listener must subscribe to this key itself; subscribing to the other background keys does
	 * not reach it.
	 */
	public static final String BACKGROUND_QUEUE_EMPTY = "BACKGROUND_QUEUE_EMPTY";
	public static final String USERINFO_CHANGE = "USERINFO_CHANGE";
	public static final String SERVER_NOTIFICATION = "SERVER_NOTIFICATION";
	/**
	 * These two keys share a prefix but are still distinct, because the dispatcher matches the
	 * whole string and not a prefix.
	 */
	public static final String BACKGROUND_IN_PROGRESS_STATUS = "BACKGROUND_IN_PROGRESS_STATUS";
	public static final String BACKGROUND_PAGE_IN_PROGRESS_STATUS = "BACKGROUND_PAGE_IN_PROGRESS_STATUS"; 
	public static final String FAVOURITE = "FAVOURITE";
	public static final String SIGNUP = "SIGNUP";
	public static final String CLOSEBUTTON_CLICK = "CLOSEBUTTON_CLICK";
	public static final String DRAFTREQUEST = "DRAFTREQUEST";
	public static final String READEREXISTS = "READEREXISTS";
	public static final String GET_CONTENT_FOR_CLIENT = "GET_CONTENT_FOR_CLIENT";
	public static final String REFRESH_FRAGMENT = "REFRESH_FRAGMENT";
	public static final String REFRESH_DOCUMENT = "REFRESH_DOCUMENT";
	public static final String GET_REVIEWS = "GET_REVIEWS";
	public static final String WRITE_REVIEW = "WRITE_REVIEW";
	public static final String SHARE = "SHARE";
	public static final String DELETE_CONTENT = "DELETE_CONTENT";
	public static final String DELETE_TENANT = "DELETE_TENANT";
	public static final String SCANNERCODE = "SCANNERCODE";
	public static final String SEARCH = "SEARCH";
}
