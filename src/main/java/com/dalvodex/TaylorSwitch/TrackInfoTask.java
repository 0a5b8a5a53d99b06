package com.dalvodex.TaylorSwitch;

import android.os.AsyncTask;

/**
 * A lookup of a track's details for the track-info dialog: LiveMetadataTask, AssetInfoTask or
 * MetadataTask. The screens hold the running one to cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
}
