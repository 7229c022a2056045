package server;

/**
 * Test code only: turns a user's paid features ("возможности") on at the site stand-in. Nothing in the
 * app or in the stand-in does; there they stay off.
 */
public final class Paid {

    private Paid() {
    }

    public static void grant(SiteServer site, String email) {
        synchronized (site) {
            site.byEmail(email).paid = true;
        }
    }
}
