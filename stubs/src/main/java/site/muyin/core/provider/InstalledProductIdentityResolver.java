/*
 * Stand-in for the outside library `site.muyin.core`, which no registry serves.
 * InstalledProductIdentityResolver: resolves the identity of the installed product for the
 * authorization provider resolver. This stand-in only has the no-argument constructor the plugin
 * calls.
 */
package site.muyin.core.provider;

/**
 * Stand-in: identity resolver for the installed product.
 */
public class InstalledProductIdentityResolver {

    public InstalledProductIdentityResolver() {
    }
}
