/*
 * Receives the track info callbacks for one item of an Audio319014 instance: results are handed to
 * showTrackInfoDialog and selected errors leave their text in lastBadHtml.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

/**
 * TrackInfoListener that shows the track info dialog for an item
 * and keeps the error text of some errors.
 *
 * @see TrackInfoListener
 */
final class Audio319014MetadataListener implements TrackInfoListener
{
    final Audio319014 activity;
    /**
     * The item is fixed at construction and passed with every result, so each listener belongs to
     * a single item.
     */
    final AudioItem item;

    Audio319014MetadataListener(Audio319014 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata result)
    {
        // Success hands the result to the activity to show the track info dialog for this item.
        activity.showTrackInfoDialog(item, result);
    }

    /**
     * Keeps the error text when the error code is -3 or -1.
     *
     * @see TrackInfoListener
     * @param frag a String containing error info
     * @param errorCode an error identifier
     */
    @Override
    public final void onError(String frag, int errorCode)
    {
        // Only codes -3 and -1 keep the text. All other errors are ignored and no dialog is shown.
        if (errorCode == -3 || errorCode == -1)
        {
            // A later matching error overwrites the text kept from an earlier one.
            activity.lastBadHtml = frag;
        }
    }
}
