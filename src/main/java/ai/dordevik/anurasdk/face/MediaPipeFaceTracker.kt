/*
 * Adapts a MediaPipe face mesh to the face tracker interface. open builds a one-face GPU mesh and
 * routes its results to handleFaceMeshResult. track copies each frame into a reused bitmap on a
 * single-threaded coroutine scope and sends it to the mesh. The result callback turns the first
 * face's normalized landmarks into a pixel bounding box and pose points on one shared Face object,
 * then passes it to the listener. open must precede track, because track returns an error until
 * the mesh exists. videoFormat is written by track and read by the callback, so results are scaled
 * by the latest frame's size.
 */
package ai.dordevik.anurasdk.face

import ai.dordevik.anurasdk.core.AnuraVideoFrame
import ai.dordevik.anurasdk.core.VideoFormat
import ai.dordevik.anurasdk.error.AnuraError
import ai.dordevik.anurasdk.face.mediapipe.solutions.FaceMesh
import ai.dordevik.anurasdk.face.mediapipe.solutions.FaceMeshResult
import ai.dordevik.anurasdk.utils.AnuLogUtil
import ai.dordevik.dfx.Face
import ai.dordevik.dfx.PosePoint

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Size

import com.google.mediapipe.formats.proto.LandmarkProto
import com.google.mediapipe.solutions.facemesh.FaceMeshOptions

import java.nio.Buffer

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.opencv.core.Mat
import org.opencv.core.Point3
import org.opencv.core.Rect

class MediaPipeFaceTracker(private val context: Context) : FaceTrackerAdapter {
    private var listener: FaceTrackerAdapterListener? = null
    private lateinit var faceMesh: FaceMesh
    private val inferenceTimeList by lazy { ArrayList<Long>() }
    /**
     * A single Face reused for every result with id "1"; each callback overwrites its fields, so
     * listeners always receive the same object.
     */
    private var face: Face
    private lateinit var videoFormat: VideoFormat
    private lateinit var cachedBitmap: Bitmap
    /**
     * Runs one frame job at a time; its Job is what close cancels.
     */
    private val scope: CoroutineScope

    companion object {
        /**
         * With no face, only poseValid is cleared and a count of 0 is reported, so the rect and
         * points left on face are those of the last detection.
         */
        private fun handleFaceMeshResult(tracker: MediaPipeFaceTracker, result: FaceMeshResult) {
            if (result.multiFaceLandmarks().isEmpty()) {
                tracker.face.poseValid = false;
                tracker.listener?.onFaceDetected(0);
            } else {
                // Only the first face is read, matching the mesh's limit of one face.
                val landmarks = result.multiFaceLandmarks()[0].landmarkList
                val imageWidth = tracker.videoFormat.width
                val imageHeight = tracker.videoFormat.height
                val size = Size(imageWidth, imageHeight)
                tracker.face.id = "1"
                tracker.face.poseValid = true;
                val rect = Rect()
                if (landmarks.isNotEmpty()) {
                    // find min x, min y, max x, max y to get bounding box for face.
                    var minX = landmarks[0].x
                    var minY = landmarks[0].y
                    var maxX = 0f
                    var maxY = 0f
                    landmarks.forEach {
                        minX = min(it.x, minX);
                        minY = min(it.y, minY);
                        maxX = max(it.x, maxX);
                        maxY = max(it.y, maxY);
                    }
                    // Landmarks are fractions of the frame, e.g. minX 0.25 and maxX 0.75 at width
                    // 640 give x 160 and width 320.
                    rect.x = (minX * size.width).toInt()
                    rect.y = (minY * size.height).toInt()
                    rect.width = ((maxX - minX) * size.width).toInt()
                    rect.height = ((maxY - minY) * size.height).toInt()

                    // Ensure the rectangle is within the bounds of the image
                    rect.x = max(0, rect.x)
                    rect.y = max(0, rect.y)
                    rect.width = min(size.width, rect.width)
                    rect.height = min(size.height, rect.height)
                }
                tracker.face.faceRect = rect
                val map = hashMapOf<String, PosePoint>()
                // Each named point maps to an array of mesh indices that are averaged into one
                // point.
                for (entry in MediaPipeFacePoints.MPEG4_POINT_TO_MEDIA_PIPE_POINT_MAP) {
                    val posePoint = buildPosePoint(entry.value, landmarks, size)
                    map[entry.key] = posePoint
                }
                // Points to be drawn are keyed by their index string and built from that single
                // index.
                for (pointIndex in MediaPipeFacePoints.getFacialLandmarksToBeDrawn()) {
                    val posePoint = buildPosePoint(arrayOf(pointIndex.toInt()), landmarks, size)
                    map[pointIndex] = posePoint
                }
                tracker.face.posePoints = map
                // With no listener, face is still updated but nobody is notified.
                tracker.listener?.let { listener ->
                    val faces = hashMapOf<String, Face>()
                    faces["1"] = tracker.face
                    listener.onFaceDetected(faces.size)
                    listener.onFacePointsTracked(faces)
                }
            }
        }

        // averages the given landmarks, scaled to image pixels
        private fun buildPosePoint(pointIndexes: Array<Int>, landmarks: List<LandmarkProto.NormalizedLandmark>, size: Size): PosePoint {
            val posePoint = PosePoint()
            posePoint.quality = 1f
            posePoint.valid = true
            val point = Point3()
            // E.g. indexes with x 0.4 and 0.6 at width 100 sum to 100 and divide to 50; z stays 0,
            // and an empty array yields NaN.
            for (pointIndex in pointIndexes) {
                point.x += landmarks[pointIndex].x.toDouble() * size.width
                point.y += landmarks[pointIndex].y.toDouble() * size.height
            }
            point.x /= pointIndexes.size
            point.y /= pointIndexes.size
            posePoint.point = point
            return posePoint
        }
    }

    init {
        face = Face()
        face.poseValid = false;
        val job = Job()
        // limitedParallelism(1) keeps bitmap copies and mesh sends in submission order and never
        // overlapping.
        scope = CoroutineScope(Dispatchers.Default.limitedParallelism(1) + job)
    }

    private fun startFaceMesh() {
        // Non-static mode lets the mesh track across frames using the timestamps passed to send.
        val options = FaceMeshOptions.builder()
            .setRunOnGpu(true)
            .setMaxNumFaces(1)
            .setRefineLandmarks(false)
            .setMinTrackingConfidence(0.1f)
            .setStaticImageMode(false)
            .build()
        faceMesh = FaceMesh(context, options).apply {
            setResultListener { result ->
                handleFaceMeshResult(this@MediaPipeFaceTracker, result)
            }
        }
    }

    /**
     * Resources are freed only if they were created, so close is safe before open or after a
     * failed open. Frame copies still queued are cancelled and a running one is awaited first.
     */
    override fun close() {
        // Blocks the caller until any running frame job has finished.
        runBlocking { scope.coroutineContext[Job]!!.cancelAndJoin() }
        if (this::cachedBitmap.isInitialized) {
            cachedBitmap.recycle()
        }
        if (this::faceMesh.isInitialized) {
            this.faceMesh.close()
        }
        this.listener = null
    }

    override fun open(listener: FaceTrackerAdapterListener): AnuraError {
        AnuLogUtil.d("MediaPipeFaceTrackerAdapter", "face tracker open")
        this.listener = listener;
        try {
            // Any exception while building the mesh is reported as FACE_TRACKER_ERROR rather than
            // thrown.
            startFaceMesh()
        } catch (e: Exception) {
            AnuLogUtil.e("MediaPipeFaceTrackerAdapter", "Error setting up FaceMesh", e)
            return AnuraError.Core.FACE_TRACKER_ERROR
        }
        return AnuraError.Core.OK
    }

    /**
     * Ignored; the mesh always receives the whole frame.
     */
    override fun setTrackingRegion(x: Int, y: Int, width: Int, height: Int) {
    }

    override fun track(frame: AnuraVideoFrame, attributes: Array<String>): AnuraError {
        // A frame needs both a Mat for its size and pixel data for the copy.
        if (frame.cvImage == null || frame.pixelData.isEmpty()) {
            AnuLogUtil.e("MediaPipeFaceTrackerAdapter", "Frame doesn't have image, face is not recognized.")
            return AnuraError.Core.ERROR
        }
        if (!this::faceMesh.isInitialized) {
            return AnuraError.Core.ERROR
        }
        val image: Mat = frame.cvImage!!
        // The bitmap is replaced whenever width or height changes, e.g. when 640x480 frames become
        // 480x640.
        if (!this::cachedBitmap.isInitialized || cachedBitmap.width != image.width()) {
            cachedBitmap = Bitmap.createBitmap(image.width(), image.height(), Bitmap.Config.ARGB_8888)
        } else if (cachedBitmap.height != image.height()) {
            cachedBitmap = Bitmap.createBitmap(image.width(), image.height(), Bitmap.Config.ARGB_8888)
        }
        frame.retain()
        videoFormat = frame.videoFormat
        // The frame is retained before the coroutine so its pixel buffer stays valid until the
        // copy into this frame's bitmap; it is released right after the copy, before inference, so
        // the frame is not held for the whole model run.
        val bitmap = cachedBitmap
        scope.launch {
            (frame.pixelBuffer as Buffer).rewind()
            bitmap.copyPixelsFromBuffer(frame.pixelBuffer)
            frame.release()
            val timeStampBefore = SystemClock.uptimeMillis()
            try {
                // Send failures are only logged, since track has already returned.
                faceMesh.send(bitmap, timeStampBefore)
            } catch (e: Exception) {
                AnuLogUtil.e("MediaPipeFaceTrackerAdapter", "Error when sending image to faceMesh", e)
            }
        }
        // OK means the frame was queued, not that a face was found; results arrive later through
        // the listener.
        return AnuraError.Core.OK
    }

    /**
     * Does nothing; frames are processed only while track is called.
     */
    override fun stopTrack() {
    }


}
