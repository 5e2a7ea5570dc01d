/*
 * Links a receiver and a target object to an event name and serves as a map key in
 * EventDispatcher. equals compares target and receiver by identity and the name by value.
 */
package com.valrelia.community.foundation.event;

public class EventSubscription {
	private IEventListener receiver;
	private String eventName;
	private Object target;

	public EventSubscription(String eventName, Object target,
			IEventListener receiver) {
		this.receiver = receiver;
		this.eventName = eventName;
		this.target = target;
	}

	public IEventListener getReceiver() {
		return this.receiver;
	}

	public String getEventName() {
		return this.eventName;
	}

	public Object getTarget() {
		return this.target;
	}

	@Override
	public int hashCode() {
		// Adds the target and receiver hash codes, appends the event name as text and hashes the
		// resulting string; a null target or receiver throws NullPointerException here.
		return (this.target.hashCode() + this.receiver.hashCode() + this.eventName)
				.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof EventSubscription))
			return false;
		EventSubscription other = (EventSubscription) o;
		return this.target == other.target && this.receiver == other.receiver
				&& this.eventName.equals(other.eventName);
	}
}
