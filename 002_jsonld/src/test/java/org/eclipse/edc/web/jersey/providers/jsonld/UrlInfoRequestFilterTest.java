/*
 * Sends one GET through the full Jersey pipeline and captures what the second filter saw. The test
 * then checks that the stored UriInfo carries the path relative to the base URI and the parsed
 * query parameters.
 */
package org.eclipse.edc.web.jersey.providers.jsonld;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.UriInfo;
import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.Test;

import java.net.URI;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs the filter in an in-memory Jersey application with a later filter that reads the property.
 */
class UrlInfoRequestFilterTest {

    @Path("items")
    public static class ItemsResource {
        @GET
        public String get() {
            return "ok";
        }
    }

    @Test
    void laterFilterReadsTheRequestsUriInfo() throws Exception {
        // A one-element array lets the lambda record a value while capturing only an effectively
        // final local.
        var seen = new UriInfo[1];
        ContainerRequestFilter reader = context -> seen[0] = (UriInfo) context.getProperty(UrlInfoRequestFilter.REQUEST_URL_INFO_PROPERTY);
        // Request filters run in ascending priority, so USER + 1 puts the reader after a filter at
        // the default USER priority.
        var config = new ResourceConfig(ItemsResource.class, UrlInfoRequestFilter.class).register(reader, Priorities.USER + 1);
        var request = new ContainerRequest(URI.create("http://localhost/"), URI.create("http://localhost/items?id=7"), "GET", null, new MapPropertiesDelegate(), config);

        // get() waits for the response, so both filters have run before the assertions.
        new ApplicationHandler(config).apply(request).get();
        assertEquals("items", seen[0].getPath());
        assertEquals("7", seen[0].getQueryParameters().getFirst("id"));
    }
}
