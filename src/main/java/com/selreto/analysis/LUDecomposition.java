package com.selreto.analysis;

/**
 * <p>For an m-by-n matrix A with m >= n, the LU decomposition is an m-by-n
 * unit lower triangular matrix L, an n-by-n upper triangular matrix U,
 * and a permutation vector piv of length m so that A(piv,:) = L*U.
 * If m < n, then L is m-by-m and U is m-by-n.
 *
 * <p>The LU decompostion with pivoting always exists, even if the matrix is
 * singular, so the constructor will never fail.  The primary use of the
 * LU decomposition is in the solution of square systems of simultaneous
 * linear equations.  This will fail if isNonsingular() returns false.
 */

final class LUDecomposition {

    /** Array for internal storage of decomposition. */
    private double[][] lu;
    /** Row and column dimensions, and pivot sign. */
    private int rows, cols, pivotSign;
    /** Internal storage of pivot vector. */
    private int[] pivot;

    /** LU Decomposition.
     * @param  A   Rectangular matrix
     */

    public LUDecomposition(double[][] A) {

        // Use a "left-looking", dot-product, Crout/Doolittle algorithm.
        rows = A.length;
        // A must have at least one row, and every row must be at least as long as row 0.
        cols = A[0].length;
        lu = new double[rows][];
        for (int i = 0; i < rows; i++) {
            lu[i] = new double[cols];
            for (int j = 0; j < cols; j++) {
                lu[i][j] = A[i][j];
            }
        }

        pivot = new int[rows];
        for (int i = 0; i < rows; i++) {
            pivot[i] = i;
        }
        pivotSign = 1;
        // A working copy of column j, so the dot products below use values updated earlier in this
        // column.
        double[] LUcolj = new double[rows];

        // Outer loop.
        for (int j = 0; j < cols; j++) {
            // Make a copy of the j-th column.
            for (int i = 0; i < rows; i++) {
                LUcolj[i] = lu[i][j];
            }

            // Apply previous transformations.
            for (int i = 0; i < rows; i++) {
                double[] LUrowi = lu[i];
                // Only the first min(i, j) entries of row i hold finished L multipliers for this
                // column.
                int kmax = Math.min(i,j);
                double s = 0.0;
                for (int k = 0; k < kmax; k++) {
                    s += LUrowi[k]*LUcolj[k];
                }
                // Updates both the stored entry and the column copy, so the pivot search sees the
                // new values.
                LUrowi[j] = LUcolj[i] -= s;
            }

            // Find pivot and exchange if necessary.
            int p = j;
            // Partial pivoting chooses the largest magnitude at or below the diagonal; on a tie
            // the earlier row is kept.
            for (int i = j+1; i < rows; i++) {
                if (Math.abs(LUcolj[i]) > Math.abs(LUcolj[p])) {
                    p = i;
                }
            }
            if (p != j) {
                for (int k = 0; k < cols; k++) {
                    double t = lu[p][k]; lu[p][k] = lu[j][k]; lu[j][k] = t;
                }
                int t = pivot[p]; pivot[p] = pivot[j]; pivot[j] = t;
                // Each swap flips the sign, which tracks the parity of the permutation.
                pivotSign = -pivotSign;
            }

            // Compute multipliers.
            if (j < rows && lu[j][j] != 0.0) {
                // A zero pivot leaves the column unscaled, and solve() later rejects the matrix; j
                // < rows guards the case cols > rows.
                for (int i = j + 1; i < rows; i++) {
                    lu[i][j] /= lu[j][j];
                }
            }
        }
    }

    /** Is the matrix nonsingular?
     * @return     true if U, and hence A, is nonsingular.
     */

    private boolean isNonsingular() {
        // Reads lu[j][j] for every column, so it requires cols <= rows.
        for (int j = 0; j < cols; j++) {
            if (lu[j][j] == 0)
                return false;
        }
        return true;
    }

    /**
     * Copies the rows listed in firstColumn, in that order, keeping columns 0..lastColumn.
     */
    private static double[][] subMatrix(double[][] matrix, int[] firstColumn, int beginRow, int lastColumn) {
        double[][] A = new double[firstColumn.length][];
        for (int r = 0; r < firstColumn.length; r++) {
            A[r] = new double[lastColumn + 1];
            for (int c = 0; c <= lastColumn; c++) {
                A[r][c] = matrix[firstColumn[r]][c];
            }
        }
        return A;
    }

    /** Solve A*X = B
     * @param  B   A Matrix with as many rows as A and any number of columns.
     * @return     X so that L*U*X = B(piv,:)
     * @throws IllegalArgumentException Matrix row dimensions must agree.
     * @throws IllegalStateException  Matrix is singular.
     */

    public double[][] solve(double[][] B) {
        if (B.length != rows) {
            throw new IllegalArgumentException("Matrix row dimensions must agree.");
        }
        if (!isNonsingular()) {
            throw new IllegalStateException("Matrix is singular.");
        }

        // Copy right hand side with pivoting
        int nx = B[0].length;
        // Applies the row permutation, so row r of X is row pivot[r] of B.
        double[][] X = subMatrix(B, pivot, 0, nx-1);

        // Solve L*Y = B(piv,:)
        for (int k = 0; k < cols; k++) {
            // Forward substitution; L has an implicit unit diagonal, so no division is needed.
            for (int i = k+1; i < cols; i++) {
                for (int j = 0; j < nx; j++) {
                    X[i][j] -= X[k][j]*lu[i][k];
                }
            }
        }
        // Solve U*X = Y;
        for (int k = cols-1; k >= 0; k--) {
            // Back substitution divides by each U diagonal entry, all nonzero after the
            // singularity check.
            for (int j = 0; j < nx; j++) {
                X[k][j] /= lu[k][k];
            }
            for (int i = 0; i < k; i++) {
                for (int j = 0; j < nx; j++) {
                    X[i][j] -= X[k][j]*lu[i][k];
                }
            }
        }
        return X;
    }

}
