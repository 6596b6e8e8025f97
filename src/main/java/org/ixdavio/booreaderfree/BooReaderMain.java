/*
 * Reads a plain-text book aloud page by page: a StateMachine run on a single-thread executor is
 * told to open the chosen file and supplies page text through loadPage, syntThread cuts the
 * current page into chunks and renders each to a rotating wav file with TextToSpeech, and
 * playThread plays those files in order through one MediaPlayer while the UI thread highlights the
 * spoken chunk. The fields synt_page, play_page, line_synt, playList, snt and isPlaying are shared
 * by these threads. Page turns by tap or typed number stop playback, clear the queue and reload
 * the page. For a newly picked file the charset is guessed by counting letter pairs in its first
 * bytes, and the file, charset and page are kept in preferences across runs.
 */
package org.ixdavio.booreaderfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.method.ScrollingMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.SortedMap;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements OnInitListener so onInit runs once the engine built in onActivityResult is ready.
 */
public class BooReaderMain extends Activity implements TextToSpeech.OnInitListener {

  private StateMachine sm;
  private static final String TAG = "BooReaderMain";
  /**
   * Request codes told apart in onActivityResult.
   */
  private static final int PICK_FILE=30959;
  private static final int CHECK_TTS_ENGINE=30958;

  /**
   * Runs sm on its own thread; shut down in onDestroy.
   */
  ExecutorService es;

  /**
   * Ids for the managed dialogs built in onCreateDialog.
   */
  static final int DIALOG_CHOOSE_ENCODING = 0;
  static final int DIALOG_HELP = 1;
  static final int DIALOG_ANALYSE_TXT = 2;
  static final int DIALOG_ANNOYING_TXT = 3;

  TextToSpeech tts;
  String encodings[];
  Vector<String> probCharsets = new Vector<String>();
  int detectPoints = 0;
  int detectChars = 0;
  private int bestLang;
  private int detectLang;
  /**
   * synt_page is the page being cut into chunks and play_page the one shown; they part while
   * synthesis runs ahead. synt_page_last marks which page line_synt holds, so -1 forces the first
   * load.
   */
  int synt_page=0;
  int play_page=0;
  int synt_page_last=-1;
  float nBytesPerChar = 1.0f;
  /**
   * line_synt holds the text of synt_page and line_play the text shown in pageView.
   */
  String line_synt=null;
  String line_play=null;
  /**
   * Character offsets into line_synt: synt_start begins the next chunk to synthesize, synt_stop
   * ends the chunk being cut.
   */
  int synt_start=0;
  int synt_stop=0;
  boolean isPlaying=false;
  boolean wasPlaying=false;
  /**
   * Synthesized chunks waiting to be played, head first; syntThread fills it up to MAX_PLAY_BUF
   * and playThread drains it.
   */
  Vector<Sentence> playList = new Vector<Sentence>();

  TextView pageView;
  TextView totalPagesView;
  ImageView startBut;
  ProgressBar pb;
  EditText pageNumber;

  MediaPlayer mp = new MediaPlayer();
  /**
   * Number used in the next wav file name, cycling from 0 to MAX_PLAY_BUF+1.
   */
  int playBufferNum=0;

  final static int MAX_PLAY_BUF=10;

  /**
   * The chunk last handed to mp; startPlaying re-queues it so resuming repeats it, and page turns
   * clear it.
   */
  Sentence snt=null;

  PhoneStateListener phoneStateListener;
  Thread syntThread;
  Thread playThread;

  /**
   * Builds the dialogs opened with showDialog; each closes with removeDialog, so the next
   * showDialog builds it anew and the encoding list reflects the current encodings array.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch(id) {
     case DIALOG_CHOOSE_ENCODING:
       AlertDialog.Builder builder = new AlertDialog.Builder(this);
       builder.setTitle("Select encoding");
       builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
           removeDialog(DIALOG_CHOOSE_ENCODING);
         }
       });   
       // No item is preselected; a pick only sets sm.fileCharset.
       builder.setSingleChoiceItems(encodings, -1, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int item) {
             if (item >= 0) {
               sm.fileCharset = Charset.forName(encodings[item]);
             }
         }
       });    
       dialog = builder.create();
       break;

     case DIALOG_HELP:
       dialog = new Dialog(BooReaderMain.this);
       dialog.setContentView(R.layout.help);
       dialog.setTitle("Help");

       Button ok_button = dialog.findViewById(R.id.help_ok_button);
       ok_button.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
           removeDialog(DIALOG_HELP);
         }
       });

       Button buy_button = dialog.findViewById(R.id.help_buy_button);
       buy_button.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
           removeDialog(DIALOG_HELP);

           Intent intent = new Intent(Intent.ACTION_VIEW);
           intent.setData(Uri.parse("market://details?id=org.ixdavio.booreader"));
           startActivity(intent);       
         }
       });

       TextView help_textView = dialog.findViewById(R.id.help_textView);
       // The help string gets the two quoted arrow signs as its format arguments.
       help_textView.setText(String.format(getString(R.string.help_text), "\"<\"", "\">\""));
       
       break;

     case DIALOG_ANNOYING_TXT:
       dialog = new Dialog(BooReaderMain.this);
       dialog.setContentView(R.layout.help);
       dialog.setTitle("Development Support");

       Button ok_button2 = dialog.findViewById(R.id.help_ok_button);
       ok_button2.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
           removeDialog(DIALOG_ANNOYING_TXT);
           if( wasPlaying ) { startPlaying(); wasPlaying=false; }
         }
       });

       Button buy_button2 = dialog.findViewById(R.id.help_buy_button);
       buy_button2.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
           removeDialog(DIALOG_ANNOYING_TXT);

           Intent intent = new Intent(Intent.ACTION_VIEW);
           intent.setData(Uri.parse("market://details?id=org.ixdavio.booreader"));
           startActivity(intent);       
         }
       });

       TextView help_textView2 = dialog.findViewById(R.id.help_textView);
       help_textView2.setText(String.format(getString(R.string.annoying_text), "\"<\"", "\">\""));
       
       break;

     case DIALOG_ANALYSE_TXT:
       dialog = ProgressDialog.show(this, "", "Analysing text. Please wait...", true);
       break;

     default:
       dialog = super.onCreateDialog(id);
       break;
    }

    return dialog;
  }

  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
  }

    /**
     * Wires the views and listeners, asks the system to check TTS data (the engine itself is built
     * later in onActivityResult), starts both worker threads and the state machine, then reopens
     * the book and page saved by onPause.
     */
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.main);

      AdView mAdView = findViewById(R.id.adView);
      AdRequest adRequest = new AdRequest.Builder().build();
      mAdView.loadAd(adRequest);

      // Keeps the CPU awake while mp plays with the screen off.
      mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

      // Its own wasPlaying shadows the activity field and remembers only whether a call paused
      // playback; ringing or off-hook pauses, idle resumes.
      phoneStateListener = new PhoneStateListener() {
        boolean wasPlaying = false;
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
              if( isPlaying ) { stopPlaying(); wasPlaying=true; }
            } else if(state == TelephonyManager.CALL_STATE_IDLE) {
              if( wasPlaying ) { startPlaying(); wasPlaying=false; }
            } else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
              if( isPlaying ) { stopPlaying(); wasPlaying=true; }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
      };
      TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      if(mgr != null) {
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
      }

      // Volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      pb = findViewById(R.id.progressBar1);
      pb.setProgress(0);

      totalPagesView = findViewById(R.id.totalPagesView);
      totalPagesView.setText( " / 0" );

      pageView = findViewById(R.id.textViewBook);
      pageView.setBackgroundColor(Color.WHITE);
      pageView.setTextColor(Color.BLACK);
      pageView.setMovementMethod(new ScrollingMovementMethod());
      pageView.setOnTouchListener(new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
          if( event.getAction()==MotionEvent.ACTION_DOWN ) {
            // Left third steps back a page, right third forward, middle does nothing; with width
            // 900, x1 is 300 and x2 600. Integer division drops any remainder first.
            float x1 = pageView.getWidth()/3;
            float x2 = pageView.getWidth() - x1;
            if( event.getX()<x1 ) {
              // Stopping first clears isPlaying, which clearCache needs before it deletes any
              // file.
              if( isPlaying ) stopPlaying();
              if( play_page > 0 ) {
                play_page--;
                synt_page = play_page;
                mp.stop();
                if( tts != null ) tts.stop();
                playList.clear();
                clearCache();
                line_synt=null;
                line_play=null;
                snt=null;
                pageNumber.setText( String.valueOf( play_page+1 ) );
                pageNumber.selectAll();
                // With playback stopped, loadSyntPage only loads the page into line_synt, and
                // loadPlayPage then shows it unmarked (stop -1); this order is needed since
                // line_synt is set by the first call.
                loadSyntPage();
                loadPlayPage( line_synt, -1, -1 );
              }
            } else {
              if( event.getX()>x2 ) {
                if( isPlaying ) stopPlaying();
                // Pages run from 0 to sm.nPages-1, so the last page does not advance.
                if( play_page < (sm.nPages-1) ) {
                  play_page++;
                  synt_page = play_page;
                  mp.stop();
                  if( tts != null ) tts.stop();
                  playList.clear();
                  clearCache();
                  line_synt=null;
                  line_play=null;
                  snt=null;
                  pageNumber.setText( String.valueOf( play_page+1 ) );
                  pageNumber.selectAll();
                  loadSyntPage();
                  loadPlayPage( line_synt, -1, -1 );
                }
              }
            }
          }
          // Returning false lets the scrolling movement method still handle the touch.
          return false;
        }
      });

      pageNumber = findViewById(R.id.editText1);
      pageNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
      pageNumber.setCursorVisible(false);
      
      pageNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          int new_synt_page = 0;
          try {
            new_synt_page = Integer.parseInt( pageNumber.getText().toString() );
          } catch( Exception ex ) {
            // Unparsable or empty input puts the current page number back.
            pageNumber.setText( String.valueOf( play_page+1 ) );
            return true;
          }

          // The typed number is one-based; with 50 pages, 80 becomes 79 and is clamped to 49
          // (shown as 50), and 0 becomes -1 and is clamped to 0.
          new_synt_page--;

          if( new_synt_page >= sm.nPages ) new_synt_page = sm.nPages-1;
          if( new_synt_page < 0 ) new_synt_page = 0;

          // Entering the current page changes nothing.
          if( new_synt_page != play_page ) {
            if( isPlaying ) stopPlaying();
            playList.clear();
            clearCache();
            line_synt=null;
            line_play=null;
            snt=null;
            synt_page = new_synt_page;
            play_page = synt_page;
            pageNumber.setText( String.valueOf( play_page+1 ) );
            pageNumber.selectAll();
            loadSyntPage();
            loadPlayPage( line_synt, -1, -1 );
          }

          return true;
        }
      });

      startBut = findViewById(R.id.imageView1);
      startBut.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if( ! isPlaying ) {
            startPlaying();
          } else {
            stopPlaying();
          }        
        }
      });

      // The check's result arrives in onActivityResult under CHECK_TTS_ENGINE.
      Intent checkIntent = new Intent();
      checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
      startActivityForResult(checkIntent, CHECK_TTS_ENGINE);

      syntThread = new Thread(new Runnable() {
      @Override
      public void run() {
        while(!Thread.interrupted()) {
          try { Thread.sleep(500); } catch (InterruptedException e) { return; }
          if( isPlaying ) {
            // Progress shows how full the queue is, e.g. 4 of 10 chunks gives 40.
            pb.setProgress( playList.size()*100/MAX_PLAY_BUF );
            if( playList.size()<MAX_PLAY_BUF ) {
              // When the current page is fully chunked and is not the last, move to the next;
              // loadSyntPage then reloads because synt_page no longer matches synt_page_last.
              if( ( synt_page < sm.nPages-1 ) &&
                  ( line_synt != null ) &&
                  ( synt_start >= line_synt.length() ) ) {
                synt_page++;
                synt_start=0;
                synt_stop=0;
              }
              // Synthesizes at most one chunk per pass and can block this thread for up to 60
              // seconds.
              loadSyntPage();
            }
          } else pb.setProgress(0);
        }
      }
      });
      syntThread.start();


      playThread = new Thread(new Runnable() {
      @Override
      public void run() {
        while(!Thread.interrupted()) {
          try { Thread.sleep(500); } catch (InterruptedException e) { return; }
          // A sentence is started as soon as one is buffered, so the last one is played too. The
          // thread then blocks until mp finishes.
          if( isPlaying && !mp.isPlaying() && playList.size()>0 ) {
            // The player is set up under its lock, which stopPlaying also takes, so a stop or a page
            // turn since the test above is seen here and not undone.
            final Sentence played;
            synchronized( mp ) {
              if( !isPlaying || playList.isEmpty() ) continue;
              mp.reset();
              snt = playList.elementAt(0);
              played = snt;
              try {
                mp.setDataSource( snt.getSource() );
                mp.prepare();
                mp.start();
              } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
              } catch (IllegalStateException e1) {
                e1.printStackTrace();
              } catch (IOException e1) {
                e1.printStackTrace();
              }
            }
            try {
              // Guarded because a page turn on the UI thread may clear the list at the same time.
              if( playList.size()>0 ) playList.remove(0);
            } catch( Exception ex ) {
            }
            // play_page follows playback, so onPause saves the page being heard.
            play_page = played.getPage();
            pageNumber.post( new Runnable() {
              public void run() {
                // A sentence that a page turn cleared, or that another followed, is not shown.
                if( snt != played ) return;
                pageNumber.setText( String.valueOf( play_page+1 ) );
                pageNumber.selectAll();
                loadPlayPage( played.getText(), played.getStart(), played.getStop() );
              }
            });
            // Blocks until the chunk ends or mp is stopped, so only one chunk plays at a time.
            while( mp.isPlaying() ) {
              try { Thread.sleep(500); } catch (InterruptedException e) { return; }
            }
          }
        }
      }
      });
      playThread.start();


      // sm is given pageView as sm.tv below.
      sm = new StateMachine( this );
      es = Executors.newSingleThreadExecutor();
      es.execute(sm);

      SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
      sm.setSelectedFile( settings.getString("selectedFile", "") );
      sm.tv = pageView;

      // An empty saved name means no book has been chosen yet.
      if( ( sm.getSelectedFile() == null ) ||
          ( sm.getSelectedFile().equals("") ) ) {
        sm.setSelectedFile( null );
      } else {
        // Falls back to the platform default charset if none was saved.
        String charset_name = settings.getString("fileCharsetName", Charset.defaultCharset().name());
        sm.fileCharset = Charset.forName(charset_name);
        play_page = settings.getInt("play_page", 0);
        openSelectedFile();
      }
    }

    /**
     * The browser's pick returns to onActivityResult under PICK_FILE.
     */
    public void startBrowser() {
      startActivityForResult(new Intent(this, AndroidFileBrowser.class), PICK_FILE);
    }

    protected void onDestroy() {
      super.onDestroy();
      // The players, threads and call listener made in onCreate end with the activity.
      syntThread.interrupt();
      playThread.interrupt();
      // Only playThread is joined, so it has left mp before mp.release below.
      try { playThread.join(); } catch (InterruptedException e) { }
      es.shutdownNow();
      if( tts != null ) tts.shutdown();
      mp.release();
      TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      if(mgr != null) {
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
      }
    }
 
    /**
     * Saves the book, page and charset that onCreate restores; nothing is saved while no book is
     * chosen.
     */
    protected void onPause() {
      super.onPause();

      if( sm.getSelectedFile() != null ) {
        SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor eset = settings.edit();
        eset.putString("selectedFile", sm.getSelectedFile());
        eset.putInt("play_page", play_page);
        eset.putString("fileCharsetName", sm.fileCharset.name());
        eset.commit();
      }
    }

    public void onBackPressed() {
      super.onBackPressed();

      isPlaying = false;
      if( mp != null ) synchronized( mp ) { mp.stop(); }
      if( tts != null ) tts.stop();
    }

    /**
     * Clearing isPlaying first stops syntThread from filling the queue, cuts short its wait for a
     * file, and keeps playThread from starting another chunk.
     */
    void stopPlaying() {
      isPlaying = false;
      if( tts != null ) tts.stop();
      synchronized( mp ) { mp.stop(); }
      startBut.setImageResource( R.drawable.ic_play );
    }

    /**
     * The interrupted chunk snt goes back to the head of the queue, so resuming repeats it rather
     * than skipping it; isPlaying is set last, once the queue is ready.
     */
    void startPlaying() {
      mp.stop();
      startBut.setImageResource( R.drawable.ic_stop );
      if( snt != null ) playList.insertElementAt(snt, 0);
      isPlaying = true;
    }

    /**
     * Runs after page changes to drop old chunk files; a call during playback does nothing.
     */
    void clearCache() {
      if( !isPlaying ) {
        // All the rotating files, sfbooreader0 to sfbooreader11, are removed, only while not playing.
        for(int i=0;i<MAX_PLAY_BUF+2;i++) {
          File temp_f = new File("sdcard/sfbooreader"+i+".wav");
          if( temp_f.exists() ) temp_f.delete();
        }
      }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case CHECK_TTS_ENGINE:
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // success, create the TTS instance
              tts = new TextToSpeech(this, this);
            } else {
                // missing data, install it
              Intent installIntent = new Intent();
              installIntent.setAction(
                  TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
              startActivity(installIntent);
            }
            break;
        case PICK_FILE:
          setTitle(getString(R.string.app_name));
          if (resultCode==RESULT_OK) {
              play_page = 0;
              // A new book starts at page 0.
              sm.setSelectedFile(data.getStringExtra("file_name"));
              pageView.setText("");
              // Every charset the runtime offers is tried, reading the file once per charset on
              // this thread.
              SortedMap<String, Charset> som = Charset.availableCharsets();
              Object[] charSetNames = som.keySet().toArray();
              String[] charSetNamesStr = new String[charSetNames.length];
              for( int i=0; i<charSetNames.length; i++ ) {
                charSetNamesStr[i] = (String) charSetNames[i];
              }
              detectCharset(new File(data.getStringExtra("file_name")), charSetNamesStr);
              encodings = new String[probCharsets.size()];
              for( int i=0; i<probCharsets.size(); i++ ) encodings[i] = probCharsets.get(i);
              // With several candidates the user picks in a dialog and the file is not opened
              // here; with one it is used, with none the platform default is.
              if( probCharsets.size() > 1 ) {
                showDialog(DIALOG_CHOOSE_ENCODING);
                break;
              } else if ( probCharsets.size() == 1 ) {
                sm.fileCharset = Charset.forName(encodings[0]);
              } else {
                sm.fileCharset = Charset.defaultCharset();
              }
              Log.i(TAG, "PICK_FILE:openSelectedFile "+sm.getSelectedFile());
              openSelectedFile(); 
          }
        // PICK_FILE falls through to here, which only breaks.
        default:
            break;
        }
    }

    /**
     * Does not read the file itself: it sets sm.context and sm.state_next to 1 for the state
     * machine on the executor; with no file selected nothing happens.
     */
    public void openSelectedFile() {
      if( sm.getSelectedFile() != null ) {
        sm.context = this;
        sm.state_next = 1;
      }
    }


    /**
     * Keeps line_synt holding synt_page, reloading it via sm.loadPage when the page changed, then,
     * while playing with room in playList and text left, cuts the next chunk from synt_start,
     * renders it to a wav file and queues it. Runs on syntThread, and on the UI thread after page
     * changes, where with playback stopped only the load happens.
     */
    public void loadSyntPage() {

      if( sm.getSelectedFile() == null ) return;

      if( ( line_synt == null ) || ( synt_page_last !=synt_page ) ) {
        synt_page_last = synt_page;
        synt_start = 0;
        synt_stop  = 0;
        line_synt = sm.loadPage( synt_page );
      }
      if( ( line_synt == null ) ||
          ( !isPlaying ) ||
          ( playList.size() >= MAX_PLAY_BUF ) ||
          ( synt_start >= line_synt.length() ) ) return;

      // Grows the chunk sentence by sentence, each pass ending it just past the nearest '.', '!'
      // or '?' after synt_stop, until it exceeds 64 characters or reaches the page end. From 0
      // with '.' at 40 and 90 on a 200-character page: 41, still short, then 91, so the chunk is 0
      // to 91.
      do {
        int i;
        int next_idx = synt_stop;
        synt_stop = line_synt.indexOf(".", next_idx); 
        i = line_synt.indexOf("!", next_idx);
        // A '!' or '?' at index 0 is ignored because of the i>0 test; one also ends the chunk when
        // no '.' follows.
        if( (i>0) && ((synt_stop<0) || (i<synt_stop)) ) {
          synt_stop = i;
        }
        i = line_synt.indexOf("?", next_idx);
        if( (i>0) && ((synt_stop<0) || (i<synt_stop)) ) {
          synt_stop = i;
        }
        synt_stop++;
        // No mark found leaves synt_stop at 0 after the increment, which takes the rest of the
        // page.
        if( synt_stop <= synt_start ) synt_stop = line_synt.length();
        // A tail under 32 characters joins this chunk rather than being read alone.
        if( ( line_synt.length()-synt_stop ) < 32 ) synt_stop=line_synt.length();
        // A run of trailing punctuation such as '?!' or '.,' stays with this chunk, stopping one
        // short of the page end.
        while( ( (synt_stop < line_synt.length()-1) ) &&
               ( (line_synt.charAt(synt_stop)=='.') ||
                 (line_synt.charAt(synt_stop)=='!') ||
                 (line_synt.charAt(synt_stop)=='?') ||
                 (line_synt.charAt(synt_stop)==',') ||
                 (line_synt.charAt(synt_stop)==':') ||
                 (line_synt.charAt(synt_stop)==';') )
             ) {
          synt_stop++;
        }
      } while( ((synt_stop-synt_start)<=64) && (synt_stop < line_synt.length()) );

      // Each chunk gets the next rotating file name; an older file of that name is deleted first,
      // so the wait below sees only fresh output.
      Sentence temp_snt = new Sentence( line_synt, synt_page, synt_start, synt_stop, playBufferNum, "sdcard/sfbooreader"+playBufferNum+".wav" );
      File temp_f = new File( temp_snt.getSource() );
      temp_f.delete();

      boolean syntOk = true;
      try {
        // A thrown exception marks the chunk as failed.
        tts.synthesizeToFile(line_synt.substring(synt_start, synt_stop), null, new File(temp_snt.getSource()), "SUPER_PUPER_ID");
      } catch( Exception ex ) {
        syntOk = false;
      }

      // wait until the synthesized file stops growing, at most 60 seconds
      int temp_cnt = 0;
      // The file counts as done once it exists, is not empty and kept its size over one second;
      // sizes 0, 8192, 16384, 16384 read a second apart end the wait at the last read.
      if( syntOk ) {
        temp_f = new File( temp_snt.getSource() );
        long fs;
        do {
          fs = temp_f.length();
          try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
          if( ( ++temp_cnt == 60 ) || !isPlaying ) break;
        } while( !temp_f.exists() || ( fs!=temp_f.length() ) || ( fs == 0 ) );
      } else {
        // A failed call gets a count above 60, so it is never queued.
        temp_cnt = 100;
      }

      // A chunk of a page left meanwhile by a turn, a jump or a new book is dropped.
      if( isPlaying && ( line_synt == temp_snt.getText() ) ) {
        // A chunk whose wait reached 60 seconds is not queued, yet synt_start still moves past it,
        // so that text is skipped rather than retried.
        if( temp_cnt < 60 ) playList.add(temp_snt);

        playBufferNum++;
        // Twelve names rotate, two more than the queue can hold.
        if( playBufferNum == MAX_PLAY_BUF+2 ) playBufferNum=0;

        synt_start = synt_stop;
      }
    }


    /**
     * Shows text in pageView, resetting it only when it differs from line_play, then marks the
     * already read part cyan and the chunk from start to stop yellow; a stop of 0 or less, as page
     * turns pass, leaves the page unmarked. Spans pile up on the same text until the text changes.
     */
    public void loadPlayPage( String text, int start, int stop ) {
      if( sm.getSelectedFile() == null ) return;

      if( ( line_play == null ) || ( !line_play.equals(text) ) ) {
        line_play = text;
        pageView.setText( line_play, TextView.BufferType.SPANNABLE);
      }
      if( ( line_play == null ) || ( stop <= 0 ) ) return;

      if( start > 0 ) ((Spannable)pageView.getText()).setSpan(new BackgroundColorSpan(Color.CYAN), 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      ((Spannable)pageView.getText()).setSpan(new BackgroundColorSpan(Color.YELLOW), start, stop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Keeps each charset that decodes to a positive pair score in probCharsets, then narrows the
     * list to the single top scorer; on a tie the earlier name wins, since only a strictly higher
     * score replaces it. bestLang records which pair group won.
     */
    public void detectCharset( File f, String[] charsets ) {
      String bestCSName = "";
      int bestPoints=0;
      probCharsets.clear();
      for( String charsetName : charsets ) {
        Charset cs = detectCharset( f, Charset.forName(charsetName) );
        if( cs != null ) {
          if( detectPoints > bestPoints ) {
            bestPoints = detectPoints;
            bestCSName = charsetName;
            bestLang = detectLang;
          }
          probCharsets.add(charsetName);
        }
      }
      if( bestPoints > 0 ) { probCharsets.clear(); probCharsets.add(bestCSName); }
    }

    /**
     * Scores at most the first 20 blocks of 512 bytes; the highest of the three group scores
     * becomes detectPoints and its index detectLang, and all-zero scores or any read error yield
     * null.
     */
    private Charset detectCharset(File f, Charset charset) {
      try {  
          BufferedInputStream input = new BufferedInputStream(new FileInputStream(f));  
          CharsetDecoder decoder = charset.newDecoder();
          decoder.reset();
          byte[] buffer = new byte[512];
          detectPoints = 0;
          detectChars  = 0;
          int identified = 0;
          int lim = 20;
          int[] scores = new int[3];
          for(int i=0; i<scores.length; i++) scores[i] = 0;          
          while (input.read(buffer) != -1) {
            if( (lim--)<=0 ) break;
            identify(buffer, decoder, scores);
          }
          input.close();

          for(int i=0; i<scores.length; i++) {
            if( identified < scores[i] ) {
              identified = scores[i];
              detectLang = i;
            }
          }

          if( identified <= 0 ) {
            return null;
          }
          detectPoints = identified;
      } catch (Exception e) {  
          return null;
      }  
      return charset;
    }

    private int identify(byte[] bytes, CharsetDecoder decoder, int[] scores) {
      int result = 1;
      try  
      {  
          // decode reports malformed input by throwing, so a block this charset cannot read adds
          // no points and no characters to detectChars.
          CharBuffer cb = decoder.decode(ByteBuffer.wrap(bytes));
          String text = cb.toString();
          detectChars = detectChars + text.length();
          // score 0 counts Cyrillic digrams, scores 1 and 2 count Latin digrams
          scores[0]+=getPoints("то", text);
          scores[0]+=getPoints("\ufffd?т", text);
          scores[0]+=getPoints("но", text);
          scores[1]+=getPoints("he", text);
          scores[1]+=getPoints("th", text);
          scores[1]+=getPoints("er", text);
          scores[2]+=getPoints("es", text);
          scores[2]+=getPoints("en", text);
          scores[2]+=getPoints("ai", text);
      } catch (CharacterCodingException e) {  
          result = 0;
      }  

      return result;
    }  

    /**
     * Counts occurrences of substr, overlapping ones included, since each search restarts one past
     * the last match; "th" in "then the" is found at 0 and 5, giving 2, and "aa" in "aaa" also
     * gives 2.
     */
    int getPoints(String substr, String text) {
      int res = 0;
      for( int pos = 0; pos < text.length(); pos++ ) {
        pos = text.indexOf(substr, pos);
        if( pos < 0 ) break;
        res++;
      }
      return res;
    }

    protected void onStart() {
        super.onStart();
        // The activity is about to become visible.
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // Same as startBrowser.
        case R.id.open:
          startActivityForResult(new Intent(this, AndroidFileBrowser.class), PICK_FILE);
          return true;
        case R.id.help:
          showDialog(DIALOG_HELP);
          return true;
        default:
          return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs once the engine is ready: the help dialog appears only when no book is open, and the
     * support dialog always follows.
     */
    @Override
    public void onInit(int status) {
      if( sm.getSelectedFile() == null ) {
        showDialog(DIALOG_HELP);    
      }
      showDialog(DIALOG_ANNOYING_TXT);    
    }

}
