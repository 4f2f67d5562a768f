/*
 * Mutable box holding one distribution in a public field.
 */
package com.selreto.inference;

import com.selreto.Distribution;

final class DistributionHolder {

    public Distribution distribution;

}
