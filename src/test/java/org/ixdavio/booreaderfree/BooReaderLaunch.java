package org.ixdavio.booreaderfree;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric, the Android host here: it launches BooReaderMain, does the
 * host's part (the TTS engine's answers and the Open picker's result) and prints the main screen.
 * Run it with: mvn -B test -Dtest=BooReaderLaunch -Dbook=path/to/book.txt
 * The tests use the same host steps.
 */
@RunWith(RobolectricTestRunner.class)
public class BooReaderLaunch {

  static ActivityController<BooReaderMain> controller;

  /** Starts the app and answers its TTS-data check with the given result. */
  static BooReaderMain start(int ttsCheckResult) {
    controller = Robolectric.buildActivity(BooReaderMain.class).setup();
    BooReaderMain main = controller.get();
    Intent check = shadowOf(main).getNextStartedActivityForResult().intent;
    shadowOf(main).receiveResult(check, ttsCheckResult, null);
    return main;
  }

  /** Picks Open, hands the book back as the picker's result and waits until its page is shown. */
  static BooReaderMain open(BooReaderMain main, File book) {
    shadowOf(main).clickMenuItem(R.id.open);
    Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
    Intent picked = new Intent().putExtra("file_name", book.getAbsolutePath());
    shadowOf(main).receiveResult(pick, Activity.RESULT_OK, picked);
    waitFor(() -> !main.totalPagesView.getText().toString().equals(" / 0"));
    return main;
  }

  /** Runs the main looper, its clock moving on, until done holds; at most 60 seconds. */
  static void waitFor(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 60000;
    while( true ) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      if( done.getAsBoolean() ) return;
      assertTrue("timed out", System.currentTimeMillis() < end);
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  @Test
  public void launch() {
    String book = System.getProperty("book");
    assertNotNull("name the book: -Dbook=path/to/book.txt", book);
    File file = new File(book);
    if( !file.isAbsolute() ) file = new File(System.getProperty("basedir", ""), book);
    BooReaderMain main = open(start(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS), file);
    shadowOf(main.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    System.out.println("page " + main.pageNumber.getText() + main.totalPagesView.getText());
    System.out.println(main.pageView.getText());
  }
}
