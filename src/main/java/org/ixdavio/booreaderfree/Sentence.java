package org.ixdavio.booreaderfree;

/**
 * One synthesized chunk of a page: the page text, the chunk's bounds in it, and the wav file
 * that holds its speech (the file of play buffer bufferNumber).
 */
public class Sentence {

  private String text;
  private int page;
  private int start;
  private int stop;
  private String source;

  public Sentence( String text, int page, int start, int stop, int bufferNumber, String source ) {
    this.text = text;
    this.page = page;
    this.start = start;
    this.stop = stop;
    this.source = source;
  }

  public String getText() { return text; }
  public int getPage() { return page; }
  public int getStart() { return start; }
  public int getStop() { return stop; }
  public String getSource() { return source; }
}
