/*
 * Checks the analysis that leaves out the label and ruler of a scan, found in an aids.tif image in
 * the scan folder. Every scan has the same aids plus two leaves, one of them 4 pixels beside the
 * label. Tests count rows in the results files and non-white pixels in the saved images, which
 * come out mirrored left to right. When the aids image is unreadable, the aided output is compared
 * line for line with a plain analysis of the same scan.
 */
package welvavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

import utilities.Scans;

public class WelvavexWithAidsTest extends Scans {

  // a label and a ruler, in every scan
  static final int[][] AIDS = {{10, 150, 60, 30, 0}, {150, 10, 40, 8, 0}};
  // the aids, a leaf 4 pixels beside the label and a leaf alone
  static final int[][] SCAN = {{10, 150, 60, 30, 0}, {150, 10, 40, 8, 0}, {74, 140, 40, 50, 0}, {120, 40, 50, 50, 0}};

  File folder;

  @Before
  public void setUp() throws Exception {
    folder = tmp.newFolder("scans");
    write(new File(folder, "a.tif"), 200, 200, 255, SCAN);
    write(new File(folder, "b.tif"), 200, 200, 255, SCAN);
    cut(new File(folder, "a2.tif"));
  }

  int run(final ImagePlus imp, final int opening) throws Exception {
    // Thresholds at 300 dpi are 140 pixels for components and 70 for holes.
    final WelvavexWithAids w = new WelvavexWithAids("300", 100., 1., images.getPath(), results.getPath(), true, "tiff");
    return withOptions("input=300 morpho=1 hole=0.5", new Callable<Integer>() {
      public Integer call() {
        return w.make("go", imp, opening);
      }
    });
  }

  /** The number of pixels that are not white in the rectangle {x, y, width, height} of the image. */
  static int drawn(File file, int[] r) {
    // Converted to RGB so each pixel packs its colour, and the mask drops the top byte before
    // comparing with white.
    ImageProcessor ip = open(file).getProcessor().convertToRGB();
    int n = 0;
    for (int y = r[1]; y < r[1] + r[3]; y++) {
      for (int x = r[0]; x < r[0] + r[2]; x++) {
        if ((ip.get(x, y) & 0xffffff) != 0xffffff) n++;
      }
    }
    return n;
  }

  @Test
  public void oneImageLeavesTheAidsOutAndKeepsTheLeafBeside() throws Exception {
    write(new File(folder, "aids.tif"), 200, 200, 255, AIDS);
    assertEquals(1, run(open(new File(folder, "a.tif")), 1));
    List<String> lines = lines(new File(results, "a.txt"));
    // Header and two leaves: the alone leaf of 50 x 50 = 2500 pixels first, then the leaf beside
    // of 40 x 50 = 2000.
    assertEquals(3, lines.size());
    double mm2 = 0.08466666 * 0.08466666;
    assertEquals(2500 * mm2, Double.parseDouble(lines.get(1).split("\t")[1]), 0.001);
    assertEquals(2000 * mm2, Double.parseDouble(lines.get(2).split("\t")[1]), 0.001);
    // the label, flipped, lies at x 130 to 190; the leaf beside it at 86 to 126
    assertEquals(0, drawn(new File(images, "a.tiff"), new int[] {130, 150, 60, 30}));
    assertTrue(drawn(new File(images, "a.tiff"), new int[] {86, 140, 40, 50}) > 0);
    ImageProcessor merged = open(new File(images, "a+.tiff")).getProcessor();
    // The merged image is mirrored too: the label stays black at x 160 and the leaf beside shows
    // pure red at x 86.
    assertEquals(0, merged.get(160, 165) & 0xffffff);
    assertEquals(0xff0000, merged.get(86, 165) & 0xffffff);
  }

  @Test
  public void folderLeavesTheAidsImageOut() throws Exception {
    write(new File(folder, "aids.tif"), 200, 200, 255, AIDS);
    run(open(new File(folder, "a.tif")), 2);
    List<String> lines = lines(new File(results, "scans.txt"));
    // Header and two leaves for each of a and b; the aids image and the unreadable a2.tif add no
    // rows.
    assertEquals(5, lines.size());
    assertTrue(lines.get(2).startsWith("a\t2\t"));
    assertTrue(lines.get(4).startsWith("b\t2\t"));
    // The ruler at x 150 to 190, mirrored to x 10 to 50, is left out of b's image.
    assertEquals(0, drawn(new File(images, "scans/b.tiff"), new int[] {10, 10, 40, 8}));
  }

  @Test
  public void withoutAidsImageAsTheLeaverButton() throws Exception {
    cut(new File(folder, "aids.tif")); // an aids image that ImageJ cannot open counts as none
    run(open(new File(folder, "a.tif")), 1);
    List<String> aided = lines(new File(results, "a.txt"));
    Welvavex w = new Welvavex("300", 100., 1., images.getPath(), results.getPath(), true, "tiff");
    WelvavexTest.run("input=300 morpho=1 hole=0.5", w, open(new File(folder, "a.tif")), 1);
    // Without aids the label (1800 pixels) and the ruler (320) are both over 140 pixels and
    // counted with the two leaves.
    assertEquals(5, aided.size());
    // The plain run writes to the same a.txt, so the aided lines are read before it.
    assertEquals(aided, lines(new File(results, "a.txt")));
  }
}
