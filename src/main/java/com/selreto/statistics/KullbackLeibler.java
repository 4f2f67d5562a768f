package com.selreto.statistics;

import com.selreto.Distribution;

/**
 * Calculates the Kullback Leibler divergence between two distributions over the same variables.
 */
public final class KullbackLeibler {

    /**
     * Static methods only.
     */
    private KullbackLeibler() {
    }

    /**
     * Calculates the Kullback Leibler divergence KL(P || Q) of a posterior P from a prior Q.
     * @param priorQ The prior distribution Q.
     * @param posteriorP The posterior distribution P.
     * @param logarithm The logarithm base to use.
     */
    public static double divergence(final Distribution priorQ, final Distribution posteriorP, final LogarithmBase logarithm) {
        return InformationMeasures.kullbackLeiblerDivergence(priorQ, posteriorP, logarithm == LogarithmBase.TWO);
    }
}
