/*
 * Holds package-visible build constants; the authorization value depends on the build flag.
 */
package calvivio.tictactoe;

public class Constants {
    /**
     * The negated comparison of two equal literals makes this false.
     */
    static final boolean INTERNAL_BUILD = !"false".equals("false");
    
    static final String SETTINGS_URL_AUTHORIZATION = INTERNAL_BUILD ? "<BASE64_CREDENTIALS_PLACEHOLDER>" : null;
}
