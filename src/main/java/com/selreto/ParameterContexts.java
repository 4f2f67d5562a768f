package com.selreto;

import java.util.List;

/**
 * The contexts of a distribution, split into discrete ones and continuous heads and tails.
 * Heads and tails stay null for a purely discrete distribution.
 */
final class ParameterContexts {

    List<VariableContext> discrete;

    List<VariableContext> heads;

    List<VariableContext> tails;
}
