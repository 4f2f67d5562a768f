/*
 * Every constructor here ends in the private one; omitted arguments become a zero frame start,
 * zero parameter count and an empty parameter array.
 */
package com.selreto;

/**
 * @hidden
 */
final class ExpressionRefWrapper {

    // the arguments are accepted but not stored
    private ExpressionRefWrapper(int _frameStart, int _paramCount, Function _function, Object ... _parameters) {

    }

    ExpressionRefWrapper(int _frameStart, int _paramCount, Function _function) {
        this(_frameStart, _paramCount, _function, new Object[0]);
    }

    ExpressionRefWrapper(Function _function, Object ... _parameters) {
        this(0, 0, _function, _parameters);
    }


    ExpressionRefWrapper(Function _function) {
        // Chains through the three-argument overload, which supplies the empty array.
        this(0, 0, _function);
    }
}
