package ai.dordevik.anurasdk.core.entity

/**
 * This sealed interface defines the possible diabetes patient types. Use
 * [Diabetes.None] for non-diabetes patients.
 */
public sealed interface Diabetes {

    /**
     * Specify [None] to indicate the patient is not diabetic. See [Diabetes] for more info.
     */
    public class None(
        /** @suppress */
        public val value: String = NONE_STRING,
    ) : Diabetes

    /**
     * Specify [Type1] to indicate the patient is type 1 diabetic. See [Diabetes] for more info.
     */
    public class Type1(
        /** @suppress */
        public val value: String = TYPE1_STRING,
    ) : Diabetes

    /**
     * Specify [Type2] to indicate the patient is type 2 diabetic. See [Diabetes] for more info.
     */
    public class Type2(
        /** @suppress */
        public val value: String = TYPE2_STRING,
    ) : Diabetes

    /**
     * These strings are the values the case classes carry by default. None uses "0" rather than a
     * word, so code matching on the string must not expect "none". Each value is a constructor
     * parameter, so a caller can pass another string and the case class no longer matches its
     * constant.
     */
    public companion object {
        /** @suppress */
        public const val NONE_STRING: String = "0"

        /** @suppress */
        public const val TYPE1_STRING: String = "type1"

        /** @suppress */
        public const val TYPE2_STRING: String = "type2"
    }
}
