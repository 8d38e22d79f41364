/*
 * Checks Celer's cell finding on drawn images: which cells are kept, their areas and centroids in
 * the results file, and the per-image outputs of a folder run.
 */
package celer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import utilities.Scans;

public class CelerTest extends Scans {

  /**
   * Light cells with dark walls: a grid of 4 x 4 cells of 20 x 20 pixels, a cell of 24 x 24, one
   * of 8 x 8 and one cut by the right border.
   */
  static File write(File file) {
    // Of the nineteen cells, the 8 x 8 one (64 pixels) is under the 100-pixel cell size, and the
    // one at x 140, 20 wide, touches the right border of the 160-pixel image, so seventeen are
    // measured.
    List<int[]> cells = new ArrayList<int[]>();
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        cells.add(new int[] {10 + 30 * i, 10 + 30 * j, 20, 20, 200});
      }
    }
    cells.add(new int[] {130, 100, 24, 24, 200});
    cells.add(new int[] {140, 70, 8, 8, 200});
    cells.add(new int[] {140, 10, 20, 20, 200});
    return write(file, 160, 160, 40, cells.toArray(new int[0][]));
  }

  static int count(List<String> lines, String area) {
    int n = 0;
    for (String line : lines) {
      // Column 1 holds the area, since no image name opens the lines when each image has its own
      // results file.
      if (line.split("\t")[1].equals(area)) n++;
    }
    return n;
  }

  @Test
  public void oneImage() throws Exception {
    File file = write(tmp.newFile("cells.tif"));
    assertEquals(1, new Celer(images.getPath(), results.getPath()).make("go", open(file), 1));
    List<String> lines = lines(new File(results, "cells.txt"));
    assertEquals("cell\tArea\tX\tY", lines.get(0));
    // The header plus seventeen cells: 16 grid cells of 400 pixels and the 24 x 24 cell of 576.
    assertEquals(18, lines.size());
    assertEquals(16, count(lines, "400"));
    assertEquals(1, count(lines, "576"));
    assertTrue(lines.get(1).startsWith("1\t400\t20\t20"));
    assertTrue(new File(images, "cells.tiff").exists());
  }

  @Test
  public void folder() throws Exception {
    File dir = tmp.newFolder("slides");
    write(new File(dir, "a.tif"));
    cut(new File(dir, "a2.tif")); // skipped, and b is analysed
    write(new File(dir, "b.tif"));
    new Celer(images.getPath(), results.getPath()).make("go", open(new File(dir, "a.tif")), 2);
    for (String image : new String[] {"a", "b"}) {
      // Without merging, each image gets its own results file and output image in a subfolder
      // named after the input folder.
      assertEquals(18, lines(new File(results, "slides/" + image + ".txt")).size());
      assertTrue(new File(images, "slides/" + image + ".tiff").exists());
    }
  }

  @Test
  public void cellSmallerThanTheCellSizeIsNotCounted() throws Exception {
    // 100 pixels is the cell size; a cell of 99 pixels becomes wall
    File file = write(tmp.newFile("cells.tif"), 60, 40, 40, new int[][] {{10, 10, 10, 10, 200}, {35, 10, 9, 11, 200}});
    new Celer(images.getPath(), results.getPath()).make("go", open(file), 1);
    List<String> lines = lines(new File(results, "cells.txt"));
    assertEquals(2, lines.size());
    assertTrue(lines.get(1).startsWith("1\t100\t"));
  }
}
