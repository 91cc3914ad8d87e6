/*
 * Answers Java's HTTP authentication challenges with the saved username and password, but only for
 * the configured player URL.
 */
package watson.frame;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import watson.phantom.PhantomPlayer;

public class CustomAuthenticator extends Authenticator {
	// We need to do this to login
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		String url = getRequestingURL().toString();
		// With auto-play 0 the URL to match gets "?start_paused" appended; any other requesting
		// URL gets null, which supplies no credentials.
		if (url.equals(PhantomPlayer.getCredentials().getUrl() + (PhantomPlayer.getCredentials().getAutoPlay() == 0 ? "?start_paused" : ""))) {
			System.out.println("Attempting to login to: " + url);
			// Return credentials
			return new PasswordAuthentication(PhantomPlayer.getCredentials().getUsername(), PhantomPlayer.getCredentials().getPassword().toCharArray());
		} else {
			return null;
		}
	}
}
