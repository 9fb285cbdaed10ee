/*
 * A mutable three-component double vector: the instance methods change the vector in place, and
 * the static helpers write their result into a vector the caller passes in, so callers can reuse
 * temporaries instead of allocating new ones.
 */
package com.ixnotro.sensors.fusion.math.rotation;

/**
 * A 3 element vector
 */
public class Vector3
{
    public double x;
    public double y;
    public double z;

    public void setZero()
    {
        x = 0;
        y = 0;
        z = 0;
    }

    public void set(double cx, double cy, double cz)
    {
        this.x = cx;
        this.y = cy;
        this.z = cz;
    }
    /**
     * Any id other than 0 or 1 writes z, so an out-of-range id such as 5 or -1 quietly sets z.
     */
    public void setComponent(int id, double val)
    {
        if (id == 0)
            x = val;
        else if (id == 1)
            y = val;
        else
            z = val;
    }

    public void copyFrom(Vector3 other)
    {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }

    @Override
    public String toString()
    {
        return String.format("%+05f %+05f %+05f", x, y, z);
    }

    public void scale(double factor)
    {
        x *= factor;
        y *= factor;
        z *= factor;
    }

    public void normalize() {
        double length = length();
        // A zero vector is left as it is instead of being divided by zero.
        if (length != 0)
            scale(1 / length);
    }

    public double length()
    {
        return Math.sqrt(x*x + y*y + z*z);
    }

    public static double dot(Vector3 a, Vector3 b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    public static void perpendicularTo(Vector3 inVec, Vector3 outVec) {
        // The chosen axis is the one before the dominant one (x wraps round to z), so it is never
        // the dominant axis. For example, (0,0,5) has dominant index 2, so y is used, and the
        // cross product (-5,0,0) normalises to (-1,0,0). The result is zero only for a zero input.
        int index = dominantAxisIndex(inVec) - 1;
        if (index < 0)
            index = 2;
        outVec.setZero();
        outVec.setComponent(index, 1.0);
        Vector3.cross(inVec, outVec, outVec);
        outVec.normalize();
    }

    /**
     * Based on the largest component of the inVector
     * @return 0 for x, 1 for y, 2 for z
     */
    public static int dominantAxisIndex(Vector3 inVector) {
        int axis = 2;
        double absX = Math.abs(inVector.x);
        double absY = Math.abs(inVector.y);
        double absZ = Math.abs(inVector.z);
        // Ties go to the later axis: |x| == |y| > |z| gives 1, and three equal magnitudes give 2.
        if (absX > absY) {
            if (absX > absZ)
                axis = 0;
        } else if (absY > absZ) {
            axis = 1;
        }
        return axis;
    }

    public static void add(Vector3 a, Vector3 b, Vector3 outTmp) {
        outTmp.set(a.x + b.x,
                a.y + b.y,
                a.z + b.z);
    }

    public static void subtract(Vector3 a, Vector3 b, Vector3 outTmp) {
        outTmp.set(a.x - b.x,
                a.y - b.y,
                a.z - b.z);
    }

    public static void cross(Vector3 a, Vector3 b, Vector3 outVector) {
        // All three components are computed before set is called, so outVector may be the same
        // object as a or b, which perpendicularTo relies on.
        outVector.set(a.y * b.z - a.z * b.y,
                a.z * b.x - a.x * b.z,
                a.x * b.y - a.y * b.x) ;
    }
}
