package com.selreto.learning.structure;

import com.selreto.Node;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommandFactory;

import java.util.List;

/**
 * Structural Learning.
 */
public interface StructuralLearning
{
    /**
     * Learn network structure for the specified nodes.
     * @param reader Evidence used to learn network structure.
     * @param nodes Nodes to learn.
     * @param options Learning options for controlling the learning process.
     * @return Structural learning output.
     */
    StructuralLearningOutput learn(EvidenceReaderCommand reader, List<Node> nodes, StructuralLearningOptions options);
    /**
     * Learn network structure for the specified nodes.
     * @param readerFactory Evidence used to learn network structure.
     * @param nodes Nodes to learn.
     * @param options Learning options for controlling the learning process.
     * @return Structural learning output.
     */
    StructuralLearningOutput learn(EvidenceReaderCommandFactory readerFactory, List<Node> nodes, StructuralLearningOptions options);
}
