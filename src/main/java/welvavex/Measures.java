package welvavex;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.ParticleAnalyzer;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.util.ArrayList;
import java.util.List;

/**
 * Measures the leaves of a cleaned mask (components of value 0 on a 255 ground, as Morpho leaves
 * them) in millimetres, and appends one line per leaf to the results file. Leaves are numbered
 * 1, 2, ... in the order ImageJ finds them; the components whose centroid lies inside an aid
 * are left out.
 */
public class Measures {
  // default measures: area (mm2), perimeter (mm), centroid (mm) and Feret's diameter (mm)
  private static final int DEFAULT_MEASURES = Measurements.AREA + Measurements.PERIMETER + Measurements.CENTROID + Measurements.FERET;
  private static final String[] DEFAULT_COLUMNS = {"Area", "Perim.", "X", "Y", "Feret"};

  private String resultsfile;
  private String imagename;
  private Aids aids;
  private double scalefactor = 1.0;
  private boolean default_measures = true;
  private ResultsTable rt;
  // the rows of rt that are leaves, with their outlines, and the outlines of the aids
  private List<Integer> rows = new ArrayList<Integer>();
  private List<Roi> leaves = new ArrayList<Roi>();
  private List<Roi> aidsoutlines = new ArrayList<Roi>();

  public Measures() {
  }

  public Measures(String resultsfile) {
    this(resultsfile, null, null);
  }

  /** The image name opens each line, for a results file shared by several images. */
  public Measures(String resultsfile, String imagename) {
    this(resultsfile, imagename, null);
  }

  public Measures(String resultsfile, Aids aids) {
    this(resultsfile, null, aids);
  }

  public Measures(String resultsfile, String imagename, Aids aids) {
    this.resultsfile = resultsfile;
    this.imagename = imagename;
    this.aids = aids;
  }

  public void setScalefactor(double scalefactor) {
    this.scalefactor = scalefactor;
  }

  public void setDefaultMeasures(boolean default_measures) {
    this.default_measures = default_measures;
  }

  List<Roi> getLeaves() {
    return leaves;
  }

  List<Roi> getAids() {
    return aidsoutlines;
  }

  /**
   * The measured columns: the default ones, or the ones ImageJ's Set Measurements names, as
   * ImageJ writes them when it measures an image with these settings.
   */
  private static String[] getColumns(boolean default_measures) {
    if (default_measures) return DEFAULT_COLUMNS;
    ResultsTable table = new ResultsTable();
    new Analyzer(new ImagePlus("mask", new ByteProcessor(1, 1)), Analyzer.getMeasurements(), table).measure();
    return table.getHeadings();
  }

  /** Creates or empties the results file and writes its header line. */
  public void initResultsFile(String filename, boolean merge, boolean default_measures) {
    String header = "leaf";
    if (merge) header = "image\t" + header;
    String[] columns = getColumns(default_measures);
    for (int i = 0; i < columns.length; i++) {
      header = header + "\t" + columns[i];
    }
    IJ.saveString(header + "\n", filename);
  }

  /**
   * Hands the components of value 0 to ImageJ's ParticleAnalyzer, on the mask calibrated in mm,
   * and returns their outlines in the order of the rows of rt. Holes are not counted in the area.
   */
  static List<Roi> analyse(ImagePlus mask, double scalefactor, int measurements, ResultsTable rt) {
    final List<Roi> outlines = new ArrayList<Roi>();
    Calibration cal = mask.getCalibration();
    cal.pixelWidth = scalefactor;
    cal.pixelHeight = scalefactor;
    cal.setUnit("mm");
    mask.getProcessor().setThreshold(0, 0, ImageProcessor.NO_LUT_UPDATE);
    new ParticleAnalyzer(0, measurements, rt, 0, Double.POSITIVE_INFINITY) {
      protected void saveResults(ImageStatistics stats, Roi roi) {
        super.saveResults(stats, roi);
        // ImageJ traces the next component into the same arrays
        outlines.add((Roi) roi.clone());
      }
    }.analyze(mask);
    return outlines;
  }

  public void make(ImagePlus mask) {
    int measures = Analyzer.getMeasurements();
    if (default_measures) measures = DEFAULT_MEASURES;
    rt = new ResultsTable();
    // the centroid is always measured, to recognise the aids
    List<Roi> outlines = analyse(mask, scalefactor, measures | Measurements.CENTROID, rt);
    for (int n = 0; n < outlines.size(); n++) {
      if (aids != null && aids.contains(rt.getValue("X", n), rt.getValue("Y", n))) {
        aidsoutlines.add(outlines.get(n));
      }
      else {
        rows.add(n);
        leaves.add(outlines.get(n));
      }
    }
  }

  /** Appends one line per leaf to the results file. */
  public void save() {
    String[] columns = getColumns(default_measures);
    for (int n = 0; n < rows.size(); n++) {
      String line = "" + (n + 1);
      if (imagename != null) line = imagename + "\t" + line;
      for (int i = 0; i < columns.length; i++) {
        line = line + "\t" + rt.getStringValue(columns[i], rows.get(n));
      }
      IJ.append(line, resultsfile);
    }
  }
}
