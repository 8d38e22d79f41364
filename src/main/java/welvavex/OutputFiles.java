package welvavex;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.util.List;

/**
 * The output images built from the measures of a mask.
 */
public class OutputFiles {
  private ImagePlus mask;
  private Measures measures;

  public OutputFiles(ImagePlus mask, Measures measures) {
    this.mask = mask;
    this.measures = measures;
  }

  /**
   * The measured leaves outlined in black on white, each with its number in the results file
   * written at the middle of its bounding box.
   */
  public ImagePlus test() {
    ImageProcessor ip = new ByteProcessor(mask.getWidth(), mask.getHeight());
    ip.setColor(255);
    ip.fill();
    ip.setColor(0);
    List<Roi> leaves = measures.getLeaves();
    for (int n = 0; n < leaves.size(); n++) {
      Roi roi = leaves.get(n);
      ip.draw(roi);
      Rectangle r = roi.getBounds();
      String number = "" + (n + 1);
      ip.drawString(number, r.x + (r.width - ip.getStringWidth(number)) / 2, r.y + r.height / 2 + ip.getFontMetrics().getAscent() / 2);
    }
    return new ImagePlus(mask.getTitle(), ip);
  }

  /** A copy of the mask in which the components recognised as aids are set to the ground. */
  public ImagePlus eraseAids() {
    ImagePlus imp = mask.duplicate();
    ImageProcessor ip = imp.getProcessor();
    ip.setColor(255);
    List<Roi> aids = measures.getAids();
    for (int n = 0; n < aids.size(); n++) {
      ip.fill(aids.get(n));
    }
    return imp;
  }
}
