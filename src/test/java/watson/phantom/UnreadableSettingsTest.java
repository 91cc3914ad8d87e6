/*
 * Puts a directory where pbplayer.txt should be, so the settings path exists but cannot be read as
 * a file, and expects main to open the settings window with no player.
 */
package watson.phantom;

import static org.junit.jupiter.api.Assertions.assertNull;
import static watson.TestSupport.shown;
import static watson.TestSupport.waitFor;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import watson.frame.SettingsUI;

/** Job 1 when the settings file is there but cannot be read. */
class UnreadableSettingsTest {

    @Test
    void unreadableSettingsOpenTheFirstRunWindow() throws Exception {
        Path file = Path.of("pbplayer.txt");
        Files.deleteIfExists(file);
        // A directory passes an existence check but fails any read of the settings file.
        Files.createDirectory(file);
        try {
            PhantomPlayer.main(new String[0]);
            waitFor(() -> !shown(SettingsUI.class).isEmpty(), "the settings window");
            assertNull(PhantomPlayer.getYoutubePlayer());
        } finally {
            // Removed in finally so that later tests can write pbplayer.txt again.
            Files.delete(file);
        }
    }
}
