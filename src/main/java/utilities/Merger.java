package utilities;

import ij.ImagePlus;
import ij.process.ImageProcessor;

/**
 * Merges a result image with the grey image it comes from: every pixel of the result that is
 * not white is drawn in red over the grey image.
 */
public class Merger {

	private ImagePlus grey;
	private ImagePlus result;
	
	private int colour = 0xff0000;
	
	public Merger(ImagePlus grey, ImagePlus result){
		
		this.grey = grey;
		this.result = result;
	}
	
	public ImagePlus test(){
		
		ImageProcessor ip = grey.getProcessor().convertToRGB();
		ImageProcessor rip = result.getProcessor().convertToRGB();
		for (int y = 0; y < ip.getHeight(); y++){
			for (int x = 0; x < ip.getWidth(); x++){
				if ((rip.get(x, y) & 0xffffff) != 0xffffff){
					ip.set(x, y, colour);
				}
			}
		}
		return new ImagePlus(result.getTitle() + "+", ip);
	}
}
