package org.ixdavio.booreaderfree;

import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Opens the selected book on its own thread: when state_next is set to 1 it reads the file in
 * fileCharset, splits it into pages and shows the first page to read on the activity.
 */
public class StateMachine implements Runnable {

  /** Pages hold about this many chars; each ends at whitespace so that no word is cut. */
  static final int PAGE_CHARS = 2000;

  BooReaderMain context;
  TextView tv;
  Charset fileCharset = Charset.defaultCharset();
  volatile int nPages = 0;
  volatile int state_next = 0;

  private volatile String selectedFile = null;
  private volatile Vector<String> pages = new Vector<String>();

  public StateMachine( BooReaderMain context ) {
    this.context = context;
  }

  public void setSelectedFile( String fileName ) {
    selectedFile = fileName;
  }

  public String getSelectedFile() {
    return selectedFile;
  }

  /** The text of a page, or null with no book or a page outside it. */
  public String loadPage( int page ) {
    Vector<String> p = pages;
    if( ( selectedFile == null ) || ( page < 0 ) || ( page >= p.size() ) ) return null;
    return p.get(page);
  }

  @Override
  public void run() {
    while( !Thread.currentThread().isInterrupted() ) {
      if( state_next == 1 ) {
        state_next = 0;
        analyse();
      } else {
        try { Thread.sleep(100); } catch (InterruptedException e) { return; }
      }
    }
  }

  private void analyse() {
    final BooReaderMain main = context;
    main.runOnUiThread( new Runnable() {
      public void run() {
        main.showDialog( BooReaderMain.DIALOG_ANALYSE_TXT );
      }
    });

    try {
      pages = split( read( new File( selectedFile ), fileCharset ) );
      nPages = pages.size();
    } catch( IOException ex ) {
      setSelectedFile( null );
      main.runOnUiThread( new Runnable() {
        public void run() {
          main.removeDialog( BooReaderMain.DIALOG_ANALYSE_TXT );
          main.startBrowser();
        }
      });
      return;
    }

    main.runOnUiThread( new Runnable() {
      public void run() {
        main.removeDialog( BooReaderMain.DIALOG_ANALYSE_TXT );
        // The last book's reading stops and its queued sentences go, as on a page jump.
        if( main.isPlaying ) main.stopPlaying();
        main.playList.clear();
        main.snt = null;
        main.totalPagesView.setText( " / " + nPages );
        if( main.play_page >= nPages ) main.play_page = nPages-1;
        if( main.play_page < 0 ) main.play_page = 0;
        main.synt_page = main.play_page;
        main.line_synt = null;
        main.line_play = null;
        main.pageNumber.setText( String.valueOf( main.play_page+1 ) );
        main.loadSyntPage();
        main.loadPlayPage( main.line_synt, -1, -1 );
      }
    });
  }

  static String read( File f, Charset charset ) throws IOException {
    StringBuilder sb = new StringBuilder();
    Reader in = new InputStreamReader( new FileInputStream( f ), charset );
    try {
      char[] buf = new char[8192];
      int n;
      while( ( n = in.read( buf ) ) != -1 ) sb.append( buf, 0, n );
    } finally {
      in.close();
    }
    return sb.toString();
  }

  static Vector<String> split( String text ) {
    Vector<String> result = new Vector<String>();
    int start = 0;
    while( start < text.length() ) {
      int end = start + PAGE_CHARS;
      if( end >= text.length() ) {
        end = text.length();
      } else {
        // The page ends with the last whitespace up to its end; a word longer than a page is cut.
        int i = end + 1;
        while( ( i > start ) && !Character.isWhitespace( text.charAt(i-1) ) ) i--;
        if( i > start ) end = i;
      }
      result.add( text.substring( start, end ) );
      start = end;
    }
    return result;
  }
}
