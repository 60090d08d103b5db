package com.prilavia.discovery;

import com.prilavia.util.UtlAddressDescriptor;

import java.nio.file.Paths;

/**
 * Creates discovery caches. The one provider is a shared folder, descriptor
 * "dir://&lt;folder&gt;[&amp;pollInterval=ms][&amp;maxEntityAge=s][&amp;initWaitTime=ms]"
 * (see {@link DirDiscoveryCache}). Caches with the same folder see each other, in one process
 * or in several processes on one host.
 */
public final class DiscoveryCacheFactory {
    /**
     * A folder under java.io.tmpdir, one per user name.
     */
    public static final String DEFAULT_CACHE_DESCRIPTOR = DirDiscoveryCache.SCHEME + "://" + Paths.get(
        System.getProperty("java.io.tmpdir"),
        "prilavia-discovery-" + System.getProperty("user.name", "").replaceAll("[^A-Za-z0-9._-]", "_"));

    /**
     * Created eagerly at class load; every caller shares this one instance.
     */
    private static final DiscoveryCacheFactory instance = new DiscoveryCacheFactory();

    private DiscoveryCacheFactory() {
    }

    public static DiscoveryCacheFactory getInstance() {
        return instance;
    }

    /**
     * Returns a new cache, private to the caller, not yet open. No flags are defined.
     */
    public IDiscoveryCache createCache(String descriptor, int flags) throws EDiscoveryException {
        final UtlAddressDescriptor d;
        try {
            // A malformed descriptor is reported as EDiscoveryException, with the parse error as
            // its cause.
            d = UtlAddressDescriptor.parse(descriptor, null);
        } catch (IllegalArgumentException e) {
            throw new EDiscoveryException("invalid discovery descriptor [" + e.getMessage() + "]", e);
        }
        // Only the folder provider exists, so any other scheme is rejected before a cache is
        // built.
        if (!d.getScheme().equals(DirDiscoveryCache.SCHEME)) {
            throw new EDiscoveryException("unsupported discovery descriptor scheme '" + d.getScheme() + "' (supported: " + DirDiscoveryCache.SCHEME + ")");
        }
        // Each call builds a separate cache; caches see each other through the folder, not through
        // this factory.
        return new DirDiscoveryCache(d);
    }
}
