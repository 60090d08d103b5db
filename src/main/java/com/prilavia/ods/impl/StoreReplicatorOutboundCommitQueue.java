package com.prilavia.ods.impl;

import com.prilavia.ods.IStoreMember;
import com.prilavia.ods.OdsObject;
import com.prilavia.util.UtlLinkedLongMap;
import com.prilavia.util.UtlList;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Outbound IStore Replicator Commit Queue.
 */
final class StoreReplicatorOutboundCommitQueue extends OdsObject {

	// map contaning commit sno to completion mapping.
	private final UtlLinkedLongMap<StoreCommitCompletionStatus> completionsMap =
			new UtlLinkedLongMap<StoreCommitCompletionStatus>();
	/**
	 * This list holds the same statuses as completionsMap in insertion order, so iteration follows
	 * put order. Every status in the map must also be linked into this list.
	 */
	private final UtlList completionsList = UtlList.create();

	// guard for map access.
	private final AtomicBoolean guard = new AtomicBoolean(false);

	// next commit sequence number
	private long nextCommitSno;

	// last removed commit sequence number
	private long lastRemovedCommitSno;

	/**
	 * Constructor
	 */
	StoreReplicatorOutboundCommitQueue() {
		// Sequence numbers start at 1.
		super(null);
		setNextCommitSno(1);
	}

	/**
	 * Acquires the read lock.
	 */
	final void acquireReadLock() {
		while (!guard.compareAndSet(false, true));
	}

	/**
	 * Releases the read lock
	 */
	final void releaseReadLock() {
		// The read and write locks share one spin flag, so they are exclusive: readers also shut
		// out other readers. Neither lock is reentrant, and acquiring either one while already
		// holding a lock will spin forever.
		guard.set(false);
	}

	/**
	 * Acquires a write lock.
	 */
	final void acquireWriteLock() {
		while (!guard.compareAndSet(false, true));
	}

	/**
	 * Releases the write lock.
	 */
	final void releaseWriteLock() {
		guard.set(false);
	}

	/**
	 * Sets the next commit SNO
	 * 
	 * @param sno
	 *            The next commit SNO.
	 */
	final void setNextCommitSno(long sno) {
		acquireWriteLock();
		try {
			nextCommitSno = sno;
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * @return The next commit SNO
	 */
	final long getNextCommitSno() {
		acquireReadLock();
		try {
			return nextCommitSno;
		} finally {
			releaseReadLock();
		}
	}

	/**
	 * @return The last removed SNO.
	 */
	final long getLastRemovedCommitSno() {
		acquireReadLock();
		try {
			return lastRemovedCommitSno;
		} finally {
			releaseReadLock();
		}
	}

	/**
	 * Puts a commit into the queue and returns assigned commit sequence number.
	 * 
	 * @param status
	 *            The completion status
	 * 
	 * @return The assigned sequence number
	 */
	final long put(StoreCommitCompletionStatus status) {
		acquireWriteLock();
		try {
			// A sequence number is used up even when status is null; in that case nothing is
			// queued, but the number is still returned.
			long currentCommitSno = nextCommitSno++;
			if (status != null) {
				completionsMap.put(currentCommitSno, status.setCommitSequenceNumber(currentCommitSno));
				completionsList.append(status);
			}
			return currentCommitSno;
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Puts a commit with the given commit sequence number into the queue.
	 * 
	 * @param commitSno
	 *            The commit sequence number.
	 * @param status
	 *            The completion status
	 */
	final void put(long commitSno, StoreCommitCompletionStatus status) {
		acquireWriteLock();
		try {
			if (status != null) {
				// If a status is already present for this commitSno, the map entry is replaced,
				// but the old status stays linked in the list.
				completionsMap.put(commitSno, status.setCommitSequenceNumber(commitSno));
				completionsList.append(status);
			}
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Gets a completion status.
	 * 
	 * @param sno
	 *            The sequence number of the commit.
	 * 
	 * @return The associated completion status or null if not found.
	 */
	final StoreCommitCompletionStatus get(long sno) {
		acquireReadLock();
		try {
			return completionsMap.get(sno);
		} finally {
			releaseReadLock();
		}
	}

	/**
	 * Removes an outbound commit.
	 * <p>
	 * To be invoked under write lock only
	 * 
	 * @param sno
	 *            The commit sequence number
	 */
	final void removeUnprotected(long sno) {
		// do removal.
		StoreCommitCompletionStatus status = completionsMap.get(sno);
		// When sno is not present, nothing is removed, but lastRemovedCommitSno is still advanced
		// to sno.
		if (status != null) {
			completionsMap.remove(sno);
			if (status.isLinked()) {
				status.unlink();
			} else {
				// If a status is in the map but not linked into the list, the map and list have
				// diverged, so this throws rather than continue.
				throw new InternalError("completion status object in completions map but not in list!");
			}
		}

		// update our last removed commit seq no
		lastRemovedCommitSno = sno;
	}

	/**
	 * Removes an outbound commit.
	 * 
	 * @param sno
	 *            The commit sequence number
	 */
	final void remove(long sno) {
		acquireWriteLock();
		try {
			removeUnprotected(sno);
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * @return The current size of the commit queue.
	 */
	final int size() {
		acquireReadLock();
		try {
			return completionsMap.size();
		} finally {
			releaseReadLock();
		}
	}

	/**
	 * Sets status of the member and removes completed commits.
	 * 
	 * @param member
	 *            The member
	 * @param exception
	 *            Optional exception
	 * 
	 * @return The set of newly completed commit statuses.
	 * 
	 */
	final Set<StoreCommitCompletionStatus> setStatusAndRemoveCompleted(
			IStoreMember member, Exception exception) {
		acquireWriteLock();
		try {
			// set member status
			LinkedHashSet<StoreCommitCompletionStatus> completedStatuses =
					new LinkedHashSet<StoreCommitCompletionStatus>();
			// Only statuses that include this member are updated. Commits that become complete are
			// gathered first and removed after the loop, so the list is not unlinked while it is
			// being walked.
			for (StoreCommitCompletionStatus status = (StoreCommitCompletionStatus)completionsList
					.first(); status != null; status = (StoreCommitCompletionStatus)status.next()) {
				if (status.isMemberAdded(member)) {
					// set the status and get result
					status.setReplicationStatus(member, exception);

					// remove from outbound queue if complete
					if (status.isComplete()) {
						completedStatuses.add(status);
					}
				}
			}

			// remove all that are complete
			Iterator<StoreCommitCompletionStatus> iter = completedStatuses.iterator();
			while (iter.hasNext()) {
				// Removals follow list order, so lastRemovedCommitSno ends up as the sno of the
				// last completed status in that order, which may not be the highest sno.
				removeUnprotected(iter.next().getCommitSequenceNumber());
			}

			return completedStatuses;
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Completes and clears all statuses.
	 * 
	 * @param exception
	 *            Completion exception.
	 * 
	 * @return The set of all commit statuses that were in the queue.
	 */
	final Set<StoreCommitCompletionStatus> completeAndClear(Exception exception) {
		acquireWriteLock();
		try {
			// create result set and clear
			LinkedHashSet<StoreCommitCompletionStatus> completedStatuses =
					new LinkedHashSet<StoreCommitCompletionStatus>();
			for (StoreCommitCompletionStatus status = (StoreCommitCompletionStatus)completionsList
					.first(); status != null; status = (StoreCommitCompletionStatus)status.next()) {
				// Each status is completed with the same exception. lastRemovedCommitSno and
				// nextCommitSno are left unchanged.
				completedStatuses.add(status.complete(exception));
			}
			completionsMap.clear();
			completionsList.clear();

			return completedStatuses;
		} finally {
			releaseWriteLock();
		}
	}
}
