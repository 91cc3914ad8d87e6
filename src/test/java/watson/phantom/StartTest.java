/*
 * Starts the program once with a settings file whose username is the placeholder PhantomBot and
 * that has no caster or web auth. It then checks that the first-run window opens instead of the
 * player, along with its look and feel, icons and error log file. The same window's support link
 * and SettingsUI.showError are checked too.
 */
package watson.phantom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static watson.TestSupport.closeDialog;
import static watson.TestSupport.find;
import static watson.TestSupport.shown;
import static watson.TestSupport.waitFor;

import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import watson.frame.SettingsUI;

/** Job 1 with placeholder settings, and the settings window's link and SettingsUI.showError. */
class StartTest {

    @BeforeAll
    static void start() throws Exception {
        // With username PhantomBot the settings count as not set up, so main opens the settings
        // window, which the wait below depends on.
        Files.writeString(Path.of("pbplayer.txt"), "username=PhantomBot\npassword=secret\nyoutubesocket=http://localhost:9/ytplayer\n");
        PhantomPlayer.main(new String[0]);
        waitFor(() -> !shown(SettingsUI.class).isEmpty(), "the settings window");
    }

    @Test
    void placeholderSettingsOpenTheFirstRunWindow() {
        SettingsUI settings = shown(SettingsUI.class).get(0);
        assertNull(PhantomPlayer.getYoutubePlayer());
        // The placeholder username is not carried into the window; the field starts empty.
        assertEquals("", find(settings.getContentPane(), JTextField.class).get(0).getText());
        assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
        LocalDate today = LocalDate.now();
        // Day, month and year are written without zero padding, so a single-digit day or month
        // stays one digit.
        assertEquals("pberrors-" + today.getDayOfMonth() + "-" + today.getMonthValue() + "-" + today.getYear() + ".txt", PhantomPlayer.ERROR_LOG_FILE.getName());
        assertTrue(PhantomPlayer.ERROR_LOG_FILE.exists());
        List<Integer> sizes = settings.getIconImages().stream().map(image -> new ImageIcon(image).getIconWidth()).toList();
        // The window carries five icon images, largest first.
        assertEquals(List.of(256, 128, 64, 32, 16), sizes);
    }

    @Test
    void supportLinkOpensTheBrowserOrSaysItCannot() {
        // The tests' environment has no browser for https links (see pom.xml), so the click ends in
        // the dialog.
        JLabel link = find(shown(SettingsUI.class).get(0).getContentPane(), JLabel.class).stream()
                .filter(label -> label.getText().contains("click here")).findFirst().orElseThrow();
        // A single click at (5, 5) is dispatched on the event thread with invokeLater, so the
        // dialog it opens cannot hold up the test thread.
        SwingUtilities.invokeLater(() -> link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
        assertTrue(closeDialog("Error!").contains("Desktop is not supported"));
    }

    @Test
    void showErrorTellsThePlaylistsCannotBeRead() {
        // invokeLater again, because showError opens a modal dialog that closeDialog must find and
        // close.
        SwingUtilities.invokeLater(SettingsUI::showError);
        assertTrue(closeDialog("Cannot Get Playlist Info").contains("unable to connect"));
    }
}
