/*
 * Holds the outcome of Collector.checkConstraints, an overall status and a per-constraint status
 * map, and converts reason names into a numbered ConstraintReason.
 */
package ai.dordevik.dfx;

import java.util.HashMap;

public class ConstraintResult
{
    /**
     * Each reason carries a fixed integer code, from 0 for UNKNOWN to 13 for FACE_NEAR, kept apart
     * from the declaration order.
     */
    public static enum ConstraintReason {
        UNKNOWN(0),
        FACE_FAR(1),
        FACE_DIRECTION(2),
        FACE_MOVEMENT(3),
        FACE_NONE(4),
        FACE_OFFTARGET(5),
        IMAGE_BRIGHT(6),
        IMAGE_DARK(7),
        IMAGE_QUALITY(8),
        IMAGE_EMPTY(9),
        IMAGE_BACKLIT(10),
        LOW_FPS(11),
        CAMERA_MOVEMENT(12),
        FACE_NEAR(13);

        private final int value;

        ConstraintReason(int code) {
            this.value = code;
        }

        /**
         * Returns the explicit code given in the constant's declaration, not its ordinal.
         */
        public int getValue() {
            return value;
        }

    }

    /**
     * Overall verdict across all enabled constraints.
     */
    public final ConstraintStatus       status;
    /**
     * Maps each constraint name to its own status, so a caller can see which one led to a Warn or
     * Error.
     */
    public final HashMap<String, ConstraintStatus> constraints;

    ConstraintResult(ConstraintStatus status, HashMap<String, ConstraintStatus> constraints) {
        this.status         = status;
        this.constraints    = constraints;
    }

    public String toString() {
        return "ConstraintResult: " + status + " " + constraints;
    }

    /**
     * Matches the name ignoring case, so "facefar" and "FACEFAR" both give FACE_FAR; any unmatched
     * name gives UNKNOWN, and a null name throws NullPointerException because equalsIgnoreCase is
     * called on it.
     */
    public static ConstraintReason getConstraintReasonFromString(String reason)
    {
        if (reason.equalsIgnoreCase("FaceFar")) { return ConstraintReason.FACE_FAR; }
        if (reason.equalsIgnoreCase("FaceDirection")) { return ConstraintReason.FACE_DIRECTION; }
        if (reason.equalsIgnoreCase("FaceMovement")) { return ConstraintReason.FACE_MOVEMENT; }
        if (reason.equalsIgnoreCase("FaceNone")) { return ConstraintReason.FACE_NONE; }
        if (reason.equalsIgnoreCase("FaceOffTarget")) { return ConstraintReason.FACE_OFFTARGET; }
        if (reason.equalsIgnoreCase("ImageBright")) { return ConstraintReason.IMAGE_BRIGHT; }
        if (reason.equalsIgnoreCase("ImageDark")) { return ConstraintReason.IMAGE_DARK; }
        if (reason.equalsIgnoreCase("ImageQuality")) { return ConstraintReason.IMAGE_QUALITY; }
        if (reason.equalsIgnoreCase("ImageEmpty")) { return ConstraintReason.IMAGE_EMPTY; }
        if (reason.equalsIgnoreCase("ImageBackLit")) { return ConstraintReason.IMAGE_BACKLIT; }
        if (reason.equalsIgnoreCase("LowFps")) { return ConstraintReason.LOW_FPS; }
        if (reason.equalsIgnoreCase("CameraMovement")) { return ConstraintReason.CAMERA_MOVEMENT; }
        if (reason.equalsIgnoreCase("FaceNear")) { return ConstraintReason.FACE_NEAR; }

        return ConstraintReason.UNKNOWN;
    }

    /**
     * Status levels used both for the overall result and for each entry in the constraints map.
     */
    public static enum ConstraintStatus {
        Good,
        Warn,
        Error
    }
}
