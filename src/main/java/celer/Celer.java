package celer;

import gui.StatusBar;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileInfo;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;
import ij.process.ImageProcessor;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import utilities.Folder;
import utilities.Morpho;
import utilities.Path;
import utilities.Saver;

/**
 * automated CELls analyzER: the cells, light lumens enclosed by dark walls, are found in an
 * image or in every image of its folder and measured in pixels. Cells cut by the image's border
 * are left out.
 */
public class Celer {
  // the extensions that Welvavex accepts
  private static final List<String> EXTENSIONS = Arrays.asList("bmp", "jpg", "jpeg", "gif", "tif", "png", "BMP", "JPG", "JPEG", "GIF", "TIF", "PNG");
  // Morpho's default sizes (pixels)
  private static final int CELL_MIN_SIZE = 100;
  private static final int HOLE_MIN_SIZE = 10;

  protected String outputimagespath, outputresultspath;
  protected String format = "tiff";
  protected boolean mergefiles = false;
  // the image that ImageJ's ParticleAnalyzer draws of the cells
  protected int drawing = ParticleAnalyzer.SHOW_OUTLINES;
  // the columns that open each line of the results, before the measures
  protected String columns = "cell";
  private String resultsfilename;

  public Celer(String imagespath, String resultspath) {
    this.outputimagespath = imagespath;
    this.outputresultspath = resultspath;
  }

  /**
   * Returns 0 when imp is null or when opening is neither 1 (this image) nor 2 (every image in
   * its folder), and 1 after the analysis.
   */
  public int make(String arg, ImagePlus imp, int opening) {
    if (imp == null || (opening != 1 && opening != 2)) {
      return 0;
    }
    String separator = String.valueOf(File.separatorChar);
    Saver.resetLog();
    Saver.saveInLog(getClass().getSimpleName() + " - used settings ");
    Saver.saveInLog("   output images | path : " + outputimagespath);
    Saver.saveInLog("   output results | path : " + outputresultspath);
    Saver.saveInLog("   output | images format : " + format);
    Saver.saveInLog("_________________________________________________________________");

    if (opening == 1) {
      analyse(imp, imp.getTitle(), outputimagespath + separator, outputresultspath + separator, false);
    }
    else {
      // As in Welvavex, the outputs go into subfolders named after the input folder.
      Saver saver = new Saver();
      String folder = imp.getOriginalFileInfo().directory;
      String shortfolder = Path.getShortName(folder);
      saver.addFolder(outputimagespath, shortfolder);
      String pathimg = outputimagespath + separator + shortfolder + separator;
      String pathres = outputresultspath + separator;
      if (mergefiles) {
        resultsfilename = pathres + shortfolder + ".txt";
        initResultsFile(true);
      }
      else {
        saver.addFolder(outputresultspath, shortfolder);
        pathres = pathres + shortfolder + separator;
      }
      File[] list = Folder.getFilesList(new File(folder));
      for (int i = 0; i < list.length; i++) {
        if (list[i].isFile()) {
          analyse(null, list[i].getPath(), pathimg, pathres, mergefiles);
        }
        StatusBar.showProgress((double) (i + 1) / list.length);
      }
      StatusBar.showProgress(0);
    }
    return 1;
  }

  /**
   * Analyses the image, opened from fname when im is null, if Welvavex accepts its extension and
   * its file format; a bad file format is logged.
   */
  private void analyse(ImagePlus im, String fname, String pathimg, String pathres, boolean merged) {
    if (!EXTENSIONS.contains(Path.getExtension(fname))) {
      return;
    }
    if (im == null) {
      im = new ImagePlus(fname);
    }
    int fileformat = im.getOriginalFileInfo() == null ? FileInfo.UNKNOWN : im.getOriginalFileInfo().fileFormat;
    if (fileformat != FileInfo.TIFF && fileformat != FileInfo.BMP && fileformat != FileInfo.GIF_OR_JPG) {
      Saver.saveInLog("warning : treatment of file " + fname + " aborted - bad fileformat returned (" + fileformat + ")");
      return;
    }
    String shortname = Path.getRootName(im.getTitle());
    if (!merged) {
      resultsfilename = pathres + shortname + ".txt";
      initResultsFile(false);
    }
    Saver.saveInLog("image " + shortname);
    Saver.saveInLog("   bytes conversion...");
    StatusBar.showStatus("bytes conversion");
    ImageProcessor ip = im.getProcessor().convertToByte(true);
    ip.autoThreshold();
    // The reverse mode of Morpho cleans light objects on a dark ground.
    Saver.saveInLog("   cells cleaning...");
    StatusBar.showStatus("cells cleaning");
    Morpho morpho = new Morpho(new ImagePlus("morpho", ip), CELL_MIN_SIZE, HOLE_MIN_SIZE);
    ImagePlus cells = new ImagePlus(shortname, morpho.cleanUp(true, true));
    cells.getProcessor().setThreshold(255, 255, ImageProcessor.NO_LUT_UPDATE);
    ResultsTable rt = new ResultsTable();
    ParticleAnalyzer pa = new ParticleAnalyzer(drawing + ParticleAnalyzer.EXCLUDE_EDGE_PARTICLES,
        Measurements.AREA + Measurements.CENTROID + Measurements.RECT, rt, 0, Double.POSITIVE_INFINITY);
    pa.setHideOutputImage(true);
    pa.analyze(cells);
    ImagePlus imp2 = pa.getOutputImage();
    if (merged) {
      saveResults(rt, imp2, shortname);
    }
    else {
      saveResults(rt, imp2, null);
    }
    new Saver().save(imp2, pathimg + shortname, format);
    Saver.saveInLog("   done...");
    StatusBar.showStatus("");
  }

  private void initResultsFile(boolean merge) {
    String header = columns + "\tArea\tX\tY";
    if (merge) header = "image\t" + header;
    IJ.saveString(header + "\n", resultsfilename);
  }

  /** Writes one line per cell, numbered as ImageJ numbers them on the drawing. */
  protected void saveResults(ResultsTable rt, ImagePlus imp, String imagename) {
    for (int i = 0; i < rt.size(); i++) {
      saveLine(imagename, "" + (i + 1), rt, i);
    }
  }

  /** Appends the line of a cell; the image name opens it when the results file is shared. */
  protected void saveLine(String imagename, String first, ResultsTable rt, int row) {
    String line = first + "\t" + rt.getStringValue("Area", row) + "\t" + rt.getStringValue("X", row) + "\t" + rt.getStringValue("Y", row);
    if (imagename != null) line = imagename + "\t" + line;
    IJ.append(line, resultsfilename);
  }
}
