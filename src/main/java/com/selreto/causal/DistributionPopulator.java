/*
 * Tries to fill a single-variable query distribution without running inference, returning true
 * when it wrote the result and false when the caller must compute it another way. There are two
 * shortcuts. With no evidence at all, a root node with one variable and noisy type NONE has its
 * own distribution copied. With hard evidence on the queried variable, the result is a one-hot
 * table for discrete variables or a zero-variance Gaussian at the observed value. Conditional
 * queries, nodes from another network and tables whose size disagrees with the state count throw
 * instead of returning false.
 */
package com.selreto.causal;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.InvalidNetworkException;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NoisyType;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;

class DistributionPopulator {
public Distribution distribution;

  public static boolean populateDistribution(Distribution queryDistribution, Evidence evidence, Network network, PropagationMethod propagationMethod) {
      // Only single-variable queries qualify; joint queries are left to the caller.
      if (queryDistribution.getSortedVariables().size() != 1) {
          return false;
      }

      VariableContext context = queryDistribution.getSortedVariables().get(0);

      HeadTail headTail = context.getHeadTail();
      if (headTail != HeadTail.HEAD) {
          throw new UnsupportedOperationException("This algorithm does not support querying conditional distributions.");
      }

      Variable variable = context.getVariable();
      Integer time = context.getTime();

      Node node = variable.getNode();
      if (node == null || node.getNetwork() != network) {
          throw new IllegalStateException("Node does not belong to the correct network.");
      }

      // Function variables are never filled here.
      if (variable.getKind() == VariableKind.FUNCTION) {
          return false;
      }

      if (evidence.size() == 0) {

          // The MAX propagation method never takes the no-evidence shortcut.
          if (propagationMethod == PropagationMethod.MAX) {
              return false;
          }
          // Only time null or 0 is copied; any other time slice falls back.
          if (time != null && time != 0){
              return false;
          }

          // without evidence, only a root node with a single variable can be copied directly
          if (node.getVariables().size() == 1 && node.getLinksIn().size() <= 0){

              // Only nodes whose noisy type is NONE are copied; any noisy option falls back.
              if (node.getDistributionOptions().getNoisyType() == NoisyType.NONE) {
                  Distribution nodeDistribution = node.getDistribution();
                  if (nodeDistribution == null) {
                      throw new InvalidNetworkException(String.format("Distribution for node [%s] unspecified.", node.getName()));
                  }
                  Table resultTable = queryDistribution.getTable();

                  if (variable.getValueType() == VariableValueType.DISCRETE) {
                      // A table size that differs from the state count throws rather than copying
                      // a mismatched table; e.g. 3 states with a 4-entry table throw.
                      if (variable.getStates().size() != resultTable.size()) {
                          throw new IllegalStateException(String.format("Distribution for node [%s] is out of date.", variable.getNode().getName()));
                      }
                      Table table = node.getDistribution().getTable();
                      table.copyTo(resultTable);
                      return true;
                  } else {
                      // A continuous variable's node distribution must be a CLGaussian; only entry
                      // (0,0) of its mean and variance is copied.
                      CLGaussian clsNodeGaussian = nodeDistribution instanceof CLGaussian ? (CLGaussian)nodeDistribution : null;
                      if (clsNodeGaussian == null) {
                          throw new IllegalStateException(String.format("Expected a %s distribution", CLGaussian.class.getName()));
                      }

                      CLGaussian clsResultGaussian = (CLGaussian)queryDistribution;

                      clsResultGaussian.setMean(0, 0, clsNodeGaussian.getMean(0, 0));
                      clsResultGaussian.setVariance(0, 0, clsNodeGaussian.getVariance(0, 0));
                      // Table entry 0 is set to 1 alongside the copied mean and variance.
                      clsResultGaussian.getTable().set(0, 1);

                      return true;
                  }
              }
          }
          // Non-root or multi-variable nodes need inference when no evidence is set.
          return false;
      }

      EvidenceType evidenceType = evidence.getEvidenceType(variable, time);
      // Only hard evidence on this variable at this time is used; any other evidence type falls
      // back.
      if (evidenceType != EvidenceType.HARD) {
          return false;
      }

      Table resultTable = queryDistribution.getTable();

      if (variable.getValueType() == VariableValueType.DISCRETE) {

          if (variable.getStates().size() != resultTable.size()) {
              throw new IllegalStateException(String.format("Distribution for node [%s] is out of date.", variable.getNode().getName()));
          }

          // one-hot distribution on the observed state
          int resultStateIndex = (int)evidence.getState(variable, time);
          int resultStateCount = resultTable.size();

          for (int resultStateIndex2 = 0; resultStateIndex2 < resultStateCount; resultStateIndex2++) {
              double value = resultStateIndex2 == resultStateIndex ? 1 : 0;
              resultTable.set(resultStateIndex2, value);
          }
      } else {
          // point mass at the observed value
          CLGaussian clsResultGaussian = (CLGaussian)queryDistribution;
          // Weight 1, mean at the observed value and variance 0.
          resultTable.set(0, 1);
          clsResultGaussian.setMean(0, 0, evidence.get(variable, time).doubleValue());
          clsResultGaussian.setVariance(0, 0, 0);
      }

      return true;
  }
}
