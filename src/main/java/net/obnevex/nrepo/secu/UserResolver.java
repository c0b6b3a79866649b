/*
 * Pulls the user name and password out of an HTTP Basic Authorization header on a servlet request;
 * the password is not checked here.
 */
package net.obnevex.nrepo.secu;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class UserResolver {

    public static class UserAndPassword {
        public final String username;
        public final String password;

        public UserAndPassword(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    /**
     * The user and password of an HTTP Basic Authorization header; null without one, or when it
     * doesn't decode.
     */
    public static UserAndPassword resolveBasicAuthUser(HttpServletRequest request) {
        String h = request.getHeader("Authorization");
        // The scheme is matched without regard to case, so "basic " is accepted as well.
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String s;
        try {
            s = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // The split is at the first colon, so a password may contain colons: "alice:a:b" gives
        // user "alice" and password "a:b", while ":pw" gives an empty user.
        int i = s.indexOf(':');
        if (i < 0) {
            return null;
        }
        return new UserAndPassword(s.substring(0, i), s.substring(i + 1));
    }
}
