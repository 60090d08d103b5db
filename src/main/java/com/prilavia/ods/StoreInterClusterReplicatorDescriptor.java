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
 * Describes the inter-cluster replicator for one store. It is saved as a simple entity under
 * /ods/icrs, keyed by the store name. Role and url are held in fields. After a load, props hold
 * only the extra settings and never Role or Url.
 */
public final class StoreInterClusterReplicatorDescriptor extends OdsObject
{
	private final String name;
	private final Properties props;
	private IStoreBinding.InterClusterReplicationRole role;
	private String url;
	
	/**
	 * Only reached through create, which has already rejected a null name, role or url.
	 */
	private StoreInterClusterReplicatorDescriptor(String name, IStoreBinding.InterClusterReplicationRole role, String url)
	{
		super(null);
		this.name = name;
		this.props = new Properties();
		this.role = role;
		this.url = url;
	}
	
	/**
	 * Returns the target store name for this interclusterreplicator.
	 */
	public final String getName()
	{
		return this.name;
	}
	
	public final IStoreBinding.InterClusterReplicationRole getRole()
	{
		return this.role;
	}

	public final String getUrl()
	{
		return this.url;
	}

	/**
	 * Sets the desired property value override for this interclusterreplicator descriptor
	 * @param name - The property name
	 * @param val - The property value
	 * @return this descriptor for use in chained calls to set other properties 
	 */
	public final StoreInterClusterReplicatorDescriptor setProperty(String name, String val)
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
	 * @return The value for the given property name or <b>null</b> if not found
	 */
	public final String getProperty(String name)
	{
		return this.props.getProperty(name);
	}
	
	/**
	 * Sets the property name value pairs for this interclusterreplicator descriptor
	 * @param props - The properties to set
	 * @return this descriptor for use in change calls to set other atributes
	 */
	public final StoreInterClusterReplicatorDescriptor setProperties(Properties props)
	{
		// Merges into the existing properties without clearing them, so keys missing from the
		// argument are kept. A null argument throws NullPointerException.
		this.props.putAll(props);
		return this;
	}
	
	/**
	 * Returns the entire set of properties for this interclusterreplicator descriptor
	 * @return The set of property name value pairs for this interclusterreplicator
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
     * Saves this interclusterreplicator in the given configuration repository.
	 * 
	 * @param repo
	 *            The configuration repository  in which to persist this interclusterreplicator.
     * @throws OdsException Thrown in case of error in storing a representation of this interclusterreplicator in the configuration repository 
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
			String interClusterReplicatorContainerAddr = "/ods/icrs";  
			IConfigSimpleEntityContainer interClusterReplicatorContainer = repo.getSimpleEntityContainer(interClusterReplicatorContainerAddr);
			// The container is created on the first save, so saving into an empty repository
			// works. Delete and loadAll treat a missing container as having no entries.
			if(interClusterReplicatorContainer == null) {
				interClusterReplicatorContainer = repo.createSimpleEntityContainer(interClusterReplicatorContainerAddr);
			}
			
			// Get or create entity
			IConfigSimpleEntity entity = interClusterReplicatorContainer.getEntity(this.name);
			// Get-or-create makes save an upsert by name: saving twice updates the same entity
			// rather than adding a second one.
			if(entity == null) {
				entity = interClusterReplicatorContainer.createEntity(this.name);
			}
			
			// Update interclusterreplicator properties
			entity.setProperties(null);
			entity.setProperties(this.props);
			// Role and Url are written after the free-form properties, so these two fields
			// override any same-named keys that were put into props.
			entity.setProperty("Role", this.role.toString());
			entity.setProperty("Url", this.url);

		} catch (EConfigException e) {
			
			// Repository failures reach callers only as OdsException, built from the original
			// exception.
			throw new OdsException(e);
		}
    }

    /**
     * Saves this interclusterreplicator in the default configuration repository using the <i>Name</i> specified in this interclusterreplicator for
     * identification.
     * 
     * @throws OdsException Thrown in case of an error in storing a representation of this interclusterreplicator in the default configuration repository 
     */
    public final void save() throws OdsException
    {
        save(Config.getRepository());
    }

	/**
	 * Removes the interclusterreplicator associated with this descriptor from the given
	 * configuration repository by its name.
	 *
	 * @param repo The configuration repository in which this descriptor is to remove the interclusterreplicator.
	 *
	 * @throws OdsException In case of error in removing the interclusterreplicator from the given configuration repository 
	 * @throws IllegalArgumentException Thrown when {@code repo==null}
	 */
	public final void delete(IConfigRepository repo) throws OdsException
	{
		if(repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}
		
		IConfigSimpleEntityContainer interClusterReplicatorContainer = repo.getSimpleEntityContainer("/ods/icrs");
		// With no container nothing was ever saved here, so the call does nothing.
		if(interClusterReplicatorContainer != null) {
			interClusterReplicatorContainer.removeEntity(this.name);
		}
	}

	/**
	 * Removes the interclusterreplicator associated with this descriptor from the default
	 * configuration repository by its name.
	 *
	 * @throws OdsException In case of error in removing the interclusterreplicator from the default configuration repository
	 */
	public final void delete() throws OdsException
	{
		delete(Config.getRepository());
	}
	
	/**
	 * Creates an interclusterreplicator descriptor with the given name, role, and url.
	 * @param name The store name using this interclusterreplicator
	 * @param role The role of the store using this url
	 * @param url	The url of the store in the other cluster
	 * 
	 * @exception IllegalArgumentException Thrown if name, role, or url is not defined
	 */
	public final static StoreInterClusterReplicatorDescriptor create(String name, IStoreBinding.InterClusterReplicationRole role, String url)
	{
		// Only null is rejected; empty strings pass.
		if (name == null) {
			throw new IllegalArgumentException("ICR name cannot be null");
		}
		
		if (role == null) {
			throw new IllegalArgumentException("ICR role cannot be null");
		}
		
		if (url == null) {
			throw new IllegalArgumentException("ICR url cannot be null");
		}

	    return new StoreInterClusterReplicatorDescriptor(name, role, url);
    }
	
	/**
	 * Used to determine whether an interclusterreplicator with given the name exists within the given configuration repository
	 * @param repo Configuration repository in which to check for the existence of the given interclusterreplicator
	 * @param name The store name of the interclusterreplicator whose presence is to be checked
	 * @return <b>true</b> if the interclusterreplicator exists, otherwise <b>false</b>  
	 * @exception IllegalArgumentException Thrown if the name is null or the configuration repository is null
	 */
	public final static boolean exists(IConfigRepository repo, String name)
	{
		if (repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}
		
		if (name == null) {
			throw new IllegalArgumentException("ICR name cannot be null");
		}
		
	    // The lookup is by path, so store "orders" is checked at /ods/icrs/orders.
	    return repo.getSimpleEntity("/ods/icrs/" + name) != null;
    }

	/**
	 * Used to determine whether the interclusterreplicator with the given name is present within the default configuration repository
	 * @return <b>true</b> if the interclusterreplicator exists, otherwise <b>false</b>  
	 */
	public final static boolean exists(String name)
	{
	    return exists(Config.getRepository(), name);
    }
	
	/**
	 * Loads the given interclusterreplicator from the given configuration repository
	 * @param repo Configuration repository from which to fetch the interclusterreplicator by the given name
	 * @param name The store name of the interclusterreplicator to load from the given the configuration repository
	 * @exception OdsException Thrown if an interclusterreplicator with the given name is not found
	 * @exception IllegalArgumentException Thrown if the name is null or the configuration repository is null
	 */
	public final static StoreInterClusterReplicatorDescriptor load(IConfigRepository repo, String name) throws OdsException
	{
		if (repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}
		
		if (name == null) {
			throw new IllegalArgumentException("name cannot be null");
		}

		// Attempt to find the named ICR within the configuration repository
		IConfigSimpleEntity entity = repo.getSimpleEntity("/ods/icrs/" + name);
		if(entity != null) {
			
			// Role must hold the exact name of an InterClusterReplicationRole constant. A missing
			// Role makes valueOf throw NullPointerException and an unknown one
			// IllegalArgumentException. A missing Url makes create throw IllegalArgumentException.
			// None of these is an OdsException.
			StoreInterClusterReplicatorDescriptor interClusterReplicatorDescriptor =  StoreInterClusterReplicatorDescriptor.create(
					name, 
					IStoreBinding.InterClusterReplicationRole.valueOf(entity.getProperty("Role", null)), 
					entity.getProperty("Url", null)
			);
			interClusterReplicatorDescriptor.setProperties(entity.getProperties());
			// Role and Url arrive with the other entity properties. They are removed because the
			// fields already hold them, so props keep only the extra settings and toString lists
			// the two values once.
			interClusterReplicatorDescriptor.getProperties().remove("Role");
			interClusterReplicatorDescriptor.getProperties().remove("Url");
			return interClusterReplicatorDescriptor;
		}

		throw new OdsException("Store ICR '" + name + "' not found in repository");
	}
	
	/**
	 * Loads the interclusterreplicator descriptor with the given name from the default configuration repository
	 * @param name The store name of the interclusterreplicator to load
	 * @exception OdsException Thrown if an interclusterreplicator with the given name is not found
	 */
	public final static StoreInterClusterReplicatorDescriptor load(String name) throws OdsException
	{
		return load(Config.getRepository(), name);
	}
	
	/**
	 * Loads all interclusterreplicator descriptors from the given configuration repository.  Returns an empty set 
	 * if no interclusterreplicator descriptors are found
	 * @param repo Configuration repository from which to fetch the interclusterreplicator description
	 * @return The set of interclusterreplicator instances from the given repository configuration repository
	 * @exception OdsException  Thrown if an interclusterreplicator descriptor cannot be loaded
	 * @exception IllegalArgumentException Thrown if the configuration repository is null
	 */
	public final static Set<StoreInterClusterReplicatorDescriptor> loadAll(IConfigRepository repo) throws OdsException
	{
		if (repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}
		
		// Iteration order of the result follows the order in which the container yields its
		// entities.
		Set<StoreInterClusterReplicatorDescriptor> icrs = new LinkedHashSet<StoreInterClusterReplicatorDescriptor>();
		IConfigSimpleEntityContainer container = repo.getSimpleEntityContainer("/ods/icrs");
		if(container != null) {
			
			// Each entity is reloaded by name through load, so it gets the same parsing as a
			// single load. The first OdsException stops the whole load, and only its toString text
			// is carried into the new message. Non-OdsException failures from load pass through
			// unwrapped.
			for(IConfigSimpleEntity entity : container) {
				try {
					icrs.add(load(repo, entity.getName()));
				} catch (OdsException e) {
					throw new OdsException("Failure in loading descriptor for ICR '" + entity.getName() + "' [" + e.toString() + "]");
				}
			}
		}

		return icrs;
	}
	
	/**
	 * Loads all interclusterreplicator descriptors from the default configuration repository. 
	 * @return An empty set if none were found
	 * @exception OdsException Thrown if an store interclusterreplicator descriptor cannot be loaded
	 */
	public final static Set<StoreInterClusterReplicatorDescriptor> loadAll() throws OdsException
	{
		return loadAll(Config.getRepository());
	}

	/**
	 * Returns a debug string represent this interclusterreplicator descriptor
	 */
	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\nStore ICR '" + getName() + "' Configuration {").append("\n");
		sb.append("...role='" + getRole()).append("'\n");
		// The url is printed in its password-sanitized form so that credentials embedded in it
		// stay out of debug output.
		sb.append("...url='" + UtlAddressDescriptor.parse(getUrl(), null).toPasswordSanitizedFullString()).append("'\n");
		
		// Output properties
		sb.append("...properties {").append("\n");
		Properties properties = getProperties();
		if(properties != null) {
			for (String name : properties.stringPropertyNames()) {
				sb.append("......").append(name).append("=").append(properties.getProperty(name)).append("\n");
			}
		}
		sb.append("...}").append("\n");
		
		return sb.toString();
	}
}
