/*
 * Single hook through which a resolver rewrites a resolve request.
 */
package com.rendador.resolver;

public interface UrlResolver {
    public void resolve(ResolveHandler.ResolveRequest req);
}
