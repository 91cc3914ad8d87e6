/*
 * Starts the program with no pbplayer.txt and tries Continue in the first-run window with bad
 * fields. Each bad try must raise a titled dialog naming the field and must write no file. A valid
 * username, password and URL then save the settings and replace the window with the player. Empty
 * caster and web auth only warn.
 */
package watson.frame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static watson.TestSupport.button;
import static watson.TestSupport.click;
import static watson.TestSupport.edt;
import static watson.TestSupport.closeDialog;
import static watson.TestSupport.find;
import static watson.TestSupport.playerFrame;
import static watson.TestSupport.shown;
import static watson.TestSupport.waitFor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import watson.phantom.PhantomPlayer;

/** Jobs 1 and 2: no settings file, then the first-run window's checks, save and player. */
class FirstRunTest {

    @Test
    void continueChecksTheFieldsThenSavesAndOpensThePlayer() throws Exception {
        Path file = Path.of("pbplayer.txt");
        // Without a settings file the program opens the first-run window instead of the player.
        Files.deleteIfExists(file);
        PhantomPlayer.main(new String[0]);
        waitFor(() -> !shown(SettingsUI.class).isEmpty(), "the first-run window");
        SettingsUI settings = shown(SettingsUI.class).get(0);
        // The first three text fields, in tree order, are username, password and URL; the test
        // fills only these.
        List<JTextField> fields = find(settings.getContentPane(), JTextField.class);
        JButton next = button(settings.getContentPane(), JButton.class, "Continue");

        // user, password, url, the dialog and what it names; each failing check stops the save
        String[][] tries = {{"", "secret", "http://localhost:9/ytplayer", "Error!", "Username"},
                {"admin", " ", "http://localhost:9/ytplayer", "Error!", "Password"},
                {"admin", "secret", "http://localhost:9/ytplayer/", "Bad URL!", "/ytplayer"}};
        // Each attempt sets the three fields, clicks Continue and closes the expected dialog, so
        // the next attempt starts with no dialog open. The second attempt shows that a password of
        // one blank counts as missing; the third shows that a URL ending in "/ytplayer/" is
        // refused.
        for (String[] attempt : tries) {
            edt(() -> {
                for (int i = 0; i < 3; i++) {
                    fields.get(i).setText(attempt[i]);
                }
            });
            click(next);
            assertTrue(closeDialog(attempt[3]).contains(attempt[4]));
            assertFalse(Files.exists(file));
        }

        edt(() -> fields.get(2).setText("http://localhost:9/ytplayer"));
        click(next);
        // Caster Name and Web Auth are reported in that order as two separate dialogs, yet the
        // save goes ahead after both.
        assertTrue(closeDialog("Error!").contains("Caster Name"));
        assertTrue(closeDialog("Error!").contains("Web Auth"));
        waitFor(() -> playerFrame() != null, "the player window");
        assertTrue(shown(SettingsUI.class).isEmpty());
        // caster and webauth are saved empty, and autoplay is 0 because the checkbox was never
        // ticked.
        assertEquals(List.of("username=admin", "password=secret", "youtubesocket=http://localhost:9/ytplayer", "caster=", "webauth=", "autoplay=0"),
                Files.readAllLines(file));
    }
}
