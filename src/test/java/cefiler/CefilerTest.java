/*
 * Draws small images of light cells with the Scans helpers, runs Cefiler on one image or on a
 * folder, and checks the results lines and output images against the chaining rule: a cell joins
 * the nearest cell below it whose centroid lies within its horizontal extent.
 */
package cefiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

import utilities.Scans;

public class CefilerTest extends Scans {

  // columns of light cells with dark walls: four cells, three cells and a lone cell
  static final int[][] COLUMNS = {{20, 20, 20, 20, 200}, {20, 50, 20, 20, 200}, {20, 80, 20, 20, 200}, {20, 110, 20, 20, 200},
      {80, 20, 20, 20, 200}, {80, 50, 20, 20, 200}, {80, 80, 20, 20, 200}, {140, 20, 20, 20, 200}};

  /** The file and rank columns of the lines. */
  static String[] files(List<String> lines, int first) {
    // Holds one entry per cell line, skipping the header, written as "file.rank".
    String[] files = new String[lines.size() - 1];
    for (int i = 1; i < lines.size(); i++) {
      String[] columns = lines.get(i).split("\t");
      files[i - 1] = columns[first] + "." + columns[first + 1];
    }
    return files;
  }

  @Test
  public void oneImage() throws Exception {
    File file = write(tmp.newFile("section.tif"), 180, 150, 40, COLUMNS);
    assertEquals(1, new Cefiler(images.getPath(), results.getPath(), false, "png").make("go", open(file), 1));
    List<String> lines = lines(new File(results, "section.txt"));
    assertEquals("file\trank\tArea\tX\tY", lines.get(0));
    // The lone cell at x 140 has no cell below it, so it forms no file, which leaves seven entries
    // for eight cells; file 1 comes first because its top centroid X, 30, is below 90.
    assertArrayEquals(new String[] {"1.1", "1.2", "1.3", "1.4", "2.1", "2.2", "2.3"}, files(lines, 0));
    assertEquals("1\t4\t400\t30\t120", lines.get(4));
    assertTrue(new File(images, "section.png").exists());
  }

  @Test
  public void folderInOneResultsFile() throws Exception {
    File dir = tmp.newFolder("sections");
    write(new File(dir, "a.tif"), 180, 150, 40, COLUMNS);
    write(new File(dir, "b.tif"), 180, 150, 40, COLUMNS);
    new Cefiler(images.getPath(), results.getPath(), true, "tiff").make("go", open(new File(dir, "a.tif")), 2);
    List<String> lines = lines(new File(results, "sections.txt"));
    assertEquals("image\tfile\trank\tArea\tX\tY", lines.get(0));
    // The header plus seven lines per image; a's last line comes just before b's first because the
    // folder list is sorted by name.
    assertEquals(15, lines.size());
    assertTrue(lines.get(7).startsWith("a\t2\t3\t"));
    assertTrue(lines.get(8).startsWith("b\t1\t1\t"));
    assertTrue(new File(images, "sections/b.tiff").exists());
  }

  @Test
  public void cellShiftedOutOfTheExtentStartsANewFile() throws Exception {
    File file = write(tmp.newFile("section.tif"), 100, 150, 40,
        new int[][] {{20, 20, 20, 20, 200}, {20, 50, 20, 20, 200}, {45, 80, 20, 20, 200}, {45, 110, 20, 20, 200}});
    new Cefiler(images.getPath(), results.getPath(), false, "tiff").make("go", open(file), 1);
    List<String> lines = lines(new File(results, "section.txt"));
    // The third cell's centroid X, 55, lies outside the second cell's extent of 20 to 40, so file
    // 1 stops at two cells.
    assertArrayEquals(new String[] {"1.1", "1.2", "2.1", "2.2"}, files(lines, 0));
    assertTrue(lines.get(3).startsWith("2\t1\t400\t55\t90"));
  }
}
