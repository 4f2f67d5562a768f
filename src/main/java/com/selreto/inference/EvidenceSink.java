/*
 * Query node holding a single reference to another abstract query node.
 */
package com.selreto.inference;

final class EvidenceSink extends QueryNode {

    AbstractQueryNode sink;
}
