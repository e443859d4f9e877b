package edu.cmu.pocketsphinx;

// Stands in for pocketsphinx-android's Hypothesis (the served net.sf.jali:jali-cmusphinx needs
// classes and a native library that no registry serves): the words the recogniser heard.
public class Hypothesis {
    /**
     * Keeps only the text, whereas pocketsphinx-android's Hypothesis also reports a best score and
     * a probability.
     */
    private final String hypstr;

    Hypothesis(String hypstr) {
        this.hypstr = hypstr;
    }

    public String getHypstr() {
        return hypstr;
    }
}
