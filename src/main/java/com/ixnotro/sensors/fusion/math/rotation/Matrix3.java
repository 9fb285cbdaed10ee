/*
 * Holds a 3x3 matrix in a flat row-major array and offers element access, identity, column
 * filling, in-place transpose and a product that may write into either of its operands.
 */
package com.ixnotro.sensors.fusion.math.rotation;

/**
 * A 3x3 matrix, stored row by row
 */
public class Matrix3
{
    /**
     * Element (row, col) sits at index row * 3 + col; for example (1, 2) is index 5.
     */
    private final double[] m = new double[9];

    public double get(int row, int col)
    {
        return m[row * 3 + col];
    }

    public void set(int row, int col, double val)
    {
        m[row * 3 + col] = val;
    }

    public void setIdentity()
    {
        // Indices 0, 4 and 8 are the diagonal, and they are the only ones in 0..8 divisible by 4.
        for (int i = 0; i < 9; i++)
            m[i] = (i % 4 == 0) ? 1 : 0;
    }

    public void setColumn(int col, Vector3 vec)
    {
        m[col] = vec.x;
        m[3 + col] = vec.y;
        m[6 + col] = vec.z;
    }

    public void transpose()
    {
        // Swapping only the entries above the diagonal visits each off-diagonal pair once; a
        // second swap of the same pair would undo the first.
        for (int row = 0; row < 3; row++)
            for (int col = row + 1; col < 3; col++)
            {
                double tmp = get(row, col);
                set(row, col, get(col, row));
                set(col, row, tmp);
            }
    }

    /**
     * outMat may be a or b: the product is built apart and copied in at the end.
     */
    public static void multiply(Matrix3 a, Matrix3 b, Matrix3 outMat)
    {
        double[] product = new double[9];
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 3; col++)
                product[row * 3 + col] = a.get(row, 0) * b.get(0, col)
                        + a.get(row, 1) * b.get(1, col)
                        + a.get(row, 2) * b.get(2, col);
        System.arraycopy(product, 0, outMat.m, 0, 9);
    }
}
