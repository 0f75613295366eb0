import codeanticode.gsvideo.GSCapture;

import java.io.File;

import processing.core.PApplet;
import processing.xml.XMLElement;

public class scanner_camera extends PApplet {
  
  String BOILER_TEXT = "Webcam Scanner Camera - Alex Sample - alex.sample@mail.example - http://www.home.example/asample";
  
  int[][] res_modes = {
    {320, 240, 1000, 500}
  };
  //Human-readable names for the resolutions specified above
  String[] res_mode_names = {
    "Default"
  };
  
  int RES_MODE = 0; //which element of res_modes holds desired resolution
  
  int MODE = 0; //0= Horizontal scan; 1= Vertical Scan
  int STEP_DIR = 1; //1= Scan Left->Right or Top->Bottom; -1: Scan Right->Left or Bottom->Top
  
  int CAM_W; //same as res_modes[RES_MODE][0]
  int CAM_H; //same as res_modes[RES_MODE][1]
  
  int H_CAM_OFFSET; //Location of the start of the middle row we wish to scan
  int V_CAM_OFFSET; //Location of the middle column that should be scanned
  
  int W; //Width of the stitched image
  int H; //Height of the stitched image
  
  GSCapture cam;  

  public void setup(){
    loadSettings();
    CAM_W = res_modes[RES_MODE][0];
    CAM_H = res_modes[RES_MODE][1];
    
    cam= new GSCapture(this, CAM_W, CAM_H);
    setMode(MODE, STEP_DIR);
  }

  public void loadSettings(){
    File f= sketchFile("settings.xml");
    if(!f.exists()) return;
    XMLElement settings= new XMLElement(this, sketchPath("settings.xml"));
    int resolutions= settings.getChildCount();
    if(resolutions==0) return; //no modes given: keep the defaults
    // Replaces the defaults with one mode per child element.
    res_modes= new int[resolutions][4];
    res_mode_names= new String[resolutions];
    for(int i=0; i<resolutions; i++){
      XMLElement e= settings.getChild(i);
      res_modes[i][0]= e.getIntAttribute("cam_width");
      res_modes[i][1]= e.getIntAttribute("cam_height");
      res_modes[i][2]= e.getIntAttribute("horizontal_scan_width");
      res_modes[i][3]= e.getIntAttribute("vertical_scan_height");
      res_mode_names[i]= e.getContent();
    }
  }

  public void changeResolutionMode(int new_mode){
    // The modulo wraps the mode index back to 0 past the last entry, so repeated ENTER presses
    // cycle through all modes.
    if(new_mode%res_modes.length!=RES_MODE){  
      RES_MODE = new_mode%res_modes.length; //take the next resolution mode available
      cam.stop(); //release the current camera before setup opens the next
      setup(); //do complete re-initialization
    }
  }

    public void setMode(int new_mode, int dir){
      MODE = new_mode % 2;
      // Pixel index of the first pixel of the middle row; with 320x240 this is 38400, the start of
      // row 120.
      H_CAM_OFFSET = (CAM_W*CAM_H)/2; //we want to scan the horizontal line in the middle of the image
      V_CAM_OFFSET = (CAM_W/2); //we want to scan the vertical line in the middle of the image
      STEP_DIR= dir;
      if(MODE==0){
        W= res_modes[RES_MODE][2]; //scanned image width
        H= CAM_H; //scanned image height (height of the camera FOV)
      }else{
        W= CAM_W;
        H= res_modes[RES_MODE][3];
      }
      // Must come after W and H are set, because getStartStep reads them for the reverse
      // direction.
      step= getStartStep(new_mode, dir);
      size(W, H);
      frame.setSize(W, H); //make sure we can even see all the image we want
      frame.setTitle(BOILER_TEXT+" :|:  RES MODE: "+res_mode_names[RES_MODE]);
      background(0); //fill the entire window with solid black
      loadPixels(); //cache the pointer to window pixels for faster array access
  }

  public int getStartStep(int new_mode, int dir){
    if(new_mode==0){
      return (dir<0)?(W-1):0;
    }else{
      return (dir<0)?(H-1):0;
    }
  }
  
  int step=0; //next column (or row, in vertical mode) to add to final image

  public void draw(){
    if(cam.available()){ //only if there is unread frame
      cam.read();
      int[] webcam_dat= cam.pixels;
      if(MODE==0){
        for(int line=0; line<H; line++){
          // Horizontal mode copies column V_CAM_OFFSET of each camera row into column step of the
          // window; this needs H == CAM_H, which setMode sets.
          pixels[step+line*W]=webcam_dat[V_CAM_OFFSET+line*CAM_W];
        }
        // Adding W before the modulo keeps the index non-negative when STEP_DIR is -1, so step 0
        // wraps to W-1 instead of -1.
        step = (step + STEP_DIR + W) % W;
      }else{
          // Vertical mode writes a full camera row as row step of the window; this needs W ==
          // CAM_W, set in setMode.
          int new_row_adress= step*W;
          for(int radr=0; radr<W; radr++){
            pixels[radr+new_row_adress]=webcam_dat[radr+H_CAM_OFFSET];
          }
          step = (step + STEP_DIR + H) % H;
      }
      updatePixels();
      // A full pass is done once step wraps back to where it started, so one image is saved per W
      // (or H) frames.
      if(step==getStartStep(MODE, STEP_DIR)){
        saveImage();
      }
    }
  }

  public void mousePressed() {
    //Does Nothing Mouse-wise
  }
  
  public void keyPressed(){
    if(key==CODED){
      if(keyCode==DOWN){
        setMode(1, 1);
      }else if(keyCode==UP){
        setMode(1, -1);
      }else if(keyCode==RIGHT){
        setMode(0, 1);
      }else if(keyCode==LEFT){
        setMode(0, -1);
      }
    }else if(key==' '){
      setMode(MODE, STEP_DIR);
    }else if(key==ENTER || key==RETURN){
      changeResolutionMode(RES_MODE+1);
    }
  }
  
  /**
   * Left-pads with zeros; strings already len or longer are returned unchanged.
   */
  public String pad(String s, int len){
    String sn= s;
    while(sn.length()<len){
      sn= '0'+sn;
    }
    return sn;
  }
  
  public String getFileName(){
    String postfix= "_photo_";
    String ext= ".JPG";
    String framestr= pad(""+frame_counter, 4);
    return "scan"+postfix+framestr+ext;
  }
  
  int frame_counter=0;
  public void saveImage(){
    // Skips counter values whose file already exists, so earlier scans are never overwritten.
    while(sketchFile(getFileName()).exists()){
      frame_counter++;
    }
    save(getFileName()); 
  }

  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "--bgcolor=#DFDFDF", "scanner_camera" };
    PApplet.main(appletArgs);
  }
}
