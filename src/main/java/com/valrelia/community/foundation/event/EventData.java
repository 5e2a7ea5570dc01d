package com.valrelia.community.foundation.event;

/**
 * A general holder for event data. This is the minimal data that can be passed
 * back with an IEventListener. If inherited, additional data can be held in
 * sub-classes
 * 
 */
public class EventData {
	public Object data;
}
