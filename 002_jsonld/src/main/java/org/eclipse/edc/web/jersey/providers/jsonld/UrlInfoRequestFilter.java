package org.eclipse.edc.web.jersey.providers.jsonld;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.ext.Provider;

/**
 * Filter to place a UriInfo context instance (see {@link jakarta.ws.rs.core.UriInfo}) in the request context.
 */
@Provider
public class UrlInfoRequestFilter implements ContainerRequestFilter {
    /**
     * Property key under which the UriInfo is stored; readers must look it up by this exact name.
     */
    public static final String REQUEST_URL_INFO_PROPERTY = "requestUrlInfo";

    @Override
    public void filter(ContainerRequestContext requestContext) {
        // Request properties stay visible to later filters and interceptors of this same request.
        requestContext.setProperty(REQUEST_URL_INFO_PROPERTY, requestContext.getUriInfo());
    }
}
