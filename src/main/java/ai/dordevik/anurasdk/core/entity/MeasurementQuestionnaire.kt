/*
 * Collects a subject's questionnaire answers, storing each one only through setters that report
 * Core.OK or Core.INVALID_INPUT. Age, height and weight are accepted only inside the companion
 * ranges; a rejected value is logged and the old value is kept. Sex and diabetes come either as
 * typed values or as case-insensitive strings. Getters turn the stored answers into FaceValue
 * constants or strings, and use the none or not-provided case when a field is unset or
 * unrecognised. isBMIValid reads both height and weight, so both of those setters must have
 * succeeded first.
 */
package ai.dordevik.anurasdk.core.entity

import ai.dordevik.anurasdk.error.AnuraError.Core
import ai.dordevik.anurasdk.utils.AnuLogUtil
import ai.dordevik.dfx.FaceValue

class MeasurementQuestionnaire {
    companion object {
        val TAG = MeasurementQuestionnaire::class.simpleName

        /**
         * These ranges are inclusive and live in the writable companion, so a change applies to
         * every instance on its next setter call; for example, age 13 and age 120 pass, but 12
         * fails.
         */
        var AgeValidationRange = 13..120

        var HeightInCmValidationRange = 120..220

        var WeightInKgValidationRange = 30..300

        var BMIValidationRange = 10.0..65.0
    }

    var age: Int? = null
        private set
    var heightInCm: Int? = null
        private set
    var weightInKg: Int? = null
        private set
    var sexAssignedAtBirth: SexAssignedAtBirth? = null
        private set
    var smoking: Boolean? = null
    var bloodPressureMedication: Boolean? = null
    var diabetes: Diabetes? = null
        private set
    var optionalProperties: Map<String, String>? = null

     /**
      * A value outside the range leaves age holding whatever it held before.
      */
     fun setAge(value: Int): Core {
        return if (value in AgeValidationRange) {
            age = value
            Core.OK;
        } else {
            AnuLogUtil.e(TAG, "age=$value is invalid")
            Core.INVALID_INPUT
        }
    }

     fun setHeightInCm(value: Int): Core {
        return if (value in HeightInCmValidationRange) {
            heightInCm = value
            Core.OK;
        } else {
            AnuLogUtil.e(TAG, "heightInCm=$value is invalid")
            Core.INVALID_INPUT
        }
    }

     fun setWeightInKg(value: Int): Core {
        return if (value in WeightInKgValidationRange) {
            weightInKg = value
            Core.OK;
        } else {
            AnuLogUtil.e(TAG, "weightInKg=$value is invalid")
            Core.INVALID_INPUT
        }
    }

     fun setSexAssignedAtBirth(value: SexAssignedAtBirth): Core {
        sexAssignedAtBirth = value
        return Core.OK
    }

     fun setDiabetes(value: Diabetes): Core {
        diabetes = value
        return Core.OK
    }

     /**
      * Unlike the numeric setters, an unrecognised string still overwrites the field with
      * NotProvided before INVALID_INPUT is returned; matching ignores case, so "MALE" gives Male.
      */
     fun setSexAssignedAtBirth(value: String): Core {
        sexAssignedAtBirth = getSexAssignedAtBirthFromString(value)
        return if (sexAssignedAtBirth is SexAssignedAtBirth.NotProvided) Core.INVALID_INPUT else Core.OK
    }

    /**
     * Validity here depends on blankness, not on the parse: "type3" stores None and returns OK,
     * while a blank string also stores None but returns INVALID_INPUT.
     */
    fun setDiabetes(value: String): Core {
        diabetes = getDiabetesFromString(value)
        return if (value.isBlank()) Core.INVALID_INPUT else Core.OK
    }

     private fun getDiabetesFromString(diabetes: String): Diabetes {
        return when {
            diabetes.equals("type1", true) -> Diabetes.Type1()
            diabetes.equals("type2", true) -> Diabetes.Type2()
            else -> Diabetes.None()
        }
    }

     private fun getSexAssignedAtBirthFromString(sexAssignedAtBirth: String): SexAssignedAtBirth {
        return when {
            sexAssignedAtBirth.equals("male", true) -> SexAssignedAtBirth.Male()
            sexAssignedAtBirth.equals("female", true) -> SexAssignedAtBirth.Female()
            else -> SexAssignedAtBirth.NotProvided()
        }
    }

     fun getDiabetesFaceValue(): FaceValue {
        return when(diabetes) {
            is Diabetes.Type1 -> FaceValue.DFX_DIABETES_TYPE1
            is Diabetes.Type2 -> FaceValue.DFX_DIABETES_TYPE2
            else -> FaceValue.DFX_DIABETES_NONE
        }
    }

     /**
      * Returns "0" both when diabetes is None and when it was never set.
      */
     fun getDiabetesString(): String {
        return when(diabetes) {
            is Diabetes.Type1 -> "type1"
            is Diabetes.Type2 -> "type2"
            else -> "0"
        }
    }

    fun getSexAssignedAtBirthFaceValue(): FaceValue {
        return when(sexAssignedAtBirth) {
            is SexAssignedAtBirth.Female -> FaceValue.DFX_SEX_ASSIGNED_FEMALE_AT_BIRTH
            is SexAssignedAtBirth.Male -> FaceValue.DFX_SEX_ASSIGNED_MALE_AT_BIRTH
            else -> FaceValue.DFX_SEX_NOT_PROVIDED
        }
    }

    /**
     * An unset field and NotProvided both yield NotProvided's default value.
     */
    fun getSexAssignedAtBirthString(): String {
        return when(sexAssignedAtBirth) {
            is SexAssignedAtBirth.Female -> SexAssignedAtBirth.FEMALE_STRING
            is SexAssignedAtBirth.Male -> SexAssignedAtBirth.MALE_STRING
            else -> SexAssignedAtBirth.NotProvided().value
        }
    }

     /**
      * Returns false unless both height and weight are set; for example, 175 cm and 70 kg give 70
      * / (1.75 × 1.75) ≈ 22.9, which is inside 10.0..65.0.
      */
     fun isBMIValid() : Boolean {
        val height = heightInCm
        val weight = weightInKg
        if (height == null || weight == null) return false
        val heightInMeters = height / 100.0
        val bmi = weight / (heightInMeters * heightInMeters)
        return bmi in BMIValidationRange
    }

     override fun toString(): String {
        return "MeasurementQuestionnaire {age=$age \nheightInCm=$heightInCm \nweightInKg=$weightInKg \nsexAssignedAtBirth=$sexAssignedAtBirth" +
                " \nsmoking=$smoking \nbloodPressureMedication=$bloodPressureMedication \ndiabetes=$diabetes \noptionalProperties=$optionalProperties"
    }


}
