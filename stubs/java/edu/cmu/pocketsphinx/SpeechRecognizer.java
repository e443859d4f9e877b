package edu.cmu.pocketsphinx;

import java.io.File;

// SKELETON (h4 replaces)
public class SpeechRecognizer {
    public void addGrammarSearch(String name, File file) {
    }

    public boolean startListening(String name) {
        return true;
    }

    public boolean stop() {
        return true;
    }

    public void addListener(RecognitionListener l) {
    }

    public void removeListener(RecognitionListener l) {
    }

    public void shutdown() {
    }
}
