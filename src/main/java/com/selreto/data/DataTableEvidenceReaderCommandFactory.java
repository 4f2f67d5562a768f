package com.selreto.data;

import com.selreto.Network;

import java.util.ArrayList;
import java.util.List;

/**
 * A non temporal or temporal evidence reader factory.
 * <p>
 * Results in a non temporal or temporal evidence reader, depending on the constructor used.
 * </p>
 *
 */
public final class DataTableEvidenceReaderCommandFactory implements EvidenceReaderCommandFactory 
{
        /**
         * Depending on the constructor used, either the non temporal or the temporal group of
         * fields is entirely null.
         */
        private DataTable dataTable;
        private List<VariableReference> variables;
        private ReaderOptions readerOptions;
        private String partitionColumn;
        private DataTable temporalDataTable;
        private List<VariableReference> temporalVariables;
        private TemporalReaderOptions temporalReaderOptions;
        private String temporalPartitionColumn;

        /**
         * Initializes a new instance of this type, with the specified non temporal data table, variables and options.
         *
         * @param data The non temporal data.
         * @param variables A list of variables, and their column mappings.
         * @param readerOptions Options for reading non temporal data.
         * @param partitionColumn Used for optimized reading when data is partitioned. Can be null.
         */
        public DataTableEvidenceReaderCommandFactory(DataTable data, List<VariableReference> variables, ReaderOptions readerOptions, String partitionColumn)
        {
            // The temporal settings are null, so the command built later has no temporal reader.
            this(data, variables, readerOptions, partitionColumn, null, null, null, null);
        }

        /**
         * Initializes a new instance of this type, with the specified temporal data table, variables and options.
         *
         * @param temporalData The temporal data.
         * @param temporalVariables A list of variables and their column mappings.
         * @param temporalReaderOptions Options for reading temporal data.
         * @param temporalPartitionColumn Used for optimized reading when data is partitioned. Can be null.
         */
        public DataTableEvidenceReaderCommandFactory(DataTable temporalData, List<VariableReference> temporalVariables, TemporalReaderOptions temporalReaderOptions, String temporalPartitionColumn)
        {
            // The non temporal settings are null, so only temporal data is read.
            this(null, null, null, null, temporalData, temporalVariables, temporalReaderOptions, temporalPartitionColumn);
        }

        /**
         * Initializes a new instance of this type, with the specified non temporal and temporal data tables, variables and options.
         *
         * @param data The non temporal data.
         * @param variables A list of variables, and their column mappings, for non temporal reading.
         * @param readerOptions Options for reading non temporal data.
         * @param partitionColumn Used for optimized reading when non temporal data is partitioned. Can be null.
         * @param temporalData The temporal data.
         * @param temporalVariables A list of variables and their column mappings, for temporal reading.
         * @param temporalReaderOptions Options for reading temporal data.
         * @param temporalPartitionColumn Used for optimized reading when temporal data is partitioned. Can be null.
         */
        public DataTableEvidenceReaderCommandFactory(DataTable data, List<VariableReference> variables, ReaderOptions readerOptions, String partitionColumn,
            DataTable temporalData, List<VariableReference> temporalVariables, TemporalReaderOptions temporalReaderOptions, String temporalPartitionColumn)
        {
            // No argument is checked here; the values are only stored, and missing parts surface
            // when a command is built.
            this.dataTable = data;
            this.temporalDataTable = temporalData;

            this.partitionColumn = partitionColumn;
            this.temporalPartitionColumn = temporalPartitionColumn;

            this.variables = variables;
            this.temporalVariables = temporalVariables;
            
            this.readerOptions = readerOptions;
            this.temporalReaderOptions = temporalReaderOptions;
        }

        /**
         * Creates an evidence reader command.
         * @param network The network to associate generated evidence and state with.
         * @return The evidence reader command.
         */
        @Override
        public final EvidenceReaderCommand create(Network network)
        {
            // Null partitioning with a count of -1 means no partition filter is applied.
            return createPartitioned(network, null, -1);
        }

        /**
         * Creates a partitioned evidence reader command.
         *
         * <p>
         * When data partitioning is given, the non temporal and temporal data are filtered by partition,
         * using the respective partition columns.
         * </p>
         *
         * @param network The network to associate generated evidence with.
         * @param dataPartitioning Provides the data partitioning. Can be null.
         * @param partitionCount Passed to the partition filter. Is -1 when there is no partitioning.
         *
         * @return The evidence reader command.
         */
        @Override
        public final EvidenceReaderCommand createPartitioned(Network network, DataPartitioning dataPartitioning, int partitionCount)
        {
            // Each call builds new reader commands from the stored tables, so commands never share
            // a reader.
            DataReaderCommand dataReaderCommand = null;

            if (this.dataTable != null)
            {
                dataReaderCommand = new DataTableDataReaderCommand(this.dataTable);

                // When partitioned, non temporal rows are filtered on partitionColumn;
                // partitionCount is passed through unchecked.
                if (dataPartitioning != null)
                {
                    dataReaderCommand = new DataReaderCommandFiltered(dataReaderCommand, new PartitionDataReaderFilter(dataPartitioning, partitionCount, this.partitionColumn));
                }
            }

            DataReaderCommand dataReaderCommandTemporal = null;

            if (this.temporalDataTable != null)
            {
                dataReaderCommandTemporal = new DataTableDataReaderCommand(this.temporalDataTable);

                if (dataPartitioning != null)
                {
                    // Temporal rows are filtered on their own partition column, which may differ
                    // from the non temporal one.
                    dataReaderCommandTemporal = new DataReaderCommandFiltered(dataReaderCommandTemporal,
                        new PartitionDataReaderFilter(dataPartitioning, partitionCount, this.temporalPartitionColumn));
                }
            }

            List<VariableReference> networkVariables = null;

            // A null list stays null rather than becoming empty. Each reference is copied against
            // the variable of the same name in the given network, so stored references are bound
            // to whichever network is passed in.
            if (this.variables != null)
            {
                networkVariables = new ArrayList<VariableReference>();

                for (VariableReference variableReference : this.variables)
                {
                    networkVariables.add(variableReference.copy(network.getVariables().get(variableReference.getVariable().getName(),true))
                    );
                }
            }

            List<VariableReference> networkTemporalVariables = null;

            if (this.temporalVariables != null)
            {
                networkTemporalVariables = new ArrayList<VariableReference>();

                for (VariableReference variableReference : this.temporalVariables)
                {
                    networkTemporalVariables.add(
                        variableReference.copy(network.getVariables().get(variableReference.getVariable().getName(),true))
                    );
                }
            }

            // For an absent side, the null reader command, variables and options are passed
            // through together.
            EvidenceReaderCommand command = new DefaultEvidenceReaderCommand(dataReaderCommand,
                                                                                                     networkVariables,
                                                                                                     this.readerOptions,
                                                                                                     dataReaderCommandTemporal,
                                                                                                     networkTemporalVariables,
                                                                                                     this.temporalReaderOptions);

            return command;
        }

}
