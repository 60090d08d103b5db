package com.prilavia.ods.impl;

import com.eaio.uuid.UUID;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreBindingStats;
import com.prilavia.ods.IStoreCommitCompletionEvent;
import com.prilavia.ods.IStoreEventHandler;
import com.prilavia.ods.IStoreField;
import com.prilavia.ods.IStoreIndex;
import com.prilavia.ods.IStoreMember;
import com.prilavia.ods.IStoreMemberControlEvent;
import com.prilavia.ods.IStoreNonUniqueIndex;
import com.prilavia.ods.IStoreObject;
import com.prilavia.ods.IStorePersister;
import com.prilavia.ods.IStoreQueryEngine;
import com.prilavia.ods.IStoreQueryRepository;
import com.prilavia.ods.IStoreReplicatorNotificationHandler;
import com.prilavia.ods.IStoreSender;
import com.prilavia.ods.IStoreTransactionLog;
import com.prilavia.ods.IStoreUniqueIndex;
import com.prilavia.ods.OdsException;
import com.prilavia.ods.StoreDescriptor;
import com.prilavia.query.IQueryAPICallerContext;

import java.util.Map;

/**
 * The core store binding that the StoreBinding facade wraps.
 */
public final class StoreBindingImpl implements IStoreBinding {
    private final String name;
    private final StoreDescriptor descriptor;
    private final IStoreEventHandler eventHandler;

    public StoreBindingImpl(String name, StoreDescriptor descriptor, IStoreEventHandler eventHandler,
            IStoreReplicatorNotificationHandler notificationHandler, int flags) {
        this.name = name;
        this.descriptor = descriptor;
        this.eventHandler = eventHandler;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final StoreDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final IStoreEventHandler getEventHandler() {
        return eventHandler;
    }

    @Override
    public final void open() throws OdsException {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final void open(Map<StartupExpectation, Enum<?>> expectations) throws OdsException {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final IStoreMember getMember() {
        throw new UnsupportedOperationException("7. Replication between store members");
    }

    @Override
    public final State getState() {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final IStoreBindingStats getStats() {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final Role getRole() {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final IStoreBinding.InterClusterReplicationRole getInterClusterReplicationRole() {
        throw new UnsupportedOperationException("8. Inter-cluster replication");
    }

    @Override
    public final int getMemberCount() {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final boolean isPersistenceQuorumMet() {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final IStorePersister getPersister() {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final IStoreSender getICRSender() {
        throw new UnsupportedOperationException("8. Inter-cluster replication");
    }

    @Override
    public final IStoreTransactionLog getTransactionLog() {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final IStoreQueryEngine getQueryEngine() {
        throw new UnsupportedOperationException("9. Queries and indexes");
    }

    @Override
    public final IStoreQueryRepository asQueryRepository() {
        throw new UnsupportedOperationException("9. Queries and indexes");
    }

    @Override
    public final IStoreCommitCompletionEvent createCommitCompletionEvent() {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final int sizeUnprotected() {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final int size() {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final void processMemberControlEvent(IStoreMemberControlEvent controlEvent) {
        throw new UnsupportedOperationException("7. Replication between store members");
    }

    @Override
    public final <T> void recordFieldUpdate(IStoreObject object, IStoreField<T> fieldId, T oldValue, T newValue) {
        throw new UnsupportedOperationException("9. Queries and indexes");
    }

    @Override
    public final IStoreBinding put(IStoreObject object) {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final IStoreBinding send(IStoreObject object) {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final IStoreObject get(UUID id) {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final IStoreBinding remove(IStoreObject object) {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final IStoreCommitCompletionEvent commit(long transactionId, long stableTransactionId, IStoreObject[] messages, int count, IStoreCommitCompletionEvent drinkCompletion, int properties) throws OdsException {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final IStoreCommitCompletionEvent commit(long transactionId, long stableTransactionId, IStoreCommitCompletionEvent drinkCompletion, int properties) throws OdsException {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final IStoreCommitCompletionEvent commit(IStoreCommitCompletionEvent completion) throws OdsException {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final int createSavepoint() {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final int getLastSavepoint() {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final IStoreBinding rollback() {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final IStoreBinding rollback(int savepoint) {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final void fail(Exception e) {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final void close(int flags) {
        throw new UnsupportedOperationException("5. Store bindings: in memory and persisted");
    }

    @Override
    public final void setQueryAPICallerContext(IQueryAPICallerContext queryAPICallerContext) {
        throw new UnsupportedOperationException("9. Queries and indexes");
    }

    @Override
    public final <K, T extends IStoreObject> IStoreUniqueIndex<K, T> createUniqueIndex(String fieldPath, String name) {
        throw new UnsupportedOperationException("9. Queries and indexes");
    }

    @Override
    public final <K, T extends IStoreObject> IStoreNonUniqueIndex<K, T> createNonUniqueIndex( String fieldPath, String name) {
        throw new UnsupportedOperationException("9. Queries and indexes");
    }

    @Override
    public final boolean dropIndexByName(String name) {
        throw new UnsupportedOperationException("9. Queries and indexes");
    }

    @Override
    public final boolean dropIndex(String fieldPath) {
        throw new UnsupportedOperationException("9. Queries and indexes");
    }

    @Override
    public final boolean dropIndex(IStoreIndex<?, ?> index) {
        throw new UnsupportedOperationException("9. Queries and indexes");
    }

    @Override
    public final <K, T extends IStoreObject> IStoreUniqueIndex<K, T> getUniqueIndex( String fieldPath) {
        throw new UnsupportedOperationException("9. Queries and indexes");
    }

    @Override
    public final <K, T extends IStoreObject> IStoreNonUniqueIndex<K, T> getNonUniqueIndex( String fieldPath) {
        throw new UnsupportedOperationException("9. Queries and indexes");
    }
}
