/*
 * Plain holder of an integer rating and feedback text, filled by native code for
 * Frame.getStarRating and Frame.getOpticalQualityRating.
 */
package ai.dordevik.dfx;

public class StarRating
{
	public int rating;
	public String feedback;
}
