package ru.vellanix.apps.ultima.providers;

/**
 * An HTTP error answer of the radio API.
 */
public final class RadioApiException extends RuntimeException {

    private final int mStatus;

    public RadioApiException(int status) {
        // The status is stored as received, for example 404 or 503. It is not checked.
        super("Radio API answered HTTP " + status);
        mStatus = status;
    }

    /**
     * The HTTP status code of the answer.
     */
    public int getStatus() {
        return mStatus;
    }

}
