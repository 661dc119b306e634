/*
 * Closed set of sex answers that the questionnaire matches with is-checks; Male and Female carry
 * string values that default to the companion constants.
 */
package ai.dordevik.anurasdk.core.entity

sealed interface SexAssignedAtBirth {
    companion object {
        const val MALE_STRING = "male"
        const val FEMALE_STRING = "female"
    }

     class Female(val value: String = FEMALE_STRING) :
        SexAssignedAtBirth

     class Male(val value: String = MALE_STRING) :
        SexAssignedAtBirth

     class NotProvided(val value: String = "") :
        SexAssignedAtBirth

}
