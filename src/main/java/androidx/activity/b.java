package androidx.activity;

// R8-outlined app arithmetic (not AndroidX code): (a - b) * c + d
public final class b {
    public static float d(float a, float b, float c, float d) {
        return (a - b) * c + d;
    }
}
