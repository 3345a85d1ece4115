/*
 * Lets the user pick a local photo album and passes that album's images on to a file picker. A
 * loader queries the media store for images, newest first, and reloads whenever external media
 * changes. Each result is copied to a small cursor and grouped by parent folder on a background
 * task; the adapter is cleared first and given the new albums on the main thread. Tapping an album
 * opens MediaFileSelectActivity with the album's files, its name and the destination folder
 * entity. A result code of 1 from that screen closes this one as well.
 */
package com.zalsatec.controller.activity;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.util.LogUploader;
import com.zalsatec.util.MessageUtil;
import com.zalsatec.view.adapter.AlbumAdapter;
import com.zalsatec.view.adapter.AlbumAdapter.Album;
import com.zalsatec.view.adapter.MediaGridAdapter.MediaFile;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaAlbumActivity
	extends BaseKickActivity
	implements
	LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener
{

	/**
	 * Cursor loader that also reloads on media changes. Its observer watches the external media
	 * URI with descendants included, so a change under any sub-URI counts. It is registered when
	 * loading starts and removed on reset, so no notifications arrive after the loader is reset.
	 */
	private static class MediaStoreLoader extends CursorLoader
	{
		static Uri externalContentUri = Uri.parse("content://media/external/");
		final ContentObserver contentObserver;

		public MediaStoreLoader(Context context, Uri uri,
				String[] projection, String selection, String[] selectionArgs,
				String sortOrder)
		{
			super(context, uri, projection, selection, selectionArgs, sortOrder);
			// ForceLoadContentObserver forces a new load on each change, which delivers a fresh
			// cursor through onLoadFinished.
			contentObserver = new ForceLoadContentObserver();
		}

		@Override
		protected void onStartLoading()
		{
			super.onStartLoading();
			getContext().getContentResolver().registerContentObserver(
					externalContentUri, true, contentObserver);
		}

		@Override
		protected void onReset()
		{
			super.onReset();
			getContext().getContentResolver().unregisterContentObserver(
					contentObserver);
		}
	}

	private AlbumAdapter adapter;
	private ListView albumList;
	/**
	 * Also passed to the adapter's constructor; a click reads an album's file list from here by
	 * position.
	 */
	private ArrayList<Album> albums;
	private TextView titleView;
	private TextView cancelButton;
	/**
	 * Rebuilt from scratch on every load, keyed by the absolute path of each file's parent folder.
	 */
	private Map<String, Album> albumMap;
	/**
	 * Destination folder received from the caller, handed unchanged to the file picker.
	 */
	private FileEntity fileEntity;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_album);
		fileEntity = (FileEntity) getIntent().getSerializableExtra(
				"box_intent_fileentity");
		cancelButton = (TextView) findViewById(R.id.cancel);
		albumList = (ListView) findViewById(R.id.lv_album);
		titleView = (TextView) findViewById(R.id.activity_title);
		cancelButton.setVisibility(View.VISIBLE);
		titleView.setText(R.string.album);
		findViewById(R.id.back).setVisibility(View.GONE);
		albums = new ArrayList<Album>();
		adapter = new AlbumAdapter(this, albums);
		albumList.setAdapter(adapter);
		cancelButton.setOnClickListener(this);
		albumList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3)
			{
				MessageUtil.reportUploadClick(getResources().getString(R.string.avatar_upload_click_type_pic_video));
				LogUploader.reportEvent(getString(R.string.category_upload),getString(R.string.action_upload_menu_picture_video),getString(R.string.content_file));
				Intent intent = new Intent(MediaAlbumActivity.this,
						MediaFileSelectActivity.class);
				intent.putExtra("path_type","ent");

				// The picker gets the whole file list of the tapped album, in the order the query
				// returned it, so newest first.
				intent.putExtra("media_file_list",
						(Serializable) albums.get(arg2).getFiles());
				intent.putExtra("box_intent_album_name",
						adapter.getAlbum(arg2).getName());
				intent.putExtra("box_intent_fileentity",
						fileEntity);
				// The request code is not checked on return; only the result code matters.
				startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// initLoader reuses an existing loader with this id, so later resumes reconnect to it
		// instead of restarting the query.
		getLoaderManager().initLoader(8191, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Uri uri = MediaStore.Files.getContentUri("external");
		String[] projection = new String[]
		{ MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.DATA,
				MediaStore.MediaColumns.DATE_ADDED,
				MediaStore.Files.FileColumns.MEDIA_TYPE,
		};
		// Only rows whose media type is image are returned, sorted by date added, newest first.
		return new MediaStoreLoader(this, uri, projection,
				MediaStore.Files.FileColumns.MEDIA_TYPE + " == "
						+ MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, null,
				MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// The grouping checks each file on disk, so it runs off the main thread on a copy of the
		// rows; the loader's cursor stays owned by the loader and is not closed here.
		MatrixCursor rows = new MatrixCursor(new String[]
		{ MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MEDIA_TYPE });
		int dataColumn = data.getColumnIndex(MediaStore.Files.FileColumns.DATA);
		int typeColumn = data.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
		// Rewinding to -1 first makes sure every row is copied even if the loader hands back a
		// cursor that was already read.
		for (data.moveToPosition(-1); data.moveToNext();)
		{
			rows.addRow(new Object[] { data.getString(dataColumn), data.getInt(typeColumn) });
		}
		new AsyncTask<Cursor, Void, Void>()
		{
			private ArrayList<Album> loaded;

			@Override
			protected Void doInBackground(Cursor... params)
			{
				return loadAlbums(params);
			}

			@Override
			protected void onPostExecute(Void result)
			{
				showAlbums(result);
			}

			@Override
			protected void onProgressUpdate(Void... values)
			{
				refreshAlbums(values);
			}

			@Override
			protected void onPreExecute()
			{
				// Runs on the main thread before the background grouping, so the old albums vanish
				// while the new ones are built.
				adapter.clear();
			}

			// Groups the media files by their parent folder, one album per folder.
			protected Void loadAlbums(Cursor... params)
			{

				albumMap = new HashMap<String, AlbumAdapter.Album>();
				Cursor cursor = params[0];
				// On an empty cursor moveToFirst leaves it after the last row, so the loop never
				// runs and no albums are produced.
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					String filePath;
					int mediaType;
					int filePathColumn = cursor
							.getColumnIndex(MediaStore.Files.FileColumns.DATA);
					int mediaTypeColumn = cursor
							.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
					filePath = cursor.getString(filePathColumn);
					mediaType = cursor.getInt(mediaTypeColumn);
					File tempFile = new File(filePath);
					// Rows whose file no longer exists on disk are dropped, so a folder whose
					// files are all gone produces no album.
					if (!tempFile.exists())
					{
						cursor.moveToNext();
						continue;
					}
					File f = tempFile.getParentFile();
					String albumPath = f.getAbsolutePath();
					// For example, /sdcard/DCIM/Camera/a.jpg, /sdcard/DCIM/Camera/b.jpg and
					// /sdcard/Pictures/c.jpg give two albums: Camera holding a and b, and Pictures
					// holding c. Within an album, files keep the cursor's newest-first order.
					if (albumMap.containsKey(albumPath))
					{
						MediaFile mediaFile = new MediaFile(filePath,
								mediaType);
						albumMap.get(albumPath).getFiles().add(mediaFile);
					} else
					{
						Album album = new Album();
						List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
						mediaFiles.add(new MediaFile(filePath, mediaType));
						album.setFiles(mediaFiles);
						album.setPath(albumPath);
						album.setName(f.getName());
						albumMap.put(albumPath, album);
					}
					cursor.moveToNext();
				}
				// A HashMap does not guarantee iteration order, so albums are not sorted by folder
				// or by date.
				Set<Map.Entry<String, Album>> entrys = albumMap.entrySet();
				ArrayList<AlbumAdapter.Album> albums = new ArrayList<AlbumAdapter.Album>();
				for (Iterator iterator = entrys.iterator(); iterator.hasNext();)
				{
					Map.Entry<String, AlbumAdapter.Album> entry = (Map.Entry<String, Album>) iterator
							.next();
					albums.add(entry.getValue());
				}
				// The adapter's data is replaced on the main thread in onPostExecute, where the
				// list is also told to redraw.
				loaded = albums;
				return null;
			}

			protected void showAlbums(Void result)
			{
				adapter.setAlbums(loaded);
				adapter.notifyDataSetChanged();
			}

			protected void refreshAlbums(Void... values)
			{
				adapter.notifyDataSetChanged();
			}
		}.execute(rows);
	}

	/**
	 * Empties the list when the loader's data goes away.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		adapter.clear();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The picker returns 1 after handing off an upload or when asked to close, so the whole
		// selection flow ends together.
		if (resultCode == 1)
		{
			finish();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.cancel:
			finish();
			break;
		}
	}
}
