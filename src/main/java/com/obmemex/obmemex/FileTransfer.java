package com.obmemex.obmemex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.HttpFileUploader;
import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends a file to a chat party (Chat's file menu, extra "destination"): the user picks a file and
 * the stack uploads it to its upload URL, with the sender as caller and the destination as called.
 */
public class FileTransfer extends Activity
{
	static final int PICK_FILE = 1;
	String destination = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String d = getIntent().getStringExtra("destination");
		destination = d == null ? "" : d.trim();
		if (destination.length() <= 0)
		{
			Toast.makeText(this, R.string.filetransfer_seldest, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(Intent.createChooser(pick, getString(R.string.filetransfer_selfile)), PICK_FILE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			if (requestCode == PICK_FILE && resultCode == RESULT_OK && data != null && data.getData() != null)
			{
				File file = localCopy(data.getData());
				new HttpFileUploader(file.getPath(), file.getName(), PhoneService.getSipStack(), 3, "", PhoneService.currentUser, PhoneService.currentUser, destination).start();
				Toast.makeText(this, R.string.filetransfer_succeded, Toast.LENGTH_LONG).show();
			}
		}
		catch (Throwable e) {CommonGui.getInstance().logError(2, "FileTransfer send", e);}
		finish();
	}

	/** A file: uri is read in place; any other content is copied to the cache under its last path segment. */
	File localCopy(Uri uri) throws Exception
	{
		if ("file".equals(uri.getScheme())) return new File(uri.getPath());
		String name = uri.getLastPathSegment() == null ? "file" + PhoneCore.now() : PhoneCore.getFileName(uri.getLastPathSegment());
		File file = new File(getCacheDir(), name);
		try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file))
		{
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		}
		return file;
	}
}
