import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sounds of "/l", each a WAV file. They play at the volume setting; a phone without sound
 * plays nothing and the game goes on.
 */
public final class Audio {
  private static byte[][] sounds = new byte[0][];

  public static void load(DataInputStream stream) throws IOException {
    // The count is a signed byte, so a pack holds at most 127 sounds, each an int length then its
    // bytes.
    sounds = new byte[stream.readByte()][];
    for (int i = 0; i < sounds.length; i++) {
      sounds[i] = new byte[stream.readInt()];
      stream.readFully(sounds[i]);
    }
  }

  public static void play(int id) {
    int volume = GameCanvasBase.settings[3];
    // An id past the loaded sounds plays nothing, so playing before load does nothing.
    if (volume == 0 || id >= sounds.length) {
      return;
    }
    try {
      Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
      player.realize();
      VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
      if (control != null) {
        // Volume 0 to 3 maps to level 0 to 99, so the top setting gives 99.
        control.setLevel(volume * 33);
      }
      player.start();
    } catch (Exception noSound) {
    }
  }
}
