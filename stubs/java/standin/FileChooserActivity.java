/*
 * Stand-in for the file picker the chat screens start (SendFileHelper.openFileChooser, requestCode
 * 999), which this machine lacks. It lists the folders and files under external storage; tapping a
 * folder opens it, back goes up, and tapping a file answers RESULT_OK with the extra "paths" (an
 * ArrayList holding that file's path).
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FileChooserActivity extends Activity
{
	private final File rootDir = Environment.getExternalStorageDirectory();
	private File currentDir = null;
	private File[] files = new File[0];
	private ListView listView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		listView = new ListView(this);
		setContentView(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(files[position].isDirectory())
					showDir(files[position]);
				else
					onFileChosen(files[position]);
			}
		});
		showDir(rootDir);
	}

	private void showDir(File dir)
	{
		currentDir = dir;
		File[] listed = dir.listFiles();
		files = listed != null ? listed : new File[0];
		Arrays.sort(files);
		ArrayList<String> names = new ArrayList<String>();
		for(File f : files)
			names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
		setTitle(dir.getAbsolutePath());
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onBackPressed()
	{
		if(currentDir.equals(rootDir))
			super.onBackPressed();
		else
			showDir(currentDir.getParentFile());
	}

	protected void onFileChosen(File file)
	{
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(file.getAbsolutePath());
		setResult(RESULT_OK, new Intent().putStringArrayListExtra("paths", paths));
		finish();
	}
}
