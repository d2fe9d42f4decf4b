/*
 * Listener that passes each resolved track, with the AudioItem it was built for, to the owner's
 * access$3300 helper; on error codes -3 or -1 it stores the url in owner.fallbackUrl and ignores
 * other codes.
 */
package com.galdalia.ramezgalal;

final class Audioplayer_1589065064_feb443c5a8$16 implements TrackResolver.Listener
{
	final Audioplayer_1589065064_feb443c5a8 owner;

	final AudioItem item;

	Audioplayer_1589065064_feb443c5a8$16(final Audioplayer_1589065064_feb443c5a8 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(final ResolvedTrack resolvedTrack)
	{
		com.galdalia.ramezgalal.Audioplayer_1589065064_feb443c5a8.access$3300(owner, item, resolvedTrack);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		if ((errorCode == -3) || (errorCode == -1))
		{
			owner.fallbackUrl = url;
		}
	}
}
