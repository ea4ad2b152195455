package testing;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * MediaPlayer as a device has it where Robolectric stays silent: stop() in the idle or error
 * state throws IllegalStateException. It also notes release(), which the shadow's error callback
 * hides by setting the error state again after the listeners. Use with
 * @Config(shadows = DeviceMediaPlayer.class).
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {

    public boolean released;

    @Implementation
    @Override
    protected void _stop() {
        if (getState() == State.IDLE || getState() == State.ERROR) {
            throw new IllegalStateException("stop called in state " + getState());
        }
        super._stop();
    }

    @Implementation
    @Override
    protected void _release() {
        released = true;
        super._release();
    }
}
