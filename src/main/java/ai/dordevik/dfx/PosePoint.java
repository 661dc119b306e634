package ai.dordevik.dfx;

import org.opencv.core.Point3;

/**
 * A single pose point as supplied to Face.posePoints, with its quality and validity flags.
 */
public class PosePoint
{
    public Point3 point;
    public float quality;
    /** The point was estimated or assigned by analytics and not found by the face detector */
    public boolean estimated;
    public boolean valid;
}
