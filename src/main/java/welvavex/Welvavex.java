/*
 * Runs a leaf image analysis in ImageJ. A settings dialog fixes the resolution, the minimal leaf
 * and hole areas in mm2, the measure mode, the output folders, the results-file mode and the image
 * format, and then one image or every image in its folder is processed. make runs showDialog, then
 * IJ.setupDialog, then analyse. analyse logs the settings, prepares the output folders and results
 * files, filters files by extension and by ImageJ's detected format, and calls analyseImage for
 * each accepted image. Paths, format, sizes and scale factor are static fields shared by all
 * instances, and analyse must set resultsfilename before each analyseImage call.
 */
package welvavex;

import gui.StatusBar;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.io.File;

import utilities.Folder;
import utilities.Merger;
import utilities.Morpho;
import utilities.Path;
import utilities.Saver;

public class Welvavex {
  private String arg;
  private ImagePlus imp;
  private int[][][] fimage = null;
  // output files settings
  private static String outputimagespath, outputresultspath;
  /**
   * Static like the two output paths above, so every instance shares it; both constructors and
   * showDialog overwrite it, and the static getters expose it to other classes.
   */
  private static String outputformat;
  private boolean outputsaved;
  // output parameters
  private int stackSize;
  private String dpi;
  private String outputresultsfile;
  private String resultsfilename;
  private String measuretyp;
  private boolean mergefiles;
  //  flags
  private boolean canceled;
  // visualisation parameters
  public static final int FILTEREDIMG = 0;
  public static final int ORIGINIMG = 1;
  public static final int BINARY = 2;
  // image analysis parameters
  private static double scale_factor = 0.0846;
  /**
   * Areas in mm2, static like scale_factor above, whose start value 0.0846 is close to the 300 dpi
   * entry of getScaleFactor(String), the dialog's default choice; analyseImage turns them into
   * pixel counts with the squared scale factor.
   */
  private static double componentMinSize = 250.0;
  private static double holeMinSize = 100.0;
  // measures settings
  private boolean default_measures;

  /**
   * The defaults match the dialog's preselected choices: 300 dpi, bmp, one results file, default
   * measures, and the working directory for both outputs.
   */
  public Welvavex(){
    outputimagespath = System.getProperty("user.dir");
    outputresultspath = System.getProperty("user.dir");
    outputsaved = false;
    outputformat = "bmp";
    dpi = "300";
    outputresultsfile = "only one results file";
    measuretyp = "default measures";
    componentMinSize = 250.0;  // measurements are in mm
    holeMinSize = 100.0;
    default_measures = true;
  }

  /**
   * Fills the settings without a dialog. The this. prefixes still write the static fields, so the
   * values reach every instance. The dpi string is only stored: scale_factor is not derived from
   * it here and keeps its current static value, which is 0.0846 unless getScaleFactor(String) has
   * run.
   */
  public Welvavex(String dpi, double componentMinSize, double holeMinSize, String imagespath, String resultspath, boolean merge, String format) {
    this.dpi = dpi;
    this.componentMinSize = componentMinSize;
    this.holeMinSize = holeMinSize;
    this.outputimagespath = imagespath;
    this.outputresultspath = resultspath;
    this.mergefiles = merge;
    if(merge) outputresultsfile = "only one results file";
    else outputresultsfile = "one results file per image";
    this.outputformat = format;
    this.measuretyp = "default measures";
    this.default_measures = true;
  }

  /**
   * getters
   */
  private String getResolution() {
    return dpi;
  }

  public boolean getDefaultMeasures() {
    return default_measures;
  }

  public static String getOutputFormat() {
    return outputformat;
  }

  public static String getOutputImagesPath() {
    return outputimagespath;
  }

  public static String getOutputResultsPath() {
    return outputresultspath;
  }

  private double getScaleFactor() {
    return scale_factor;
  }

  /**
   * Maps the dpi choice to millimetres per pixel, 25.4 divided by the dpi (300 gives 0.08466666),
   * and also stores the result in the static scale_factor. Any other string gives 1.0, so the mm2
   * sizes are then used as pixel counts unchanged.
   */
  private double getScaleFactor(String dpi) {
    if(dpi.equals("50")) scale_factor = 0.508;
    else if(dpi.equals("72")) scale_factor = 0.352777778;
    else if(dpi.equals("100")) scale_factor = 0.254;
    else if(dpi.equals("150")) scale_factor = 0.1693333;
    else if(dpi.equals("200")) scale_factor = 0.127;
    else if(dpi.equals("250")) scale_factor = 0.1016;
    else if(dpi.equals("300")) scale_factor = 0.08466666;
    else if(dpi.equals("350")) scale_factor = 0.07257142857;
    else if(dpi.equals("400")) scale_factor = 0.0635;
    else if(dpi.equals("450")) scale_factor = 0.056444444;
    else if(dpi.equals("500")) scale_factor = 0.0508;
    else if(dpi.equals("550")) scale_factor = 0.04618181818;
    else if(dpi.equals("600")) scale_factor = 0.0423333333;
    else if(dpi.equals("650")) scale_factor = 0.039076923;
    else if(dpi.equals("700")) scale_factor = 0.036285714;
    else if(dpi.equals("750")) scale_factor = 0.033866666667;
    else if(dpi.equals("800")) scale_factor = 0.03175;
    else if(dpi.equals("850")) scale_factor = 0.0298823529;
    else if(dpi.equals("900")) scale_factor = 0.028222222222222;
    else if(dpi.equals("950")) scale_factor = 0.0267368421;
    else if(dpi.equals("1000")) scale_factor = 0.0254;
    else if(dpi.equals("1200")) scale_factor = 0.02116666666;
    else if(dpi.equals("2400")) scale_factor = 0.01058333333;
    else scale_factor = 1.0;
    return scale_factor;
  }

  /**
   * Opens a dialog window that permits the user to choose few options
   *
   * @param imp the image to process
   */
  public boolean showDialog(ImagePlus imp) {
    // The getNext* calls below read the fields in the order they are added here, as the index
    // comments note, so adding or moving a field needs the same change in both places; on cancel
    // no setting is changed.
    GenericDialog gd = new GenericDialog("Leaver 1.1.a - settings");
    String[] dpi = new String[24];
    dpi[0] = "50";
    dpi[1] = "72";
    dpi[2] = "100";
    dpi[3] = "150";
    dpi[4] = "200";
    dpi[5] = "250";
    dpi[6] = "300";
    dpi[7] = "350";
    dpi[8] = "400";
    dpi[9] = "450";
    dpi[10] = "500";
    dpi[11] = "550";
    dpi[12] = "600";
    dpi[13] = "650";
    dpi[14] = "700";
    dpi[15] = "750";
    dpi[16] = "800";
    dpi[17] = "850";
    dpi[18] = "900";
    dpi[19] = "950";
    dpi[20] = "1000";
    dpi[21] = "1200";
    dpi[22] = "2400";
    // This entry matches none of the cases in getScaleFactor(String), which then returns 1.0.
    dpi[23] = "inconnu";
    gd.addChoice("input - resolution (dpi) ", dpi, "300");    // index = 0    
    gd.addNumericField("Morpho : leaf - minimal size (mm2) : ", componentMinSize, 1);    // index = 1
    gd.addNumericField("         hole - minimal size (mm2) : ", holeMinSize, 1);    // index = 2
    String[] meas = new String[2];
    meas[0] = "default measures";
    meas[1] = "use IJ measures setting";
    gd.addChoice("internal - measures ", meas, "default measures");    // index = 3
    gd.addStringField("output images  - path ", outputimagespath, 20);    // index = 4
    gd.addStringField("output results - path ", outputresultspath, 20);   // index = 5
    String[] merging = new String[2];
    merging[0] = "only one results file";
    merging[1] = "one results file per image";
    gd.addChoice("output results - saving ", merging, outputresultsfile);    // index = 6
    String[] names = new String[5];
    names[0] = "bmp";
    names[1] = "gif";
    names[2] = "jpeg";
    names[3] = "png";
    names[4] = "tiff";
    gd.addChoice("output - format ", names, outputformat);    // index = 7
    gd.showDialog();
    if (gd.wasCanceled()) {
      return false;
    }
    else {
      // getScaleFactor(String) has already stored the value; this assignment repeats it.
      scale_factor = getScaleFactor(gd.getNextChoice());

      componentMinSize = gd.getNextNumber();
      // A negative area is replaced by a small positive one, 2 mm2 for leaves and 1 mm2 for holes;
      // zero is kept.
      if(componentMinSize < 0) componentMinSize = 2;
      holeMinSize = gd.getNextNumber();
      if(holeMinSize < 0) holeMinSize = 1;

      measuretyp = gd.getNextChoice();
      if(measuretyp.equals("default measures")) default_measures = true;
      else default_measures = false;

      outputimagespath = gd.getNextString();
      outputresultspath = gd.getNextString();

      outputresultsfile = gd.getNextChoice();
      // The chosen label decides mergefiles, so these strings must match the merging array
      // exactly.
      if(outputresultsfile.equals("only one results file")) mergefiles = true;
      else mergefiles = false;
      
      outputformat = gd.getNextChoice();

      System.out.println("Leaver 1.1.a - scale factor : " + scale_factor);
      // Worked example at 300 dpi: 250 mm2 / 0.08466666² ≈ 34875.1, plus 0.5 and truncated, gives
      // 34875 pixels; the default 100 mm2 hole gives 13950.
      System.out.println("         component | size (mm2) : " + componentMinSize + " ---> pts : " + (int)(componentMinSize/(scale_factor * scale_factor)+0.5));
      System.out.println("         hole | size (mm2) : " + holeMinSize + " ---> pts : " + (int)(holeMinSize/(scale_factor * scale_factor)+0.5));
      System.out.println("         measures : " + measuretyp);
      System.out.println("         output images | path : " + outputimagespath);
      System.out.println("         output results | path : " + outputresultspath);
      System.out.println("         output | results files : " + outputresultsfile);
      System.out.println("         output | images format : " + outputformat);

    }
    return true;
  }


  /**
   * Returns 0 when imp is null, when a dialog is cancelled, or when opening is neither 1 (the
   * current image) nor 2 (every image in that image's folder). Otherwise it returns 1 after the
   * analysis has run.
   */
  public int make(String arg, ImagePlus imp, int opening) {
    int ret = 0;

    if (imp == null) {
      return ret;
    }
    this.arg = arg;
    this.imp = imp;
    stackSize = 0;
    ret = 1;

    boolean apply = showDialog(imp);

    if (apply == true) {
      if (opening == 1 || opening == 2) {
        // IJ.setupDialog asks whether to process all slices when imp is a stack and returns the
        // given flags, possibly with DOES_STACKS added, or DONE if that question is cancelled;
        // only the DONE case is used here.
        ret = IJ.setupDialog(imp, PlugInFilter.DOES_8G + PlugInFilter.DOES_16 + PlugInFilter.DOES_32 + PlugInFilter.DOES_RGB + PlugInFilter.SUPPORTS_MASKING);
        if (ret == PlugInFilter.DONE) return 0;   // the stack dialog was cancelled
        this.analyse(imp, opening);
        return 1;
      }
      else return 0;   // no image, no stack
    }
    else {
      System.out.println("Welvavex - aborted by the user ");
      return 0;
    }

  }

  private void analyse(ImagePlus imp, int opening) {
    ImageProcessor ip = null;
    imp.getStack();
    imp.getStackSize();

    String separator = String.valueOf(File.separatorChar);
    // The log is reset once per run and the settings are written before any image, so every entry
    // that analyseImage appends follows this header.
    Saver.resetLog();
    Saver.saveInLog("Leaver 1.1.a - used settings ");
    Saver.saveInLog("   scale factor : " + scale_factor);
    Saver.saveInLog("   component | size (mm2) : " + componentMinSize + " ---> pts : " + (int)(componentMinSize/(scale_factor * scale_factor)+0.5));
    Saver.saveInLog("   hole | size (mm2) : " + holeMinSize + " ---> pts : " + (int)(holeMinSize/(scale_factor * scale_factor)+0.5));
    Saver.saveInLog("   measures : " + measuretyp);
    Saver.saveInLog("   output images | path : " + outputimagespath);
    Saver.saveInLog("   output results | path : " + outputresultspath);
    Saver.saveInLog("   output | results files : " + outputresultsfile);
    Saver.saveInLog("   output | images format : " + outputformat);
    Saver.saveInLog("_________________________________________________________________");

    if (opening == 1) {
          String extension = Path.getExtension(imp.getTitle());
          // Only these twelve spellings pass, so mixed case such as "Jpg" or a "tiff" extension is
          // dropped with no log entry.
          if ( extension.equals("bmp") ||
                  extension.equals("jpg") ||
                  extension.equals("jpeg") ||
                  extension.equals("gif") ||
                  extension.equals("tif") ||
                  extension.equals("png") ||
                  extension.equals("BMP") ||
                  extension.equals("JPG") ||
                  extension.equals("JPEG") ||
                  extension.equals("GIF") ||
                  extension.equals("TIF") ||
                  extension.equals("PNG")
                  ) {
            String pathimg = getOutputImagesPath() + separator;
            String pathres = getOutputResultsPath() + separator;
            // After the extension check, ImageJ's own detected format decides; only BMP, GIF or
            // JPEG, and TIFF are analysed.
            int fileformat = imp.getOriginalFileInfo().fileFormat;
            if(fileformat == FileInfo.BMP || fileformat == FileInfo.GIF_OR_JPG || fileformat == FileInfo.TIFF) {
              // Single-image mode always writes its own results file, named after the title
              // without its extension, in the results folder, and shows the output images.
              resultsfilename = pathres + Path.getRootName(imp.getTitle()) + ".txt";
              new Measures().initResultsFile(resultsfilename, false, default_measures);    // merge = false
              this.analyseImage(imp, pathimg, pathres, true, false);  // display = true
            }
            else {   // unsupported file format
              Saver.saveInLog("warning : treatment of file " + imp.getTitle() + " aborted" + " - bad fileformat returned (" + fileformat + ")");
            }
      }
    }
    else if (opening == 2) {
      // Folder mode uses the source folder's short name as a subfolder of the output images path,
      // so outputs from different folders stay apart.
      Saver saver = new Saver();
      String folder = imp.getOriginalFileInfo().directory;
      String shortfolder = Path.getShortName(folder);
      String path = this.getOutputImagesPath() + separator;
      saver.addFolder(path, shortfolder);
      String pathimg = path + shortfolder + separator;
      String pathres;
      // Merged mode creates one results file named after the folder and initialises it once before
      // the loop. Otherwise a results subfolder is made and a file for each image is initialised
      // inside the loop.
      if(mergefiles) {
        pathres = this.getOutputResultsPath() + separator;
        resultsfilename = pathres + shortfolder + ".txt";
        new Measures().initResultsFile(resultsfilename, mergefiles, default_measures);
      }
      else {
        path = this.getOutputResultsPath() + separator;
        saver.addFolder(path, shortfolder);
        pathres = path + shortfolder + separator;
      }
      File[] list = Folder.getFilesList(new File(folder));
      // Every entry of the listing counts toward progress, subfolders and rejected files included;
      // with 4 entries the bar shows 0.25, 0.5, 0.75 and 1.0.
      for (int i = 0; i < list.length; i++) {
        if (list[i].isFile()) {
          String extension = Path.getExtension(list[i].getName());
          if ( extension.equals("bmp") ||
               extension.equals("jpg") ||
               extension.equals("jpeg") ||
               extension.equals("gif") ||
               extension.equals("tif") ||
               extension.equals("png") ||
               extension.equals("BMP") ||
               extension.equals("JPG") ||
               extension.equals("JPEG") ||
               extension.equals("GIF") ||
               extension.equals("TIF") ||
               extension.equals("PNG")
               ) {
            String fname = list[i].getParent() + separator + list[i].getName();
            ImagePlus mimp = new ImagePlus(fname);
            // A file that ImageJ cannot open has no file information: it is logged as format 0.
            int fileformat = mimp.getOriginalFileInfo() == null ? FileInfo.UNKNOWN : mimp.getOriginalFileInfo().fileFormat;
            if(fileformat == FileInfo.BMP || fileformat == FileInfo.GIF_OR_JPG || fileformat == FileInfo.TIFF) {
              // analyseImage reads resultsfilename, so here it is pointed at this image's own
              // file; in merged mode it still holds the folder's file set before the loop.
              if(!mergefiles) {
                resultsfilename = pathres + Path.getRootName(mimp.getTitle()) + ".txt";
                new Measures().initResultsFile(resultsfilename, mergefiles, default_measures);
              }
              this.analyseImage(mimp, pathimg, pathres, false, mergefiles);   // display = false
            }
            else {   // unsupported file format
              Saver.saveInLog("warning : treatment of file " + fname + " aborted" + " - bad fileformat returned (" + fileformat + ")");
            }
          }
        }
        StatusBar.showProgress((double) (i + 1) / list.length);
      }
      // reset the progress bar
      StatusBar.showProgress(0);
    }
  }

  /**
   * Pads s with zeros to at least four digits: 7 gives "0007", 42 gives "0042", and 12345 stays
   * "12345".
   */
  private String getIndex(int s) {
      String index;
      if(s < 10) index = "000" + s;
      else if(s < 100) index = "00" + s;
      else if(s < 1000) index = "0" + s;
      else index = "" + s;
      return index;
  }

  private void analyseImage(ImagePlus im, String pathimg, String pathres, boolean display, boolean merged) {
        String shortname = Path.getRootName(im.getTitle());
        ImageProcessor ip = im.getProcessor();
        String format = getOutputFormat ();
        Saver saver = new Saver();
        Saver.saveInLog("image " + shortname);

        Saver.saveInLog("   image reversing...");
        StatusBar.showStatus("image reversing");
        // flipHorizontal changes im's own processor, so every later step and output sees the
        // mirrored pixels; in single mode this is the open image itself.
        ip.flipHorizontal();

        Saver.saveInLog("   bytes conversion...");
        StatusBar.showStatus("bytes conversion");
        // convertToByte(true) scales the value range into 0 to 255. The duplicate is taken before
        // thresholding, so the merge at the end still has the grayscale image.
        ImageProcessor ip2 = ip.convertToByte (true);
        ImageProcessor bip = ip2.duplicate();
        ImagePlus bim = new ImagePlus("8bit", bip);
        // Thresholding works in place on ip2, which imp2 wraps, so Morpho and Measures see the
        // thresholded pixels.
        ip2.autoThreshold();
        ImagePlus imp2 = new ImagePlus("morpho", ip2);
        // convert size in mm2 in pixels
        int componentminsize = (int)(componentMinSize/(getScaleFactor() * getScaleFactor())  + 0.5);
        int holeminsize = (int)(holeMinSize/(getScaleFactor() * getScaleFactor())  + 0.5);
        Morpho morpho = new Morpho(imp2, componentminsize, holeminsize);
        // cleanUpX must run before measuring, because Measures and OutputFiles read the same imp2.
        morpho.cleanUpX();
        Measures measures;
        // Merged mode also passes the image name along with the shared file name; analyse sets
        // resultsfilename beforehand.
        if(merged) {
          measures = new Measures(resultsfilename, shortname);
        }
        else {
          measures = new Measures(resultsfilename);
        }
        measures.setScalefactor (getScaleFactor ());
        measures.setDefaultMeasures (getDefaultMeasures ());
        // make fills measures before OutputFiles receives it, and save writes the results only
        // after the output image is built.
        measures.make(imp2);
        OutputFiles ofim = new OutputFiles(imp2, measures);
        ImagePlus imp3 = ofim.test();
        measures.save();    // save results
        // Two images are saved for each input: shortname, and shortname with "+" appended, which
        // merges the grayscale copy with the output image.
        String impath = pathimg + shortname;
        saver.save(imp3, impath , format);
        if(display) {
          imp3.show ();
        }        
        Merger merger = new Merger(bim, imp3);
        ImagePlus imp4 = merger.test();
        impath = pathimg + shortname + "+";
        saver.save(imp4, impath, format);
        if(display) {
          imp4.show ();
        }
        // Clears the status line once both images are saved.
        Saver.saveInLog("   done...");
        StatusBar.showStatus("");
  }
}
