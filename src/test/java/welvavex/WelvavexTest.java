/*
 * Runs the leaf analysis on drawn scans and checks the results files, the saved images and the
 * log. Each scan is a white 200 x 200 image with the leaves, holes and speck of LEAVES, and the
 * analysis runs on a thread whose dialogs read the option string. The sizes given in mm2 become
 * pixel thresholds through the dpi, so the expected areas follow from pixel counts times the
 * square of the millimetres per pixel. The tests also cover folders, measure settings, a cancelled
 * dialog and negative sizes.
 */
package welvavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.measure.Measurements;
import ij.plugin.filter.Analyzer;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

import utilities.Scans;

public class WelvavexTest extends Scans {

  static final double MM = 0.08466666; // mm per pixel at 300 dpi

  // two leaves on white: one with a hole of 225 pixels, one with a hole of 25; a speck of 64 pixels
  static final int[][] LEAVES = {{20, 20, 50, 50, 0}, {35, 35, 15, 15, 255}, {100, 30, 40, 60, 0}, {115, 50, 5, 5, 255}, {150, 150, 8, 8, 0}};

  // leaf 1 mm2 (140 pixels at 300 dpi), hole 0.5 mm2 (70 pixels)
  String options(String dpi, String saving) {
    // Keys fill the dialogs in turn: the dpi, the component and hole sizes in mm2, the measures,
    // the image and results folders, the saving mode and the format.
    return "input=" + dpi + " morpho=1 hole=0.5 internal=[default measures] output=[" + images + "] output_0=[" + results
        + "] output_1=[" + saving + "] output_2=tiff";
  }

  /**
   * Returns what make returns; the tests below expect 1 after one image and 0 after a cancel.
   */
  static int run(String options, final Welvavex w, final ImagePlus imp, final int opening) throws Exception {
    return withOptions(options, new Callable<Integer>() {
      public Integer call() {
        return w.make("go", imp, opening);
      }
    });
  }

  /**
   * The area is the second tab-separated column, after the leaf number.
   */
  static double area(String line) {
    return Double.parseDouble(line.split("\t")[1]);
  }

  @Test
  public void oneImage() throws Exception {
    ImagePlus imp = open(write(tmp.newFile("scan.tif"), 200, 200, 255, LEAVES));
    assertEquals(1, run(options("300", "only one results file"), new Welvavex(), imp, 1));
    List<String> lines = lines(new File(results, "scan.txt"));
    assertEquals("leaf\tArea\tPerim.\tX\tY\tFeret", lines.get(0));
    // the speck is gone, the large hole is not counted, the small one is filled
    assertEquals(3, lines.size());
    // Leaf 1 is 50 x 50 = 2500 pixels minus its hole of 15 x 15 = 225, which is over the 70 pixel
    // hole size and stays, giving 2275.
    assertEquals(2275 * MM * MM, area(lines.get(1)), 0.001);
    // Leaf 2 is 40 x 60 = 2400 with its 25 pixel hole filled back in, under 70 pixels.
    assertEquals(2400 * MM * MM, area(lines.get(2)), 0.001);
    assertTrue(new File(images, "scan.tiff").exists());
    assertTrue(new File(images, "scan+.tiff").exists());
    // Reads toaster_log in the working folder and checks that it records where the merged image
    // was saved.
    String log = new String(java.nio.file.Files.readAllBytes(new File(System.getProperty("user.dir"), "toaster_log").toPath()));
    assertTrue(log.contains("save file " + images + File.separator + "scan+.tiff"));
  }

  @Test
  public void sizesInMm2FollowTheResolution() throws Exception {
    // at 150 dpi a pixel is 4 times larger: the speck and the small hole are over the sizes
    ImagePlus imp = open(write(tmp.newFile("scan.tif"), 200, 200, 255, LEAVES));
    run(options("150", "only one results file"), new Welvavex(), imp, 1);
    List<String> lines = lines(new File(results, "scan.txt"));
    // The header and three rows: thresholds fall to 35 and 17.5 pixels, so the 64 pixel speck is
    // now counted as a third component.
    assertEquals(4, lines.size());
    // Leaf 2 keeps its 25 pixel hole: 2400 - 25 = 2375 pixels, each four times the area at 300
    // dpi.
    assertEquals(2375 * 4 * MM * MM, area(lines.get(2)), 0.001);
    assertEquals(64 * 4 * MM * MM, area(lines.get(3)), 0.001);
  }

  File folder(String name) throws Exception {
    File dir = tmp.newFolder(name);
    for (String image : new String[] {"a.tif", "b.tif", "c.tif"}) {
      write(new File(dir, image), 200, 200, 255, LEAVES);
    }
    cut(new File(dir, "b2.tif")); // skipped, and the images after it are analysed
    return dir;
  }

  @Test
  public void folderInOneResultsFile() throws Exception {
    ImagePlus imp = open(new File(folder("leaves"), "a.tif"));
    run(options("300", "only one results file"), new Welvavex(), imp, 2);
    List<String> lines = lines(new File(results, "leaves.txt"));
    assertEquals("image\tleaf\tArea\tPerim.\tX\tY\tFeret", lines.get(0));
    // Header plus two leaves for each of a, b and c; the unreadable b2.tif adds no row.
    assertEquals(7, lines.size());
    // With a whole folder, each row starts with the image name and then the leaf number.
    assertTrue(lines.get(1).startsWith("a\t1\t"));
    assertTrue(lines.get(6).startsWith("c\t2\t"));
    assertTrue(new File(images, "leaves/b+.tiff").exists());
  }

  @Test
  public void folderInOneResultsFilePerImage() throws Exception {
    ImagePlus imp = open(new File(folder("leaves"), "a.tif"));
    run(options("300", "one results file per image"), new Welvavex(), imp, 2);
    for (String image : new String[] {"a", "b", "c"}) {
      List<String> lines = lines(new File(results, "leaves/" + image + ".txt"));
      assertEquals(3, lines.size());
      assertTrue(lines.get(1).startsWith("1\t"));
      assertTrue(new File(images, "leaves/" + image + ".tiff").exists());
    }
    // With one file per image, no combined file named after the folder is written.
    assertFalse(new File(results, "leaves.txt").exists());
  }

  @Test
  public void imageJMeasuresSetting() throws Exception {
    // The ImageJ measurement setting is global, so it is saved here and restored in finally.
    int measurements = Analyzer.getMeasurements();
    Analyzer.setMeasurements(Measurements.AREA + Measurements.MEAN + Measurements.AREA_FRACTION);
    try {
      ImagePlus imp = open(write(tmp.newFile("scan.tif"), 200, 200, 255, LEAVES));
      run(options("300", "only one results file").replace("default measures", "use IJ measures setting"), new Welvavex(), imp, 1);
      List<String> lines = lines(new File(results, "scan.txt"));
      // The header follows the ImageJ setting: area, mean and area fraction, in that order.
      assertEquals("leaf\tArea\tMean\t%Area", lines.get(0));
      assertEquals(2275 * MM * MM, area(lines.get(1)), 0.001);
    } finally {
      Analyzer.setMeasurements(measurements);
    }
  }

  @Test
  public void cancelRunsNothingAndNegativeSizesBecomeSmall() throws Exception {
    final ImagePlus imp = open(write(tmp.newFile("scan.tif"), 200, 200, 255, LEAVES));
    // Built directly with its settings rather than only from the option string.
    final Welvavex w = new Welvavex("300", 100., 1., images.getPath(), results.getPath(), true, "tiff");
    // Polls every 50 ms for a showing GenericDialog, closes it as a window close would, then ends.
    Thread closer = new Thread() {
      public void run() {
        while (true) {
          for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof ij.gui.GenericDialog) {
              window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
              return;
            }
          }
          ij.IJ.wait(50);
        }
      }
    };
    closer.start();
    // Called on this thread so it blocks in the dialog until the closer shuts it; then it returns
    // 0 and no results file is written.
    assertEquals(0, w.make("go", imp, 1));
    assertEquals(0, results.list().length);

    run("input=300 morpho=-5 hole=-3", w, imp, 1);
    String log = new String(java.nio.file.Files.readAllBytes(new File(System.getProperty("user.dir"), "toaster_log").toPath()));
    // After morpho=-5 and hole=-3, the log shows component and hole sizes of 2.0 and 1.0 rather
    // than the negative inputs.
    assertTrue(log.contains("component | size (mm2) : 2.0 "));
    assertTrue(log.contains("hole | size (mm2) : 1.0 "));
  }
}
