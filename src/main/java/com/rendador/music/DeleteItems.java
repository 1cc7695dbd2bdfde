/*
 * Asks the user to confirm deleting the tracks, videos, files or playlists named in its launch
 * intent, then performs the deletion and returns a result to the caller. onCreate reads the
 * description, item IDs or file paths and the type, picks a singular or plural title and fills in
 * the prompt. The delete button swaps in a progress layout. Tracks and videos are then deleted on
 * the UI thread through MusicUtils, while files and playlists are deleted on a background thread.
 * Each path sets a result before finishing, and cancel finishes with RESULT_CANCELED.
 */
package com.rendador.music;

import android.content.ContentUris;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rendador.RendaDorClient;
import com.rendador.android.SdCardHandler;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.ui.DialogActivity;

import java.io.File;

/**
 * Asks the user if the items selected should be deleted.
 */
public class DeleteItems extends DialogActivity 
{
	public static final String INTENT_DESCRIPTION = "description";
	public static final String INTENT_ITEMS = "items";
	public static final String INTENT_PATHS = "paths";
	public static final String INTENT_TYPE = "type";
	/**
	 * These values also index singularTitles and pluralTitles, so their order must match those
	 * arrays.
	 */
	public static final int DELETE_TRACKS = 0;
	public static final int DELETE_FILES = 1;
	public static final int DELETE_PLAYLISTS = 2;
	public static final int DELETE_VIDEOS = 3;

	private static final Logger log = Logger.getRootLogger();
	
	private static final int[] singularTitles = {
		R.string.delete_track_title,
		R.string.delete_file_title,
		R.string.delete_playlist_title,
		R.string.delete_video_title
	};
	
	private static final int[] pluralTitles = {
		R.string.delete_tracks_title,
		R.string.delete_files_title,
		R.string.delete_playlists_title,
		R.string.delete_videos_title
	};

	private TextView mPrompt;
	private Button mDelete;
	private int [] mItemList;
	private String [] mPathList;
	private View progress;
	private TextView progressText;
	int type;

	@Override
		public void onCreate(Bundle icicle) {

			super.onCreate(icicle);

			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			setContentView(R.layout.confirm_delete);
			getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

			mPrompt = (TextView)findViewById(R.id.prompt);
			mDelete = (Button)findViewById(R.id.delete);
			mDelete.setOnClickListener(mButtonClicked);
			View button = findViewById(R.id.cancel);
			button.setOnClickListener(mButtonClicked);

			Bundle b = getIntent().getExtras();
			String desc = b.getString(INTENT_DESCRIPTION);
			mItemList = b.getIntArray(INTENT_ITEMS);
			mPathList = b.getStringArray(INTENT_PATHS);
			type = b.getInt(INTENT_TYPE,-1);
			
			// A missing type, or neither IDs nor paths, ends the activity before the prompt is
			// built.
			if( (mItemList == null && mPathList == null) || type == -1) 
			{
				log.error("DeleteItems.onCreate: null list");
				finish();
				return;
			}

			if (type >= 0 && type < singularTitles.length) 
			{
				boolean plural;
				// IDs take precedence over paths; more than one entry selects the plural title.
				if (mItemList != null ) 
				{
					if( mItemList.length > 1) 
						plural = true;
					else
						plural = false;
				} 
				else 
				{
					if (mPathList.length > 1 )
						plural =true;
					else
						plural = false;

				}
				setTitle(plural ? pluralTitles[type] : singularTitles[type]);
			}
			else
			{
				log.error(getClass(), "onCreate: invalid type " + type);
			}

			String promptformat = getString(R.string.delete_confirm_prompt);
			String prompt = String.format(promptformat, desc);
			// Playlists get extra prompt text appended after the formatted description.
			if ( type == DELETE_PLAYLISTS )
			{
				prompt += getString(R.string.delete_playlists_extra);
			}
			mPrompt.setText(prompt);
		}

	private View.OnClickListener mButtonClicked = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if (v == mDelete) 
			{

				// The progress layout replaces the dialog, so showProgress depends on the two
				// lookups that follow.
				setContentView(R.layout.progress);
				progress = findViewById(R.id.generic_download_progress_layout);
				progressText = (TextView)findViewById(R.id.generic_download_progress_text);
				final Intent intent = new Intent();

				switch (type) {
				case DELETE_TRACKS:
				case DELETE_VIDEOS:
					final boolean tracksOnly = (type == DELETE_TRACKS);
					showProgress(tracksOnly ? R.string.deleting_tracks : R.string.deleting_videos);
					// A non-null return is shown as a toast, and the same IDs go back in the
					// result intent.
					String msg = MusicUtils.deleteItems(DeleteItems.this, mItemList, tracksOnly);
					if( msg != null) 
						Toast.makeText(DeleteItems.this, msg, Toast.LENGTH_SHORT).show();
					intent.putExtra(INTENT_ITEMS, mItemList);
					setResult(RESULT_OK, intent);
					finish();
					break;
				case DELETE_FILES:
					showProgress(R.string.deleting_files);
					// File deletion runs off the UI thread, with the toast posted back through
					// runOnUiThread; an exception sets RESULT_CANCELED instead of OK.
					new Thread() {
						@Override public void run() {
							intent.putExtra(INTENT_PATHS, mPathList);
							String msg;
							try
							{
								int num = deleteFiles(null,mPathList);
								msg = getResources().getQuantityString(R.plurals.NNNfilesdeleted, num, num);
								setResult(RESULT_OK, intent);
							}
							catch( Exception e)
							{
								log.error("DeleteItems.onClick:",e);
								msg = getString(R.string.deleting_files_error);
								setResult(RESULT_CANCELED, intent);
							}
							final String tmsg = msg;
							runOnUiThread(new Runnable() 
							{
								public void run() {
									Toast.makeText(DeleteItems.this, tmsg, Toast.LENGTH_SHORT).show();
								}
							});
		
							finish();
						}

					}.start();

					break;
				case DELETE_PLAYLISTS:
					showProgress(R.string.deleting_playlists);
					new Thread() {

						@Override 
						public void run() {
							final RendaDorClient rendaDor = RendaDorClient.getInstance(DeleteItems.this);

							// delete each playlist from the media store and from RendaDor
							final Uri pluri = MediaStore.Audio.Playlists.getContentUri( SdCardHandler.getVolume() );
							for (int id : mItemList)
							{
								// Negative IDs are skipped; every other playlist is removed from
								// the media store volume and from the RendaDor client.
								if ( id >= 0 )
								{
									Uri ur = ContentUris.withAppendedId( pluri, id);
									getContentResolver().delete(ur, null, null);
									rendaDor.deletePlaylist( id );
								}
							}

							setResult(RESULT_OK);
							finish();
						}

					}.start();
					break;
				}
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	};

	/**
	 * With dir null, paths are used as given; inside a directory, the relative names from list()
	 * are joined to its canonical path. Only files are counted, and a directory is deleted after
	 * its contents: /a holding x.mp3 and y.mp3 returns 2.
	 */
	private int deleteFiles(String dir, String [] paths) 
	{
		int count = 0;

		for (String f : paths)
		{
			if( dir != null) 
				f = dir + File.separator + f;

			try 
			{
				File fo = new File(f);

				if (fo.exists()) 
				{
					boolean isDir;
					isDir = fo.isDirectory();

					if( isDir) 
					{
						count+=deleteFiles(fo.getCanonicalPath(),fo.list());
					} 
					else 
					{
						MusicUtils.deleteItem(f);
					}
					fo.delete();
					if(!isDir)
						count++;
				}	
			}
			catch (Exception e)
			{
				// A failing entry is logged and the loop continues with the next one.
				log.error("DeleteItems.deleteFiles: " + f + ":", e);
			}


		}

		// Runs at each recursion level that deleted something.
		if ( count != 0 )
		{
			MusicUtils.notifyMediaObservers();
		}
		return count;
	}

	private void  showProgress(int txt) 
	{
		// A zero text id hides the progress view.
		int vis = View.GONE;
		if( txt != 0) 
		{
			progressText.setText(txt);
			vis = View.VISIBLE;
		}

		progress.setVisibility(vis);
	}
}
