package edu.cmu.pocketsphinx;

// SKELETON (h4 replaces)
public class Hypothesis {
    public String getHypstr() {
        return "";
    }
}
