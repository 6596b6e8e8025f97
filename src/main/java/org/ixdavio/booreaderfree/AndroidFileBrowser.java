package org.ixdavio.booreaderfree;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * Lists the folders and files of a folder, starting at the external storage folder. ".." goes
 * up, a folder opens, and a file is returned to the caller as the extra "file_name".
 */
public class AndroidFileBrowser extends ListActivity {

  private File currentDir;
  private Vector<String> items = new Vector<String>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    browseTo( Environment.getExternalStorageDirectory() );
  }

  private void browseTo( File dir ) {
    currentDir = dir;
    setTitle( dir.getAbsolutePath() );
    items.clear();
    if( dir.getParentFile() != null ) items.add("..");
    File[] files = dir.listFiles();
    if( files != null ) {
      Arrays.sort(files);
      // Folders end with "/" so that they are told apart from files.
      for( File f : files ) items.add( f.getName() + ( f.isDirectory() ? "/" : "" ) );
    }
    setListAdapter( new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items) );
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    String name = items.get(position);
    if( name.equals("..") ) {
      browseTo( currentDir.getParentFile() );
      return;
    }
    File f = new File( currentDir, name );
    if( f.isDirectory() ) {
      browseTo( f );
    } else {
      Intent result = new Intent();
      result.putExtra( "file_name", f.getAbsolutePath() );
      setResult( RESULT_OK, result );
      finish();
    }
  }
}
