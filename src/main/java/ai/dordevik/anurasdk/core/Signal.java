package ai.dordevik.anurasdk.core;

/**
 * The `Signal` class is obsolete.
 *
 * @deprecated since 2.4.0
 */
@Deprecated(since = "2.4.0", forRemoval = true)
public interface Signal {
    /**
     * The SIGNAL_NAME enum represents the possible signal names.
     */
    @Deprecated(since = "2.4.0", forRemoval = true)
    enum SIGNAL_NAME {
        /**
         * The snr (Signal to Noise Ratio) signal.
         */
        SNR,

        /**
         * The heart rate signal (bpm).
         */
        HR_BPM,

        /**
         * The heart rate signal.
         */
        HEART_RATE,

        /**
         * The mental stress index signal.
         */
        MSI,

        /**
         * The mental stress index signal.
         */
        MENTAL_STRESS_INDEX,

        /**
         * The diastolic blood pressure signal.
         */
        BP_DIASTOLIC,

        /**
         * The systolic blood pressure signal.
         */
        BP_SYSTOLIC,

        /**
         * The blood pressure percentile signal.
         */
        BP_PERCENTILE,

        /**
         * The heart attack signal.
         */
        BP_HEART_ATTACK,

        /**
         * The stroke signal.
         */
        BP_STROKE,

        /**
         * The cardiovascular disease signal.
         */
        BP_CVD,

        /**
         * The pulse pressure of blood pressure signal.
         */
        BP_PP,

        /**
         * The BP_TAU signal.
         */
        BP_TAU,

        /**
         * The Rate-Pressure Product of blood pressure signal.
         */
        BP_RPP,

        /**
         * The mean arterial pressure of blood pressure signal.
         */
        BP_MAP,

        /**
         * The respiration rate signal (bpm of respiration).
         */
        BR_BPM,

        /**
         * The cardiovascular age signal.
         */
        AGE_CARDIOVASCULAR,

        /**
         * The age signal.
         */
        AGE,

        /**
         * The IHB count signal.
         */
        IHB_COUNT,

        /**
         * The heart rate variability standard deviation.
         */
        HRV_SDNN,

        /**
         * The HRV stress signal.
         */
        HRV_STRESS,

        /**
         * The height in centimeters.
         */
        HEIGHT_CM,

        /**
         * The weight.
         */
        WEIGHT,

        /**
         * The gender of who is measured.
         */
        GENDER,

        /**
         * The calculated Body Mass Index.
         */
        BMI_CALC,

        /**
         * The Body Mass Index.
         */
        BMI,

        /**
         * The health score.
         */
        HEALTH_SCORE,

        /**
         * The vital score.
         */
        VITAL_SCORE,

        /**
         * The physiological score.
         */
        PHYSIO_SCORE,

        /**
         * The physical score.
         */
        PHYSICAL_SCORE,

        /**
         * The mental score.
         */
        MENTAL_SCORE,

        /**
         * The risks score.
         */
        RISKS_SCORE,

        /**
         * COVID-19 score.
         */
        COVID19_SCORE,

        /**
         * The expression of surprise signal.
         */
        VIS_EXPR_SURPRISE,

        /**
         * The expression of anger signal.
         */
        VIS_EXPR_ANGER,

        /**
         * The expression of happiness signal.
         */
        VIS_EXPR_HAPPINESS,

        /**
         * The expression of fear signal.
         */
        VIS_EXPR_FEAR,

        /**
         * The neutral expression signal.
         */
        VIS_EXPR_NEUTRAL,

        /**
         * The expression of sadness signal.
         */
        VIS_EXPR_SADNESS,

        /**
         * The expression of disgust signal.
         */
        VIS_EXPR_DISGUST,

        /**
         * The expression valence signal.
         */
        VIS_EXPR_VALENCE_ALL,

        /** Waist to height signal. */
        WAIST_TO_HEIGHT,

        /** ABSI. */
        ABSI,

        /** Hypertension risk probability. */
        HPT_RISK_PROB,

        /**
         * Diabetes risk probability.
         */
        DBT_RISK_PROB,

        /**
         * Triglyceride risk probability.
         */
        TG_RISK_PROB,

        /**
         * HDL cholesterol risk probability.
         */
        HDLTC_RISK_PROB,

        /** Average hypertension risk probability. */
        HPT_RISK_PROB_AVG,

        /**
         * Average diabetes risk probability.
         */
        DBT_RISK_PROB_AVG,

        /**
         * Average triglyceride risk probability.
         */
        TG_RISK_PROB_AVG,

        /**
         * Average HDL cholesterol risk probability.
         */
        HDLTC_RISK_PROB_AVG,

        /**
         * HbA1c risk probability.
         */
        HBA1C_RISK_PROB,

        /**
         * mFBG risk probability.
         */
        MFBG_RISK_PROB,

        /**
         * Fatty liver disease risk probability.
         */
        FLD_RISK_PROB,

        /** Overall metabolic risk probability. */
        OVERALL_METABOLIC_RISK_PROB
    }

    /**
     * Get the long value of the signal data.
     * @return The value as a long.
     */
    long getLongValue();

    /**
     * Get the name of the signal.
     * @return The name in string format, see
     * {@link SIGNAL_NAME }
     */
    String getName();

    /**
     * The channel associated with the signal data.
     *
     * @return The name of the channel.
     */
    String getChannel();

    /**
     * The value of the signal data.
     *
     * @return The value of the signal as a double.
     */
    double getValue();
}
