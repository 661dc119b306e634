// Stand-in for MediaPipe's solution output handler (com.google.mediapipe:solution-core, not served by
// Maven Central): turns a graph run's output packets into the solution's result and hands it to the
// result listener, on the graph's thread.
package com.google.mediapipe.solutioncore;

import com.google.mediapipe.framework.Packet;

import java.util.List;

public class OutputHandler<T> {
    public interface OutputConverter<T> {
        T convert(List<Packet> packets);
    }

    private OutputConverter<T> outputConverter;
    private volatile ResultListener<T> resultListener;

    public void setOutputConverter(OutputConverter<T> converter) {
        this.outputConverter = converter;
    }

    public void setResultListener(ResultListener<T> listener) {
        this.resultListener = listener;
    }

    public void run(List<Packet> packets) {
        T result = outputConverter.convert(packets);
        ResultListener<T> listener = resultListener;
        if (listener != null) {
            listener.run(result);
        }
    }
}
