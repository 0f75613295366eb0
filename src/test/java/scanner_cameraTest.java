/*
 * Tests the scanner_camera sketch by launching it against a temporary sketch folder and stepping
 * its draw loop one frame at a time while it is paused with noLoop. Each test writes its own
 * settings.xml and a PNG into a frames folder, which the camera reads through the camera.frames
 * property. Key presses go in through postEvent. The tests then compare window pixels and the
 * saved scan files against the known colours from rgb(x, y).
 */
import static org.junit.Assert.*;
import static processing.core.PConstants.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.event.KeyEvent;

// Runs the sketch as main() does, in a temporary sketch folder, one frame at a time.
public class scanner_cameraTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  scanner_camera s = new scanner_camera();
  String TINY = "<mode cam_width='8' cam_height='6' horizontal_scan_width='12' vertical_scan_height='10'>Tiny</mode>";
  int BLACK = 0xFF000000;

  void start(String modes) throws Exception {
    // A settings file is written only when modes are given, so null leaves the sketch in its
    // built-in mode.
    if (modes != null) Files.writeString(tmp.newFile("settings.xml").toPath(), "<settings>\n  " + modes + "\n</settings>");
    // This must come before runSketch, because GSCapture reads the property in a field initializer
    // when the camera object is built.
    System.setProperty("camera.frames", tmp.newFolder("frames").getPath());
    PApplet.runSketch(new String[] {"--sketch-path=" + tmp.getRoot(), "scanner_camera"}, s);
    until(() -> s.frameCount > 0);
    // Pausing after the first frame lets frames(n) decide exactly when each later draw happens.
    s.noLoop();
    Thread.sleep(200); //let the frame under way end
  }

  //an 8x6 camera frame whose pixel (x, y) is rgb(x, y)
  void camera() throws Exception {
    BufferedImage img = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 8; x++) for (int y = 0; y < 6; y++) img.setRGB(x, y, rgb(x, y));
    ImageIO.write(img, "png", new File(tmp.getRoot(), "frames/frame.png"));
  }

  int rgb(int x, int y) {
    // Multiplication binds tighter than the shift, and the shift tighter than the OR. So rgb(4, 5)
    // is 0xFF000000 | 120 << 16 | 200 << 8, with red x*30 up to 210 and green y*40 up to 200, each
    // within one byte.
    return BLACK | x * 30 << 16 | y * 40 << 8;
  }

  int px(int x, int y) {
    return s.pixels[x + y * s.width];
  }

  void key(int key, int code) {
    s.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, (char) key, code));
  }

  void frames(int n) throws Exception {
    for (int i = 0; i < n; i++) {
      // The frame count is read before redraw, and the loop waits until it rises, so each pass
      // covers exactly one draw.
      int f = s.frameCount;
      s.redraw();
      until(() -> s.frameCount > f);
    }
  }

  void until(BooleanSupplier done) throws Exception {
    for (int i = 0; !done.getAsBoolean(); i++) {
      // Polling gives up after 10000 checks, each at least 1 ms apart, so the wait lasts at least
      // about ten seconds.
      assertTrue("timed out", i < 10000);
      Thread.sleep(1);
    }
  }

  File scan(int n) {
    // The name pads with three fixed zeros, so it matches a four-digit number only when n is 0 to
    // 9.
    return new File(tmp.getRoot(), "scan_photo_000" + n + ".JPG");
  }

  @Test
  public void startsBlackInBuiltInModeWithoutSettings() throws Exception {
    start(null);
    assertEquals(1000, s.width);
    assertEquals(240, s.height);
    assertEquals(s.BOILER_TEXT + " :|:  RES MODE: Default", s.frame.getTitle());
    for (int p : s.pixels) assertEquals(BLACK, p);
    assertEquals(0, s.MODE);
    assertEquals(1, s.STEP_DIR);
  }

  @Test
  public void horizontalScanFillsColumnsFromEitherSideAndSavesThePass() throws Exception {
    start(TINY);
    camera();
    key(CODED, RIGHT);
    frames(2);
    for (int y = 0; y < 6; y++) {
      assertEquals(rgb(4, y), px(0, y));
      assertEquals(rgb(4, y), px(1, y));
      assertEquals(BLACK, px(2, y));
    }
    key(CODED, LEFT);
    frames(2);
    assertEquals(rgb(4, 5), px(11, 5));
    assertEquals(rgb(4, 5), px(10, 5));
    assertEquals(BLACK, px(9, 5));
    frames(9);
    assertFalse(scan(0).exists());
    frames(1);
    BufferedImage saved = ImageIO.read(scan(0));
    assertEquals(12, saved.getWidth());
    // This reads the green channel of the middle column and allows a difference of 20, since the
    // scan is stored as lossy JPEG.
    for (int y = 0; y < 6; y++) assertEquals(y * 40, saved.getRGB(6, y) >> 8 & 255, 20);
  }

  @Test
  public void verticalScanFillsRowsFromEitherEnd() throws Exception {
    start(TINY);
    camera();
    key(CODED, DOWN);
    frames(2);
    assertEquals(8, s.width);
    assertEquals(10, s.height);
    for (int x = 0; x < 8; x++) {
      assertEquals(rgb(x, 3), px(x, 0));
      assertEquals(rgb(x, 3), px(x, 1));
      assertEquals(BLACK, px(x, 2));
    }
    key(CODED, UP);
    frames(2);
    assertEquals(rgb(7, 3), px(7, 9));
    assertEquals(rgb(7, 3), px(7, 8));
    assertEquals(BLACK, px(7, 7));
    frames(8);
    assertEquals(10, ImageIO.read(scan(0)).getHeight());
  }

  @Test
  public void spaceRestartsThePassOnABlackWindow() throws Exception {
    start(TINY);
    camera();
    frames(3);
    key(' ', 0);
    for (int p : s.pixels) assertEquals(BLACK, p);
    frames(1);
    assertEquals(rgb(4, 0), px(0, 0));
    assertEquals(BLACK, px(1, 0));
  }

  @Test
  public void savingSkipsNumbersAlreadyTaken() throws Exception {
    start(TINY);
    // A file that already holds number 0 must be left untouched, so the sketch's saves should land
    // on numbers 1 and 2.
    Files.writeString(scan(0).toPath(), "old");
    camera();
    frames(24);
    assertEquals("old", Files.readString(scan(0).toPath()));
    assertTrue(scan(1).exists());
    assertTrue(scan(2).exists());
    assertFalse(scan(3).exists());
  }

  @Test
  public void enterStepsThroughTheModesAndBackToTheFirst() throws Exception {
    start(TINY + "\n  <mode cam_width='16' cam_height='4' horizontal_scan_width='20' vertical_scan_height='10'>Wide</mode>");
    assertEquals(12, s.width);
    camera();
    codeanticode.gsvideo.GSCapture first = s.cam;
    key(ENTER, ENTER);
    // The frame file is still present, so available turns false only because stop set the camera's
    // stopped flag.
    assertFalse(first.available()); //the old camera is stopped
    assertEquals(16, s.cam.width);
    assertEquals(20, s.W);
    assertEquals(4, s.H);
    assertTrue(s.frame.getTitle().endsWith("Wide"));
    key(ENTER, ENTER);
    assertEquals(8, s.cam.width);
    assertEquals(12, s.W);
    assertEquals(6, s.H);
    assertTrue(s.frame.getTitle().endsWith("Tiny"));
  }
}
