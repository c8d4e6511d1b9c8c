/*
 * Stand-in for the outside library `site.muyin.core`, which no registry serves.
 * AuthorizationProviderResolver: the type the plugin's licence manager uses to find the installed
 * authorization provider. The plugin only passes it around, so this stand-in declares no members.
 */
package site.muyin.core.provider;

/**
 * Stand-in: resolver of the installed authorization provider.
 */
public interface AuthorizationProviderResolver {
}
