package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;

// SKELETON (h4 replaces)
public class SpeechRecognizerSetup {
    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup setAcousticModel(File dir) {
        return this;
    }

    public SpeechRecognizerSetup setDictionary(File file) {
        return this;
    }

    public SpeechRecognizerSetup setRawLogDir(File dir) {
        return this;
    }

    public SpeechRecognizer getRecognizer() throws IOException {
        return new SpeechRecognizer();
    }
}
