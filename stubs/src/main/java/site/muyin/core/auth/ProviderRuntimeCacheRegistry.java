/*
 * Stand-in for the outside library `site.muyin.core`, which no registry serves.
 * ProviderRuntimeCacheRegistry: a static registry of DiscoveredProviderGuard instances whose
 * cached provider state the library invalidates. This stand-in only records the guards the plugin
 * registers.
 */
package site.muyin.core.auth;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import site.muyin.core.provider.DiscoveredProviderGuard;

/**
 * Stand-in: static registry of provider cache invalidators.
 */
public final class ProviderRuntimeCacheRegistry {

    private static final Set<DiscoveredProviderGuard> INVALIDATORS = ConcurrentHashMap.newKeySet();

    private ProviderRuntimeCacheRegistry() {
    }

    /**
     * Records the guard; registering the same instance twice keeps one entry.
     */
    public static void registerInvalidator(DiscoveredProviderGuard guard) {
        INVALIDATORS.add(Objects.requireNonNull(guard, "guard"));
    }
}
