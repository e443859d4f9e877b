package edu.cmu.pocketsphinx;

// Stands in for pocketsphinx-android's SpeechRecognizer (the served net.sf.jali:jali-cmusphinx
// needs classes and a native library that no registry serves). There is no microphone here:
// hear(text) stands for one. Listeners are called on the main thread.

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeechRecognizer {
    private static final Pattern PUBLIC_RULE = Pattern.compile("public\\s*<[^>]+>\\s*=([^;]*);");
    // The recogniser whose search listens, with what it heard; guarded by the class lock.
    private static SpeechRecognizer listening;
    private Set<String> grammar;
    private String heard;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> words = new HashSet<>();
    private final Map<String, Set<String>> searches = new HashMap<>();
    private final Set<RecognitionListener> listeners = new CopyOnWriteArraySet<>();

    // The dictionary gives a word and its phones on each line.
    SpeechRecognizer(File dictionary) throws IOException {
        // Only the dictionary is read here, whereas pocketsphinx-android builds its recogniser
        // from a decoder Config that also loads the acoustic model.
        for (String line : Files.readAllLines(dictionary.toPath(), StandardCharsets.UTF_8))
            words.add(line.trim().split("\\s+")[0]);
    }

    // The search's phrases are the alternatives of the grammar's public rule; each word of them
    // must be in the dictionary.
    public void addGrammarSearch(String name, File file) throws IOException {
        // Only the first public rule's plain alternatives are read, whereas pocketsphinx-android
        // accepts full JSGF, with rule references and optional or repeated parts.
        Matcher m = PUBLIC_RULE.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        if (!m.find())
            throw new IOException("no public rule in " + file);
        Set<String> phrases = new HashSet<>();
        for (String alt : m.group(1).split("\\|")) {
            String phrase = alt.trim().replaceAll("\\s+", " ");
            for (String word : phrase.split(" ")) {
                if (!words.contains(word))
                    throw new IOException("\"" + word + "\" is not in the dictionary");
            }
            phrases.add(phrase);
        }
        searches.put(name, phrases);
    }

    public void startListening(String name) {
        // Returns nothing here, whereas pocketsphinx-android returns false when it is already
        // listening; in this stub the latest caller takes over from any other recogniser.
        if (!searches.containsKey(name))
            throw new IllegalArgumentException("no search " + name);
        synchronized (SpeechRecognizer.class) {
            listening = this;
            grammar = searches.get(name);
            heard = null;
        }
    }

    // Hands the listeners what was heard (or null) when it was listening.
    public void stop() {
        final String text;
        synchronized (SpeechRecognizer.class) {
            if (listening != this)
                return;
            listening = null;
            text = heard;
        }
        post(l -> l.onResult(text == null ? null : new Hypothesis(text)));
    }

    public void addListener(RecognitionListener l) {
        listeners.add(l);
    }

    public void removeListener(RecognitionListener l) {
        listeners.remove(l);
    }

    public void shutdown() {
        synchronized (SpeechRecognizer.class) {
            if (listening == this)
                listening = null;
        }
        listeners.clear();
    }

    // Stands for the microphone: while a search listens, a phrase of its grammar is heard; any
    // other text is heard as nothing.
    public static void hear(String text) {
        final SpeechRecognizer r;
        synchronized (SpeechRecognizer.class) {
            r = listening;
            if (r == null || !r.grammar.contains(text))
                return;
            r.heard = text;
        }
        Hypothesis h = new Hypothesis(text);
        r.post(l -> l.onBeginningOfSpeech());
        r.post(l -> l.onPartialResult(h));
        r.post(l -> l.onEndOfSpeech());
    }

    private void post(Consumer<RecognitionListener> event) {
        mainHandler.post(() -> {
            for (RecognitionListener l : listeners)
                event.accept(l);
        });
    }
}
