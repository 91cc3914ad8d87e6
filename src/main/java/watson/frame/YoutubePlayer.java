/*
 * Shows a Swing window that embeds a JavaFX browser page, with a strip of controls that send text
 * commands through PhantomConnect's bot and read or write the player state. All state sits in
 * static fields, which the instance's handlers and the static getters and setters share. The
 * constructor builds the Swing components first and then schedules scene creation on the JavaFX
 * thread. A one-second Swing timer periodically runs retrievePlaylists, which enables or disables
 * the controls and starts a PlaylistUpdater; killGrabber clears that updater and rebuilds the
 * playlist list and toggle colours. Frame resizes go through componentResized to handleResize,
 * which wraps controls onto a second row when the expanded strip is too wide.
 */
package watson.frame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.net.Authenticator;
import java.util.ArrayList;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import watson.phantom.PhantomConnect;
import watson.phantom.PhantomPlayer;

public class YoutubePlayer implements ComponentListener {
	/**
	 * Number of one-second timer ticks between playlist retrievals, so about every 150 seconds.
	 */
	public static final int REFRESH_TIMER_MAX = 150;
	
	private static final Color ENABLED_COLOR = new Color(0, 140, 0);
	private static final Color DISABLED_COLOR = new Color(180, 0, 0);
	
	/**
	 * Set by initialize to the most recently built instance.
	 */
	private static YoutubePlayer player;
	/**
	 * Non-null while a playlist update is in progress; retrievePlaylists skips its work until
	 * killGrabber sets it back to null.
	 */
	private static PlaylistUpdater grabber;
	private static Browser youtubeBrowser;
	private static Timer refreshTimer;
	
	/**
	 * Only 0 (collapsed strip) and 1 (expanded strip) are ever written.
	 */
	private static byte showMenu = 0;
	private static String currentPlaylist = "";
	private static boolean chatNotifications = false, randomize = false, songRequests = false;
	/**
	 * Tick counter for the refresh timer; starting at 250 makes the first tick trigger a
	 * retrieval.
	 */
	private static int refresh = 250;
	private static ArrayList<String> playlists = new ArrayList<String>();
	
	private static JFrame playerFrame;
	private static JFXPanel playerPanel;
	private static JButton btnToggleMenu;
	private static JPanel optionPanel;
	private static JButton btnSettings;
	private static JButton btnRefresh;
	private static JComboBox<String> playlistSelector;
	private static JButton btnLoad;
	private static JButton btnSongReqs;
	private static JButton btnRandom;
	private static JButton btnChat;
	private JComboBox<String> sizeSelector;
	
	public YoutubePlayer() {
		initialize();
		
		Platform.runLater(new Runnable() {
			public void run() {
				initFX();
			}
		});
		
		// The scene is built later on the JavaFX thread, so the frame can appear before the page
		// does.
		playerFrame.setVisible(true);
	}
	
	private void initialize() {
		setPlayer(this);
		playerFrame = new JFrame();
		playerFrame.setTitle("Nova's PhantomPlayer v" + PhantomPlayer.VERSION);
		playerFrame.setIconImages(Arrays.asList(PhantomPlayer.getImages()));
		playerFrame.setBounds(100, 100, 740, 450);
		playerFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		playerFrame.setMinimumSize(new Dimension(420, 200));
		playerFrame.getContentPane().setLayout(null);
		playerFrame.addComponentListener(this);
		
		optionPanel = new JPanel();
		optionPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		optionPanel.setBounds(0, 384, 724, 25);
		playerFrame.getContentPane().add(optionPanel);
		optionPanel.setLayout(null);
		optionPanel.setOpaque(false);
		
		btnToggleMenu = new JButton(">");
		btnToggleMenu.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Flips between 0 and 1, then updateVisibility shows or hides the menu controls
				// and redoes the layout.
				showMenu = (byte) (showMenu == 1 ? 0 : 1);
				updateVisibility();
			}
		});
		btnToggleMenu.setBounds(0, 0, 35, 25);
		btnToggleMenu.setFocusable(false);
		optionPanel.add(btnToggleMenu);
		
		btnRefresh = new JButton("Refresh");
		btnRefresh.setFocusable(false);
		btnRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				Platform.runLater(new Runnable() {
					public void run() {
						initFX();						
					}
				});			
			}
		});
		btnRefresh.setBounds(36, 0, 72, 25);
		optionPanel.add(btnRefresh);
		
		btnSettings = new JButton("Settings");
		btnSettings.setFocusable(false);
		btnSettings.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PhantomPlayer.showStartup(false);
			}
		});
		btnSettings.setBounds(109, 0, 73, 25);
		optionPanel.add(btnSettings);
		
		playlistSelector = new JComboBox<String>();
		playlistSelector.setBounds(183, 0, 180, 25);
		playlistSelector.setFocusable(false);
		optionPanel.add(playlistSelector);
		
		btnLoad = new JButton("Load");
		btnLoad.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// With no bot connection or no selected entry, the click does nothing.
				if (!PhantomConnect.isInitialized()) return;
				if (playlistSelector.getSelectedIndex() < 0) return;
				
				try {
					// Disables the button for one second so repeated clicks don't queue several
					// load commands.
					delayButton(btnLoad);
					String playlist = playlistSelector.getItemAt(playlistSelector.getSelectedIndex());
					if (playlist == null || playlist.trim().length() < 1) return;
					
					PhantomConnect.getPhantombot().sendCommand("playlist loadpl " + playlist.trim());
					System.out.println("Loading " + playlist.trim());
				} catch (Exception er) {
					er.printStackTrace();
					writeError(er);
				}
			}
		});
		btnLoad.setFocusable(false);
		btnLoad.setBounds(365, 0, 56, 25);
		optionPanel.add(btnLoad);
		
		btnChat = new JButton("Chat");
		btnChat.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (!PhantomConnect.isInitialized()) return;

				try {
					delayButton(btnChat);
					PhantomConnect.getPhantombot().sendCommand("!ytp toggleannounce");
					// The local flag is flipped only after sendCommand returns; if it throws, the
					// flag and colour stay as they were.
					setChatNotifications(!isChatNotifications());
					btnChat.setBackground(isChatNotifications() ? ENABLED_COLOR : DISABLED_COLOR);
				} catch (Exception e) {
					e.printStackTrace();
					writeError(e);
				}
			}
		});
		btnChat.setFocusable(false);
		btnChat.setBounds(422, 0, 56, 25);
		optionPanel.add(btnChat);
		
		btnSongReqs = new JButton("Song Reqs");
		btnSongReqs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (!PhantomConnect.isInitialized()) return;

				try {
					delayButton(btnSongReqs);
					PhantomConnect.getPhantombot().sendCommand("!ytp togglesr");
					setSongRequests(!isSongRequests());
					btnSongReqs.setBackground(isSongRequests() ? ENABLED_COLOR : DISABLED_COLOR);
				} catch (Exception e) {
					e.printStackTrace();
					writeError(e);
				}
			}
		});
		btnSongReqs.setFocusable(false);
		btnSongReqs.setBounds(477, 0, 93, 25);
		optionPanel.add(btnSongReqs);
		
		btnRandom = new JButton("Random");
		btnRandom.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				if (!PhantomConnect.isInitialized()) return;

				try {
					delayButton(btnRandom);
					PhantomConnect.getPhantombot().sendCommand("!ytp shuffle");
					setRandomize(!isRandomize());
					btnRandom.setBackground(isRandomize() ? ENABLED_COLOR : DISABLED_COLOR);
				} catch (Exception e) {
					e.printStackTrace();
					writeError(e);
				}
			}
		});
		btnRandom.setFocusable(false);
		btnRandom.setBounds(570, 0, 77, 25);
		optionPanel.add(btnRandom);
		
		sizeSelector = new JComboBox<String>();
		// The selected name is passed unchanged into the page's localStorage and then setSize() is
		// called.
		sizeSelector.setModel(new DefaultComboBoxModel<String>(new String[] {"default", "half", "small", "tiny"}));
		sizeSelector.addActionListener(new ActionListener() {				
			public void actionPerformed(ActionEvent event) {
				if (!PhantomConnect.isInitialized()) return;
				delayButton(sizeSelector);
				// executeScript must run on the JavaFX thread, so the selection is read and the
				// script run there.
				Platform.runLater(new Runnable() {
					public void run() {
						System.out.println("Size: " + sizeSelector.getSelectedItem().toString());
						youtubeBrowser.getEngine().executeScript(
								"localStorage.setItem('phantombot_ytplayer_size', '" + 
								sizeSelector.getSelectedItem().toString() + "'); setSize();");
					}
				});
			}
		});
		sizeSelector.setFocusable(false);
		sizeSelector.setBounds(648, 0, 72, 25);
		optionPanel.add(sizeSelector);
		
		// With a null layout, the earlier-added optionPanel is on top, so the transparent strip
		// overlays the player.
		playerPanel = new JFXPanel();
		playerPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		playerPanel.setBounds(0, 0, 629, 411);
		playerFrame.getContentPane().add(playerPanel);
	}
	
	/**
	 * Disables the component and, after one second, restores the enabled state it had at the
	 * moment of this call, using a one-shot Swing timer that fires on the event thread.
	 */
	protected void delayButton(JComponent btn) {
		if (btn == null) return;
		
		final boolean savedState = btn.isEnabled();
		btn.setEnabled(false);
		
		Timer t = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				btn.setEnabled(savedState);
			}
		});
		
		t.setInitialDelay(1000);
		t.setRepeats(false);
		t.start();
	}
	
	/**
	 * Runs on the JavaFX thread and builds a new Browser and Scene each time, so Refresh reloads
	 * the page.
	 */
	private void initFX() {
		Authenticator.setDefault(new CustomAuthenticator());
		// The WebView's default HTTP/2 loader never asks the default authenticator; its
		// URL-connection loader does. Read once, before the first page loads.
		System.setProperty("com.sun.webkit.useHTTP2Loader", "false");
			
		// When autoplay is 0, "?start_paused" is appended so the page starts paused.
		youtubeBrowser = new Browser(PhantomPlayer.getCredentials().getUrl() + 
									(PhantomPlayer.getCredentials().getAutoPlay() == 0 ? "?start_paused" : ""));
		// The scene takes the panel's current size.
		Scene scene = new Scene(youtubeBrowser, playerPanel.getWidth(), playerPanel.getHeight(),
				javafx.scene.paint.Color.web("#666970"));
		playerPanel.setScene(scene);
		
		// This Swing timer ticks once a second and fires on the Swing event thread, so
		// retrievePlaylists may touch Swing components. Because refresh starts at 250, which is at
		// least REFRESH_TIMER_MAX, the first tick (delay 0) runs retrievePlaylists at once. After
		// that it runs every 150 ticks, about every 150 seconds.
		// Refresh runs initFX again, but the timer is started only once.
		if (refreshTimer != null) {
			return;
		}
		Timer t = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				refresh = refresh + 1;
				if (refresh >= REFRESH_TIMER_MAX) {
					refresh = 0;
					retrievePlaylists();
				}
			}
		});
		t.setInitialDelay(0);
		t.setRepeats(true);
		t.start();
		refreshTimer = t;
	}
	
	/**
	 * Only four controls are hidden. When collapsed, the strip is 38 pixels wide (35 + 3), so the
	 * Chat, Song Reqs, Random and size controls fall outside it and are clipped.
	 */
	protected void updateVisibility() {
		if (showMenu == 1) {			
			btnToggleMenu.setText("<");
			
			// show option components
			btnRefresh.setVisible(true);
			btnSettings.setVisible(true);
			playlistSelector.setVisible(true);
			btnLoad.setVisible(true);
		} else {
			btnToggleMenu.setText(">");
			
			// hide option components
			btnRefresh.setVisible(false);
			btnSettings.setVisible(false);
			playlistSelector.setVisible(false);
			btnLoad.setVisible(false);
		}
		// The strip's width depends on showMenu, so its bounds are recomputed right away.
		handleResize();
	}

	/**
	 * Called from the refresh timer on the Swing event thread. It first tries to connect if
	 * needed, and leaves every bot control disabled while no connection exists.
	 */
	private void retrievePlaylists() {
       if (grabber != null) {
    	   return;
       }
       
       if (!PhantomConnect.isInitialized()) {
    	   PhantomConnect.initialize();
       }
       
       if (!PhantomConnect.isInitialized()) {
    	   playlistSelector.setEnabled(false);
    	   btnLoad.setEnabled(false);
    	   btnChat.setEnabled(false);
    	   btnRandom.setEnabled(false);
    	   btnSongReqs.setEnabled(false);
    	   sizeSelector.setEnabled(false);
       } else {
    	   sizeSelector.setEnabled(true);
    	   playlistSelector.setEnabled(true);
    	   btnLoad.setEnabled(true);
    	   btnChat.setEnabled(true);
    	   btnRandom.setEnabled(true);
    	   btnSongReqs.setEnabled(true);
    	   // grabber stays set until killGrabber clears it, so later ticks return early instead of
    	   // starting overlapping updates.
    	   grabber = new PlaylistUpdater();
    	   grabber.execute();
       }
	}
	
	/**
	 * Wraps controls right to left. For example, a 600-wide panel gives maxWidth 595 against
	 * optionWidth 725. sizeSelector (648 + 72 = 720) moves to x 283 on row two, and btnRandom (570
	 * + 77 = 647) moves to 205. btnSongReqs ends at 570, below 595, and is not left of 365, so it
	 * and the controls left of it stay put.
	 */
	private void handleResize() {		
		int maxWidth = playerPanel.getWidth() - 5;
		int optionWidth = getOptionWidth();
		int height = playerPanel.getBounds().height;
		// This is the x of btnLoad, so shifting by it moves the wrapped controls to the left edge
		// of the second row. For example, btnLoad goes 365 to 0, btnChat 422 to 57, btnSongReqs
		// 477 to 112, btnRandom 570 to 205 and sizeSelector 648 to 283.
		int changeX = 365;
		
		// the expanded menu doesn't fit: wrap overflowing components to a second row
		if (maxWidth < optionWidth && showMenu == 1) {
			// Two rows: row two starts at y 26, so the strip is 52 high and is anchored to the
			// panel's bottom edge.
			optionPanel.setBounds(0, height - 52, optionWidth, 52);
			
			// check the sizeSelector
			if (sizeSelector.getX() + sizeSelector.getWidth() > maxWidth) {
				sizeSelector.setBounds(sizeSelector.getX() - changeX, 26, sizeSelector.getWidth(), sizeSelector.getHeight());
			} else if (sizeSelector.getX() + sizeSelector.getWidth() < maxWidth &&
					   sizeSelector.getX() < changeX && maxWidth >= sizeSelector.getX() + sizeSelector.getWidth() + changeX) {
				// A wrapped control returns to row one only when the panel fits its original right
				// edge. For sizeSelector at 283, that needs maxWidth of at least 283 + 72 + 365 =
				// 720.
				sizeSelector.setBounds(sizeSelector.getX() + changeX, 0, sizeSelector.getWidth(), sizeSelector.getHeight()); 
			}
			
			// check the btnRandom
			if (btnRandom.getX() + btnRandom.getWidth() > maxWidth) {
				btnRandom.setBounds(btnRandom.getX() - changeX, 26, btnRandom.getWidth(), btnRandom.getHeight());
			} else if (btnRandom.getX() + btnRandom.getWidth() < maxWidth &&
					   btnRandom.getX() < changeX && maxWidth >= btnRandom.getX() + btnRandom.getWidth() + changeX) {
				btnRandom.setBounds(btnRandom.getX() + changeX, 0, btnRandom.getWidth(), btnRandom.getHeight());
			}
			
			// check the btnSongReqs
			if (btnSongReqs.getX() + btnSongReqs.getWidth() > maxWidth) {
				btnSongReqs.setBounds(btnSongReqs.getX() - changeX, 26, btnSongReqs.getWidth(), btnSongReqs.getHeight());
			} else if (btnSongReqs.getX() + btnSongReqs.getWidth() < maxWidth &&
					   btnSongReqs.getX() < changeX && maxWidth >= btnSongReqs.getX() + btnSongReqs.getWidth() + changeX) {
				btnSongReqs.setBounds(btnSongReqs.getX() + changeX, 0, btnSongReqs.getWidth(), btnSongReqs.getHeight());
			}
			
			// check the btnChat
			if (btnChat.getX() + btnChat.getWidth() > maxWidth) {
				btnChat.setBounds(btnChat.getX() - changeX, 26, btnChat.getWidth(), btnChat.getHeight());
			} else if (btnChat.getX() + btnChat.getWidth() < maxWidth &&
					   btnChat.getX() < changeX && maxWidth >= btnChat.getX() + btnChat.getWidth() + changeX) {
				btnChat.setBounds(btnChat.getX() + changeX, 0, btnChat.getWidth(), btnChat.getHeight());
			}
			
			// check the btnLoad
			if (btnLoad.getX() + btnLoad.getWidth() > maxWidth) {
				btnLoad.setBounds(btnLoad.getX() - changeX, 26, btnLoad.getWidth(), btnLoad.getHeight());
			} else if (btnLoad.getX() + btnLoad.getWidth() < maxWidth &&
					   btnLoad.getX() < changeX && maxWidth >= btnLoad.getX() + btnLoad.getWidth() + changeX) {
				btnLoad.setBounds(btnLoad.getX() + changeX, 0, btnLoad.getWidth(), btnLoad.getHeight());
			}
		} else {			
			// move wrapped components back to the first row; each one that wrapped sits left of
			// changeX, and any of them may have wrapped alone
			for (JComponent c : new JComponent[] {btnLoad, btnSongReqs, btnRandom, btnChat, sizeSelector}) {
				if (c.getX() < changeX) {
					c.setBounds(c.getX() + changeX, 0, c.getWidth(), c.getHeight());
				}
			}
			// One row, 25 high, at the bottom; its width follows showMenu through getOptionWidth.
			optionPanel.setBounds(0, height - 25, getOptionWidth(), 25);
		}
	}
	
	/**
	 * 725 fits every control when expanded; collapsed, it is the toggle button's 35 plus 3, which
	 * is 38.
	 */
	private int getOptionWidth() {
		if (showMenu == 1) return 725;
		return btnToggleMenu.getBounds().width + 3;
	}
	
	/**
	 * Rebuilds the playlist selector from the static playlists list and repaints the three toggle
	 * buttons from their static flags. Clearing grabber first lets the next timer-driven retrieval
	 * start a new update.
	 */
	public void killGrabber() {
		grabber = null;
		DefaultComboBoxModel<String> m = new DefaultComboBoxModel<String>();
		// With an empty list, -1 is kept, and setSelectedIndex(-1) leaves nothing selected.
		int currentPl = playlists.isEmpty() ? -1 : 0;
		for (int i = 0; i < playlists.size(); i++) {
			m.addElement(playlists.get(i));
			// Selects the entry matching currentPlaylist, ignoring case; the last match wins. If
			// none matches, the first entry is selected, and with no entries none is.
			if (!currentPlaylist.equals("") && playlists.get(i).equalsIgnoreCase(currentPlaylist)) {
				currentPl = i;
			}
		}
		
		// set current options states
		btnChat.setBackground((chatNotifications ? ENABLED_COLOR : DISABLED_COLOR));
		btnRandom.setBackground((randomize ? ENABLED_COLOR : DISABLED_COLOR));
		btnSongReqs.setBackground((songRequests ? ENABLED_COLOR : DISABLED_COLOR));
		
		playlistSelector.setModel(m);
		// Selecting after setModel replaces whatever selection the new model started with.
		playlistSelector.setSelectedIndex(currentPl);
	}
	
	/**
	 * Shows a modal dialog naming the error log path; the exception passed in is not used in the
	 * message.
	 */
	public static void writeError(Exception e) {
		JOptionPane.showMessageDialog(playerFrame,
				"<html><center>PhantomPlayer has encountered an error." +
				"<br>Error details have been logged to:<br>" + 
				PhantomPlayer.ERROR_LOG_FILE.getAbsolutePath() + "</center></html>",
				"An Error Has Occurred", JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void componentHidden(ComponentEvent e) {}

	@Override
	public void componentMoved(ComponentEvent e) {}

	/**
	 * The player panel is stretched to fill the content pane, and then the control strip is
	 * re-laid out against the new panel size.
	 */
	@Override
	public void componentResized(ComponentEvent e) {
		playerPanel.setBounds(0, 0, playerFrame.getContentPane().getWidth(), playerFrame.getContentPane().getHeight());
		handleResize();
	}

	@Override
	public void componentShown(ComponentEvent e) {}
	
	public static String getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static void setCurrentPlaylist(String currentPlaylist) {
		YoutubePlayer.currentPlaylist = currentPlaylist;
	}

	public static boolean isChatNotifications() {
		return chatNotifications;
	}

	public static void setChatNotifications(boolean chatNotifications) {
		YoutubePlayer.chatNotifications = chatNotifications;
	}

	public static boolean isRandomize() {
		return randomize;
	}

	public static void setRandomize(boolean randomize) {
		YoutubePlayer.randomize = randomize;
	}

	public static boolean isSongRequests() {
		return songRequests;
	}

	public static void setSongRequests(boolean songRequests) {
		YoutubePlayer.songRequests = songRequests;
	}

	/**
	 * Returns the list itself, so callers that change it affect what killGrabber shows next.
	 */
	public static ArrayList<String> getPlaylists() {
		return playlists;
	}

	/**
	 * Replaces the list that killGrabber reads when it rebuilds the selector.
	 */
	public static void setPlaylists(ArrayList<String> playlists) {
		YoutubePlayer.playlists = playlists;
	}

	public static YoutubePlayer getPlayer() {
		return player;
	}

	public static void setPlayer(YoutubePlayer player) {
		YoutubePlayer.player = player;
	}

	public static int getRefresh() {
		return refresh;
	}

	/**
	 * The timer adds one before comparing, so any value of REFRESH_TIMER_MAX - 1 (149) or more
	 * triggers a retrieval on the next tick.
	 */
	public static void setRefresh(int refresh) {
		YoutubePlayer.refresh = refresh;
	}
}
