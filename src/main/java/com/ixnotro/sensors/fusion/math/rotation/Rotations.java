package com.ixnotro.sensors.fusion.math.rotation;

/**
 * This class is intended to contain various useful rotation utils
 */
public class Rotations
{
    private static Vector3 sliceOfRotationTmp = new Vector3();
    private static Vector3 crossTmp = new Vector3();
    private static Vector3 startAxisTmp = new Vector3();
    private static Vector3 endAxisTmp = new Vector3();
    private static Vector3 perpTmp = new Vector3();
    private static Matrix3 matrixA = new Matrix3();
    private static Matrix3 matrixB = new Matrix3();

    // aux temps
    private static Vector3 angleAxisTmp = new Vector3();
    private static Vector3 piAxisTmp = new Vector3();

    /**
     * Outputs a rotation vector, which is basically axis scaled with angle in radians
     */
    public static void rotationVectorFromMatrix(Matrix3 mat, Vector3 dst)
    {
        double angle, x, y, z; // variables for result

        // The trace of a rotation matrix is 1 + 2cos(angle), so tt is the cosine of the angle.
        double tt = (mat.get(0,0) + mat.get(1,1) + mat.get(2,2) - 1) / 2;
        // The antisymmetric part gives the unit axis times sin(angle), which is zero at angle 0
        // and at pi.
        x = (mat.get(2,1) - mat.get(1,2))/ 2;
        y = (mat.get(0,2) - mat.get(2,0))/ 2;
        z = (mat.get(1,0) - mat.get(0,1))/ 2;
        dst.set(x, y, z);
        double t = x*x + y*y + z*z; // this value will be a^2 sin(theta)^2
        // asin only yields angles in [0, pi/2] and loses precision near pi/2, hence the three
        // branches on tt.
        angle = Math.asin(Math.sqrt(t)); // sqrt will always return +ve value
        // we can now use tt to resolve the sign problem
        double COS_PI_4 = 0.7071067811865476;
        // Below pi/4 asin is accurate, and t == 0 means identity so dst stays zero. Between pi/4
        // and 3pi/4 acos of tt gives the angle instead.
        if (tt > COS_PI_4)
        {
            // first and fourth quadrant angle must be correct
            if (t > 0)
                dst.scale(angle / Math.sqrt(t));
        } else if (tt > -COS_PI_4)
            dst.scale(Math.acos(tt) / Math.sqrt(t));
        else
        {
            // third quadrant must be corrected
            // by taking pi minus the angle
            angle = Math.PI - angle;
            // now we must find the component orders that
            // are maximum avoid + or - problem
            double xx2 = mat.get(0,0) - tt;
            double yy2 = mat.get(1,1) - tt;
            double zz2 = mat.get(2,2) - tt;

            Vector3 tmp = angleAxisTmp;
            // Take the row with the largest diagonal term, i.e. the largest axis component, so the
            // normalized result is best conditioned.
            if (xx2*xx2 > yy2*yy2 && xx2*xx2 > zz2*zz2)
            {
                double _xy = (mat.get(1,0) + mat.get(0,1)) / 2;
                double _xz = (mat.get(0,2) + mat.get(2,0)) / 2;
                tmp.set(xx2, _xy, _xz);
            } else if (yy2 * yy2 > zz2 * zz2)
            {
                double _xy = (mat.get(1,0) + mat.get(0,1)) / 2;
                double _yz = (mat.get(2,1) + mat.get(1,2)) / 2;
                tmp.set(_xy, yy2, _yz);
            } else
            {
                double _xz = (mat.get(0,2) + mat.get(2,0))/2;
                double _yz = (mat.get(2,1) + mat.get(1,2))/2;
                tmp.set(_xz, _yz, zz2);
            }

            // That row can come out with either sign, so align it with the antisymmetric part. At
            // exactly pi that part is zero and the sign is kept.
            if (Vector3.dot(tmp, dst) < 0)
                tmp.scale(-1);
            tmp.normalize();
            tmp.scale(angle);
            dst.copyFrom(tmp);
        }
    }

    /**
     * Fills I + theta*K + isTheta*K^2, where K is the cross-product matrix of vec, theta holds
     * sin(a)/a and isTheta holds (1 - cos(a))/a^2 with a = |vec|. Example: vec (0,0,pi/2) gives
     * theta 2/pi and isTheta 4/pi^2, so (0,0) = 0, (0,1) = -1 and (1,0) = 1, which turns x into y.
     */
    private static void fillRotationMatrix(Vector3 vec, double theta, double isTheta, Matrix3 outMat)
    {
        double vx2 = vec.x * vec.x;
        double vy2 = vec.y * vec.y;
        double vz2 = vec.z * vec.z;

        outMat.set(0,0,1 - (vy2 + vz2) * isTheta);
        outMat.set(1,1,1 - (vx2 + vz2) * isTheta);
        outMat.set(2,2,1 - (vx2 + vy2) * isTheta);

        double s = vec.z * theta;
        double c = vec.x * vec.y * isTheta;
        outMat.set(0,1,c - s);
        outMat.set(1,0,c + s);

        s = vec.y * theta;
        double t = vec.x * vec.z * isTheta;
        outMat.set(0,2,t + s);
        outMat.set(2,0,t - s);

        s = vec.x * theta;
        t = vec.y * vec.z * isTheta;
        outMat.set(1,2, t - s);
        outMat.set(2,1, t + s);
    }

    public static void matrixFromRotationVector(Vector3 vec, Matrix3 outMat)
    {
        double theta;
        double isTheta; // (1 - cos(theta)) / theta^2 term
        double thetaSq = Vector3.dot(vec, vec);
        theta = Math.sqrt(thetaSq);

        // theta ends up holding the sin(theta) / theta term
        if (thetaSq < 0.00000001)
        {
            // For a below 1e-4 the leading Taylor values 1/2 and 1 - a^2/6 replace dividing by a
            // tiny angle.
            isTheta = 0.5;
            theta = 1f - thetaSq * (1 / 6f);
        } else if (thetaSq < 0.000001)
        {
            isTheta = 0.5f - (1 / 24f) * thetaSq;
            theta = 1f - (1f - thetaSq * (1 / 6f)) * (thetaSq * (1 / 6f));
        } else
        {
            double invTheta = 1 / theta;
            isTheta = (1 - Math.cos(theta)) * (invTheta * invTheta);
            theta = Math.sin(theta) * invTheta;
        }

        fillRotationMatrix(vec, theta, isTheta, outMat);
    }

    /**
     * Gives a Rotation Matrix, that would transform unit a at unit b
     */
    public static void rotationBetween(Vector3 a, Vector3 b, Matrix3 outMat) {
        // Calculate the normalized rotation vector
        Vector3.cross(a, b, crossTmp);
        // Only an exact zero counts as parallel. Nearly parallel input takes the general branch.
        if (crossTmp.length() == 0)
        {
            // Vectors parallel
            if (Vector3.dot(a, b) >= 0)
                outMat.setIdentity();
            else
            {
                // For opposite vectors, a half turn about any axis perpendicular to a maps a onto
                // b.
                Vector3.perpendicularTo(a, perpTmp);
                halfTurnAboutAxis(perpTmp, outMat);
            }
        }
        else
        {
            // Both frames share the cross product as second column, and the third column completes
            // a right-handed orthonormal basis.
            startAxisTmp.copyFrom(a);
            endAxisTmp.copyFrom(b);
            // crossTmp must be normalized before the third column is built from it, or that column
            // would not be unit length.
            crossTmp.normalize();
            startAxisTmp.normalize();
            endAxisTmp.normalize();
            Matrix3 startMat = matrixA;
            startMat.setColumn(0,startAxisTmp);
            startMat.setColumn(1,crossTmp);
            Vector3.cross(crossTmp, startAxisTmp, sliceOfRotationTmp);
            startMat.setColumn(2,sliceOfRotationTmp);

            Matrix3 resultMat = matrixB;
            resultMat.setColumn(0,endAxisTmp);
            resultMat.setColumn(1,crossTmp);
            Vector3.cross(crossTmp, endAxisTmp, sliceOfRotationTmp);
            resultMat.setColumn(2,sliceOfRotationTmp);
            // Transposing the orthonormal start frame inverts it, so result * start^T maps a's
            // direction to b's and keeps the common axis fixed.
            startMat.transpose();
            Matrix3.multiply(resultMat, startMat, outMat);
        }
    }

    // rotation by pi about the given axis
    private static void halfTurnAboutAxis(Vector3 axis, Matrix3 outMat) {
        piAxisTmp.copyFrom(axis);
        piAxisTmp.scale((Math.PI / piAxisTmp.length()));
        // The axis is scaled to length pi. theta 0 is sin(pi)/pi, so only the squared term
        // remains.
        fillRotationMatrix(piAxisTmp, 0, 0.20264236728467558, outMat);
    }
}
