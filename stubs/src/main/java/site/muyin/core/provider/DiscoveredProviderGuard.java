/*
 * Stand-in for the outside library `site.muyin.core`, which no registry serves.
 * DiscoveredProviderGuard: the state holder for installed authorization providers that the
 * plugin creates as a bean and registers with ProviderRuntimeCacheRegistry. This stand-in holds
 * no state; it only has the no-argument constructor the plugin calls.
 */
package site.muyin.core.provider;

/**
 * Stand-in: state guard for discovered authorization providers.
 */
public class DiscoveredProviderGuard {

    public DiscoveredProviderGuard() {
    }
}
