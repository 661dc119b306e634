/*
 * Maps a measured number to a palette color through fixed threshold bands. Most methods test the
 * value against rising cutoffs in order and return the first band that matches, with a final else
 * for everything above. A NaN input fails every comparison, so it lands in that final branch. The
 * methods share no state and do not call each other.
 */
package ai.dordevik.anuracream.utils;

public class AnuraColorUtils {

  /**
   * Only values strictly between 0 and 7.4 are green, so 0 or a negative value falls through to
   * DARK_RED; the 8.6f bound is a float widened to double, slightly above 8.6, so exactly 8.6
   * still gives YELLOW.
   */
  public static int getAbsiColor(double data) {
    if (data > 0 && data < 7.4) {
      return AnuraColor.DARK_GREEN.value;
    } else if (data >= 7.4 && data < 8.6f) {
      return AnuraColor.YELLOW.value;
    } else {
      return AnuraColor.DARK_RED.value;
    }
  }

  /**
   * Ignores its input and always returns DARK_BLACK.
   */
  public static int getAgeColor(long data) {
    return AnuraColor.DARK_BLACK.value;
  }

  /**
   * Yellow both below 18.5 and from 25 to under 30, e.g. 22 gives DARK_GREEN, 27 gives YELLOW, 30
   * gives DARK_RED.
   */
  public static int getBMIColor(double data) {
    if (data < 18.5) {
      return AnuraColor.YELLOW.value;
    } else if (data < 25) {
      return AnuraColor.DARK_GREEN.value;
    } else if (data < 30) {
      return AnuraColor.YELLOW.value;
    } else {
      return AnuraColor.DARK_RED.value;
    }
  }

  /**
   * Five bands where lower is greener, e.g. 50 falls in 45 to under 57.5 and gives YELLOW.
   */
  public static int getBloodBiomarkersAndMetabolicColor(double data) {
    if (data < 25) {
      return AnuraColor.DARK_GREEN.value;
    } else if (data < 45) {
      return AnuraColor.LIGHT_GREEN.value;
    } else if (data < 57.5) {
      return AnuraColor.YELLOW.value;
    } else if (data < 77.5) {
      return AnuraColor.LIGHT_RED.value;
    } else {
      return AnuraColor.DARK_RED.value;
    }
  }

  public static int getBpCvdColor(double data) {
    if (data < 7.5) {
      return AnuraColor.DARK_GREEN.value;
    } else if (data < 10) {
      return AnuraColor.YELLOW.value;
    } else {
      return AnuraColor.DARK_RED.value;
    }
  }

  /**
   * The 60–69 and 70–79 branches both return green, so 60 to 79 is one green band; 85 gives YELLOW
   * and 90 gives DARK_RED.
   */
  public static int getBpDiastolicColor(long data) {
    if (data < 60) {
      return AnuraColor.YELLOW.value;
    } else if (data < 70) {
      return AnuraColor.DARK_GREEN.value;
    } else if (data < 80) {
      return AnuraColor.DARK_GREEN.value;
    } else if (data < 90) {
      return AnuraColor.YELLOW.value;
    } else {
      return AnuraColor.DARK_RED.value;
    }
  }

  /**
   * Same shape as the diastolic bands: 90 to 129 is green, 135 gives YELLOW, 140 gives DARK_RED.
   */
  public static int getBpSystolicColor(long data) {
    if (data < 90) {
      return AnuraColor.YELLOW.value;
    } else if (data < 120) {
      return AnuraColor.DARK_GREEN.value;
    } else if (data < 130) {
      return AnuraColor.DARK_GREEN.value;
    } else if (data < 140) {
      return AnuraColor.YELLOW.value;
    } else {
      return AnuraColor.DARK_RED.value;
    }
  }

  /**
   * Both bounds are inclusive, so 12 and 25 are green; anything else is YELLOW and this never
   * returns red.
   */
  public static int getBreathingColor(long data) {
    if (data >= 12 && data <= 25) {
      return AnuraColor.DARK_GREEN.value;
    } else {
      return AnuraColor.YELLOW.value;
    }
  }

  public static int getCardiacWorkloadColor(double data) {
    if (data < 3.9) {
      return AnuraColor.DARK_GREEN.value;
    } else if (data < 4.08) {
      return AnuraColor.YELLOW.value;
    } else {
      return AnuraColor.DARK_RED.value;
    }
  }

  /**
   * Same as getBMIColor but with cutoffs 24 and 28, so 25 gives YELLOW here and DARK_GREEN there.
   */
  public static int getChineseBMIColor(double data) {
    if (data < 18.5) {
      return AnuraColor.YELLOW.value;
    } else if (data < 24) {
      return AnuraColor.DARK_GREEN.value;
    } else if (data < 28) {
      return AnuraColor.YELLOW.value;
    } else {
      return AnuraColor.DARK_RED.value;
    }
  }

  public static int getGeneralRiskColor(double data) {
    if (data < 20) {
      return AnuraColor.DARK_GREEN.value;
    } else if (data < 40) {
      return AnuraColor.DARK_GREEN.value;
    } else if (data < 60) {
      return AnuraColor.YELLOW.value;
    } else if (data < 80) {
      return AnuraColor.LIGHT_RED.value;
    } else {
      return AnuraColor.DARK_RED.value;
    }
  }

  /**
   * Reversed scale where higher is better: 40 gives YELLOW and 60 gives DARK_GREEN.
   */
  public static int getGeneralWellnessScoreColor(long data) {
    if (data < 40) {
      return AnuraColor.DARK_RED.value;
    } else if (data < 60) {
      return AnuraColor.YELLOW.value;
    } else {
      return AnuraColor.DARK_GREEN.value;
    }
  }

  public static int getHeartAttackRiskColor(double data) {
    if (data < 1.5) {
      return AnuraColor.DARK_GREEN.value;
    } else if (data < 2.48) {
      return AnuraColor.DARK_GREEN.value;
    } else if (data < 3.3) {
      return AnuraColor.YELLOW.value;
    } else if (data < 6.6) {
      return AnuraColor.LIGHT_RED.value;
    } else {
      return AnuraColor.DARK_RED.value;
    }
  }

  /**
   * Inclusive range, so both 60 and 100 give DARK_GREEN.
   */
  public static int getHeartRateColor(long data) {
    if (data >= 60 && data <= 100) {
      return AnuraColor.DARK_GREEN.value;
    } else {
      return AnuraColor.YELLOW.value;
    }
  }

  /**
   * Higher is better here, so NaN falls to DARK_GREEN; 16.4 gives YELLOW.
   */
  public static int getHrvColor(double data) {
    if (data < 16.4) {
      return AnuraColor.DARK_RED.value;
    } else if (data < 35.5) {
      return AnuraColor.YELLOW.value;
    } else {
      return AnuraColor.DARK_GREEN.value;
    }
  }

  /**
   * Ignores its input and always returns DARK_BLACK.
   */
  public static int getIrregularHeartRateColor(long data) {
    return AnuraColor.DARK_BLACK.value;
  }

  public static int getStressIndexColor(double data) {
    if (data < 3) {
      return AnuraColor.DARK_GREEN.value;
    } else if (data < 4) {
      return AnuraColor.YELLOW.value;
    } else {
      return AnuraColor.DARK_RED.value;
    }
  }

  /**
   * The first two branches are both green, so anything below 4.95 is DARK_GREEN; 13.2 gives
   * DARK_RED.
   */
  public static int getStrokeRiskColor(double data) {
    if (data < 3.3) {
      return AnuraColor.DARK_GREEN.value;
    } else if (data < 4.95) {
      return AnuraColor.DARK_GREEN.value;
    } else if (data < 6.6) {
      return AnuraColor.YELLOW.value;
    } else if (data < 13.2) {
      return AnuraColor.LIGHT_RED.value;
    } else {
      return AnuraColor.DARK_RED.value;
    }
  }

  /**
   * Yellow below 42 and again from 49 to under 54, e.g. 42 gives DARK_GREEN and 54 gives DARK_RED.
   */
  public static int getWaistHeightRatioColor(double data) {
    if (data < 42) {
      return AnuraColor.YELLOW.value;
    } else if (data >= 42 && data < 49) {
      return AnuraColor.DARK_GREEN.value;
    } else if (data >= 49 && data < 54) {
      return AnuraColor.YELLOW.value;
    } else {
      return AnuraColor.DARK_RED.value;
    }
  }
}
