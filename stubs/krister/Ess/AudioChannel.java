// Stand-in for the Ess sound library's AudioChannel (see Ess.java): one sound, loaded from the
// sketch's files and played on an audio line where the machine has one, silent otherwise.
package krister.Ess;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public class AudioChannel {

    /** 2 while the sound plays, 0 otherwise. */
    public int state;

    private final AudioFormat format;
    private final byte[] data;
    private Clip clip;

    public AudioChannel(String name) {
        InputStream in = Ess.sketch.createInput(name);
        if (in == null) {
            throw new IllegalArgumentException("sound file not found: " + name);
        }
        try (AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in))) {
            format = audio.getFormat();
            data = audio.readAllBytes();
        } catch (IOException | UnsupportedAudioFileException e) {
            throw new IllegalArgumentException("cannot read sound file " + name, e);
        }
    }

    public void play() {
        try {
            if (clip == null) {
                Clip c = AudioSystem.getClip();
                c.open(format, data, 0, data.length);
                c.addLineListener(e -> {
                    if (e.getType() == LineEvent.Type.STOP) {
                        state = 0;
                    }
                });
                clip = c;
                Ess.opened.add(this);
            }
            state = 2;
            clip.setFramePosition(0);
            clip.start();
        } catch (LineUnavailableException | IllegalArgumentException e) {
            state = 0; // no audio line here: the sound stays silent
        }
    }

    void close() {
        clip.close();
        clip = null;
        state = 0;
    }
}
