package com.selreto.causal;

/**
 * A method named by a member access, bound to what it was accessed on: the type that declares
 * it, the instance (null for a static member of a proxy type) and the member name. Invoking it
 * picks the overload that matches the arguments.
 */
final class BoundMethod
{
    private final Class type;
    private final Object target;
    private final NamedDeclaration access;

    BoundMethod(Class type, Object target, NamedDeclaration access)
    {
        this.type = type;
        this.target = target;
        this.access = access;
    }

    public final Class getType()
    {
        return type;
    }

    public final Object getTarget()
    {
        return target;
    }

    /**
     * The member name as written.
     */
    public final NamedDeclaration getAccess()
    {
        return access;
    }
}
