/*
 * Forwards a track lookup result for one AudioItem to the owner's handleLookupResult. On error it
 * stores the message on the owner only for two response codes; any other code is ignored.
 */
package com.galdalia.ramezgalal;

final class Audioplayer_1589066075_9555cf8173$16 implements TrackLookup.TrackCallback
{

    Audioplayer_1589066075_9555cf8173$16(final Audioplayer_1589066075_9555cf8173 owner, final AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult result)
    {
        // The item captured at construction is passed along, so the owner knows which entry the
        // result belongs to.
        owner.handleLookupResult(item, result);
    }

    @Override
    public final void onError(final String errorMessage, final int responseCode)
    {
        // only keep the message for these two response codes.
        if (responseCode == -3 || responseCode == -1)
        {
            owner.lastErrorMessage = errorMessage;
        }
    }

    final Audioplayer_1589066075_9555cf8173 owner;
    final AudioItem item;
}
