/*
 * Binds a Playlist to RecyclerView rows. The row count and each row's content come from whichever
 * playlist is held at the time, and setPlaylist swaps that playlist and redraws every row. Row
 * holders look up their views once by id and report taps and context-menu requests by adapter
 * position to the two listeners passed in, which decide what that position means.
 */
package com.dalvodex.TaylorSwitch;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist: each shows a track's title and description, and the
 * current track of the playlist is marked. Every screen passes its own row layout, with the ids
 * row_title, row_description and row_current. A tap on a row goes to the PlaylistItemClickListener,
 * and a long press opens the row's context menu, which the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface PlaylistItemClickListener
	{
		void onPlaylistItemClicked(int index);
	}

	public interface ContextMenuListener
	{
		void onCreatePlaylistContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final PlaylistItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null, which shows no rows; not final because setPlaylist replaces it.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener, ContextMenuListener menuListener,
		Playlist playlist, int rowLayout)
	{
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/** Shows another playlist, or none for null. */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Refreshes every row, since the old and new lists may differ in every position.
		notifyDataSetChanged();
	}

	/** The AudioItem at position, or null for a bad position or no playlist. */
	public AudioItem getItem(int position)
	{
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount()
	{
		// Zero rows for no playlist, so onBindViewHolder is never called while the playlist is
		// null.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		// position is below getItemCount, so getItem returns a track here. The current-track mark
		// is set on every bind because a recycled row keeps the visibility it had before.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// GONE lets the title take the empty description's space, while the mark uses INVISIBLE so
		// that it keeps its space in the layout.
		holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
		holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
	}

	/** A row; it hands its clicks and its context menu on with its position (NO_POSITION, -1, while it moves). */
	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final View current;

		RowHolder(View row)
		{
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
			current = row.findViewById(R.id.row_current);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// The listener receives the position unchecked and has to reject NO_POSITION before it
			// uses it as a playlist index.
			clickListener.onPlaylistItemClicked(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
		{
			// The position is passed unchecked here too, and the menu listener adds the items for
			// that row.
			menuListener.onCreatePlaylistContextMenu(menu, getAdapterPosition());
		}
	}
}
