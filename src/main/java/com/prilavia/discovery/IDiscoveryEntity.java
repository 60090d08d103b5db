package com.prilavia.discovery;

import com.prilavia.util.UtlAddressDescriptor;

import java.util.List;

/**
 * An advertised entity: a type, a name unique within the type, and the addresses to reach it.
 * Entities compare by identity.
 */
public interface IDiscoveryEntity {
    /**
     * Type and name together identify the entity in a view; a newer instance with the same pair
     * replaces it.
     */
    String getType();

    String getName();

    /**
     * The addresses advertised for reaching the entity.
     */
    List<UtlAddressDescriptor> getAddressDescriptors();
}
