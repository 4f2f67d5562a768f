/*
 * Supplies BackdoorInference engines with BackdoorQueryOptions and BackdoorQueryOutput, the types
 * that BackdoorInference's option casts require.
 */
package com.selreto.causal;

import com.selreto.Network;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

public final class BackdoorInferenceFactory implements InferenceFactory
{

    @Override
    public final Inference createInferenceEngine(final Network network)
    {
        Inference x;
        x = new BackdoorInference(network);
        return x;
    }

    /**
     * The options default to mode P_Y_GIVEN_X_Z_TESTING_NOT_USED until a caller sets another mode.
     */
    @Override
    public final QueryOptions createQueryOptions()
    {
        QueryOptions x;
        x = new BackdoorQueryOptions();
        return x;
    }

    @Override
    public final QueryOutput createQueryOutput()
    {
        QueryOutput x;
        x = new BackdoorQueryOutput();
        return x;
    }

}
