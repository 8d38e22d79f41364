package utilities;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes small objects and fills small holes in a binary image with foreground 0 and background
 * 255. The value 128 marks visited pixels during a fill, so it must differ from both.
 */
public class Morpho {

	private ImagePlus imp;
	
	private int componentMinSize;
	private int holeMinSize;
	
	private int width;
	private int height;
	
	private int depth;
	
	private int pixels[] = null;
	private int mpixels[] = null;
	
	private java.util.List<Integer> adrList = new ArrayList<Integer>(); // list of pixel address of a component
	
	private int background = 255;
	private int thresholding = 0;
	
	
	
	/*
	 * Constructors
	 */
	
	public Morpho (){
		
		imp = null;
		componentMinSize = 100;
		holeMinSize = 10;
		
	}
	
	/**
	 * Only this constructor sets width and height, so cleanUp needs it; the other one leaves imp
	 * null.
	 */
	public Morpho (ImagePlus imp, int componentMinSize, int holeMinSize){
		
		this.imp = imp;
		
		this.componentMinSize = componentMinSize;
		this.holeMinSize = holeMinSize;
		
		height = imp.getHeight();
		width = imp.getWidth();
		
	}
	
	
	/*
	 * Main programs
	 */
	
	public ImageProcessor cleanUp(){
		
		ImageProcessor ip = imp.getProcessor();
		
		// Holes are filled first, so a component's size counts its filled holes.
		suppressHoles(ip);
		suppressComponents(ip);

		return ip;
	}

	public ImageProcessor cleanUp(boolean duplicate, boolean reverse){
		
		ImageProcessor ip = null;
		if (duplicate){
			ip = imp.getProcessor().duplicate();
		} else {
			ip = imp.getProcessor();
		}
		
		if (reverse){
			// Inverting swaps foreground and background so light objects on a dark background are
			// cleaned the same way. The second invert restores the original polarity.
			ip.invert();
		}
		
		suppressHoles(ip);
		suppressComponents(ip);
		
		if (reverse){
			ip.invert();
		}
		
		return ip;
		
	}
	
	public void cleanUpX(){
		
		ImageProcessor ip = imp.getProcessor();
		
		suppressHoles(ip);
		suppressComponents(ip);
		
	}


	/*
	 * Utilities
	 */
	
	private void eraseConnectedComponent(ImageProcessor ip){
		
		// remove small components
		for (int n = 0; n < adrList.size(); n++){
			int radr = adrList.get(n).intValue();
			int y = radr/width;
			int x = radr % width;
			ip.set(x, y, background);
		}
		adrList.clear();
	}
	
	private void eraseHole(ImageProcessor ip){
		
		// remove small holes
		for (int n = 0; n < adrList.size(); n++){
			int radr = adrList.get(n).intValue();
			int y = radr/width;
			int x = radr%width;
			ip.set(x, y, thresholding);
		}
		adrList.clear();
	}
	
	/**
	 * Breadth-first, 4-connected flood fill starting at adr. Each pixel is set to 128 when queued,
	 * so it is never added twice. adrList ends up holding the whole component. Addresses are
	 * y*width+x: with width 100, address 250 is x 50, y 2.
	 */
	private void makeConnectedComponent(ImageProcessor ip, int adr){

		adrList.clear();
		adrList.add(new Integer(adr));
		int y = adr/width;
		int x = adr%width;
		ip.set(x, y, 128);
		int v;
		for (int n = 0; n < adrList.size(); n++){
			int radr = adrList.get(n).intValue();
			y = radr / width;
			x = radr % width;
			//
			if (x > 0){
				v = ip.get(x-1, y);
				if (v == thresholding){
					adrList.add(new Integer(y*width+x-1));
					ip.set(x-1, y, 128);
				}
			}
			// X+1
			if (x < width-1){
				v = ip.get(x+1, y);
				if (v == thresholding){
					adrList.add(new Integer(y*width+x+1));
					ip.set(x+1, y, 128);
				}
			}
			// Y-1
			if (y > 0){
				v = ip.get(x, y-1);
				if (v == thresholding){
					adrList.add(new Integer((y-1)*width+x));
					ip.set(x, y-1, 128);
				}
			}
			// Y+1
			if (y < (height-1)){
				v = ip.get(x, y+1);
				if (v == thresholding){
					adrList.add(new Integer((y+1)*width+x));
					ip.set(x, y+1, 128);
				}
			}
		}
	}
	
	private void makeHole(ImageProcessor ip, int adr){

		adrList.clear();
		adrList.add(new Integer(adr));
		int y = adr/width;
		int x = adr%width;
		ip.set(x, y, 128);
		int v;
		for (int n = 0; n < adrList.size(); n++){
			int radr = adrList.get(n).intValue();
			y = radr / width;
			x = radr % width;
			//
			if (x > 0){
				v = ip.get(x-1, y);
				if (v == background){
					adrList.add(new Integer(y*width+x-1));
					ip.set(x-1, y, 128);
				}
			}
			// X+1
			if (x < width-1){
				v = ip.get(x+1, y);
				if (v == background){
					adrList.add(new Integer(y*width+x+1));
					ip.set(x+1, y, 128);
				}
			}
			// Y-1
			if (y > 0){
				v = ip.get(x, y-1);
				if (v == background){
					adrList.add(new Integer((y-1)*width+x));
					ip.set(x, y-1, 128);
				}
			}
			// Y+1
			if (y < (height-1)){
				v = ip.get(x, y+1);
				if (v == background){
					adrList.add(new Integer((y+1)*width+x));
					ip.set(x, y+1, 128);
				}
			}
		}
	}
	
	private ImageProcessor suppressComponents(ImageProcessor ip){
	
		for (int y = 0; y < height; y++){
			for (int x = 0; x < width; x++){
				int v = ip.get(x, y);
				if (v == thresholding){
					makeConnectedComponent(ip, y*width+x);
					// The test is strictly less than, so a component of exactly componentMinSize
					// pixels is kept.
					if (adrList.size() < componentMinSize){
						eraseConnectedComponent(ip);
					}
				}
			}
		}
		// Components that were kept are still marked 128; this pass turns them back into
		// foreground.
		for (int y = 0; y < height; y++){
			for (int x = 0; x < width; x++){
				int v = ip.get(x, y);
				if (v == 128){
					ip.set(x, y, thresholding);
				}
			}
		}
		
		return ip;
	}
	
	private ImageProcessor suppressHoles(ImageProcessor ip){
		
		// mark background regions touching the border so they are not treated as holes
		for (int y = 0; y < height; y++){
			int v = ip.get(0, y);
			if (v == background){
				makeHole(ip, y*width);
			}
			v = ip.get(width-1, y);
			if (v == background){
				makeHole(ip, y*width+width-1);
			}
		}
		for (int x = 0; x < width; x++){
			int v = ip.get(x, 0);
			if (v == background){
				makeHole(ip, x);
			}
			v = ip.get(x, height-1);
			if (v == background){
				makeHole(ip, (height-1)*width+x);
			}
		}
		// Regions touching the border are already 128, so this scan only starts fills in enclosed
		// background.
		for (int y = 0; y < height; y++){
			for (int x = 0; x < width; x++){
				int v = ip.get(x, y);
				if (v == background){
					makeHole(ip, y*width+x);
					if (adrList.size() < holeMinSize){
						eraseHole(ip);
					}
				}
			}
		}
		for (int y = 0; y < height; y++){
			for (int x = 0; x < width; x++){
				int v = ip.get(x, y);
				if (v == 128){
					ip.set(x, y, background);
				}
			}
		}
		
		return ip;
	}
	
	
	private void setHeight(int h){
	height = h;
}

private void setWidth(int w){
	width = w;
}

}
