/*
 * Geometry helpers that lay a face guide over a camera preview and map it onto camera frames.
 * getImageViewPort scales the image so it covers the screen and sizes a guide radius.
 * getFaceTargetBox turns that radius into percentages of the scaled image. getTargetRect converts
 * those percentages back into a pixel rectangle on a frame of any size, clipped by rectIntersect.
 * getCircle and getOvalRectBasedOnCircle size an on-screen circle and the oval bounds around it.
 */
package ai.dordevik.anurasdk.utils;

import android.graphics.RectF;

import org.opencv.core.Rect;

public class ImageUtils {
    private static final String TAG = "ImageUtils";

    /**
     * The radius is factor times the shorter side. The centre sits on the horizontal middle, one
     * radius plus 18% of the longer side down from the top. For 1080x1920 with factor 0.4 this
     * gives radius 432, centerX 540 and centerY 432 + 345 = 777.
     */
    public static Circle getCircle(int width, int height, float factor) {
        Circle circle = new Circle();

        circle.radius = (int) (((width > height) ? height : width) * factor);

        float yOffsetFactor = 0.18f;

        circle.centerX = width / 2.0f;
        circle.centerY = circle.radius + (width > height ? width * yOffsetFactor : (int) (height * yOffsetFactor));

        AnuLogUtil.d(TAG, "getCircle: " + circle);
        return circle;
    }

    public static FaceTargetBox getFaceTargetBox(int screenWidth, int screenHeight,int imageWidth, int imageHeight, boolean isPortrait) {

        FaceTargetBox targetBox = new FaceTargetBox();
        ViewPort port = getImageViewPort(screenWidth, screenHeight, imageWidth, imageHeight, isPortrait);

        // port.radius is a double, so these divisions are not truncated. With the viewport above,
        // a diameter of 1296 gives 1296 / 2560 = 50.625% wide and 1296 / 1920 = 67.5% high.
        targetBox.boxWidth_pct = port.radius * 2 / port.viewportWidth * 100;                    // Percent of image width
        targetBox.boxHeight_pct = port.radius * 2 / port.viewportHeight * 100;                  // Percent of image height
        targetBox.boxCenterX_pct = 50;
        // The vertical centre is one radius plus 15% of the screen height below the top, so (648 +
        // 288) / 1920 gives 48.75%.
        targetBox.boxCenterY_pct = (port.radius+screenHeight*0.15)/port.viewportHeight * 100;    // Percent of image height

        return targetBox;
    }

    public static ViewPort getImageViewPort(int screenWidth, int screenHeight,int imageWidth, int imageHeight, boolean isPortrait) {
        ViewPort port = new ViewPort();
        float screenAspect = (float)screenWidth / screenHeight;
        float imageAspect = (float)imageWidth / (float)imageHeight;
        AnuLogUtil.d(TAG, "Screen width: " + screenWidth + " height: " + screenHeight + " aspect: " + screenAspect);
        AnuLogUtil.d(TAG, "Image width: " + imageWidth + " height: " + imageHeight + " aspect: " + imageAspect);
        // An image wider than the screen is fitted to the screen height and overflows sideways;
        // otherwise it is fitted to the screen width and overflows vertically, so the screen is
        // always covered. For screen 1080x1920 and image 640x480 the viewport is 2560x1920,
        // viewportX is -(2560 - 1080) / 2 = -740, and viewportY in portrait is 345.
        if (imageAspect > screenAspect) {
            port.viewportWidth = (int)(screenHeight * imageAspect);
            port.viewportHeight = screenHeight;
            // Center the image
            port.viewportX = -(port.viewportWidth - screenWidth)/2;
            // In portrait the viewport is moved by 18% of the screen along the axis it already
            // fits exactly; landscape leaves it at the edge.
            if (isPortrait) {
                port.viewportY = (int)(screenHeight * 0.18f);
            } else {
                port.viewportY = 0;
            }
            // The radius follows the screen side the image overflows along: 60% of the width here
            // and 60% of the height in the other branch, in screen pixels, for example 1080 * 0.60
            // = 648.
            port.radius = screenWidth * 0.60;
        }
        else {
            port.viewportWidth = screenWidth;
            port.viewportHeight = (int)(screenWidth / imageAspect);
            if (isPortrait) {
                port.viewportX = (int)(screenWidth * 0.18f);
            } else {
                port.viewportX = 0;
            }
            // Center the image
            port.viewportY = -(port.viewportHeight - screenHeight)/2;
            port.radius = screenHeight * 0.60;
        }
        AnuLogUtil.d(TAG, "View port x: " + port.viewportX + " y: " + port.viewportY + " view width: " + port.viewportWidth + " height: " + port.viewportHeight);
        return port;
    }

    /**
     * The horizontal extent is the circle's diameter. The vertical extent is width * factor in
     * total, split evenly above and below centerY, passed as left, top, right, bottom.
     */
    public static RectF getOvalRectBasedOnCircle(Circle circle, int width, float factor) {
        return new RectF(circle.centerX - circle.radius, circle.centerY - (width * factor / 2.0f),
                circle.centerX + circle.radius, circle.centerY + (width * factor / 2.0f));
    }

    /**
     * Percentages become pixels of the given frame, and the box is placed around its centre point.
     * For a 640x480 frame and the box above this gives 324x324 at (158, 72). The int casts
     * truncate toward zero.
     */
    public static Rect getTargetRect(int width, int height, FaceTargetBox targetBox) {

        int targetWidth = (int)((double)width * targetBox.boxWidth_pct / 100.0f);	// box width in pixels
        int targetHeight = (int)((double)height * targetBox.boxHeight_pct / 100.0f);	// box height in pixels
        int targetX = (int)((double)width * targetBox.boxCenterX_pct / 100.0f) - targetWidth/2;  // target x pos in pixels
        int targetY = (int)((double)height * targetBox.boxCenterY_pct / 100.0f) - targetHeight/2;  // target y pos in pixels
        // OpenCV's Rect takes x, y, width, height, not two corners.
        Rect targetRect = new Rect(targetX, targetY, targetWidth, targetHeight);

        // Targetbox not extend past bounds of frame
        Rect frameRect = new Rect(0,0,width,height);
        return rectIntersect(targetRect, frameRect);
    }

    /**
     * The overlap runs from the larger left and top edges to the smaller right and bottom edges.
     * Rects that only touch or do not meet give a width or height of zero or less, and an all-zero
     * Rect is returned instead.
     */
    public static Rect rectIntersect(Rect rect1, Rect rect2) {
        int x1 = Math.max(rect1.x, rect2.x);
        int y1 = Math.max(rect1.y, rect2.y);
        int w = Math.min((rect1.x + rect1.width), (rect2.x + rect2.width)) - x1;
        int h = Math.min((rect1.y + rect1.height), (rect2.y + rect2.height)) - y1;
        if ((w > 0) && (h > 0)) {
            return (new Rect(x1, y1, w, h));
        } else {
            return (new Rect());
        }
    }

    /**
     * Holds where the scaled image lies in screen pixels. The x and y offsets are negative when
     * the image overflows the screen, and radius is the guide size chosen by getImageViewPort.
     */
    public static class ViewPort {

        public int viewportWidth;
        public int viewportHeight;
        public int viewportX;
        public int viewportY;
        public double radius;
    };

    public static class Circle {
        public float centerX;
        public float centerY;
        public float radius;

        @Override
        public String toString() {
            return "Circle{" +
                    "centerX=" + centerX +
                    ", centerY=" + centerY +
                    ", radius=" + radius +
                    '}';
        }
    }

    /**
     * A face box given in percent of image size, as a centre plus width and height, so
     * getTargetRect can apply it to frames of any resolution.
     */
    public static class FaceTargetBox {
        public FaceTargetBox()
        {
            // Defaults to cover the full image
            boxWidth_pct = 100;						// Percent of image width
            boxHeight_pct = 100;    				// Percent of image height
            boxCenterX_pct = 50;
            boxCenterY_pct = 75;
        }

        public double boxWidth_pct;
        public double boxHeight_pct;
        public double boxCenterX_pct;
        public double boxCenterY_pct;

        @Override
        public String toString() {
            return "FaceTargetBox{" +
                    "boxWidth_pct=" + boxWidth_pct +
                    ", boxHeight_pct=" + boxHeight_pct +
                    ", boxCenterX_pct=" + boxCenterX_pct +
                    ", boxCenterY_pct=" + boxCenterY_pct +
                    '}';
        }
    }
}
