/*
 * Writes ImageJ images to disk under a chosen format and extension, creates subfolders, and
 * records each action in a text log in the working directory. The log is truncated by resetLog and
 * appended to by saveInLog, which every save and every folder creation call.
 */
package utilities;

import ij.IJ;
import ij.ImagePlus;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Saver {
	
	/**
	 * Creates only one level, and only when the parent exists as a directory. An existing
	 * subfolder is left as is and is not logged.
	 */
	public void addFolder(String dirpath, String folder){
		
		File dir = new File(dirpath);
		if (dir.exists() && dir.isDirectory()){
			
			String separator = String.valueOf(File.separatorChar);
			String subdirpath = dirpath + separator + folder;
			
			File subdir = new File(subdirpath);
			if (!subdir.exists()){
				subdir.mkdir();
				String mess = "create folder " + subdir;
				saveInLog(mess);
			}
		}
	}

	/**
	 * Format names are matched exactly and in lower case. An unknown format or a null one saves
	 * nothing and logs nothing.
	 */
	public void save(ImagePlus imp, String path, String format){

		if ("bmp".equals(format)){
			saveAsBmp(imp, path);
		} else if ("gif".equals(format)){
			saveAsGif(imp, path);
		} else if ("jpeg".equals(format)){
			saveAsJpg(imp, path);
		} else if ("png".equals(format)){
			saveAsPng(imp, path);			
		} else if ("tiff".equals(format)){
			saveAsTiff(imp, path);
		}
	}
	
	public void saveAsBmp(ImagePlus imp, String path){
		
		String fname = path+".bmp";
		String mess = "save file " + fname;
		saveInLog(mess);
		IJ.save(imp, fname);
	}
	
	public void saveAsGif(ImagePlus imp, String path){
	
		String fname = path+".gif";
		String mess = "save file " + fname;
		saveInLog(mess);
		IJ.save(imp, fname);
	}

	/**
	 * The extension is .jpg although the selecting format name is jpeg.
	 */
	public void saveAsJpg(ImagePlus imp, String path){
		
		String fname = path+".jpg";
		String mess = "save file " + fname;
		saveInLog(mess);
		IJ.save(imp, fname);
	}
	
	public void saveAsPng(ImagePlus imp, String path){
		
		String fname = path+".png";
		String mess = "save file " + fname;
		saveInLog(mess);
		IJ.save(imp, fname);
	}
	
	public void saveAsTiff(ImagePlus imp, String path){
		
		String fname = path+".tiff";
		String mess = "save file " + fname;
		saveInLog(mess);
		IJ.save(imp, fname);
	}
	
	/**
	 * Opening without append empties the file, leaving only the header and a blank line.
	 */
	public static void resetLog() {
		
		try {
			String separator = String.valueOf(File.separatorChar);
			String defaultDirectory = System.getProperty("user.dir");
			String filename = defaultDirectory + separator + "toaster_log";
			BufferedWriter out = new BufferedWriter( new FileWriter(filename) );
			out.write("# log file");
			out.newLine();
			out.newLine();
			out.close();
		} catch (IOException e) {
			System.err.println("Saver/saveLog : not done");
		}
	}

	/**
	 * Each message opens, appends one line and closes the file, so earlier lines survive a later
	 * failure. An IOException is only reported on standard error.
	 */
	public static void saveInLog(String _mess) {
		try {
			String separator = String.valueOf(File.separatorChar);
			String defaultDirectory = System.getProperty("user.dir");
			String filename = defaultDirectory + separator + "toaster_log";
			BufferedWriter out = new BufferedWriter( new FileWriter(filename, true) );
			out.write(_mess);
			out.newLine();
			out.close();
		} catch (IOException e) {
			System.err.println("Saver/saveLog : not done");
		}
	}
	
}
