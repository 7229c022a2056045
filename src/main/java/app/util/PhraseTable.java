package app.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The explanations of the like/dislike tags and interests, by their title, as the site sends them in the
 * "phrases" object of a reply (stored by AppUtils.handleResponse).
 */
public class PhraseTable {
    public static final Map<String, String> phrases = new HashMap<>();
}
