/*
 * Fills the activity's track-info fields from the audio item alone, then shows them. The title and
 * description come from the item, and artist, album, year and Shoutcast are set blank. It
 * refreshes the text view, sets showingTrackInfo, and replaces dialog 3 with dialog 2.
 */
package com.elnomex.snoring.sounds.effects;

final class ShowTrackInfoRunnable implements Runnable
{
    final Audio212896 activity ;
    final AudioItem audioItem ;
    
    ShowTrackInfoRunnable(Audio212896 activity, AudioItem audioItem)
    {
        this.activity = activity ;
        this.audioItem = audioItem ;
    }
    
    @Override
    public final void run()
    {
        activity.removeDialog(3) ;
        // Hiding and then showing resets the web view and buttons before the new text is set.
        activity.hideTrackInfoWebAndButtons() ;
        activity.showTrackInfoWebAndButtons() ;
        activity.trackInfoTitle = this.audioItem.title ;
        activity.trackInfoArtist = "" ;
        activity.trackInfoAlbum = "" ;
        activity.trackInfoYear = "" ;
        activity.trackInfoShoutcast = "" ;
        activity.trackInfoDescription = this.audioItem.description ;
        activity.setTrackInfoTextView();
        activity.showingTrackInfo = true ;

        activity.showDialog(2) ;
    }
}
