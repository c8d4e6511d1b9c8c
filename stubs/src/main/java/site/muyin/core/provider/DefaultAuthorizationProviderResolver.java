/*
 * Stand-in for the outside library `site.muyin.core`, which no registry serves.
 * DefaultAuthorizationProviderResolver: the default AuthorizationProviderResolver, built by the
 * plugin from the extension client, an installed-product identity resolver and the provider guard.
 * This stand-in resolves nothing; it only checks that it was given all three.
 */
package site.muyin.core.provider;

import java.util.Objects;

import run.halo.app.extension.ExtensionClient;

/**
 * Stand-in: default resolver of the installed authorization provider.
 */
public class DefaultAuthorizationProviderResolver implements AuthorizationProviderResolver {

    public DefaultAuthorizationProviderResolver(ExtensionClient extensionClient,
            InstalledProductIdentityResolver identityResolver,
            DiscoveredProviderGuard guard) {
        Objects.requireNonNull(extensionClient, "extensionClient");
        Objects.requireNonNull(identityResolver, "identityResolver");
        Objects.requireNonNull(guard, "guard");
    }
}
