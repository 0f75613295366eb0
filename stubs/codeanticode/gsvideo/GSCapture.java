/* Stand-in for the webcam behind GSVideo's GSCapture, which these machines lack. It plays the
   image files of a folder as camera frames, in file-name order: the folder is named by the
   system property camera.frames, stubs/frames by default. */
package codeanticode.gsvideo;

import java.io.File;
import java.util.Arrays;

import processing.core.PApplet;
import processing.core.PImage;

public class GSCapture extends PImage {
  PApplet parent;
  File folder = new File(System.getProperty("camera.frames", "stubs/frames"));
  int next = 0; //index of the next frame to read
  boolean stopped = false; //a stopped camera gives no more frames

  public GSCapture(PApplet parent, int width, int height) {
    super(width, height);
    this.parent = parent;
  }

  String[] frames() {
    String[] names = folder.list((dir, name) -> name.matches("(?i).*\\.(png|jpe?g|gif|tga)"));
    if (names == null) return new String[0];
    Arrays.sort(names);
    return names;
  }

  public boolean available() {
    return !stopped && frames().length > 0;
  }

  public void stop() {
    stopped = true;
  }

  public void read() {
    String[] names = frames();
    PImage img = parent.loadImage(new File(folder, names[next++ % names.length]).getAbsolutePath());
    img.resize(width, height); //scaled to the camera's size
    pixels = img.pixels;
  }
}
