package utilities;

import java.io.File;

public class Path {

	/** The text after the last dot, or "" when there is none. */
	public static String getExtension(String name){
		
		int index = name.lastIndexOf('.');
		if (index < 0){
			return "";
		}
		return name.substring(index+1);
	}
	
	/** The file name without its folder and extension: "/data/leaf1.tif" gives "leaf1". */
	public static String getRootName(String name){
		
		String fname = new File(name).getName();
		int index = fname.lastIndexOf('.');
		if (index < 0){
			return fname;
		}
		return fname.substring(0, index);
	}
	
	/** The last element of a folder path, with or without a trailing separator: "/data/leaves/" gives "leaves". */
	public static String getShortName(String folder){
		
		return new File(folder).getName();
	}
}
