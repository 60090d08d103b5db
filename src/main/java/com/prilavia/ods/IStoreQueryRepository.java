package com.prilavia.ods;

import com.eaio.uuid.UUID;
import com.prilavia.query.QueryRepository;

/**
 * A store's objects as a query repository.
 */
public interface IStoreQueryRepository extends QueryRepository<UUID, IStoreObject> {
}
