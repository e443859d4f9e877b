package edu.cmu.pocketsphinx;

// Stands in for pocketsphinx-android's RecognitionListener (the served net.sf.jali:jali-cmusphinx
// needs classes and a native library that no registry serves): the recogniser's callbacks, all
// called on the main thread.
public interface RecognitionListener {
    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onPartialResult(Hypothesis hypothesis);

    void onResult(Hypothesis hypothesis);

    void onError(Exception e);

    void onTimeout();
}
