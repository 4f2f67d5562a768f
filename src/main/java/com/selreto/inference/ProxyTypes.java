/*
 * Static registry of proxy type descriptors, filled once when the class loads. types lists seven
 * named types in a fixed order. The Random, Math and Assert descriptors are held in their own
 * fields and are not part of that list.
 */
package com.selreto.inference;

import java.util.ArrayList;
import java.util.List;

final class ProxyTypes
{
	static
	{
		types = new ArrayList<TypeDescriptor>();
		ProxyTypes.types.add(new TypeDescriptor("Normal", Normal.class));
		ProxyTypes.types.add(new TypeDescriptor("TruncatedNormal", TruncatedNormal.class));
		ProxyTypes.types.add(new TypeDescriptor("Beta", Beta.class));
		ProxyTypes.types.add(new TypeDescriptor("Binomial", Binomial.class));
		ProxyTypes.types.add(new TypeDescriptor("Poisson", Poisson.class));
		ProxyTypes.types.add(new TypeDescriptor("Gamma", Gamma.class));
		ProxyTypes.types.add(new TypeDescriptor("Triangle", Triangle.class));
		
		randomType = new TypeDescriptor("Random", RandomProxy.class);
		mathType = new TypeDescriptor("Math", MathProxy.class);
		assertType = new TypeDescriptor("Assert", AssertProxy.class);		
	}
	
	public static final List<TypeDescriptor> types;
	
	public static final TypeDescriptor randomType;
	
	public static final TypeDescriptor mathType;
	
	public static final TypeDescriptor assertType;						
}
