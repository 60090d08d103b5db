/*
 * Event that reports a store member's connect request, carrying the source binding, the member,
 * its name and its role. The four-argument create gets an instance from EventFactory by event type
 * and fills it through init. create(Properties) returns a bare instance with no fields set.
 */
package com.prilavia.ods.impl;

import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreMember;
import com.prilavia.ods.IStoreMemberConnectRequestEvent;
import com.prilavia.ods.StoreEventTypes;

import java.util.Properties;

public final class StoreMemberConnectRequestEvent extends StoreEvent implements IStoreMemberConnectRequestEvent {

	private IStoreMember member;
	private String memberName;
	private IStoreBinding.Role memberRole;
	
    private StoreMemberConnectRequestEvent() {
    	super(StoreEventTypes.MEMBER_CONNECT_REQUEST);
    }

	final static public Event create(Properties eventConfig) {
		return new StoreMemberConnectRequestEvent();
	}

    static public final StoreMemberConnectRequestEvent create(IStoreBinding source, IStoreMember member, String memberName, IStoreBinding.Role memberRole) {
    	// The cast requires the factory to return this class for MEMBER_CONNECT_REQUEST; any other
    	// type throws ClassCastException.
    	return ((StoreMemberConnectRequestEvent)(EventFactory.getInstance().createEvent(StoreEventTypes.MEMBER_CONNECT_REQUEST)))
    			.init(source, member, memberName, memberRole);
    }

	/**
	 * Sets the source through the superclass before the member fields, and returns this so create
	 * can return the filled event directly.
	 */
	private final StoreMemberConnectRequestEvent init(IStoreBinding source, IStoreMember member, String memberName, IStoreBinding.Role memberRole) {
		super.init(source);
		this.member = member;
		this.memberName = memberName;
		this.memberRole = memberRole;
		return this;
	}

	@Override
	public final IStoreMember getMember() {
		return member;
	}

	@Override
	public final String getMemberName() {
		return memberName;
	}

	@Override
	public final IStoreBinding.Role getMemberRole() {
		return memberRole;
	}
}
