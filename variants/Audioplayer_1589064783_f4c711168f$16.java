/*
 * Track callback bound to one activity and one audio item: a result goes to the activity's
 * access$3300 together with that item, and an error with code -3 or -1 stores its message in the
 * activity's trackErrorMessage, while any other code is ignored.
 */
package com.galdalia.ramezgalal;

final class Audioplayer_1589064783_f4c711168f$16 implements TrackFetcher.TrackCallback {
	final Audioplayer_1589064783_f4c711168f this$0;
	final AudioItem      val$item;

	Audioplayer_1589064783_f4c711168f$16(Audioplayer_1589064783_f4c711168f activity, AudioItem item)
	{
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onResult(TrackResult result)
	{
		Audioplayer_1589064783_f4c711168f.access$3300(this.this$0, this.val$item, result);
	}

	@Override
	public final void onError(String errorMsg, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
		{
			this.this$0.trackErrorMessage = errorMsg;
		}
	}
}
