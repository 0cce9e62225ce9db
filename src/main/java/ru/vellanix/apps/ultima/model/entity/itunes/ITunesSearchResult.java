package ru.vellanix.apps.ultima.model.entity.itunes;

/**
 * An iTunes Search API answer, read by Gson with the API's field names.
 */
public final class ITunesSearchResult {

    /**
     * Null when the answer has no results field.
     */
    private ITunesItem[] results;

    /**
     * The found items; empty when the answer has none.
     */
    public ITunesItem[] getResults() {
        // Returns a new empty array each time, so callers never need a null check.
        return results == null ? new ITunesItem[0] : results;
    }

}
