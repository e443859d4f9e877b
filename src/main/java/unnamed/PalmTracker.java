package unnamed;

// SKELETON (h2 replaces): the palm and person tracker.
public class PalmTracker {
    public static class Box {
        public float left;
        public float top;
        public float right;
        public float bottom;
    }
}
