package com.selreto.causal;

// Exposes double constants and checks to causal expressions.

@ExpressionTypePresent
final class DoubleProxy {

        // Make available a singular reference to the proxy class so
        // that we can have a reference to its methods. 
        public static DoubleProxy instance =  new DoubleProxy();

        /**
         * Each annotated constant and method is exposed to causal expressions under the exact name
         * it has here.
         */
        @ExpressionMemberPresent
        public static final double PositiveInfinity = Double.POSITIVE_INFINITY;

        @ExpressionMemberPresent
		public static final double NegativeInfinity = Double.NEGATIVE_INFINITY;

        @ExpressionMemberPresent
        public static final double NaN = Double.NaN;
        
        @ExpressionMemberPresent
		public static boolean IsPositiveInfinity(double d) {
			return CausalUtils.isPositiveInfinity(d);
		}

        @ExpressionMemberPresent
		public static boolean IsNegativeInfinity(double d) {
			return CausalUtils.isNegativeInfinity(d);
		}

        /**
         * This is true for either sign of infinity and false for NaN.
         */
        @ExpressionMemberPresent
		public static boolean IsInfinity(double d) {
        	return Double.isInfinite(d);
        }

        /**
         * This check is needed because NaN never equals itself, so a comparison against the NaN
         * constant is always false.
         */
        @ExpressionMemberPresent
		public static boolean IsNaN(double d) {
        	return Double.isNaN(d);
        }
    }
