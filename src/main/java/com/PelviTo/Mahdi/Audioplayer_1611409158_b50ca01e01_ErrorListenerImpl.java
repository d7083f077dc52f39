package com.PelviTo.Mahdi;

/** Receives the outcome of looking up track info for an item. */
final class Audioplayer_1611409158_b50ca01e01_ErrorListenerImpl implements TrackLookup.ErrorListener
{
    /**
     * Fixed at construction, so the result goes to the item that started the lookup.
     */
    final Audioplayer_1611409158_b50ca01e01 outer;
    final AudioItem item;

    Audioplayer_1611409158_b50ca01e01_ErrorListenerImpl
            (Audioplayer_1611409158_b50ca01e01 activity, AudioItem item) {
        super();
        this.outer = activity;
        this.item = item;
    }

    /** Passes the lookup result for the item on to the activity.
     * @param result The result of the request.
     */
    @Override
    public final void onResult(final LookupResult result)
    {
        outer.showTrackLookupResult(item, result);
    }

    /** Keeps the message of a failed lookup for error codes -3 and -1.
     * @param message The message of the failed lookup.
     * @param responseCode The error code of the request.
     */
    @Override
    public final void onError(final String message, final int responseCode)
    {
        if (responseCode == -3 || responseCode == -1) {
            // Any other code leaves an earlier message in lookupError unchanged and reports
            // nothing.
            outer.lookupError = message;
        }
    }
}
