/*
 * Builds a fixed-size settings window for the player URL, username, password, caster name, web
 * auth key and auto-play. Clicking Continue, or closing the window when it was opened later rather
 * than at startup, runs checkFields. checkFields validates the fields in order and passes the
 * trimmed values and the startup flag to PhantomPlayer.setCredentials. When opened later, the
 * fields are prefilled from the current credentials. The static content pane and startup flag are
 * shared by every instance and reflect the most recently built window, which lets the static
 * showError anchor its dialog without an instance.
 */
package watson.frame;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import watson.phantom.PhantomPlayer;

public class SettingsUI extends JFrame {

	private static final long serialVersionUID = 1481645910904543663L;
	/**
	 * Holds 1 when the latest window was built at startup and 0 otherwise. checkFields turns it
	 * into the boolean passed to setCredentials.
	 */
	private static byte isOnStart = 0;
	/**
	 * Static so showError can use it as a dialog parent. Before any window is built it is null,
	 * and JOptionPane then falls back to a default frame.
	 */
	private static JPanel contentPane;
	private JTextField userTextField;
	private JTextField passTextField;
	private JTextField urlTextField;
	private JCheckBox chckbxAutoplay;
	private JTextField casterTextField;
	private JTextField webAuthTextField;

	public SettingsUI(boolean onStart) {
		setTitle("Quill's PhantomPlayer v" + PhantomPlayer.VERSION);
		isOnStart = (byte) (onStart ? 1 : 0);
		setIconImages(Arrays.asList(PhantomPlayer.getImages()));
		setResizable(false);
		// At startup closing the window exits the program. Otherwise closing does nothing by
		// itself, and the listener below validates and saves instead.
		setDefaultCloseOperation(onStart ? JFrame.EXIT_ON_CLOSE : JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent windowEvent) {
				if (!onStart) {
					checkFields();
				}
			}
		});
		// The layout is absolute, so every component needs explicit bounds. Each label sits 6px
		// below its 28px field's top, which centres the 16px label: 46+6+8 = 46+14 = 60.
		setBounds(100, 100, 250, 370);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(null);

		JLabel lblUsername = new JLabel("Username:");
		lblUsername.setHorizontalAlignment(SwingConstants.TRAILING);
		lblUsername.setBounds(6, 52, 90, 16);
		contentPane.add(lblUsername);

		JLabel lblPassword = new JLabel("Password:");
		lblPassword.setHorizontalAlignment(SwingConstants.TRAILING);
		lblPassword.setBounds(6, 92, 90, 16);
		contentPane.add(lblPassword);

		JLabel lblYtPlayerUrl = new JLabel("YT Player URL:");
		lblYtPlayerUrl.setHorizontalAlignment(SwingConstants.TRAILING);
		lblYtPlayerUrl.setBounds(6, 12, 90, 16);
		contentPane.add(lblYtPlayerUrl);

		// The trailing spaces pad the text, which is placed left of the box, so the box lines up
		// near the field column.
		chckbxAutoplay = new JCheckBox("Auto-Play:       ");
		chckbxAutoplay.setToolTipText("<html>Check this box to make the player start as soon as it loads.<br>Leave it unchecked if you want to manually press play.</html>");
		chckbxAutoplay.setHorizontalAlignment(SwingConstants.TRAILING);
		chckbxAutoplay.setBounds(6, 201, 132, 18);
		chckbxAutoplay.setHorizontalTextPosition(SwingConstants.LEFT);
		contentPane.add(chckbxAutoplay);

		userTextField = new JTextField();
		userTextField.setToolTipText("<html>Enter the username you use to login to the Youtube Player<br>and/or Control Panel. This information can<br>be found in your botlogin.txt</html>");
		userTextField.setBounds(116, 46, 122, 28);
		contentPane.add(userTextField);
		userTextField.setColumns(10);

		passTextField = new JTextField();
		passTextField.setToolTipText("<html>Enter the password you use to login to the Youtube Player<br>and/or Control Panel. This information can<br>be found in your botlogin.txt</html>");
		passTextField.setColumns(10);
		passTextField.setBounds(116, 86, 122, 28);
		contentPane.add(passTextField);

		urlTextField = new JTextField();
		urlTextField.setToolTipText("<html>This is the url you would use to connect to<br> the youtube player in browser. Make sure it<br> ends with /ytplayer, with no ending slash.</html>");
		urlTextField.setColumns(10);
		urlTextField.setBounds(116, 6, 122, 28);
		contentPane.add(urlTextField);

		JButton btnContinue = new JButton("Continue");
		btnContinue.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				checkFields();
			}
		});
		btnContinue.setBounds(6, 313, 232, 28);
		contentPane.add(btnContinue);

		// Swing does not follow an anchor inside a label's HTML, so the mouse listener below opens
		// the link on a click anywhere on the label.
		JLabel lblWarning = new JLabel("<html><center>If the player doesn't load correctly, double check the information entered" +
				" and refresh once fixed. If you've found a bug or would like additional support, <a href=\"" + PhantomPlayer.FORUM_LINK +
				"\">click here</a></center></html>");
		lblWarning.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					if (Desktop.isDesktopSupported()) {
						Desktop.getDesktop().browse(new URL(PhantomPlayer.FORUM_LINK).toURI());
					} else {
						JOptionPane
								.showMessageDialog(
										contentPane,
										"<html>Desktop is not supported on your computer. Please visit:<br>" + PhantomPlayer.FORUM_LINK + "<br> for support!</html>",
										"Error!", JOptionPane.ERROR_MESSAGE);
					}
				} catch (Exception err) {
					JOptionPane
							.showMessageDialog(
									contentPane,
									"<html>Desktop is not supported on your computer. Please visit:<br>" + PhantomPlayer.FORUM_LINK + "<br> for support!</html>",
									"Error!", JOptionPane.ERROR_MESSAGE);
					err.printStackTrace();
				}
			}
		});
		lblWarning.setVerticalAlignment(SwingConstants.TOP);
		lblWarning.setBounds(6, 226, 232, 80);
		contentPane.add(lblWarning);

		casterTextField = new JTextField();
		casterTextField
				.setToolTipText("<html>Enter the twitch name you would like this program to use.<br> Typically you should use your twitch name or your bots,<br>otherwise this tool will have limited functionality.</html>");
		casterTextField.setColumns(10);
		casterTextField.setBounds(116, 126, 122, 28);
		contentPane.add(casterTextField);

		JLabel lblCasterUser = new JLabel("Caster Name:");
		lblCasterUser.setHorizontalAlignment(SwingConstants.TRAILING);
		lblCasterUser.setBounds(6, 132, 90, 16);
		contentPane.add(lblCasterUser);

		webAuthTextField = new JTextField();
		webAuthTextField
				.setToolTipText("<html>The WebAuth is used for making database calls to your bot.<br>This is <b>required</b> for things like the playlist-list selector.<br>This information can be found in your botlogin.txt<br>under the key \"webauth\", not to be confused with \"webauthro\".</html>");
		webAuthTextField.setColumns(10);
		webAuthTextField.setBounds(116, 166, 122, 28);
		contentPane.add(webAuthTextField);

		JLabel lblWebAuth = new JLabel("Web Auth:");
		lblWebAuth.setHorizontalAlignment(SwingConstants.TRAILING);
		lblWebAuth.setBounds(6, 172, 90, 16);
		contentPane.add(lblWebAuth);

		// A startup window starts empty; a window opened later shows the stored values.
		if (!onStart) {
			applySettings();
		}
	}

	/**
	 * Calls trim directly on username, password and URL, so those must already be set. A null
	 * caster name or web auth shows as an empty field.
	 */
	private void applySettings() {
		userTextField.setText(PhantomPlayer.getCredentials().getUsername().trim());
		passTextField.setText(PhantomPlayer.getCredentials().getPassword().trim());
		urlTextField.setText(PhantomPlayer.getCredentials().getUrl().trim());
		if (PhantomPlayer.getCredentials().getCasterName() != null) {
			casterTextField.setText(PhantomPlayer.getCredentials().getCasterName().trim());
		} else {
			casterTextField.setText("");
		}
		if (PhantomPlayer.getCredentials().getWebAuth() != null) {
			webAuthTextField.setText(PhantomPlayer.getCredentials().getWebAuth().trim());
		} else {
			webAuthTextField.setText("");
		}
		// The stored auto-play value is an int. Only 1 ticks the box; any other value leaves it
		// unticked.
		chckbxAutoplay.setSelected(PhantomPlayer.getCredentials().getAutoPlay() == 1);
	}

	protected void checkFields() {
		try {
			if (userTextField == null || userTextField.getText() == null || userTextField.getText().trim().length() < 1) {
				JOptionPane.showMessageDialog(contentPane, "<html>The <b>Username</b> you entered is invalid or missing.</html>", "Error!",
						JOptionPane.ERROR_MESSAGE);
			} else if (passTextField == null || passTextField.getText() == null || passTextField.getText().trim().length() < 1) {
				JOptionPane.showMessageDialog(contentPane, "<html>The <b>Password</b> you entered is invalid or missing.</html>", "Error!",
						JOptionPane.ERROR_MESSAGE);
			} else if (urlTextField == null || urlTextField.getText() == null || urlTextField.getText().trim().length() < 1
					|| !(urlTextField.getText().toLowerCase().endsWith("/ytplayer"))) {
				JOptionPane
						.showMessageDialog(
								contentPane,
								"<html><center>The URL you entered is invalid or missing.<br>The URL field must contain the following:<br>The IP address or domain name for your bot.<br>If your default port is NOT 80 (443 for HTTPS)<br>you must also include a colon and the port after the IP/Domain.<br>Last, the url <b>MUST</b> end with /ytplayer<br>and nothing else.</center></html>",
								"Bad URL!", JOptionPane.ERROR_MESSAGE);
			} else if (chckbxAutoplay == null) {
				JOptionPane.showMessageDialog(contentPane, "The information you entered is invalid or missing.", "Error!", JOptionPane.ERROR_MESSAGE);
			} else {
				// A missing caster name or web auth only warns. Saving still goes ahead, with ""
				// for the missing value.
				if (casterTextField == null || casterTextField.getText() == null || casterTextField.getText().trim().length() < 1) {
					JOptionPane.showMessageDialog(
							contentPane,
							"<html>The <b>Caster Name</b> you entered is invalid or missing.<br>Some features may not work correctly until this is corrected.</html>",
							"Error!", JOptionPane.ERROR_MESSAGE);
				}
				if (webAuthTextField == null || webAuthTextField.getText() == null || webAuthTextField.getText().trim().length() < 1) {
					JOptionPane.showMessageDialog(
							contentPane,
							"<html>The <b>Web Auth</b> you entered is invalid or missing.<br>Some features may not work correctly until this is corrected.</html>",
							"Error!", JOptionPane.ERROR_MESSAGE);
				}
				// The autoplay box is passed as a boolean, and the startup flag as isOnStart == 1.
				PhantomPlayer.setCredentials(userTextField.getText().trim(), passTextField.getText().trim(), urlTextField.getText().trim(),
						(casterTextField != null && casterTextField.getText() != null && casterTextField.getText().trim().length() >= 1) ? casterTextField.getText().trim()
								: "",
						(webAuthTextField != null && webAuthTextField.getText() != null && webAuthTextField.getText().trim().length() >= 1) ? webAuthTextField.getText().trim()
								: "", chckbxAutoplay.isSelected(), isOnStart == 1);
			}
		} catch (Exception e) {
			System.out.println("Settings Error: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * This is static so the playlist loading code can report a failed connection without holding a
	 * window. The dialog's parent is the pane of the last window built.
	 */
	public static void showError() {
		JOptionPane.showMessageDialog(contentPane,
				"<html>PhantomPlayer was unable to connect to<br>the bot to retrieve your playlists. Double check your<br><b>Caster Name</b> and <b>WebAuth</b> in the settings,<br>and refresh once you've ensured they're correct.<html>",
				"Cannot Get Playlist Info", JOptionPane.ERROR_MESSAGE);
	}
}
