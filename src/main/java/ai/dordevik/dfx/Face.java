package ai.dordevik.dfx;

import java.util.HashMap;

import org.opencv.core.Rect;

/**
 * Face description passed to Frame.addFace; id must match the identifier used with
 * Collector.setFaceAttribute.
 */
public class Face
{
    /**
     *  Identifier to correlate detected face in frame with demographic input
     */
    public String id;

    /**
     *  OpenCV Rectangle of the detected face within an image
     */
    public Rect faceRect;

    /**
     *  Indicates a face was detected in the image
     */
    public boolean detected;

    /**
     * Set to true if the face pose is valid. (Optional)
     */
    public boolean poseValid;

    /**
     * Pose points of the face, keyed by pose point identifier
     */
    public HashMap<String, PosePoint> posePoints;

    /**
     * Face attributes from user input (sex/age/etc) Columns names are:
     * DFX_SEX_ASSIGNED_AT_BIRTH, DFX_AGE_YEARS, DFX_HEIGHT_CM, DFX_WEIGHT_KG,
     * DFX_SMOKER, DFX_HYPERTENSIVE, DFX_BLOOD_PRESSURE_MEDICATION, DFX_DIABETES
     */
    public HashMap<String, Double> attributes;
}
