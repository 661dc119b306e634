// Stand-in for MediaPipe's solution result callback (com.google.mediapipe:solution-core, not served by
// Maven Central).
package com.google.mediapipe.solutioncore;

public interface ResultListener<T> {
    void run(T result);
}
