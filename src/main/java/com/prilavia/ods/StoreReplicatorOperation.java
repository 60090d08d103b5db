/*
 * Defines a fixed set of twenty-two operation constants; their declaration order, from Open to
 * Close, sets each constant's ordinal and the order values() returns.
 */
package com.prilavia.ods;

public enum StoreReplicatorOperation
{
	Open,
	HandleEntityAdd,
	HandleEntityRemove,
	ProcessMemberFound,
	ProcessMemberConnectRequest,
	ProcessMemberConnectReply,
	StartMemberHandshake,
	ProcessMemberHandshakePrimaryHello,
	ProcessMemberHandshakeBackupHello,
	StartMemberInit,
	SendMemberInitEntry,
	CompleteMemberInit,
	ProcessMemberTableOpenWaitCompletion,
	CommitStart,
	CommitEntryPut,
	CommitEntryUpdate,
	CommitEntryRemove,
	CommitEntrySend,
	CommitEnd,
	ProcessMemberLost,
	Fail,
	Close,
}
