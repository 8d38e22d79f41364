package utilities;

import java.io.File;
import java.util.Arrays;

public class Folder {

	/** The entries of the folder, sorted by name. */
	public static File[] getFilesList(File dir){
		
		File[] list = dir.listFiles();
		Arrays.sort(list);
		return list;
	}
}
