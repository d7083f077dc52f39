/*
 * Forwards a TrackLookup's outcome to the activity: results go to its static handleLookupResult
 * along with the item given at construction, while errors are only recorded for two codes.
 */
package com.PelviTo.Mahdi;

final class Audioplayer_1611409151_5836c682f6_ErrorListenerImpl implements TrackLookup.ErrorListener
{

    final Audioplayer_1611409151_5836c682f6 outer;
    final AudioItem item;

    Audioplayer_1611409151_5836c682f6_ErrorListenerImpl(Audioplayer_1611409151_5836c682f6 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult result)
    {
        Audioplayer_1611409151_5836c682f6.handleLookupResult(outer, item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message in lookupErrorMessage; any other code is dropped
        // and nothing is recorded.
        if (code == -3 || code == -1)
        {
            outer.lookupErrorMessage = message;
        }
    }
}
