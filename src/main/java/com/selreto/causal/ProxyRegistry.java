/*
 * Holds the fixed list of distribution proxy classes with the names they are registered under,
 * plus separate entries for the random, math and assert proxies. The static initializer fills them
 * once when the class is initialised, before any field can be read. The list keeps insertion
 * order, from Normal first to Triangle last.
 */
package com.selreto.causal;

import java.util.ArrayList;
import java.util.List;

final class ProxyRegistry {
    static {
        distributionTypes = new ArrayList<>();
        ProxyRegistry.distributionTypes.add(new ProxyEntry("Normal", Normal.class));
        ProxyRegistry.distributionTypes.add(new ProxyEntry("TruncatedNormal", TruncatedNormal.class));

        ProxyRegistry.distributionTypes.add(new ProxyEntry("Beta", Beta.class));
        ProxyRegistry.distributionTypes.add(new ProxyEntry("Binomial", Binomial.class));
        ProxyRegistry.distributionTypes.add(new ProxyEntry("Poisson", Poisson.class));
        ProxyRegistry.distributionTypes.add(new ProxyEntry("Gamma", Gamma.class));

        ProxyRegistry.distributionTypes.add(new ProxyEntry("Triangle", Triangle.class));

        randomType = new ProxyEntry("Random", RandomProxy.class);
        mathType = new ProxyEntry("Math", MathProxy.class);
        assertType = new ProxyEntry("Assert", AssertProxy.class);
    }

    public static final List<ProxyEntry> distributionTypes;
    public static final ProxyEntry randomType;
    public static final ProxyEntry mathType;
    public static final ProxyEntry assertType;
}
