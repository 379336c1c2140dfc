package pedicure.galeria;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.lang.reflect.Field;

/** Reaches the player's MediaPlayer, as the device would when it fails. */
final class MediaPlayerAccess {

    private MediaPlayerAccess() {
    }

    static void errorOn(AudioService service, int what, int extra) {
        try {
            Field field = AudioService.class.getDeclaredField("player");
            field.setAccessible(true);
            shadowOf((MediaPlayer) field.get(service)).invokeErrorListener(what, extra);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
