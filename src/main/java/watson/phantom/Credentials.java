package watson.phantom;

/**
 * The stored settings: the player page's login and URL, the caster name and web auth for the bot's
 * web API, and auto-play as 1 (on) or 0 (off).
 */
public class Credentials {

    private String username;
    private String password;
    private String url;
    private String casterName;
    private String webAuth;
    private byte autoPlay;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCasterName() {
        return casterName;
    }

    public void setCasterName(String casterName) {
        this.casterName = casterName;
    }

    public String getWebAuth() {
        return webAuth;
    }

    public void setWebAuth(String webAuth) {
        this.webAuth = webAuth;
    }

    public byte getAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(byte autoPlay) {
        this.autoPlay = autoPlay;
    }
}
