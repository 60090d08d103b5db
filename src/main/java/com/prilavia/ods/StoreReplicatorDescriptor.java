package com.prilavia.ods;

import com.prilavia.config.Config;
import com.prilavia.config.EConfigException;
import com.prilavia.config.IConfigRepository;
import com.prilavia.config.IConfigSimpleEntity;
import com.prilavia.config.IConfigSimpleEntityContainer;
import com.prilavia.util.UtlAddressDescriptor;

import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Describes the replicator for one store, saved as a simple entity under /ods/replicators and
 * keyed by the store name. Everything except the name is held in props, so save and load carry the
 * full state.
 */
public final class StoreReplicatorDescriptor extends OdsObject
{
	private final String name;
	private final Properties props;
	
	/**
	 * Keys for settings held in props. The _DEFAULT constants are strings so they can be passed
	 * straight to getProperty(name, defVal). This class never applies a default on its own.
	 */
	public static final String PROP_STORE_NAME = "storeName";
	public static final String PROP_STORE_REPLICATOR_LOCALIFADDR = "localIfAddr";
	public static final String PROP_STORE_REPLICATOR_LOCALPORT = "localPort";
	public static final String PROP_STORE_REPLICATOR_LOCALPORT_DEFAULT = "0";
	public static final String PROP_STORE_REPLICATOR_LINKPARAMS = "linkParams";
	public static final String PROP_STORE_REPLICATOR_LINKREADER_CPUAFFINITYMASK="linkReaderCpuAffinityMask";
	public static final String PROP_STORE_REPLICATOR_LINKREADER_CPUAFFINITYMASK_DEFAULT="0";
	public static final String PROP_STORE_REPLICATOR_DISCOVERY_DESCRIPTOR = "discoveryDescriptor";
	public static final String PROP_STORE_REPLICATOR_INIT_WAIT_TIME = "initWaitTime";
	public static final String PROP_STORE_REPLICATOR_INIT_WAIT_TIME_DEFAULT = "5000";
	public static final String PROP_STORE_REPLICATOR_INIT_WAIT_EXTENSION_UNIT = "initWaitExtensionUnit";
	public static final String PROP_STORE_REPLICATOR_INIT_WAIT_EXTENSION_UNIT_DEFAULT = "100";
	public static final String PROP_STORE_REPLICATOR_FAILONMULTIPLEPRIMARIES = "failOnMultiplePrimaries";
	public static final String PROP_STORE_REPLICATOR_FAILONMULTIPLEPRIMARIES_DEFAULT = "true";
	public static final String PROP_STORE_REPLICATOR_SUPPRESSDISCOVERYSHUTDOWNHOOK = "suppressDiscoveryShutdownHook";
	public static final String PROP_STORE_REPLICATOR_MEMBER_ELECTION_PRIORITY = "memberElectionPriority";
	public static final String PROP_STORE_REPLICATOR_MEMBER_ELECTION_PRIORITY_DEFAULT = "255";
	
	public static final String PROP_STORE_REPLICATOR_DETACHED_SEND = "detachedSend";
	public static final String PROP_STORE_REPLICATOR_DETACHED_SEND_DEFAULT = "false";
	public static final String PROP_STORE_REPLICATOR_SENDER_CPUAFFINITYMASK = "senderCpuAffinityMask";
	public static final String PROP_STORE_REPLICATOR_SENDER_QUEUEDEPTH = "senderQueueDepth";
	public static final String PROP_STORE_REPLICATOR_SENDER_QUEUEDEPTH_DEFAULT = "1024";
	public static final String PROP_STORE_REPLICATOR_SENDER_QUEUEWAITSTRATEGY = "senderQueueWaitStrategy";
	public static final String PROP_STORE_REPLICATOR_DETACHED_DISPATCH = "detachedDispatch";
	public static final String PROP_STORE_REPLICATOR_DETACHED_DISPATCH_DEFAULT = "false";
	public static final String PROP_STORE_REPLICATOR_DISPATCHER_CPUAFFINITYMASK = "dispatcherCpuAffinityMask";
	public static final String PROP_STORE_REPLICATOR_DISPATCHER_QUEUEDEPTH = "dispatcherQueueDepth";
	public static final String PROP_STORE_REPLICATOR_DISPATCHER_QUEUEDEPTH_DEFAULT = "1024";
	public static final String PROP_STORE_REPLICATOR_DISPATCHER_QUEUEWAITSTRATEGY = "dispatcherQueueWaitStrategy";

	/**
	 * Only reached through create, which has already rejected a null name.
	 */
	private StoreReplicatorDescriptor(String name)
	{
		super(null);
		this.name = name;
		this.props = new Properties();
	}
	
	/**
	 * Returns the target store name for this replicator.
	 */
	public final String getName()
	{
		return this.name;
	}

	/**
	 * Sets the desired property value override for this replicator descriptor
	 * @param name - The property name
	 * @param val - The property value
	 * @return this descriptor for use in chained calls to set other properties 
	 */
	public final StoreReplicatorDescriptor setProperty(String name, String val)
	{
		// A null value removes the key instead, because Properties rejects null values and
		// setProperty would throw NullPointerException.
		if(val != null) {
			this.props.setProperty(name, val);
		}
		else {
			this.props.remove(name);
		}
		return this;
	}
	
	/**
	 * Returns the property value for the given name
	 * @param name - The name of the property 
	 * @return The value for the given property name or null if not found
	 */
	public final String getProperty(String name)
	{
		return this.props.getProperty(name);
	}
	
	/**
	 * Returns the property value for the given name
	 * @param name - The name of the property 
	 * @param defVal - The default value to return if the property name is not found 
	 * @return The value for the given property name or the given default value if the
	 * 	property is not found.
	 */
	public final String getProperty(String name, String defVal)
	{
		// The default is returned only when the key is absent. For example, reading initWaitTime
		// with PROP_STORE_REPLICATOR_INIT_WAIT_TIME_DEFAULT yields "5000" when it was never set.
		return this.props.getProperty(name, defVal);
	}
	
	/**
	 * Sets the property name value pairs for this replicator descriptor
	 * @param props - The properties to set
	 * @return this descriptor for use in change calls to set other atributes
	 */
	public final StoreReplicatorDescriptor setProperties(Properties props)
	{
		// Merges into the existing properties without clearing them, so keys missing from the
		// argument are kept. A null argument throws NullPointerException.
		this.props.putAll(props);
		return this;
	}
	
	/**
	 * Returns the entire set of properties for this replicator descriptor
	 * @return The set of property name value pairs for this replicator
	 */
	public final Properties getProperties()
	{
		// Returns the live internal object, so changes made through it alter this descriptor and
		// what save writes.
		return this.props;
	}

    /**
     * Validates the given properties and returns them unchanged.
	 *
     * @param props The properties to return
     * 
     * @return The given properties.
     */
    public final Properties save(Properties props)
    {
        if(props == null) {
            throw new IllegalArgumentException("props cannot be null");
        }

        return props;
    }

    /**
     * Saves this replicator in the given configuration repository.
	 * 
	 * @param repo
	 *            The configuration repository  in which to persist this replicator.
     * @throws OdsException Thrown in case of error in storing a representation of this replicator in the configuration repository 
     * @exception IllegalArgumentException
	 *                Thrown if the configuration repository is null
     */
    public final void save(IConfigRepository repo) throws OdsException
    {
		if (repo == null)
		{
			throw new IllegalArgumentException("configuration respository cannot be null");
		}
		
		try {
			
			// Get the repo dir
			String replicatorContainerAddr = "/ods/replicators";  
			IConfigSimpleEntityContainer replicatorContainer = repo.getSimpleEntityContainer(replicatorContainerAddr);
			// The container is created on the first save. Delete and loadAll treat a missing
			// container as having no entries.
			if(replicatorContainer == null) {
				replicatorContainer = repo.createSimpleEntityContainer(replicatorContainerAddr);
			}
			
			// Get or create entity
			IConfigSimpleEntity entity = replicatorContainer.getEntity(this.name);
			// Get-or-create makes save an upsert by name: saving twice updates the same entity.
			if(entity == null) {
				entity = replicatorContainer.createEntity(this.name);
			}
			
			// Update replicator properties
			entity.setProperties(null);
			// The name is the entity's key and is not written as a property. Props are the only
			// other state, so they are all that is saved.
			entity.setProperties(this.props);

		} catch (EConfigException e) {
			
			// Repository failures reach callers only as OdsException, built from the original
			// exception.
			throw new OdsException(e);
		}
    }

    /**
     * Saves this replicator in the default configuration repository using the <i>Name</i> specified in this replicator for
     * identification.
     * 
     * @throws OdsException Thrown in case of an error in storing a representation of this replicator in the default configuration repository 
     */
    public final void save() throws OdsException
    {
        save(Config.getRepository());
    }

	/**
	 * Removes the replicator associated with this descriptor from the given
	 * configuration repository by its name.
	 *
	 * @param repo The configuration repository in which this descriptor is to remove the replicator.
	 *
	 * @throws OdsException In case of error in removing the replicator from the given configuration repository 
	 * @throws IllegalArgumentException Thrown when {@code repo==null}
	 */
	public final void delete(IConfigRepository repo) throws OdsException
	{
		if(repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}
		
		IConfigSimpleEntityContainer replicatorContainer = repo.getSimpleEntityContainer("/ods/replicators");
		// With no container nothing was ever saved here, so the call does nothing.
		if(replicatorContainer != null) {
			replicatorContainer.removeEntity(this.name);
		}
	}

	/**
	 * Removes the replicator associated with this descriptor from the default
	 * configuration repository by its name.
	 *
	 * @throws OdsException In case of error in removing the replicator from the default configuration repository
	 */
	public final void delete() throws OdsException
	{
		delete(Config.getRepository());
	}
	
	/**
	 * Creates an replicator descriptor with the given target store name.
	 * @param name The target of the replicator descriptor
	 * @exception IllegalArgumentException Thrown if name not defined
	 */
	public final static StoreReplicatorDescriptor create(String name)
	{
		// Only null is rejected; empty strings pass.
		if (name == null) {
			throw new IllegalArgumentException("replicator name cannot be null");
		}
		
	    return new StoreReplicatorDescriptor(name);
    }
	
	/**
	 * Used to determine whether an replicator with given the name exists within the given configuration repository
	 * @param repo Configuration repository in which to check for the existence of the given replicator
	 * @param name The target store name of the replicator whose presence is to be checked
	 * @return <b>true</b> if the replicator exists, otherwise <b>false</b>  
	 * @exception IllegalArgumentException Thrown if the name is null or the configuration repository is null
	 */
	public final static boolean exists(IConfigRepository repo, String name)
	{
		if (repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}
		
		if (name == null) {
			throw new IllegalArgumentException("replicator name cannot be null");
		}

	    // The lookup is by path, so store "orders" is checked at /ods/replicators/orders.
	    return repo.getSimpleEntity("/ods/replicators/" + name) != null;
    }

	/**
	 * Used to determine whether the replicator with the given name is present within the default configuration repository
	 * @return <b>true</b> if the replicator exists, otherwise <b>false</b>  
	 */
	public final static boolean exists(String name)
	{
	    return exists(Config.getRepository(), name);
    }
	
	/**
	 * Loads the given replicator from the given configuration repository
	 * @param repo Configuration repository from which to fetch the replicator by the given name
	 * @param name The name of the replicator to load from the given the configuration repository
	 * @exception OdsException Thrown if an replicator with the given name is not found
	 * @exception IllegalArgumentException Thrown if the name is null or the configuration repository is null
	 */
	public final static StoreReplicatorDescriptor load(IConfigRepository repo, String name) throws OdsException
	{
		if (repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}
		
		if (name == null) {
			throw new IllegalArgumentException("name cannot be null");
		}

		// Attempt to find the named replicator within the configuration repository
		IConfigSimpleEntity entity = repo.getSimpleEntity("/ods/replicators/" + name);
		if(entity != null) {
			
			// No property is required, so any entity found at the path loads. Every entity
			// property ends up in props, including keys with no constant in this class.
			StoreReplicatorDescriptor replicatorDescriptor =  StoreReplicatorDescriptor.create(name);
			replicatorDescriptor.setProperties(entity.getProperties());
			return replicatorDescriptor;
		}

		throw new OdsException("Replicator '" + name + "' not found in repository");
	}
	
	/**
	 * Loads the replicator descriptor with the given name from the default configuration repository
	 * @param name The name of the replicator to load
	 * @exception OdsException Thrown if an replicator with the given name is not found
	 */
	public final static StoreReplicatorDescriptor load(String name) throws OdsException
	{
		return load(Config.getRepository(), name);
	}
	
	/**
	 * Loads all replicator descriptors from the given configuration repository.  Returns an empty set 
	 * if no replicator descriptors are found
	 * @param repo Configuration repository from which to fetch the replicator description
	 * @return The set of replicator instances from the given repository configuration repository
	 * @exception OdsException  Thrown if a replicator descriptor cannot be loaded
	 * @exception IllegalArgumentException Thrown if the configuration repository is null
	 */
	public final static Set<StoreReplicatorDescriptor> loadAll(IConfigRepository repo) throws OdsException
	{
		if (repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}
		
		// Iteration order of the result follows the order in which the container yields its
		// entities.
		Set<StoreReplicatorDescriptor> replicators = new LinkedHashSet<StoreReplicatorDescriptor>();
		IConfigSimpleEntityContainer container = repo.getSimpleEntityContainer("/ods/replicators");
		if(container != null) {
			
			// Each entity is reloaded by name through load. The first OdsException stops the whole
			// load, and only its toString text goes into the new message.
			for(IConfigSimpleEntity entity : container) {
				try {
					replicators.add(load(repo, entity.getName()));
				} catch (OdsException e) {
					throw new OdsException("Failure in loading descriptor for replicator '" + entity.getName() + "' [" + e.toString() + "]");
				}
			}
		}

		return replicators;
	}
	
	/**
	 * Loads all replicator descriptors from the default configuration repository. 
	 * @return An empty set if none were found
	 * @exception OdsException Thrown if a replicator descriptor cannot be loaded
	 */
	public final static Set<StoreReplicatorDescriptor> loadAll() throws OdsException
	{
		return loadAll(Config.getRepository());
	}

	/**
	 * Returns a debug string represent this replicator descriptor
	 */
	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\nStore Replicator '" + getName() + "' Configuration {").append("\n");
		
		// Output properties
		sb.append("...properties {").append("\n");
		Properties properties = getProperties();
		if(properties != null) {
			for (String name : properties.stringPropertyNames()) {
				// Only the discovery descriptor is parsed as an address and printed
				// password-sanitized. All other values, linkParams included, are printed exactly
				// as stored.
				if(name.equals(PROP_STORE_REPLICATOR_DISCOVERY_DESCRIPTOR)) {
					sb.append("......").append(name).append("=").append(UtlAddressDescriptor.parse(properties.getProperty(name), null).toPasswordSanitizedFullString()).append("\n");
				}
				else {
					sb.append("......").append(name).append("=").append(properties.getProperty(name)).append("\n");
				}
			}
		}
		sb.append("...}").append("\n");
		
		return sb.toString();
	}
}
