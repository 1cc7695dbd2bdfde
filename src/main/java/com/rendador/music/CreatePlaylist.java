package com.rendador.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;

import com.rendador.android.SdCardHandler;
import com.rendador.basic.R;

/**
 * Asks for the name of a new playlist and creates it, empty. The result is RESULT_OK with the
 * intent action set to the new playlist's content Uri (callers take its last segment as the id),
 * or RESULT_CANCELED.
 */
public class CreatePlaylist extends Activity
{
    private static final String KEY_NAME = "name";
    private EditText nameEdit;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        nameEdit = new EditText(this);
        nameEdit.setSingleLine(true);
        String name = (icicle != null) ? icicle.getString(KEY_NAME) : null;
        if (name == null)
        {
            name = getString(R.string.new_playlist);
        }
        nameEdit.setText(name);
        nameEdit.selectAll();

        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.new_playlist)
            .setView(nameEdit)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    create();
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface d) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            })
            .create();
        dialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_NAME, nameEdit.getText().toString());
    }

    private void create()
    {
        String name = nameEdit.getText().toString().trim();
        long id = -1;
        if (name.length() > 0)
        {
            // A taken name is made unique by createPlaylist.
            id = MusicUtils.createPlaylist(name, new int[0], false, false);
        }
        if (id >= 0)
        {
            Uri uri = Uri.withAppendedPath(MediaStore.Audio.Playlists.getContentUri(SdCardHandler.getVolume()),
                    Long.toString(id));
            setResult(RESULT_OK, new Intent().setAction(uri.toString()));
        }
        else
        {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
