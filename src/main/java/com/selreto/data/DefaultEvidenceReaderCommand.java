/*
 * Opens a non temporal and a temporal data reader from whichever commands are not null, on each
 * executeReader call. It hands both, with the stored variables and options, to a new
 * DefaultEvidenceReader. The non temporal reader is always opened first, so a failure while
 * opening the temporal reader must close it.
 */
package com.selreto.data;

import java.util.List;

/**
 * Creates a {@link DefaultEvidenceReader} over new data readers on each call.
 */
final class DefaultEvidenceReaderCommand implements EvidenceReaderCommand {

    private final DataReaderCommand command;

    private final List<VariableReference> variables;

    private final ReaderOptions readerOptions;

    private final DataReaderCommand temporalCommand;

    private final List<VariableReference> temporalVariables;

    private final TemporalReaderOptions temporalReaderOptions;

    /**
     * Initializes a command; the non temporal or the temporal command may be null.
     */
    DefaultEvidenceReaderCommand(DataReaderCommand command, List<VariableReference> variables, ReaderOptions readerOptions,
                                 DataReaderCommand temporalCommand, List<VariableReference> temporalVariables, TemporalReaderOptions temporalReaderOptions) {
        this.command = command;
        this.variables = variables;
        this.readerOptions = readerOptions;
        this.temporalCommand = temporalCommand;
        this.temporalVariables = temporalVariables;
        this.temporalReaderOptions = temporalReaderOptions;
    }

    @Override
    public final EvidenceReader executeReader() {
        DataReader reader = command == null ? null : command.executeReader();
        DataReader temporalReader;
        // If opening the temporal reader throws, the non temporal reader opened just before is
        // closed and the same exception is rethrown, so that reader is not left open with no
        // owner.
        try {
            temporalReader = temporalCommand == null ? null : temporalCommand.executeReader();
        } catch (RuntimeException | Error e) {
            if (reader != null) {
                reader.close();
            }
            throw e;
        }

        // From here on the evidence reader holds both data readers; this command keeps no
        // reference to them.
        return new DefaultEvidenceReader(reader, variables, readerOptions, temporalReader, temporalVariables, temporalReaderOptions);
    }
}
