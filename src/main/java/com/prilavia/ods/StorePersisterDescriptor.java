package com.prilavia.ods;

import com.prilavia.config.Config;
import com.prilavia.config.EConfigException;
import com.prilavia.config.IConfigRepository;
import com.prilavia.config.IConfigSimpleEntity;
import com.prilavia.config.IConfigSimpleEntityContainer;
import com.prilavia.util.UtlProps;

import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Describes a store persister by name and main class. It is saved as a simple entity under
 * /ods/persisters, with the main class written as the MainClass property.
 */
public final class StorePersisterDescriptor extends OdsObject
{
	/**
	 * These keys are stored in props like any other. This class only holds them and never reads or
	 * checks their values.
	 */
	public static final String PROP_DETACHED = "detachedPersist";

	public static final String PROP_DETACHED_QUEUE_DEPTH = "queueDepth";

	public static final String PROP_DETACHED_QUEUE_OFFER_STRATEGY = "queueOfferStrategy";
	
	public static final String PROP_DETACHED_QUEUE_WAIT_STRATEGY = "queueWaitStrategy";
	
	public static final String PROP_DETACHED_QUEUE_DRAINER_CPU_AFFINITIZATION_MASK = "queueDrainerCpuAffinityMask";
	
	/**
	 * The property used to specify whether the persister is shared
	 */
	public static final String PROP_SHARED = "shared";

	/**
	 * The property used to specify whether flush on commit is required
	 */
	public static final String PROP_FLUSH_ON_COMMIT = "flushOnCommit";

	/**
	 * The property used to specify whether the persister should record leg latencies 
	 */
	public static final String PROP_RECORD_LEG_LATENCIES = "recordLegLatencies";
	
	private final String name;
	private final Properties props;
	private String className;
	
	/**
	 * Only reached through create, which has already rejected a null name or class name.
	 */
	private StorePersisterDescriptor(String name, String className)
	{
		super(null);
		this.name = name;
		this.className = className;
		this.props = new Properties();
	}
	
	/**
	 * Returns the name for this persister.
	 */
	public final String getName()
	{
		return this.name;
	}
	
	public final String getClassName()
	{
		return this.className;
	}

	/**
	 * Sets the desired property value override for this persister descriptor
	 * @param name - The property name
	 * @param value - The property value
	 * @return this descriptor for use in chained calls to set other properties 
	 */
	public final StorePersisterDescriptor setProperty(String name, String value)
	{
		// A null value removes the key instead, because Properties rejects null values and
		// setProperty would throw NullPointerException.
		if(value != null) {
			this.props.setProperty(name, value);
		}
		else {
			this.props.remove(name);
		}
		return this;
	}
	
	/**
	 * Returns the property value for the given name
	 * @param name - The name of the property 
	 * @return The value for the given property name or <b>null</b> if not found
	 */
	public final String getProperty(String name)
	{
		return this.props.getProperty(name);
	}
	
	/**
	 * Sets the property name value pairs for this persister descriptor
	 * @param props - The properties to set
	 * @return this descriptor for use in change calls to set other atributes
	 */
	public final StorePersisterDescriptor setProperties(Properties props)
	{
		// Merges into the existing properties without clearing them, so keys missing from the
		// argument are kept. A null argument throws NullPointerException.
		this.props.putAll(props);
		return this;
	}
	
	/**
	 * Returns the entire set of properties for this persister descriptor
	 * @return The set of property name value pairs for this persister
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
     * Saves this persister in the given configuration repository.
	 * 
	 * @param repo
	 *            The configuration repository  in which to persist this persister.
     * @throws OdsException Thrown in case of error in storing a representation of this persister in the configuration repository 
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
			String persisterContainerAddr = "/ods/persisters";  
			IConfigSimpleEntityContainer persisterContainer = repo.getSimpleEntityContainer(persisterContainerAddr);
			// The container is created on the first save. Delete and loadAll treat a missing
			// container as having no entries.
			if(persisterContainer == null) {
				persisterContainer = repo.createSimpleEntityContainer(persisterContainerAddr);
			}
			
			// Get or create entity
			IConfigSimpleEntity entity = persisterContainer.getEntity(this.name);
			// Get-or-create makes save an upsert by name: saving twice updates the same entity.
			if(entity == null) {
				entity = persisterContainer.createEntity(this.name);
			}
			
			// Update persister properties
			entity.setProperties(null);
			entity.setProperties(this.props);
			// MainClass is written last, so the field overrides any MainClass key in props,
			// including the one that load leaves there.
			entity.setProperty("MainClass", this.getClassName());

		} catch (EConfigException e) {
			
			// Repository failures reach callers only as OdsException, built from the original
			// exception.
			throw new OdsException(e);
		}
    }

    /**
     * Saves this persister in the default configuration repository using the <i>Name</i> specified in this persister for
     * identification.
     * 
     * @throws OdsException Thrown in case of an error in storing a representation of this persister in the default configuration repository 
     */
    public final void save() throws OdsException
    {
        save(Config.getRepository());
    }

	/**
	 * Removes the persister associated with this descriptor from the given
	 * configuration repository by its name.
	 *
	 * @param repo The configuration repository in which this descriptor is to remove the persister.
	 *
	 * @throws OdsException In case of error in removing the persister from the given configuration repository 
	 * @throws IllegalArgumentException Thrown when {@code repo==null}
	 */
	public final void delete(IConfigRepository repo) throws OdsException
	{
		if(repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}
		
		IConfigSimpleEntityContainer persisterContainer = repo.getSimpleEntityContainer("/ods/persisters");
		// With no container nothing was ever saved here, so the call does nothing.
		if(persisterContainer != null) {
			persisterContainer.removeEntity(this.name);
		}
	}

	/**
	 * Removes the persister associated with this descriptor from the default
	 * configuration repository by its name.
	 *
	 * @throws OdsException In case of error in removing the persister from the default configuration repository
	 */
	public final void delete() throws OdsException
	{
		delete(Config.getRepository());
	}
	
	/**
	 * Creates an persister descriptor with the given name and class name.
	 * @param name The name of persister to config
	 * @param className The persister main class name
	 * 
	 * @exception IllegalArgumentException Thrown if name or className are not defined
	 */
	public final static StorePersisterDescriptor create(String name, String className)
	{
		// Only null is rejected; empty strings pass.
		if (name == null) {
			throw new IllegalArgumentException("persister name cannot be null");
		}
		
		if (className == null) {
			throw new IllegalArgumentException("persister class name cannot be null");
		}
		
	    return new StorePersisterDescriptor(name, className);
    }
	
	/**
	 * Creates a Rog log persister descriptor, the default persister
	 * @param name The name of persister to config
	 */
	public final static StorePersisterDescriptor create(String name)
	{
		// This overload always uses com.prilavia.rog.log.RogLog as the main class.
		return create(name, "com.prilavia.rog.log.RogLog");
	}
	
	/**
	 * Used to determine whether an persister with given the name exists within the given configuration repository
	 * @param repo Configuration repository in which to check for the existence of the given persister
	 * @param name The persister name of persister whose presence is to be checked
	 * @return <b>true</b> if the persister exists, otherwise <b>false</b>  
	 * @exception IllegalArgumentException Thrown if the name is null or the configuration repository is null
	 */
	public final static boolean exists(IConfigRepository repo, String name)
	{
		if (repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}
		
		if (name == null) {
			throw new IllegalArgumentException("persister name cannot be null");
		}
		
	    // The lookup is by path, so persister "main" is checked at /ods/persisters/main.
	    return repo.getSimpleEntity("/ods/persisters/" + name) != null;
    }

	/**
	 * Used to determine whether the persister with the given name is present within the default configuration repository
	 * @return <b>true</b> if the persister exists, otherwise <b>false</b>  
	 */
	public final static boolean exists(String name)
	{
	    return exists(Config.getRepository(), name);
    }
	
	/**
	 * Loads the given persister from the given configuration repository
	 * @param repo Configuration repository from which to fetch the persister by the given name
	 * @param name The persister name of the persister to load from the given the configuration repository
	 * @exception OdsException Thrown if an persister with the given name is not found
	 * @exception IllegalArgumentException Thrown if the name is null or the configuration repository is null
	 */
	public final static StorePersisterDescriptor load(IConfigRepository repo, String name) throws OdsException
	{
		if (repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}
		
		if (name == null) {
			throw new IllegalArgumentException("name cannot be null");
		}

		// Attempt to find the named persister within the configuration repository
		IConfigSimpleEntity entity = repo.getSimpleEntity("/ods/persisters/" + name);
		if(entity != null) {
			
			// A missing MainClass makes create throw IllegalArgumentException, which is not an
			// OdsException.
			StorePersisterDescriptor persisterDescriptor =  StorePersisterDescriptor.create(
					name, 
					entity.getProperty("MainClass", null)
			);
			// All entity properties are copied into props, MainClass included. MainClass is not
			// removed afterwards, so it also shows in getProperties and in the toString property
			// list.
			persisterDescriptor.setProperties(entity.getProperties());
			return persisterDescriptor;
		}

		throw new OdsException("Persister '" + name + "' not found in repository");
	}
	
	/**
	 * Loads the persister descriptor with the given name from the default configuration repository
	 * @param name The name of the persister to load
	 * @exception OdsException Thrown if an persister with the given name is not found
	 */
	public final static StorePersisterDescriptor load(String name) throws OdsException
	{
		return load(Config.getRepository(), name);
	}
	
	/**
	 * Loads all persister descriptors from the given configuration repository.  Returns an empty set 
	 * if no persister descriptors are found
	 * @param repo Configuration repository from which to fetch the persister description
	 * @return The set of persister instances from the given repository configuration repository
	 * @exception OdsException  Thrown if an persister descriptor cannot be loaded
	 * @exception IllegalArgumentException Thrown if the configuration repository is null
	 */
	public final static Set<StorePersisterDescriptor> loadAll(IConfigRepository repo) throws OdsException
	{
		if (repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}
		
		// Iteration order of the result follows the order in which the container yields its
		// entities.
		Set<StorePersisterDescriptor> persisters = new LinkedHashSet<StorePersisterDescriptor>();
		IConfigSimpleEntityContainer container = repo.getSimpleEntityContainer("/ods/persisters");
		if(container != null) {
			
			// Each entity is reloaded by name through load. The first OdsException stops the whole
			// load, and only its toString text goes into the new message. Non-OdsException
			// failures pass through unwrapped.
			for(IConfigSimpleEntity entity : container) {
				try {
					persisters.add(load(repo, entity.getName()));
				} catch (OdsException e) {
					throw new OdsException("Failure in loading descriptor for persister '" + entity.getName() + "' [" + e.toString() + "]");
				}
			}
		}

		return persisters;
	}
	
	/**
	 * Loads all persister descriptors from the default configuration repository. 
	 * @return An empty set if none were found
	 * @exception OdsException Thrown if an store persister descriptor cannot be loaded
	 */
	public final static Set<StorePersisterDescriptor> loadAll() throws OdsException
	{
		return loadAll(Config.getRepository());
	}

	/**
	 * Returns a debug string represent this persister descriptor
	 */
	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\nStore Persister '" + getName() + "' Configuration {").append("\n");
		sb.append("...class='" + getClassName()).append("'\n");
		
		// Output properties
		sb.append("...properties {").append("\n");
		Properties properties = getProperties();
		if(properties != null) {
			for (String name : properties.stringPropertyNames()) {
				// Keys under cdc. and compaction. are left out of the flat list and printed in
				// their own nested groups below.
				if(!name.startsWith("cdc.") && !name.startsWith("compaction.")) {
					sb.append("......").append(name).append("=").append(properties.getProperty(name)).append("\n");
				}
			}
			
			Properties subProps = new Properties();
			// Collects the cdc.-prefixed entries into subProps. When the result is empty, no cdc
			// group is printed.
			UtlProps.getSubProps(properties, "cdc.", true, subProps);
			if(!subProps.isEmpty()) {
				sb.append("......cdc {").append("\n");
				for (String name : subProps.stringPropertyNames()) {
					sb.append(".........").append(name).append("=").append(subProps.getProperty(name)).append("\n");
				}
				sb.append("......}").append("\n");
			}
			
			// The same object is reused for the compaction entries, so it is cleared first to keep
			// cdc entries out of that group.
			subProps.clear();
			UtlProps.getSubProps(properties, "compaction.", true, subProps);
			if(!subProps.isEmpty()) {
				sb.append("......compaction {").append("\n");
				for (String name : subProps.stringPropertyNames()) {
					sb.append(".........").append(name).append("=").append(subProps.getProperty(name)).append("\n");
				}
				sb.append("......}").append("\n");
			}
		}
		sb.append("...}").append("\n");
		
		return sb.toString();
	}
}
