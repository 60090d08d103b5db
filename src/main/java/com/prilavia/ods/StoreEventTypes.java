package com.prilavia.ods;

import com.prilavia.event.EventTypes;

/**
 * The classification of event types produced by instances of ODS on stores. 
 * @see StoreEvent
 */
public final class StoreEventTypes extends EventTypes {
	/** A store binding operation failed. */
	public static final short BINDING_FAILED = 301;

	/** The role of a store binding changed. */
	public static final short BINDING_ROLE_CHANGED = 302;

	/** A transaction commit has completed. */
	public static final short COMMIT_COMPLETION = 303;

	/** A member of the store went up. */
	public static final short MEMBER_UP = 304;

	/** A member of the store completed initializing. */
	public static final short MEMBER_INIT_COMPLETE = 305;

	/** A member of the store went down. */
	public static final short MEMBER_DOWN = 306;

	/** An object was added to the store. */
	public static final short OBJECT_ADDED = 307;

	/** An object was removed. */
	public static final short OBJECT_REMOVED = 308;

	/** An object was received. */
	public static final short OBJECT_RECEIVED = 309;

	/** An object was updated. */
	public static final short OBJECT_UPDATED = 310;

	/** The transaction log associated with the store was repaired. */
	public static final short TRANSACTION_LOG_REPAIRED = 311;

	/* A member of the store was found. */
	public static final short MEMBER_FOUND = 312;
	
	/* A member of the store is ready for initialization. */
	public static final short MEMBER_INIT_READY = 314;
	
	/* A member of the store was lost. */
	public static final short MEMBER_LOST = 313;

	/* A member connect request. */
	public static final short MEMBER_CONNECT_REQUEST = 315;

	/* A backup hello in the member handshake. */
	public static final short MEMBER_HANDSHAKE_BACKUP_HELLO = 317;

	/* The member handshake is ready to start. */
	public static final short MEMBER_HANDSHAKE_START_READY = 316;

	/* A reply to a member connect request. */
	public static final short MEMBER_CONNECT_REPLY = 318;

	/* The wait for the member table to open has completed. */
	public static final short MEMBER_TABLE_OPEN_WAIT_COMPLETION = 319;

	/* A primary hello in the member handshake. */
	public static final short MEMBER_HANDSHAKE_PRIMARY_HELLO = 320;

	/** 
	 * Log compaction has started.
	 * <p>
	 * Takes in a {@link StoreEvent}.
	 */
	public final static short LOG_COMPACTION_STARTED = 321;
	
	
	/** 
	 * Log compaction has successfully completed.
	 * <p>
	 * Takes in a {@link StoreEvent}.
	 */
	public final static short LOG_COMPACTION_COMPLETED = 322;
	
	/** 
	 * Log compaction has failed.
	 * <p>
	 * Takes in a {@link StoreEvent}.
	 */
	public final static short LOG_COMPACTION_ERROR = 323;
}
