// Stand-in for the Ess sound library (krister.Ess), which no registry serves: only the members that
// the sketch calls. javax.sound.sampled does the loading and playing; the sound device is not rebuilt.
package krister.Ess;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;

public class Ess {

    static PApplet sketch;
    static final List<AudioChannel> opened = new ArrayList<>();

    /** Keeps the sketch, so that channels find their files where the sketch finds its own. */
    public static void start(PApplet p) {
        sketch = p;
    }

    /** Releases every audio line that a channel opened. */
    public static void stop() {
        for (AudioChannel c : opened) {
            c.close();
        }
        opened.clear();
    }
}
