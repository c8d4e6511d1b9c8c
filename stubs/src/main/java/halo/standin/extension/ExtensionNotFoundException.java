/*
 * Part of the Halo host stand-in: stands in for Halo's ExtensionNotFoundException, the error
 * (HTTP 404) the server's extension client gives when a named extension does not exist. The API
 * jar has no such class, so this one extends the jar's ExtensionException with NOT_FOUND.
 */
package halo.standin.extension;

import org.springframework.http.HttpStatus;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.exception.ExtensionException;

/**
 * The extension of the given kind and name does not exist.
 */
public class ExtensionNotFoundException extends ExtensionException {

    public ExtensionNotFoundException(GroupVersionKind gvk, String name) {
        super(HttpStatus.NOT_FOUND, "Extension " + gvk + "/" + name + " was not found.", null,
            null, new Object[] {gvk, name});
    }
}
