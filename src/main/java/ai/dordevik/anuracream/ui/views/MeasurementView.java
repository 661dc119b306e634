package ai.dordevik.anuracream.ui.views;

import ai.dordevik.anurasdk.R;
import ai.dordevik.anurasdk.output.view.ViewBackgrounds;
import ai.dordevik.anurasdk.render.opengl.GLSurfaceViewTracker;
import ai.dordevik.anurasdk.views.AbstractTrackerView;
import ai.dordevik.anurasdk.views.utils.MeasurementUIConfiguration;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

/**
 * This class renders the UI/UX in which the measurement will take place.
 */
public class MeasurementView extends RelativeLayout {

    private AbstractTrackerView tracker;
    private GLSurfaceViewTracker glSurfaceTracker;

    private ImageView star1, star2, star3, star4, star5;
    private ImageView anuraIcon;

    private RelativeLayout opticalQualityContainer;
    private LinearLayout opticalQualityList;
    private RelativeLayout heartRateContainer;

    private TextView whiteLabel;
    private TextView heartRateLabel;
    private TextView promptLabel;
    private TextView countdownLabel;

    private ObjectAnimator heartBeatAnimator;
    private boolean heartBeating = false;

    private MeasurementUIConfiguration measurementConfig;

    public MeasurementView(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public MeasurementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public MeasurementView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    /**
     * Reads the XML attributes, inflates the layout into this view and wires up the child views.
     * The one-argument constructor passes no attributes, so every attribute takes its default.
     */
    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MeasurementView, 0, 0);

        boolean showIcon = attributes.getBoolean(R.styleable.MeasurementView_showAnuraIcon, true);
        boolean showWhiteLabel = attributes.getBoolean(R.styleable.MeasurementView_showWhiteLabel, false);
        String whiteLabelText = attributes.getString(R.styleable.MeasurementView_whiteLabel);
        boolean showStars = attributes.getBoolean(R.styleable.MeasurementView_showStars, false);
        boolean showHeartRate = attributes.getBoolean(R.styleable.MeasurementView_showHeartRate, false);
        String heartRate = attributes.getString(R.styleable.MeasurementView_heartRate);
        boolean showPromptMsg = attributes.getBoolean(R.styleable.MeasurementView_showPromptMsg, true);
        String promptMsg = attributes.getString(R.styleable.MeasurementView_promptMsg);
        boolean showCountdown = attributes.getBoolean(R.styleable.MeasurementView_showCountdown, true);
        String countdown = attributes.getString(R.styleable.MeasurementView_countdown);

        // The TypedArray is released before inflation; every attribute value has already been
        // copied into locals above, so nothing reads it after this point.
        attributes.recycle();

        // Inflation must come after the attributes are read and recycled and before any
        // findViewById, since every child view referenced below comes from this layout.
        View.inflate(context, R.layout.measurement_view, this);

        // initialize the views:
        glSurfaceTracker = findViewById(R.id.measurement_opengl_view);
        tracker = findViewById(R.id.measurement_ui_view);
        anuraIcon = findViewById(R.id.image_nura_icon);
        whiteLabel = findViewById(R.id.label_whitelabel);

        opticalQualityContainer = findViewById(R.id.container_optical_quality_meter);
        opticalQualityList = findViewById(R.id.list_optical_quality_meter);
        star1 = findViewById(R.id.image_star_1);
        star2 = findViewById(R.id.image_star_2);
        star3 = findViewById(R.id.image_star_3);
        star4 = findViewById(R.id.image_star_4);
        star5 = findViewById(R.id.image_star_5);

        heartRateContainer = findViewById(R.id.heart_rate_container);

        countdownLabel = findViewById(R.id.label_countdown);
        heartRateLabel = findViewById(R.id.label_heart_rate);
        promptLabel = findViewById(R.id.label_measurement_prompt);

        // apply attributes:
        anuraIcon.setVisibility(showIcon ? View.VISIBLE : View.INVISIBLE);
        whiteLabel.setVisibility(showWhiteLabel ? View.VISIBLE : View.INVISIBLE);
        opticalQualityList.setVisibility(showStars ? View.VISIBLE : View.INVISIBLE);
        heartRateContainer.setVisibility(showHeartRate ? View.VISIBLE : View.INVISIBLE);
        countdownLabel.setVisibility(showCountdown ? View.VISIBLE : View.INVISIBLE);
        promptLabel.setVisibility(showPromptMsg ? View.VISIBLE : View.INVISIBLE);

        // Text attributes left unset come back as null from getString, and setText(null) shows an
        // empty label.
        whiteLabel.setText(whiteLabelText);
        heartRateLabel.setText(heartRate);
        promptLabel.setText(promptMsg);
        countdownLabel.setText(countdown);

        // Scales the heart container to 1.2 over 300 ms, then reverses back to its start size,
        // repeating forever; one full beat is 600 ms. It runs until reset() cancels it.
        heartBeatAnimator = ObjectAnimator.ofPropertyValuesHolder(heartRateContainer,
                PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                PropertyValuesHolder.ofFloat("scaleY", 1.2f));
        heartBeatAnimator.setDuration(300);
        heartBeatAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        heartBeatAnimator.setRepeatMode(ObjectAnimator.REVERSE);

        promptLabel.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        countdownLabel.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    /**
     * Gets the Nura image header on this {@link ImageView}.
     */
    public ImageView getAnuraIconIv() {
        return anuraIcon;
    }

    /**
     * Gets the text which is prompted at the center of {@link MeasurementView}.
     */
    public String getPromptMsg() {
        return promptLabel.getText().toString();
    }

    /**
     * Gets the {@link AbstractTrackerView} set in the {@link MeasurementView}.
     */
    public AbstractTrackerView getTracker() {
        return tracker;
    }

    public GLSurfaceViewTracker getTrackerImageView() {
        return glSurfaceTracker;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Resets the {@link MeasurementView}.
     */
    public void reset() {
        showHeartRate(false);
        showStars(false);
        // Clearing heartBeating lets a later startHeartBeating() start the animator again.
        heartBeatAnimator.cancel();
        heartBeating = false;
    }

    /**
     * Sets countdown timer for the measurement.
     *
     * @param timer string timer
     */
    public void setCountdown(String timer) {
        countdownLabel.setText(timer);
    }

    /**
     * Sets the color to the countdown display text of the {@link MeasurementView}.
     */
    public void setCountdownTextColor(int color) {
        countdownLabel.setTextColor(color);
    }

    /**
     * Sets heart rate to the {@link MeasurementView}.
     *
     * @param heartRate heart rate
     */
    public void setHeartRate(String heartRate) {
        this.heartRateLabel.setText(heartRate);
    }

    /**
     * Sets icon height for the {@link MeasurementView}.
     */
    public void setIconHeightFromTop(int newHeight) {
        // Assumes the icon's parent supplies MarginLayoutParams; under any other parent this cast
        // throws ClassCastException.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) anuraIcon.getLayoutParams();
        lp.topMargin = newHeight;
        anuraIcon.setLayoutParams(lp);
    }

    /**
     * Sets the {@link ImageView} source of the Nura icon.
     *
     * @param resourceId target image drawable resource ID.
     */
    public void setIconImageResource(int resourceId) {
        this.anuraIcon.setImageResource(resourceId);
    }

    /**
     * Sets the {@link MeasurementUIConfiguration} to the {@link MeasurementView}.
     */
    public void setMeasurementUIConfiguration(MeasurementUIConfiguration measurementUIConfiguration) {
        measurementConfig = measurementUIConfiguration;
        tracker.setMeasurementUIConfiguration(measurementUIConfiguration);
        setPromptMsgColor(measurementConfig.getStatusMessagesTextColor());
        setCountdownTextColor(measurementUIConfiguration.getTimerTextColor());

        int heartImage = measurementConfig.getHeartRateImage();
        // getHeartRateImage must return a valid drawable resource ID, or getDrawable throws.
        heartRateContainer.setBackground(ResourcesCompat.getDrawable(getResources(), heartImage, null));

        // The oval outline pins the icon to the top; any other outline style leaves a 20 pixel gap
        // above it.
        if (measurementConfig.getMeasurementOutlineStyle() == MeasurementUIConfiguration.MeasurementOutlineStyle.OVAL) {
            setIconHeightFromTop(0);
        } else {
            // 20 is padding
            setIconHeightFromTop(20);
        }
    }

    /**
     * Sets prompt message for the {@link MeasurementView}.
     */
    public void setPromptMsg(String prompt) {
        promptLabel.setText(prompt);
    }

    /**
     * Sets the prompt message color to the {@link MeasurementView}.
     */
    public void setPromptMsgColor(int color) {
        promptLabel.setTextColor(color);
    }

    /**
     * This method takes a {@code rating} float value from zero to five and
     * unleashes the corresponding quality star rating UI.
     *
     * @param rating lighting quality grade.
     */
    public void setStars(float rating) {
        int emptyStarImage = measurementConfig.getLightingQualityStarsEmptyImage();
        int filledStarImage = measurementConfig.getLightingQualityStarsFilledImage();

        ViewBackgrounds.setDrawableBackground(this, emptyStarImage, null, star1);
        ViewBackgrounds.setDrawableBackground(this, emptyStarImage, null, star2);
        ViewBackgrounds.setDrawableBackground(this, emptyStarImage, null, star5);
        ViewBackgrounds.setDrawableBackground(this, emptyStarImage, null, star4);
        ViewBackgrounds.setDrawableBackground(this, emptyStarImage, null, star3);

        if (rating >= 0 && rating <= 1) {
            ViewBackgrounds.setDrawableBackground(this, filledStarImage, null, star1);
        } else if (rating > 1 && rating <= 2) {
            ViewBackgrounds.setDrawableBackground(this, filledStarImage, null, star1);
            ViewBackgrounds.setDrawableBackground(this, filledStarImage, null, star2);
        } else if (rating > 2 && rating <= 3) {
            ViewBackgrounds.setDrawableBackground(this, filledStarImage, null, star1);
            ViewBackgrounds.setDrawableBackground(this, filledStarImage, null, star2);
            ViewBackgrounds.setDrawableBackground(this, filledStarImage, null, star3);
        } else if (rating > 3 && rating <= 4) {
            ViewBackgrounds.setDrawableBackground(this, filledStarImage, null, star1);
            ViewBackgrounds.setDrawableBackground(this, filledStarImage, null, star2);
            ViewBackgrounds.setDrawableBackground(this, filledStarImage, null, star3);
            ViewBackgrounds.setDrawableBackground(this, filledStarImage, null, star4);
        } else if (rating > 4 && rating <= 5) {
            ViewBackgrounds.setDrawableBackground(this, filledStarImage, null, star1);
            ViewBackgrounds.setDrawableBackground(this, filledStarImage, null, star2);
            ViewBackgrounds.setDrawableBackground(this, filledStarImage, null, star3);
            ViewBackgrounds.setDrawableBackground(this, filledStarImage, null, star4);
            ViewBackgrounds.setDrawableBackground(this, filledStarImage, null, star5);
        }
    }

    /**
     * This method changes star quality grade meter position.
     *
     * @param left   left
     * @param top    top
     * @param right  right
     * @param bottom bottom
     */
    public void setStarsPosition(int left, int top, int right, int bottom) {
        // The new params replace the container's old ones, so any earlier
        // layout rules on it are dropped and only the margins given here apply.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(left, top, right, bottom);
        opticalQualityContainer.setLayoutParams(layoutParams);
    }

    /**
     * Sets texts for the white label of the {@link MeasurementView}.
     *
     * @param whiteLabel text for the white label
     */
    public void setWhiteLabel(String whiteLabel) {
        this.whiteLabel.setText(whiteLabel);
    }

    /**
     * Sets whether the {@link ImageView} will show or not.
     *
     * @param show to show or not.
     */
    public void showAnuraIcon(boolean show) {
        anuraIcon.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sets whether the countdown text will show or hide.
     *
     * @param show to show or not.
     */
    public void showCountdown(boolean show) {
        countdownLabel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sets whether the heartRate will show or hide.
     *
     * @param show to show or not.
     */
    public void showHeartRate(boolean show) {
        if (measurementConfig.getShowHeartRateDuringMeasurement()) {
            heartRateContainer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            heartRateLabel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Sets whether the prompt {@link TextView} will show or hide.
     *
     * @param show to show or not.
     */
    public void showPromptMsg(boolean show) {
        promptLabel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sets whether the {@link MeasurementView} will show the list of optical measurement quality star
     * rating.
     *
     * @param show show or not.
     */
    public void showStars(boolean show) {
        opticalQualityList.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sets whether the white label will show or hide.
     *
     * @param show to show or not.
     */
    public void showWhiteLabel(boolean show) {
        whiteLabel.setVisibility(show ? View.VISIBLE: View.INVISIBLE);
    }

    /**
     * Starts the heart beating animation if it is not already running.
     */
    public void startHeartBeating() {
        if (!heartBeating) {
            heartBeatAnimator.start();
            heartBeating = true;
        }
    }
}
