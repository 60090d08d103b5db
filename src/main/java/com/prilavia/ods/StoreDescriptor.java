package com.prilavia.ods;

import com.prilavia.config.Config;
import com.prilavia.config.EConfigException;
import com.prilavia.config.IConfigComplexEntity;
import com.prilavia.config.IConfigComplexEntityContainer;
import com.prilavia.config.IConfigRepository;
import com.prilavia.stats.Stats;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlAddressDescriptor;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * StoreDescriptor represents the configuration of a store. It is used to define the replication, persistence and inter-cluster replication
 * settings of the store, as well as its checkpointing and queryable settings.
 */
public final class StoreDescriptor extends OdsObject {
	/**
	 * Property key for the discovery descriptor, used by both save and load.
	 */
	public final static String PROPNAME_DISCOVERY_DESCRIPTOR = "DiscoveryDescriptor";

	private final String name;
	private Properties providerConfig;
	private String replicatorName;
	private String persisterName;
	private int persistenceQuorum;
	private int maxPersistSyncBacklog;
	private String icrName;
	private int icrQuorum;
	private int maxIcrSyncBacklog;
	private IStoreCheckpointingController.Type checkpointingType;
	private int checkpointThreshold;
	private long checkpointMaxInterval;
	private boolean queryable;
	private boolean detachedMemberInitialization;
	private String detachedMemberInitializerCpuAffinityMask;
	private String discoveryDescriptor;
	private boolean recordLegLatencies;

	/**
	 * Separates never set from an explicit false, so getRecordLegLatencies knows when to consult
	 * the global configuration.
	 */
	private boolean recordLegLatenciesExplicitlySet;

	/**
	 * Creates a new StoreDescriptor instance.
	 * 
	 * @param name The name of the store.
	 */
	private StoreDescriptor(final String name) {
		// private constructor
		super(null);

		// init
		this.name = name;
		this.replicatorName = null;
		this.persisterName = null;
		// These defaults match the ones load uses when a property is absent: quorums of 2,
		// backlogs of 0 and a threshold of 10000000.
		this.persistenceQuorum = 2;
		this.maxPersistSyncBacklog = 0;
		this.icrName = null;
		this.icrQuorum = 2;
		this.maxIcrSyncBacklog = 0;
		this.checkpointingType = null;
		this.checkpointThreshold = 10000000;
		this.checkpointMaxInterval = 0L;
		this.queryable = false;
		this.detachedMemberInitialization = false;
		this.detachedMemberInitializerCpuAffinityMask = "0";
		this.discoveryDescriptor = null;
		this.recordLegLatencies = false;
		this.providerConfig = new Properties();
	}

	/**
	 * Returns the name of the store.
	 * 
	 * @return The name of the store.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Sets the name of the replicator configuration to use for this store.
	 * 
	 * @param replicatorName The name of the replicator configuration to use for this store.
	 * 
	 * @return The {@link StoreDescriptor} instance.
	 */
	public final StoreDescriptor setReplicator(final String replicatorName) {
		this.replicatorName = replicatorName;
		return this;
	}

	/**
	 * Returns the name of the replicator configuration to use for this store.
	 * 
	 * @return the name of the replicator configuration to use for this store.
	 */
	public final String getReplicator() {
		return replicatorName;
	}

	/**
	 * Sets the name of the persister configuration to use for this store.
	 * 
	 * @param persisterName The name of the persister for the store.
	 * @return The {@link StoreDescriptor} instance.
	 */
	public final StoreDescriptor setPersister(final String persisterName) {
		this.persisterName = persisterName;
		return this;
	}

	/**
	 * Returns the persister name for the store, based on the persister set through a previous call to {@link #setPersister(String)}.
	 * 
	 * @return The persister name.
	 */
	public final String getPersister() {
		return persisterName;
	}

	/**
	 * Sets the number of replication group members that need to have committed a completed store transaction into its persistence store in order for it to
	 * be considered committed.
	 * 
	 * @param quorum The size of the persistence quorum for store transactions against this store. Must be at least 1.
	 * 
	 * @return The {@link StoreDescriptor} instance.
	 */
	public final StoreDescriptor setPersistenceQuorum(final int quorum) {
		// Zero and negative values are rejected; no upper bound is checked.
		if (quorum <= 0)
			throw new IllegalArgumentException("quorum must be >= 1");
		this.persistenceQuorum = quorum;
		return this;
	}

	/**
	 * Returns the number of replication group members that need to have committed a completed store transaction into its persistence store in order for it 
	 * to be considered committed.
	 * 
	 * @return The size of the persistence quorum for store transactions against this store.
	 */
	public final int getPersistenceQuorum() {
		return persistenceQuorum;
	}

	/**
	 * Sets the maximum number of uncommitted store transactions to the persistence store that may get queued up before the back-pressure mechanism of the 
	 * persistence store binding is invoked to limit the replication group from commititng more transactions.
	 * 
	 * @param backlog The maximum number of uncommitted store transactions queued for the persistence store before additional store transactions against the
	 * 	logical store are delayed.
	 * 
	 * @return The {@link StoreDescriptor} instance.
	 */
	public final StoreDescriptor setMaxPersistSyncBacklog(final int backlog) {
		// No range is checked; any int, including zero or negative, is stored as given.
		maxPersistSyncBacklog = backlog;
		return this;
	}

	/**
	 * Returns the maximum number of uncommitted store transactions to the persistence store that may get queued up before the back-pressure mechanism of the 
	 * persistence store binding is invoked to limit the replication group from commititng more transactions.
	 * 
	 * @return The maximum number of uncommitted store transactions queued for the persistence store before additional store transactions against the
	 * 	logical store are delayed.
	 */
	public final int getMaxPersistSyncBacklog() {
		return maxPersistSyncBacklog;
	}

	/**
	 * Sets the inter-cluster replication configuration to use when replicating the store.
	 * 
	 * @param icrName The inter-cluster replication configuration to use when replicating the store.
	 * 
	 * @return The {@link StoreDescriptor} instance.
	 */
	public final StoreDescriptor setInterClusterReplicator(String icrName) {
		this.icrName = icrName;
		return this;
	}

	/**
	 * Returns the inter-cluster replication configuration to use when replicating the store.
	 * 
	 * @return The inter-cluster replication configuration to use when replicating the store.
	 */
	public final String getInterClusterReplicator() {
		return icrName;
	}

	/**
	 * Sets the size of the quorum when replicating the store to another cluster.
	 * 
	 * @param quorum The size of the quorum when replicating the store to another cluster. Must be at least 1.
	 * 
	 * @return The {@link StoreDescriptor} instance.
	 */
	public final StoreDescriptor setInterClusterReplicationQuorum(final int quorum) {
		if (quorum <= 0)
			throw new IllegalArgumentException("quorum must be >= 1");
		this.icrQuorum = quorum;
		return this;
	}

	/**
	 * Returns the size of the quorum when replicating the store to another cluster.
	 * 
	 * @return The size of the quorum when replicating the store to another cluster.
	 */
	public final int getInterClusterReplicationQuorum() {
		return icrQuorum;
	}

	/**
	 * Sets the size of the quorum for inter-cluster replication of the store. Same as {@link #setInterClusterReplicationQuorum(int)}.
	 * 
	 * @param quorum The size of the quorum when replicating the store to another cluster.
	 * 
	 * @return The {@link StoreDescriptor} instance.
	 */
	public final StoreDescriptor setIcrQuorum(final int quorum) {
		// This alias shares the validation of setInterClusterReplicationQuorum, so a quorum below
		// 1 throws here too.
		return setInterClusterReplicationQuorum(quorum);
	}

	/**
	 * Returns the size of the quorum for inter-cluster replication of the store. Same as {@link #getInterClusterReplicationQuorum()}.
	 * 
	 * @return The size of the quorum for inter-cluster replication of the store.
	 */
	public final int getIcrQuorum() {
		return getInterClusterReplicationQuorum();
	}

	/**
	 * Sets the maximum number of uncommitted store transactions for inter-cluster replication that may get queued up before back-pressure is applied.
	 * 
	 * @param backlog The maximum number of uncommitted store transactions queued for inter-cluster replication before additional store transactions
	 * against the logical store are delayed.
	 * 
	 * @return The {@link StoreDescriptor} instance.
	 */
	public final StoreDescriptor setMaxInterClusterReplicationSyncBacklog(final int backlog) {
		maxIcrSyncBacklog = backlog;
		return this;
	}

	/**
	 * Returns the maximum number of uncommitted store transactions for inter-cluster replication that may get queued up before back-pressure is applied.
	 * 
	 * @return The maximum number of uncommitted store transactions queued for inter-cluster replication before additional store transactions against 
	 * the logical store are delayed.
	 */
	public final int getMaxInterClusterReplicationSyncBacklog() {
		return maxIcrSyncBacklog;
	}

	/**
	 * Same as {@link #setMaxInterClusterReplicationSyncBacklog(int)}.
	 * 
	 * @param backlog The maximum number of uncommitted store transactions queued for inter-cluster replication before additional store transactions
	 * against the logical store are delayed.
	 * 
	 * @return The {@link StoreDescriptor} instance.
	 */
	public final StoreDescriptor setMaxIcrSyncBacklog(final int backlog) {
		return setMaxInterClusterReplicationSyncBacklog(backlog);
	}

	/**
	 * Same as {@link #getMaxInterClusterReplicationSyncBacklog()}.
	 * 
	 * @return The maximum number of uncommitted store transactions queued for inter-cluster replication before additional store transactions against
	 * the logical store are delayed.
	 */
	public final int getMaxIcrSyncBacklog() {
		return getMaxInterClusterReplicationSyncBacklog();
	}

	/**
	 * Sets the type of the checkpointing controller that should be used by instances of the store.
	 * 
	 * @param val
	 *            The checkpointing controller type that should be used by instances of the store.
	 */
	public final void setCheckpointingType(IStoreCheckpointingController.Type val) {
		// Null is allowed. Save then omits CheckpointingType, and a later load without that key
		// leaves the type unchanged.
		this.checkpointingType = val;
	}

	/**
	 * Returns the type of the checkpointing controller that should be used by instances of the store.
	 * 
	 * @return The checkpointing controller type that should be used by instances of the store.
	 */
	public final IStoreCheckpointingController.Type getCheckpointingType() {
		return checkpointingType;
	}

	/**
	 * Returns the checkpoint threshold.
	 * 
	 * @return the checkpoint threshold.
	 */
	public int getCheckpointThreshold() {
		return checkpointThreshold;
	}

	/**
	 * Sets the checkpoint threshold.
	 * 
	 * @param checkpointThreshold the checkpoint threshold.
	 */
	public void setCheckpointThreshold(int checkpointThreshold) {
		// Stored without any range check.
		this.checkpointThreshold = checkpointThreshold;
	}

	/**
	 * Returns the maximum interval between checkpoints.
	 * 
	 * @return The maximum interval between checkpoints.
	 */
	public long getCheckpointMaxInterval() {
		return checkpointMaxInterval;
	}

	/**
	 * Sets the maximum interval between checkpoints.
	 * 
	 * @param checkpointMaxInterval the maximum interval between
	 *            checkpoints.
	 */
	public void setCheckpointMaxInterval(long checkpointMaxInterval) {
		this.checkpointMaxInterval = checkpointMaxInterval;
	}

	/**
	 * Returns true if the store is queryable, false otherwise.
	 * 
	 * @return true if the store is queryable, false otherwise.
	 */
	public boolean isQueryable() {
		return this.queryable;
	}

	/**
	 * Sets the flag indicating whether a store is queryable or not.
	 * 
	 * @param queryable the flag indicating whether a store is queryable or not.
	 */
	public void setQueryable(boolean queryable) {
		this.queryable = queryable;
	}

	/**
	 * Returns the discovery descriptor to use when discovering members of the store.
	 * 
	 * @return the discovery descriptor.
	 */
	@Deprecated
	public String getDiscoveryDescriptor() {
		return discoveryDescriptor;
	}
	
	/**
	 * Sets the discovery descriptor to use when discovering members of the store.
	 * 
	 * @param discoveryDescriptor the discovery descriptor.
	 */
	@Deprecated
	public void setDiscoveryDescriptor(String discoveryDescriptor) {
		this.discoveryDescriptor = discoveryDescriptor;
	}

	/**
	 * Sets the flag indicating whether members are initialized in a detached manner.
	 * <p>
	 * This feature is disabled by default.
	 * 
	 * @param val The flag indicating whether members are initialized in a detached manner.
	 */
	public void setDetachedMemberInitialization(boolean val) {
		this.detachedMemberInitialization = val;
	}

	/**
	 * Gets the flag indicating whether members are initialized in a detached manner.
	 * <p>
	 * This feature is disabled by default.
	 *  
	 * @return The flag indicating whether members are initialized in a detached manner.
	 */
	public boolean isDetachedMemberInitialization() {
		return this.detachedMemberInitialization;
	}

	/**
	 * Sets the cpu affinity mask to use for detached member initialization.
	 * 
	 * @param mask The cpu affinity mask to use for detached member initialization.
	 */
	public void setDetachedMemberInitializerCpuAffinityMask(String mask) {
		// Null is refused because save writes this value straight into Properties, which cannot
		// hold a null value.
		if (mask == null)throw new IllegalArgumentException("mask cannot be null");
		this.detachedMemberInitializerCpuAffinityMask = mask;
	}

	/**
	 * Gets the cpu affinity mask to use for detached member initialization.
	 * 
	 * @return The cpu affinity mask to use for detached member initialization.
	 */
	public String getDetachedMemberInitializerCpuAffinityMask() {
		return this.detachedMemberInitializerCpuAffinityMask;
	}

	/**
	 * Sets whether leg latencies are to be recorded for the leg associated with the store, overriding any global configurations.
	 * 
	 * @param val true if leg latencies are to be recorded for the leg associated with the store, overriding any global configurations.
	 */
	public final void setRecordLegLatencies(boolean val) {
		recordLegLatencies = val;
		recordLegLatenciesExplicitlySet = true;
	}

	/**
	 * Gets whether leg latencies are to be recorded for the leg associated with the store. If not explicitly set, the value
	 * is taken from the global configuration.
	 * 
	 * @return true if leg latencies are to be recorded for the leg associated with the store.
	 */
	public final boolean getRecordLegLatencies() {
		if (!recordLegLatenciesExplicitlySet) {
			// The default is resolved on each read without marking the value as set, so later
			// changes to the global settings are seen and save() leaves RecordLegLatencies out.
			// The store-specific key wins over the older ods key, which in turn wins over the
			// latency manager default.
			return Config.getValue("nv.stats.latency.leg.store.enabled", 
					Config.getValue("nv.ods.latency.stats", Stats.LatencyManager.recordLegLatencies));
		}
		return recordLegLatencies;
	}

	/**
	 * @deprecated use {@link #setRecordLegLatencies(boolean)}.
	 */
	@Deprecated
	public final void setCaptureLatencyStats(boolean val) {
		setRecordLegLatencies(val);
	}

	/**
	 * @deprecated use {@link #getRecordLegLatencies()}.
	 */
	@Deprecated
	public final boolean getCaptureLatencyStats() {
		return getRecordLegLatencies();
	}

	/**
	 * Saves the store descriptor into the specified Properties object.
	 * 
	 * @param props
	 *            The Properties object to populate with the descriptor settings.
	 * 
	 * @return A properties object containing the settings of the descriptor.
	 */
	public final Properties save(Properties props) {
		// The caller's object is filled and returned; keys this method does not write are left as
		// they are.
		if (props == null)
			throw new IllegalArgumentException("props cannot be null");

		// Optional names are omitted when null, and load reads a missing key back as null. Key
		// names here must match the ones read in load(Properties).
		if (this.replicatorName != null)
			props.setProperty("Replicator", this.replicatorName);

		if (this.persisterName != null)
			props.setProperty("Persister", this.persisterName);

		props.setProperty("PersistenceQuorum", String.valueOf(this.persistenceQuorum));
		props.setProperty("MaxPersistSyncBacklog", String.valueOf(this.maxPersistSyncBacklog));

		if (icrName != null)
			props.setProperty("InterClusterReplicator", icrName);
		props.setProperty("InterClusterReplicationQuorum", String.valueOf(this.icrQuorum));
		props.setProperty("MaxInterClusterReplicationSyncBacklog", String.valueOf(this.maxIcrSyncBacklog));
		
		if (this.checkpointingType != null)
			props.setProperty("CheckpointingType", String.valueOf(this.checkpointingType));
		props.setProperty("CheckpointingThreshold", String.valueOf(this.checkpointThreshold));
		props.setProperty("CheckpointingMaxInterval", String.valueOf(this.checkpointMaxInterval));
		props.setProperty("Queryable", String.valueOf(this.queryable));

		props.setProperty("DetachedMemberInitialization", String.valueOf(this.detachedMemberInitialization));
		props.setProperty("DetachedMemberInitializerCpuAffinityMask", this.detachedMemberInitializerCpuAffinityMask);

		// Written only when explicitly set, so a save and load round trip keeps the global
		// fallback for stores that never chose a value.
		if (recordLegLatenciesExplicitlySet)
			props.setProperty("RecordLegLatencies", String.valueOf(recordLegLatencies));

		if (this.discoveryDescriptor != null)
			props.setProperty(PROPNAME_DISCOVERY_DESCRIPTOR, this.discoveryDescriptor);

		return props;
	}

	/**
	 * Loads the store descriptor from the specified Properties object.
	 * 
	 * @param props
	 *            The Properties object containing the settings for the descriptor.
	 * @return The properties object passed as input.
	 */
	public final Properties load(Properties props) {
		if (props == null)
			throw new IllegalArgumentException("props cannot be null");

		// update settings based on properties
		this.setReplicator(props.getProperty("Replicator"));
		this.setPersister(props.getProperty("Persister"));
		this.setPersistenceQuorum(Integer.parseInt(props.getProperty("PersistenceQuorum", "2")));
		this.setMaxPersistSyncBacklog(Integer.parseInt(props.getProperty("MaxPersistSyncBacklog", "0")));

		this.setInterClusterReplicator(props.getProperty("InterClusterReplicator"));
		this.setInterClusterReplicationQuorum(Integer.parseInt(props.getProperty("InterClusterReplicationQuorum", "2")));
		this.setMaxInterClusterReplicationSyncBacklog(Integer.parseInt(props.getProperty("MaxInterClusterReplicationSyncBacklog", "0")));
		
		String checkpointingType = props.getProperty("CheckpointingType");
		if (checkpointingType != null) {
			// An unknown type name throws IllegalArgumentException from Enum.valueOf. An absent
			// one leaves the current type in place.
			this.setCheckpointingType(IStoreCheckpointingController.Type.valueOf(checkpointingType));
		}
		// An absent threshold always resets to 10000000, even when loading over an already
		// populated descriptor. The interval, queryable and detached settings below instead
		// default to their current field values.
		this.setCheckpointThreshold(Integer.parseInt(props.getProperty("CheckpointingThreshold", String.valueOf(10000000))));
		this.setCheckpointMaxInterval(Long.parseLong(props.getProperty("CheckpointingMaxInterval", String.valueOf(this.checkpointMaxInterval))));
		this.setQueryable(Boolean.parseBoolean(props.getProperty("Queryable", String.valueOf(this.queryable))));

		this.setDetachedMemberInitialization(Boolean.parseBoolean(props.getProperty("DetachedMemberInitialization", String.valueOf(this.detachedMemberInitialization))));
		// Falls back to the current mask, so the setter's non-null rule still holds when the key
		// is absent.
		this.setDetachedMemberInitializerCpuAffinityMask(props.getProperty("DetachedMemberInitializerCpuAffinityMask", this.detachedMemberInitializerCpuAffinityMask));
		// Only an explicit property sets the flag; otherwise getRecordLegLatencies keeps falling
		// back to the global configuration.
		if (props.getProperty("RecordLegLatencies") != null) 
			setRecordLegLatencies(Boolean.parseBoolean(props.getProperty("RecordLegLatencies")));

		setDiscoveryDescriptor(props.getProperty(PROPNAME_DISCOVERY_DESCRIPTOR));

		return props;
	}

	/**
	 * Saves the store descriptor as a configuration entity in the specified configuration repository.
	 * 
	 * @param repo
	 *            The repository to use to save the descriptor to.
	 * 
	 * @throws OdsException
	 *             Thrown if an issue occurs while saving the descriptor.
	 */
	public final void save(IConfigRepository repo) throws OdsException {
		if (repo == null)
			throw new IllegalArgumentException("configuration respository cannot be null");

		try {
			// The container is created on first save, and the entity for this name is created if
			// absent and otherwise reused.
			String storeContainerAddr = "/ods/stores";
			IConfigComplexEntityContainer storeContainer = repo.getComplexEntityContainer(storeContainerAddr);
			if (storeContainer == null) {
				storeContainer = repo.createComplexEntityContainer(storeContainerAddr);
			}

			IConfigComplexEntity entity = storeContainer.getEntity(name);
			if (entity == null) {
				entity = storeContainer.createEntity(name);
			}

			entity.setProperties("store.properties", null).setProperties("store.properties", this.save(new Properties()));
		}
		catch (EConfigException e) {
			throw new OdsException(e);
		}
	}

	/**
	 * Saves the store descriptor as a configuration entity in the global configuration repository.
	 * 
	 * @throws OdsException
	 *             Thrown if an issue occurs while saving the descriptor.
	 */
	public final void save() throws OdsException {
		this.save(Config.getRepository());
	}

	/**
	 * Deletes the store descriptor from the specified configuration repository.
	 * 
	 * @param repo
	 *            The repository to use to delete the store from.
	 * 
	 * @throws OdsException
	 *             Thrown if an issue occurs while deleting the descriptor.
	 */
	public final void delete(IConfigRepository repo) throws OdsException {
		if (repo == null)
			throw new IllegalArgumentException("configuration respository cannot be null");

		// Deleting when no store container exists does nothing.
		IConfigComplexEntityContainer storeContainer = repo.getComplexEntityContainer("/ods/stores");
		if (storeContainer != null)
			storeContainer.removeEntity(name);
	}

	/**
	 * Deletes the store descriptor from the global configuration repository.
	 * 
	 * @throws OdsException
	 *             Thrown if an issue occurs while deleting the descriptor.
	 */
	public final void delete() throws OdsException {
		delete(Config.getRepository());
	}

	/**
	 * Creates an instance of a store descriptor with the specified name.
	 * 
	 * @param name
	 *            The name to use for the store being defined.
	 * @return The store descriptor.
	 */
	public static StoreDescriptor create(String name) {
		if (name == null)
			throw new IllegalArgumentException("store name cannot be null");

		return new StoreDescriptor(name);
	}

	/**
	 * Determines whether a store with the specified name exists in the specified repository.
	 * 
	 * @param repo
	 *            The repository to check.
	 * @param name
	 *            The name of the store to check for.
	 * 
	 * @return true if the specified store exists.
	 */
	public static boolean exists(IConfigRepository repo, String name) {
		if (repo == null)
			throw new IllegalArgumentException("configuration respository cannot be null");

		if (name == null)
			throw new IllegalArgumentException("store name cannot be null");

		// Same path layout that save uses: the stores container plus the store name as the entity
		// name.
		return (repo.getComplexEntity("/ods/stores/" + name) != null);
	}

	/**
	 * Determines whether a store with the specified name exists in the global configuration repository.
	 * 
	 * @param name
	 *            The name of the store to check for.
	 * 
	 * @return true if the specified store exists.
	 */
	public static boolean exists(String name) {
		return StoreDescriptor.exists(Config.getRepository(), name);
	}

	/**
	 * Creates an instance of a store descriptor from the specified configuration repository populated with the values of the named descriptor in the repository.
	 * 
	 * @param repo
	 *            The repository to load from.
	 * @param name
	 *            The name of the store descriptor to load.
	 * 
	 * @return The store descriptor.
	 * 
	 * @throws OdsException
	 *             Thrown if an issue occurs while loading the descriptor.
	 */
	public static StoreDescriptor load(IConfigRepository repo, String name) throws OdsException {
		if (repo == null)
			throw new IllegalArgumentException("configuration respository cannot be null");

		if (name == null)
			throw new IllegalArgumentException("name cannot be null");

		StoreDescriptor storeDescriptor = StoreDescriptor.create(name);
		
		Tracer tracer = storeDescriptor.getTracer();
		if (tracer.debug) tracer.log("[StoreDescriptor," + name + "] Loading store descriptor for store '" + name + "' from repository...", Tracer.Level.DEBUG);
		IConfigComplexEntity entity = repo.getComplexEntity("/ods/stores/" + name);
		// A stored entity without store.properties loads with all defaults. A missing entity is an
		// error rather than an empty descriptor.
		if (entity != null) {
			Properties storeProps = entity.getProperties("store.properties");
			if (storeProps == null) {
				storeProps = new Properties();
			}

			if (tracer.debug) tracer.log("[StoreDescriptor," + name + "] Store properties=" + storeProps.toString(), Tracer.Level.DEBUG);
			storeDescriptor.load(storeProps);
		}
		else {
			throw new OdsException("Store '" + name + "' not found in repository");
		}

		return storeDescriptor;
	}

	/**
	 * Creates an instance of a store descriptor from the global configuration repository populated with the values of the named descriptor in the repository.
	 * 
	 * @param name
	 *            The name of the store descriptor to load.
	 * 
	 * @return The store descriptor.
	 * 
	 * @throws OdsException
	 *             Thrown if an issue occurs while loading the descriptor.
	 */
	public static StoreDescriptor load(String name) throws OdsException {
		return StoreDescriptor.load(Config.getRepository(), name);
	}

	/**
	 * Loads all store descriptors defined in the specified repository.
	 * 
	 * @param repo
	 *            The repository to load from.
	 * @return The set of store descriptors.
	 * 
	 * @throws OdsException
	 *             Thrown if an issue occurs while loading the descriptors.
	 */
	public static Set<StoreDescriptor> loadAll(IConfigRepository repo) throws OdsException {
		if (repo == null)
			throw new IllegalArgumentException("configuration respository cannot be null");

		Set<StoreDescriptor> stores = new LinkedHashSet<StoreDescriptor>();
		IConfigComplexEntityContainer container = repo.getComplexEntityContainer("/ods/stores");
		if (container != null) {
			Iterator<IConfigComplexEntity> iter = container.iterator();
			while (iter.hasNext()) {
				IConfigComplexEntity entity = iter.next();
				try {
					// The LinkedHashSet keeps the container's order. The first descriptor that
					// fails aborts the whole load, and only the text of the original error is
					// carried in the new exception.
					stores.add(StoreDescriptor.load(repo, entity.getName()));
				}
				catch (OdsException e) {
					throw new OdsException("Failure in loading descriptor for store '" + entity.getName() + "' [" + e.toString() + "]");
				}
			}
		}
		return stores;
	}

	/**
	 * Loads all store descriptors defined in the global configuration repository.
	 * 
	 * @return The set of store descriptors.
	 * 
	 * @throws OdsException
	 *             Thrown if an issue occurs while loading the descriptors.
	 */
	public static Set<StoreDescriptor> loadAll() throws OdsException {
		return StoreDescriptor.loadAll(Config.getRepository());
	}

	/**
	 * Returns a string representation of the store descriptor.
	 */
	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("\nStore '" + getName() + "' Configuration {").append("\n");
		sb.append("...checkpointingType").append("=").append(getCheckpointingType()).append("\n");
		sb.append("...checkpointingThreshold").append("=").append(getCheckpointThreshold()).append("\n");
		sb.append("...checkpointingMaxInterval").append("=").append(getCheckpointMaxInterval()).append("\n");

		// if we have a discovery descriptor then show it
		if (this.discoveryDescriptor != null) {
			sb.append("...discovery=" + UtlAddressDescriptor.parse(this.getDiscoveryDescriptor(), null).toPasswordSanitizedFullString()).append("\n");
		}

		sb.append("...detachedMemberInitialization=" + this.detachedMemberInitialization).append("\n");
		sb.append("...detachedMemberInitializerCpuAffinityMask=" + this.detachedMemberInitializerCpuAffinityMask).append("\n");

		// Persistence quorum and backlog are shown only when a persister is named, and the ICR
		// quorum and backlog only with an inter-cluster replicator.
		if (this.getPersister() != null) {
			sb.append("...persistenceQuorum=" + this.getPersistenceQuorum()).append("\n");
			sb.append("...maxPersistSyncBacklog=" + this.getMaxPersistSyncBacklog()).append("\n");
		}

		sb.append("...queryable=" + this.queryable).append("\n");
		sb.append("...replicator='" + this.getReplicator()).append("'\n");
		sb.append("...interClusterReplicator='" + this.getInterClusterReplicator()).append("'\n");

		if (this.getInterClusterReplicator() != null) {
			sb.append("...interClusterReplicationQuorum=" + this.getInterClusterReplicationQuorum()).append("\n");
			sb.append("...maxInterClusterReplicationSyncBacklog=" + this.getMaxInterClusterReplicationSyncBacklog()).append("\n");
		}

		sb.append("}").append("\n");

		// Referenced descriptors are loaded from the global repository on every call, whatever
		// repository this descriptor came from. A load failure is written into the text instead of
		// thrown.
		if (this.getReplicator() != null) {
			try {
				sb.append(StoreReplicatorDescriptor.load(this.getReplicator()).toString());
			} catch (Exception e) {
				sb.append("...<failed to get store replicator configuration [" + e.toString() + "]>");
			}
		}

		if (this.getPersister() != null) {
			try {
				sb.append(StorePersisterDescriptor.load(this.getPersister()).toString());
			} catch (Exception e) {
				sb.append("...<failed to get store persister configuration [" + e.toString() + "]>");
			}
		}

		if (this.getInterClusterReplicator() != null) {
			try {
				sb.append(StoreInterClusterReplicatorDescriptor.load(this.getInterClusterReplicator()).toString());
			} catch (Exception e) {
				sb.append("...<failed to get store ICR configuration [" + e.toString() + "]>");
			}
		}
		return sb.toString();
	}
}
