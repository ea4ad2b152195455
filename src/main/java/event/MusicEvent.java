package event;

import music.MusicModel;

/** The background music picked on the music screen (the "no music" entry when none). */
public class MusicEvent {
    public final MusicModel music;

    public MusicEvent(MusicModel music) {
        this.music = music;
    }
}
