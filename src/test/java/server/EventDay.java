package server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Test code only: moves an event of the site stand-in's catalogue to today, so that its day has come. */
public final class EventDay {

    private EventDay() {
    }

    public static void today(SiteServer site, int eventId) throws Exception {
        synchronized (site) {
            site.catalogue.get(eventId).put("start", new SimpleDateFormat("dd.MM HH:mm", Locale.US).format(new Date()));
        }
    }
}
