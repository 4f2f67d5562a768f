/*
 * Wraps a Distribution so it can serve as a hash-map key. Two keys are equal when their
 * distributions have the same number of sorted variables and one contains all of the other's,
 * using the strict flag of the key on which equals is called. The hash adds up each variable's
 * hash and each non-null time's hash, so the same variables in any order hash alike.
 */
package com.selreto.learning.structure;

import com.selreto.Distribution;
import com.selreto.VariableContext;

final class DistributionKey {

    private boolean strict = true;
    private Distribution distribution;

    public DistributionKey(Distribution distribution, boolean strict) {
        this.distribution = distribution;
        this.strict = strict;
        // The field is assigned before this check, but the constructor still throws, so no key
        // with a null distribution is ever handed out.
        if (distribution == null) {
            throw new NullPointerException();
        }
    }

    @Override
    // To be usable as a key, overrides hashCode and equals
    public final boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof DistributionKey)) {
            return false;
        }

        Distribution f1 = this.distribution;
        Distribution f2 = ((DistributionKey)obj).distribution;

        if (f1.getSortedVariables().size() != f2.getSortedVariables().size()) {
            return false;
        }

        return f1.getSortedVariables().containsAll(f2.getSortedVariables(), this.strict);
    }

    @Override
    public final int hashCode() {

        Distribution f1 = distribution;

        // hash code does not need to be unique, just that equal objects
        // have the same hashcode.

        int hashcode = 0;
        for (int i = 0; i < distribution.getSortedVariables().size(); i++) {
            VariableContext variableContext = f1.getSortedVariables().get(i);
            hashcode += variableContext.getVariable().hashCode();
            if (variableContext.getTime()!=null) {
                hashcode += Integer.valueOf(variableContext.getTime()).hashCode();
            }
        }
        return hashcode;
    }
}
