package com.selreto.learning.parameters;

/**
 * A weighted point; a null value is missing.
 */
interface DataPoint {

    Double[] getValues();

    double getWeight();
}
