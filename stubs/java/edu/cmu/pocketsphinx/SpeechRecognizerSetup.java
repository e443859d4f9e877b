package edu.cmu.pocketsphinx;

// Stands in for pocketsphinx-android's SpeechRecognizerSetup (the served
// net.sf.jali:jali-cmusphinx needs classes and a native library that no registry serves): makes a
// recogniser from an acoustic model folder and a dictionary.

import java.io.File;
import java.io.IOException;

public class SpeechRecognizerSetup {
    private File model;
    private File dictionary;

    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup setAcousticModel(File dir) {
        model = dir;
        return this;
    }

    public SpeechRecognizerSetup setDictionary(File file) {
        dictionary = file;
        return this;
    }

    // The stand-in records no audio, so it keeps no raw log.
    public SpeechRecognizerSetup setRawLogDir(File dir) {
        return this;
    }

    public SpeechRecognizer getRecognizer() throws IOException {
        // Only checks that the paths exist and reads the dictionary, whereas pocketsphinx-android
        // also loads the acoustic model into a decoder.
        if (model == null || !model.isDirectory())
            throw new IOException("no acoustic model at " + model);
        if (dictionary == null || !dictionary.isFile())
            throw new IOException("no dictionary at " + dictionary);
        return new SpeechRecognizer(dictionary);
    }
}
