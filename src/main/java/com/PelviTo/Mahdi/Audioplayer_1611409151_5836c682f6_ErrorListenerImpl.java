package com.PelviTo.Mahdi;

/**
 * Reports the lookup outcome for one item back to the outer activity.
 */
final class Audioplayer_1611409151_5836c682f6_ErrorListenerImpl implements TrackLookup.ErrorListener
{

    final Audioplayer_1611409151_5836c682f6 outer;
    final AudioItem item;

    Audioplayer_1611409151_5836c682f6_ErrorListenerImpl(Audioplayer_1611409151_5836c682f6 audioplayer_1611409151_5836c682f6, AudioItem audioitem)
    {
        outer = audioplayer_1611409151_5836c682f6;
        item = audioitem;
    }

    @Override
    public final void onResult(LookupResult lookupresult)
    {
        Audioplayer_1611409151_5836c682f6.handleLookupResult(outer, item, lookupresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep their message; other codes are dropped without effect.
        if (i == -3 || i == -1)
        {
            outer.lookupErrorMessage = s;
        }
    }
}
