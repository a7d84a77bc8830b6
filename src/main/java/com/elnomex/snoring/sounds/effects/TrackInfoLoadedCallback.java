/*
 * Shows track metadata once it arrives. Dialog 3 is replaced by dialog 2 with the item's title and
 * description plus the metadata's artist, album and year. Shoutcast is always blank.
 */
package com.elnomex.snoring.sounds.effects;

final class TrackInfoLoadedCallback implements TrackMetadataCallback
{
    final Audio212896 activity ;
    final AudioItem audioItem ;
    
    TrackInfoLoadedCallback(Audio212896 activity, AudioItem audioItem)
    {
        this.activity = activity ;
        this.audioItem = audioItem ;
    }
    
    @Override
    public final void onTrackMetadata(TrackMetadata trackInfo)
    {
        activity.removeDialog(3) ;
        activity.hideTrackInfoWebAndButtons() ;
        activity.trackInfoTitle = this.audioItem.title ;
        // Null metadata still opens the dialog, with artist, album and year blank.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist ;
            activity.trackInfoAlbum = trackInfo.album ;
            activity.trackInfoYear = trackInfo.year ;
        }
        else
        {
            activity.trackInfoArtist = "" ;
            activity.trackInfoAlbum = "" ;
            activity.trackInfoYear = "" ;
        }
        activity.trackInfoShoutcast = "" ;
        activity.trackInfoDescription = this.audioItem.description ;
        activity.setTrackInfoTextView() ;
        activity.showingTrackInfo = true ;
        // The web view and buttons are shown only after the text view has its new values.
        activity.showTrackInfoWebAndButtons() ;

        activity.showDialog(2) ;
    }
}
