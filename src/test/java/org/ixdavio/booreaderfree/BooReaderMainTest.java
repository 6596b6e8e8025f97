/*
 * Drives BooReaderMain under Robolectric from launch to shutdown, using BooReaderLaunch's start,
 * open and waitFor to answer the TTS-data check, return a picked file and run the main looper
 * until a condition holds. Each test writes a book into a temporary file in a chosen charset,
 * opens it, then checks pages, taps, the page field, reading aloud with highlights, call handling,
 * restart and encoding choice through the activity's fields. The @Before step fixes every clip's
 * length and empties the sdcard folder, so wav files from one test are not counted by the next.
 * Each start call resets the shared controller, so it always holds the latest activity.
 */
package org.ixdavio.booreaderfree;

import static org.ixdavio.booreaderfree.BooReaderLaunch.controller;
import static org.ixdavio.booreaderfree.BooReaderLaunch.open;
import static org.ixdavio.booreaderfree.BooReaderLaunch.start;
import static org.ixdavio.booreaderfree.BooReaderLaunch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class BooReaderMainTest {

  static final int PASS = TextToSpeech.Engine.CHECK_VOICE_DATA_PASS;
  /**
   * Cyrillic text whose bytes differ between UTF-8 and windows-1251, so a wrong charset guess
   * shows up as a different page; its trailing space lets numbered copies stay separate words.
   */
  static final String RUSSIAN = "Это было то, что она искала. Но оно не пришло. ";
  static final Charset CP1251 = Charset.forName("windows-1251");

  /**
   * TemporaryFolder gives each test fresh book files and deletes them after the test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void host() {
    // Each synthesized chunk plays for three seconds of the main looper's clock.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    // The chunk tests count files named sfbooreaderN.wav in this folder, so leftovers from earlier
    // tests would add to their counts.
    for( File f : new File("sdcard").listFiles() ) f.delete();
  }

  /**
   * Encodes the text with the given charset, which the app must then work out again when it reads
   * the file.
   */
  File book(String text, Charset charset) throws IOException {
    File f = tmp.newFile();
    Files.write(f.toPath(), text.getBytes(charset));
    return f;
  }

  /** Text of the given length made of s, each copy numbered so that no two pages are alike. */
  static String numbered(String s, int length) {
    // Appends whole numbered copies until the length is reached, so the result can run past it by
    // up to one copy: numbered("a ", 5) gives "a 1 " (4 chars, under 5), then "a 1 a 2 " (8
    // chars).
    StringBuilder sb = new StringBuilder();
    for( int i = 1; sb.length() < length; i++ ) sb.append(s).append(i).append(' ');
    return sb.toString();
  }

  static String page(BooReaderMain main) {
    return main.pageView.getText().toString();
  }

  static void tap(BooReaderMain main, float share) {
    // Only ACTION_DOWN is sent, at y=10; the tests use 0.1 of the width for the left side, 0.9 for
    // the right and 0.5 for the middle.
    float x = main.pageView.getWidth() * share;
    main.pageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
  }

  static void goTo(BooReaderMain main, String number) {
    main.pageNumber.setText(number);
    // Fires the Go action as the keyboard's Go key would, which is when the page field's number is
    // used.
    main.pageNumber.onEditorAction(EditorInfo.IME_ACTION_GO);
  }

  static int highlight(BooReaderMain main, int color, int at) {
    Spanned text = (Spanned) main.pageView.getText();
    // getSpans returns every span touching the char at `at`; the end of the first one with the
    // wanted color is returned, or -1 if none has it.
    for( BackgroundColorSpan s : text.getSpans(at, at + 1, BackgroundColorSpan.class) ) {
      if( s.getBackgroundColor() == color ) return text.getSpanEnd(s);
    }
    return -1;
  }

  @Test
  public void startShowsTheMainScreenAndAsksForTheTtsCheck() {
    // setup runs the activity through create, start and resume, so its first request is already
    // queued as the next activity started for a result.
    BooReaderMain main = Robolectric.buildActivity(BooReaderMain.class).setup().get();
    assertEquals(" / 0", main.totalPagesView.getText().toString());
    assertNotNull(main.findViewById(R.id.adView));
    assertNotNull(main.pb);
    assertNotNull(main.startBut.getDrawable());
    assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA,
        shadowOf(main).getNextStartedActivityForResult().intent.getAction());
  }

  @Test
  public void ttsCheckCreatesTheEngineOrAsksToInstallIt() {
    BooReaderMain main = start(PASS);
    assertNotNull(main.tts);
    // Only a successful engine start shows the two startup dialogs, and the test expects them in
    // this order.
    shadowOf(main.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    List<String> titles = new ArrayList<String>();
    for( Dialog d : ShadowDialog.getShownDialogs() ) titles.add(shadowOf(d).getTitle().toString());
    assertEquals(List.of("Help", "Development Support"), titles);

    // With a failed check no engine is made; the install request is a plain start, not one for a
    // result.
    main = start(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
    assertNull(main.tts);
    assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA,
        shadowOf(main).getNextStartedActivity().getAction());
  }

  @Test
  public void helpShowsTheTextAndBuyOpensTheMarket() {
    BooReaderMain main = start(PASS);
    shadowOf(main).clickMenuItem(R.id.help);
    Dialog help = ShadowDialog.getLatestDialog();
    String text = ((TextView) help.findViewById(R.id.help_textView)).getText().toString();
    assertTrue(text, text.contains("\"<\"") && text.contains("\">\""));
    // Buy must also close Help, so no dialog is left under DIALOG_HELP.
    help.findViewById(R.id.help_buy_button).performClick();
    assertNull(shadowOf(main).getDialogById(BooReaderMain.DIALOG_HELP));
    assertEquals("market://details?id=org.ixdavio.booreader",
        shadowOf(main).getNextStartedActivity().getDataString());
  }

  @Test
  public void supportDialogOkCloses() {
    BooReaderMain main = start(PASS);
    shadowOf(main.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    Dialog support = ShadowDialog.getLatestDialog();
    assertEquals("Development Support", shadowOf(support).getTitle().toString());
    support.findViewById(R.id.help_ok_button).performClick();
    assertNull(shadowOf(main).getDialogById(BooReaderMain.DIALOG_ANNOYING_TXT));
    assertFalse(main.isPlaying);
  }

  @Test
  public void browserPicksABookAndACancelChangesNothing() throws IOException {
    BooReaderMain main = start(PASS);
    shadowOf(main).clickMenuItem(R.id.open);
    Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(AndroidFileBrowser.class.getName(), pick.getComponent().getClassName());

    File books = new File(android.os.Environment.getExternalStorageDirectory(), "books");
    books.mkdirs();
    Files.write(new File(books, "a.txt").toPath(), "The one line of this book.".getBytes("UTF-8"));
    AndroidFileBrowser browser = Robolectric.buildActivity(AndroidFileBrowser.class, pick).setup().get();
    // Each step reads the adapter again, since every folder change sets a new one: "books/" opens
    // the folder, ".." goes back up, and "a.txt" returns the file.
    for( String item : new String[] { "books/", "..", "books/", "a.txt" } ) {
      @SuppressWarnings("unchecked")
      ArrayAdapter<String> list = (ArrayAdapter<String>) browser.getListAdapter();
      assertTrue(item, list.getPosition(item) >= 0);
      browser.getListView().performItemClick(null, list.getPosition(item), 0);
    }
    assertTrue(browser.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
    Intent result = shadowOf(browser).getResultIntent();
    assertEquals(new File(books, "a.txt").getAbsolutePath(), result.getStringExtra("file_name"));

    // The browser's own result is handed back to main, as the host would pass it on.
    shadowOf(main).receiveResult(pick, Activity.RESULT_OK, result);
    waitFor(() -> page(main).equals("The one line of this book."));
    shadowOf(main).clickMenuItem(R.id.open);
    shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
    // A condition that is true at once still idles the looper for 100 ms, so work posted by the
    // canceled pick runs before the check.
    waitFor(() -> true);
    assertEquals("The one line of this book.", page(main));
  }

  @Test
  public void charsetGuessShowsEachBookRightOrFallsBackToTheDefault() throws IOException {
    String english = "The weather here is fine, and they were there.";
    String[] texts = { RUSSIAN, RUSSIAN, english };
    Charset[] charsets = { Charset.forName("UTF-8"), CP1251, CP1251 };
    for( int i = 0; i < texts.length; i++ ) {
      // Russian in UTF-8, Russian in windows-1251 and English in windows-1251 must each show
      // exactly as written.
      BooReaderMain main = open(start(PASS), book(texts[i], charsets[i]));
      assertEquals(texts[i], page(main));
    }
    // A book of digits and punctuation gives the guess nothing to judge, and pause is when the
    // charset name is saved, so the default charset's name is expected.
    open(start(PASS), book("1234 5678, 90.", CP1251));
    controller.pause();
    assertEquals(Charset.defaultCharset().name(), controller.get()
        .getPreferences(Context.MODE_PRIVATE).getString("fileCharsetName", null));
  }

  @Test
  public void openAnalysesTheBookAndShowsPageOne() throws IOException {
    // About 5000 chars in pages of about 2000 chars split into three pages: 2000, 2000 and the
    // rest.
    String text = numbered("Some words of a long book. ", 5000);
    BooReaderMain main = open(start(PASS), book(text, CP1251));
    // The analyse progress dialog stays the latest shown dialog after it is removed, so its
    // message can still be read.
    ProgressDialog analyse = (ProgressDialog) ShadowDialog.getLatestDialog();
    assertEquals("Analysing text. Please wait...", shadowOf(analyse).getMessage().toString());
    assertNull(shadowOf(main).getDialogById(BooReaderMain.DIALOG_ANALYSE_TXT));
    assertEquals(" / 3", main.totalPagesView.getText().toString());
    assertEquals("1", main.pageNumber.getText().toString());
    assertTrue(text.startsWith(page(main)));

    // A book opened while reading stops it, and play then reads the new book.
    main.startBut.performClick();
    waitFor(() -> main.mp.isPlaying());
    open(main, book(RUSSIAN, CP1251));
    waitFor(() -> page(main).equals(RUSSIAN));
    assertFalse(main.isPlaying);
    main.startBut.performClick();
    waitFor(() -> main.mp.isPlaying());
    // A Sentence carries its whole page's text, and this book has one page, so this shows the
    // chunk now playing comes from the new book.
    assertEquals(RUSSIAN, main.snt.getText());
  }

  @Test
  public void pageSplitCutsNoWordAndKeepsAllText() {
    // The tail of 2500 x's has no whitespace, so the page holding it must be cut inside the run.
    String text = numbered("a bb ccc dddd eeeee\n", 5000) + "x".repeat(2500);
    Vector<String> pages = StateMachine.split(text);
    assertEquals(text, String.join("", pages));
    for( int i = 0; i < pages.size() - 2; i++ ) {
      // A page may hold PAGE_CHARS + 1 chars because split looks for whitespace from one char past
      // the page's end.
      assertTrue(Character.isWhitespace(pages.get(i).charAt(pages.get(i).length() - 1)));
      assertTrue(pages.get(i).length() <= StateMachine.PAGE_CHARS + 1);
    }
    // The test expects the over-long run to be cut at exactly PAGE_CHARS, with what is left
    // forming the last page.
    assertEquals(StateMachine.PAGE_CHARS, pages.get(pages.size() - 2).length());
  }

  @Test
  public void tapsTurnPagesWithinTheBook() throws IOException, InterruptedException {
    BooReaderMain main = open(start(PASS), book(numbered("Some words of a long book. ", 5000), CP1251));
    String first = page(main);
    tap(main, 0.1f);
    // A left tap on page 1 stays on page 1.
    assertEquals("1", main.pageNumber.getText().toString());
    tap(main, 0.9f);
    assertEquals("2", main.pageNumber.getText().toString());
    String second = page(main);
    assertFalse(first.equals(second));
    tap(main, 0.5f);
    assertEquals("2", main.pageNumber.getText().toString());
    tap(main, 0.9f);
    tap(main, 0.9f);
    assertEquals("3", main.pageNumber.getText().toString());
    tap(main, 0.1f);
    tap(main, 0.1f);
    assertEquals(first, page(main));
    assertEquals("1", main.pageNumber.getText().toString());

    // A turn while the heard sentence's highlight is still queued (the looper is not run) stays.
    main.startBut.performClick();
    // Polls with Thread.sleep instead of waitFor so the main looper does not run, for at most 3000
    // sleeps of 20 ms.
    for( int i = 0; !main.mp.isPlaying(); i++ ) { assertTrue("timed out", i < 3000); Thread.sleep(20); }
    Thread.sleep(200);
    tap(main, 0.9f);
    waitFor(() -> true);
    assertEquals(second, page(main));

    // Without voice data there is no engine, and turns, play and stop still work.
    main = open(start(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL), book(numbered("Some words. ", 5000), CP1251));
    tap(main, 0.9f);
    assertEquals("2", main.pageNumber.getText().toString());
    main.startBut.performClick();
    // The first click starts reading and the second stops it.
    main.startBut.performClick();
    assertFalse(main.isPlaying);
  }

  @Test
  public void pageFieldJumpsClampsAndRestores() throws IOException {
    BooReaderMain main = open(start(PASS), book(numbered("Some words of a long book. ", 5000), CP1251));
    String first = page(main);
    goTo(main, "3");
    // play_page counts from zero, so page "3" is stored as 2.
    assertEquals(2, main.play_page);
    // "0" is raised to the first page and "4" lowered to the last; "abc" puts back the current
    // number and page.
    goTo(main, "0");
    assertEquals("1", main.pageNumber.getText().toString());
    assertEquals(first, page(main));
    goTo(main, "4");
    assertEquals("3", main.pageNumber.getText().toString());
    goTo(main, "abc");
    assertEquals("3", main.pageNumber.getText().toString());
    assertEquals(2, main.play_page);
  }

  @Test
  public void readsAloudToTheEndWithHighlightsAndResumes() throws IOException {
    // Four long sentences, the last cut by the end of page 1, and a short one on page 2.
    String sentence = numbered("word ", 600) + "end. ";
    // Repeats sentence, each copy followed by its number, until about four copies are written,
    // then adds one short sentence.
    String text = numbered(sentence, 4 * sentence.length()) + "The last sentence of this book is read aloud too.";
    BooReaderMain main = open(start(PASS), book(text, CP1251));
    main.startBut.performClick();
    assertTrue(main.isPlaying);
    waitFor(() -> main.mp.isPlaying());
    Sentence first = main.snt;
    // While the first chunk plays, its text from 0 to its stop is highlighted yellow.
    assertEquals(first.getStop(), highlight(main, Color.YELLOW, 0));
    main.startBut.performClick();
    assertFalse(main.isPlaying || main.mp.isPlaying());
    main.startBut.performClick();
    waitFor(() -> main.mp.isPlaying());
    // Stopping and playing again resumes the same Sentence object instead of starting a new chunk.
    assertSame(first, main.snt);

    StringBuilder heard = new StringBuilder();
    List<Sentence> played = new ArrayList<Sentence>();
    int[] progress = new int[1];
    waitFor(() -> {
      progress[0] = Math.max(progress[0], main.pb.getProgress());
      Sentence s = main.snt;
      if( main.mp.isPlaying() && !played.contains(s) ) {
        played.add(s);
        // Each distinct chunk adds its own range of its page's text, so an equal total shows the
        // chunks cover the book in order, with no gap and no overlap, across the page break.
        heard.append(s.getText(), s.getStart(), s.getStop());
      }
      return heard.length() == text.length() && !main.mp.isPlaying();
    });
    assertEquals(text, heard.toString());
    assertTrue(played.size() > 4);
    assertTrue(progress[0] > 0);
    assertEquals("2", main.pageNumber.getText().toString());
    Sentence last = played.get(played.size() - 1);
    // At the end, cyan covers what was read before the last chunk and yellow covers the last chunk
    // itself.
    assertEquals(last.getStart(), highlight(main, Color.CYAN, 0));
    assertEquals(last.getStop(), highlight(main, Color.YELLOW, last.getStart()));

    main.startBut.performClick();
    // Twelve wav files named 0 to 11 are made by hand, and the page turn that follows must delete
    // every file in the folder.
    for( int i = 0; i < 12; i++ ) new File("sdcard/sfbooreader" + i + ".wav").createNewFile();
    tap(main, 0.1f);
    assertEquals(0, new File("sdcard").listFiles().length);
  }

  @Test
  public void chunksGrowBySentenceKeepPunctuationRunsAndJoinShortTails() throws IOException {
    String text = "One short line. Two short lines?! Three lines go here and then more... "
        + "Now a second chunk that is long enough to stand on its own. A tail of twenty.";
    BooReaderMain main = open(start(PASS), book(text, CP1251));
    main.startBut.performClick();
    // synt_start reaching the text's length means synthesis has passed the end of the only page.
    waitFor(() -> main.synt_start >= text.length());
    main.startBut.performClick();
    List<String> chunks = new ArrayList<String>();
    // Reads the numbered files in order as UTF-8 text until one is missing.
    for( int i = 0; new File("sdcard/sfbooreader" + i + ".wav").exists(); i++ ) {
      chunks.add(new String(Files.readAllBytes(new File("sdcard/sfbooreader" + i + ".wav").toPath()), "UTF-8").trim());
    }
    // The expected result: the first three sentences form one chunk, "?!" and "..." stay with
    // their sentences, and the short last sentence joins the one before it.
    assertEquals(List.of("One short line. Two short lines?! Three lines go here and then more...",
        "Now a second chunk that is long enough to stand on its own. A tail of twenty."), chunks);
  }

  @Test
  public void callsPauseAndIdleResumes() {
    // No book is opened, so only the isPlaying flag is checked while the call state changes.
    BooReaderMain main = start(PASS);
    ShadowTelephonyManager phone = shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE));
    main.startBut.performClick();
    phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
    assertFalse(main.isPlaying);
    phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    assertFalse(main.isPlaying);
    // Idle resumes reading only because reading was on when the call rang.
    phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
    assertTrue(main.isPlaying);

    main.startBut.performClick();
    // Reading stopped by the user before a call stays stopped when the call ends.
    phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
    phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
    assertFalse(main.isPlaying);
  }

  @Test
  public void restartReopensTheSameBookPageAndCharset() throws IOException, InterruptedException {
    BooReaderMain main = open(start(PASS), book(numbered(RUSSIAN, 5000), CP1251));
    goTo(main, "2");
    String second = page(main);
    // Tearing the activity down must end both threads, shut down the executor and the engine,
    // release the player and stop listening to the phone.
    controller.pause().stop().destroy();
    // What onCreate made ends with the activity.
    main.syntThread.join(5000);
    assertFalse(main.syntThread.isAlive() || main.playThread.isAlive());
    assertTrue(main.es.isShutdown() && shadowOf(main.tts).isShutdown());
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(main.mp).getState());
    assertEquals(PhoneStateListener.LISTEN_NONE,
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).getEventFlags());

    // No book is opened here; the saved file, page and charset alone must bring back the same
    // three pages and page 2.
    BooReaderMain again = Robolectric.buildActivity(BooReaderMain.class).setup().get();
    waitFor(() -> again.totalPagesView.getText().toString().equals(" / 3"));
    assertEquals("2", again.pageNumber.getText().toString());
    assertEquals(second, page(again));
  }

  @Test
  public void backStopsSpeechAndFinishes() {
    BooReaderMain main = start(PASS);
    main.startBut.performClick();
    // Back while reading must stop the engine and finish the activity.
    main.onBackPressed();
    assertFalse(main.isPlaying);
    assertTrue(shadowOf(main.tts).isStopped());
    assertTrue(main.isFinishing());
  }

  @Test
  public void chosenEncodingIsKeptForTheBook() throws IOException {
    BooReaderMain main = open(start(PASS), book(RUSSIAN, Charset.forName("UTF-8")));
    // A two-name list is set so that item 1 is known to be windows-1251.
    main.encodings = new String[] { "UTF-8", "windows-1251" };
    main.showDialog(BooReaderMain.DIALOG_CHOOSE_ENCODING);
    AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
    shadowOf(choose).clickOnItem(1);
    choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // OK closes the dialog; the wait lets the reopening it starts run before pause saves the
    // choice.
    waitFor(() -> shadowOf(main).getDialogById(BooReaderMain.DIALOG_CHOOSE_ENCODING) == null);
    controller.pause();
    assertEquals("windows-1251",
        main.getPreferences(Context.MODE_PRIVATE).getString("fileCharsetName", null));
  }
}
