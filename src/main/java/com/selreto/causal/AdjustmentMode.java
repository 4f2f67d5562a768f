/*
 * Four adjustment modes; getValues hands callers a copy of the constant array.
 */
package com.selreto.causal;

enum AdjustmentMode {
    P_Y_GIVEN_X_Z_TESTING_NOT_USED,
    SUM_COMBINATIONS_NOT_USED,
    P_Y_Y_GIVEN_X_X_Z__NOT_USED,
    CONVERT_TO_NORMAL_EVIDENCE;

    public static AdjustmentMode[] getValues() {
        return values().clone();
    }
}
