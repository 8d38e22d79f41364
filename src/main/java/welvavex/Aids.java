package welvavex;

import ij.ImagePlus;
import ij.measure.Measurements;
import ij.measure.ResultsTable;

/**
 * The aids are what lies on the scanner in every scan and is no leaf (a label, a ruler, a colour
 * chart). Each component of the cleaned aids mask is one aid; its bounding box, in millimetres,
 * lets an image's component be recognised as that aid.
 */
public class Aids {
  private int aidsnumber = 0;
  private double scalefactor = 1.0;
  // the bounding boxes of the aids: columns BX, BY, Width and Height
  private ResultsTable boxes;

  public void setAidsNumber(int aidsnumber) {
    this.aidsnumber = aidsnumber;
  }

  public void setScalefactor(double scalefactor) {
    this.scalefactor = scalefactor;
  }

  public void make(ImagePlus mask) {
    boxes = new ResultsTable();
    Measures.analyse(mask, scalefactor, Measurements.RECT, boxes);
    aidsnumber = boxes.size();
  }

  /** Whether the point (x, y), in mm, lies inside the bounding box of an aid. */
  boolean contains(double x, double y) {
    for (int i = 0; i < aidsnumber; i++) {
      double bx = boxes.getValue("BX", i);
      double by = boxes.getValue("BY", i);
      if (x >= bx && x <= bx + boxes.getValue("Width", i) && y >= by && y <= by + boxes.getValue("Height", i)) {
        return true;
      }
    }
    return false;
  }
}
