/*
 * Bridges page loading to the activity: a loaded page goes with its audio item to showTrackInfo.
 */
package com.elnomex.snoring.sounds.effects;

final class TrackInfoPlaylistListener implements TrackInfoPageLoader.Listener
{
    final Audio212896 activity ;
    final AudioItem audioItem ;
    
    TrackInfoPlaylistListener(Audio212896 activity, AudioItem audioItem)
    {
        this.activity = activity ;
        this.audioItem = audioItem ;
    }
    
    @Override
    public final void onLoaded(TrackInfoPage page)
    {
        this.activity.showTrackInfo(this.audioItem, page);
    }
    
    @Override
    public final void onError(String htmlBadURL, int statusCode)
    {
        // Only status codes -3 and -1 record the bad HTML or URL on the activity; any other error
        // is ignored.
        if(statusCode == -3 || statusCode == -1)
        {
            activity.lastBadHtml = htmlBadURL;
        }
    }
}
