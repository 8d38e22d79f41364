package utilities;

import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import org.junit.Test;

public class MorphoTest {

	/** A component of 20 x 20 with a hole of 4 and a hole of 16 pixels, and a component of 9 pixels. */
	static ImagePlus mask(int object, int ground){
		ImageProcessor ip = new ByteProcessor(40, 40);
		ip.setValue(ground);
		ip.fill();
		ip.setValue(object);
		ip.setRoi(5, 5, 20, 20);
		ip.fill();
		ip.setRoi(30, 30, 3, 3);
		ip.fill();
		ip.setValue(ground);
		ip.setRoi(8, 8, 2, 2);
		ip.fill();
		ip.setRoi(15, 15, 4, 4);
		ip.fill();
		ip.resetRoi();
		return new ImagePlus("mask", ip);
	}

	@Test
	public void smallHolesAreFilledAndSmallComponentsRemoved(){
		ImagePlus imp = mask(0, 255);
		new Morpho(imp, 10, 10).cleanUpX();
		ImageProcessor ip = imp.getProcessor();
		assertEquals(0, ip.get(8, 8));
		assertEquals(255, ip.get(16, 16));
		assertEquals(255, ip.get(31, 31));
		assertEquals(0, ip.get(5, 5));

		// light objects on a dark ground, cleaned in a copy
		imp = mask(255, 0);
		ip = new Morpho(imp, 10, 10).cleanUp(true, true);
		assertEquals(255, ip.get(8, 8));
		assertEquals(0, ip.get(16, 16));
		assertEquals(0, ip.get(31, 31));
		assertEquals(255, imp.getProcessor().get(31, 31));
	}
}
