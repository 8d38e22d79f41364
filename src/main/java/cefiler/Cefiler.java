package cefiler;

import celer.Celer;

import ij.ImagePlus;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * automated CEll FILes analyzER: the cells that Celer finds are grouped into cell files, the rows
 * of cells that lie one after the other from the top of the image to its bottom.
 */
public class Cefiler extends Celer {

  /** With merge, a folder gets one results file, each line opening with its image's name. */
  public Cefiler(String imagespath, String resultspath, boolean merge, String format) {
    super(imagespath, resultspath);
    this.mergefiles = merge;
    this.format = format;
    this.drawing = ParticleAnalyzer.SHOW_MASKS;
    this.columns = "file\trank";
  }

  /**
   * Each cell is joined to the nearest cell below it whose centroid lies within the cell's own
   * horizontal extent, unless another cell is joined to that one already. A chain of two cells
   * or more is a file; files are numbered from left to right, their cells ranked from the top.
   */
  protected void saveResults(final ResultsTable rt, ImagePlus imp, String imagename) {
    int n = rt.size();
    int[] next = new int[n];
    boolean[] joined = new boolean[n];
    for (int i = 0; i < n; i++) {
      next[i] = -1;
      double left = rt.getValue("BX", i);
      double right = left + rt.getValue("Width", i);
      for (int j = 0; j < n; j++) {
        double x = rt.getValue("X", j);
        double y = rt.getValue("Y", j);
        if (y > rt.getValue("Y", i) && x >= left && x <= right && (next[i] < 0 || y < rt.getValue("Y", next[i]))) {
          next[i] = j;
        }
      }
      if (next[i] >= 0 && !joined[next[i]]) {
        joined[next[i]] = true;
      }
      else {
        next[i] = -1;
      }
    }
    List<Integer> files = new ArrayList<Integer>();
    for (int i = 0; i < n; i++) {
      if (!joined[i] && next[i] >= 0) {
        files.add(i);
      }
    }
    files.sort((a, b) -> Double.compare(rt.getValue("X", a), rt.getValue("X", b)));

    // The files are drawn in red over the masks of the cells, numbered above their first cell.
    ImageProcessor ip = imp.getProcessor().convertToRGB();
    ip.setColor(Color.red);
    for (int f = 0; f < files.size(); f++) {
      int first = files.get(f);
      ip.drawString("" + (f + 1), (int) rt.getValue("X", first), (int) rt.getValue("BY", first));
      int rank = 1;
      for (int i = first; i >= 0; i = next[i]) {
        saveLine(imagename, (f + 1) + "\t" + rank, rt, i);
        if (next[i] >= 0) {
          ip.drawLine((int) rt.getValue("X", i), (int) rt.getValue("Y", i), (int) rt.getValue("X", next[i]), (int) rt.getValue("Y", next[i]));
        }
        rank++;
      }
    }
    imp.setProcessor(ip);
  }
}
