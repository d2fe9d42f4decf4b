/*
 * Passes a track lookup result for one AudioItem back to the activity through access$3300; on an
 * error, only codes -3 and -1 store the message in the activity's trackError field, and any other
 * code is ignored.
 */
package com.galdalia.ramezgalal;

final class Audioplayer_1589066715_401e70d1e4$16 implements TrackLookup.TrackCallback
{
	final Audioplayer_1589066715_401e70d1e4 activity;
	final AudioItem item;
	
	Audioplayer_1589066715_401e70d1e4$16(Audioplayer_1589066715_401e70d1e4 audioplayer, AudioItem audioitem)
	{
		activity = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult)
	{
		Audioplayer_1589066715_401e70d1e4.access$3300(activity, item, trackresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
		{
			activity.trackError = s;
		}
	}
}
