/*
 * Parses the tag chunks at the head of a RIFF WAVE stream into four strings. read checks the
 * 12-byte header, then walks chunk heads until the data chunk. For a LIST chunk it reads only the
 * 4-byte list type, so the INFO sub-chunks inside are met as ordinary chunks. text and skip
 * consume the chunk bodies.
 */
package com.dalvodex.TaylorSwitch;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** The tags of a track; a tag the file lacks is null. */
public class TrackInfo
{
	public String title;
	public String artist;
	public String album;
	public String year;

	/**
	 * Reads the RIFF INFO tags (INAM, IART, IPRD, ICRD) of a WAV file. Only the chunks before the
	 * samples are read, so that a remote track is not fetched whole. Null when the file is no WAV
	 * file or has none of these tags there.
	 */
	static TrackInfo read(InputStream stream) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
		// One 12-byte buffer serves both the file header and each 8-byte chunk head; little-endian
		// order matches the byte order of RIFF sizes.
		ByteBuffer head = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
		// A stream shorter than 12 bytes throws EOFException out of read, since this happens
		// before the try below.
		in.readFully(head.array());
		if (!"RIFF".equals(id(head, 0)) || !"WAVE".equals(id(head, 8)))
		{
			return null;
		}
		TrackInfo info = new TrackInfo();
		try
		{
			for (String chunk; !(chunk = readChunkHead(in, head)).equals("data"); )
			{
				// Read as unsigned: the size bytes FF FF FF FF give 4294967295, not -1.
				long size = head.getInt(4) & 0xFFFFFFFFL;
				switch (chunk)
				{
					case "LIST":
						// its list type; the chunks within it, the tags of an INFO list, follow
						in.readFully(head.array(), 0, 4);
						break;
					// A later tag of the same kind overwrites an earlier one.
					case "INAM": info.title = text(in, size); break;
					case "IART": info.artist = text(in, size); break;
					case "IPRD": info.album = text(in, size); break;
					case "ICRD": info.year = text(in, size); break;
					default: skip(in, size); break;
				}
				// chunks are padded to an even size
				skip(in, size & 1);
			}
		} catch (EOFException e)
		{
			// a file without samples
		}
		// Null also when the header was WAVE but no tag was found, so callers treat that file like
		// a non-WAV one.
		return info.title == null && info.artist == null && info.album == null && info.year == null ? null : info;
	}

	private static String readChunkHead(DataInputStream in, ByteBuffer head) throws IOException
	{
		// Reads the id and the size together; the size stays in bytes 4 to 7 of head for the
		// caller.
		in.readFully(head.array(), 0, 8);
		return id(head, 0);
	}

	private static String id(ByteBuffer head, int offset)
	{
		// The four raw bytes as ASCII, compared exactly and case-sensitively against the chunk
		// ids.
		return new String(head.array(), offset, 4, StandardCharsets.US_ASCII);
	}

	/** A tag's text, which ends in NUL. */
	private static String text(DataInputStream in, long size) throws IOException
	{
		// The whole chunk goes into memory, trailing NULs included; for example the 6 bytes
		// "Song\0\0" give "Song".
		byte[] bytes = new byte[(int) size];
		in.readFully(bytes);
		String text = new String(bytes, StandardCharsets.UTF_8);
		return text.indexOf('\0') < 0 ? text : text.substring(0, text.indexOf('\0'));
	}

	private static void skip(InputStream in, long count) throws IOException
	{
		while (count > 0)
		{
			// skip may return 0 before the end of the stream, so reading one byte tells the end
			// (EOFException) from a skip that made no progress.
			long skipped = in.skip(count);
			if (skipped <= 0)
			{
				if (in.read() < 0)
				{
					throw new EOFException();
				}
				skipped = 1;
			}
			count -= skipped;
		}
	}
}
