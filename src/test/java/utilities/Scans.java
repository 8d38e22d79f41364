package utilities;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Made images, the output folders of a test and the helpers that the tests share. */
public class Scans {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected File images, results;

	@Before
	public void makeOutputFolders() throws Exception {
		images = tmp.newFolder("images");
		results = tmp.newFolder("results");
	}

	/** Writes a TIFF of the given ground with rectangles {x, y, width, height, value}, drawn in order. */
	public static File write(File file, int width, int height, int ground, int[][] rects){
		ImageProcessor ip = new ByteProcessor(width, height);
		ip.setValue(ground);
		ip.fill();
		for (int i = 0; i < rects.length; i++){
			ip.setValue(rects[i][4]);
			ip.setRoi(rects[i][0], rects[i][1], rects[i][2], rects[i][3]);
			ip.fill();
		}
		IJ.saveAsTiff(new ImagePlus(file.getName(), ip), file.getPath());
		return file;
	}

	/** Writes a TIFF cut off after its header, which ImageJ cannot open. */
	public static File cut(File file) throws Exception {
		Files.write(file.toPath(), new byte[] {73, 73, 42, 0, 1, 2, 3});
		return file;
	}

	public static ImagePlus open(File file){
		return IJ.openImage(file.getPath());
	}

	public static List<String> lines(File file) throws Exception {
		return Files.readAllLines(file.toPath());
	}

	/** Runs the job on a thread whose GenericDialogs take their values from the macro options. */
	public static <T> T withOptions(final String options, Callable<T> job) throws Exception {
		final FutureTask<T> task = new FutureTask<T>(job);
		Thread thread = new Thread("Run$_test"){
			public void run(){
				Macro.setOptions(options);
				task.run();
			}
		};
		thread.start();
		return task.get();
	}
}
