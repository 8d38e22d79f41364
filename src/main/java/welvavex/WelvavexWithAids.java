/*
 * Runs a leaf-image analysis inside ImageJ. make shows a settings dialog, then analyse logs the
 * settings, loads and measures an optional aid image, and processes either the current image or
 * every image file in its folder. Each image is flipped horizontally, converted to 8-bit,
 * auto-thresholded, cleaned by utilities.Morpho with size limits converted from mm² to pixels, and
 * measured by Measures together with the aids; OutputFiles builds the result images, which Saver
 * writes. The paths, format, scale factor and size limits are static fields, so every instance
 * shares them and the static getters read them back. analyseAids must run before analyseImages
 * because every Measures receives the same Aids object.
 */
package welvavex;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.io.File;

import utilities.Saver;

public class WelvavexWithAids {
    private String arg;
    private ImagePlus imp;
    private int[][][] fimage = null;
    /**
     * Static, like the other output settings below, so a value set by any instance, even through
     * "this.", is seen by all instances and by the static getters.
     */
    private static String outputimagespath;
    private static String outputresultspath;
    private static String outputformat;
    private boolean outputsaved;
    private int stackSize;
    /**
     * Resolution label as given; it becomes a scale factor only through getScaleFactor(String).
     */
    private String dpi;
    /**
     * Holds one of the two results-saving labels from showDialog, which derives mergefiles from
     * it.
     */
    private String outputresultsfile;
    /**
     * Path of the results file in use; set in analyseImages before analyseImage, whose Measures
     * reads it.
     */
    private String resultsfilename;
    private String measuretyp;
    /**
     * True when all images of a folder go to one results file.
     */
    private boolean mergefiles;
    private boolean canceled;
    public static final int FILTEREDIMG = 0, ORIGINIMG = 1, BINARY = 2;
    /**
     * Millimetres per pixel; 0.0846 is close to the 300 dpi value 25.4/300, and
     * getScaleFactor(String) replaces it when showDialog runs.
     */
    private static double scale_factor = 0.0846;
    /**
     * Minimal leaf and hole areas in mm², turned into pixel counts by dividing by the scale factor
     * squared.
     */
    private static double componentMinSize = 250;
    private static double holeMinSize = 100;
    private boolean default_measures;

    /**
     * Single Aids object filled by analyseAids and passed to every Measures built in analyseImage.
     */
    private Aids aids = new Aids();

    /**
     * Defaults: outputs go to the working directory as bmp at 300 dpi with default measures;
     * because several of these fields are static, creating an instance resets them for all
     * instances.
     */
    public WelvavexWithAids() {
        outputimagespath = System.getProperty("user.dir");
        outputresultspath = System.getProperty("user.dir");
        this.outputsaved = false;
        this.outputformat = "bmp";
        this.dpi = "300";
        this.outputresultsfile = "only one results file";
        this.measuretyp = "default measures";
        this.componentMinSize = 250;
        this.holeMinSize = 100;
        this.default_measures = true;
    }


    /**
     * Sets the same settings without a dialog; merge chooses which results-saving label is stored,
     * so showDialog preselects it. scale_factor is recomputed only when showDialog calls
     * getScaleFactor(String).
     */
    public WelvavexWithAids (
            String dpi,
            double componentMinSize,
            double holeMinSize,
            String imagespath,
            String resultspath,
            boolean merge,
            String format) {
        this.dpi= dpi ;
        this.componentMinSize = componentMinSize ;
        this.holeMinSize = holeMinSize ;
        this.outputimagespath = imagespath ;
        this.outputresultspath = resultspath;
        this.mergefiles = merge;
        if (merge) this.outputresultsfile = "only one results file";
        else this.outputresultsfile = "one results file per image";
        this.outputformat = format;
        this.measuretyp = "default measures";
        this.default_measures = true;
    }

    private String getResolution() {
        return this.dpi;

    }

    public boolean getDefaultMeasures(){
        return this.default_measures;
    }

    public static String getOutputFormat() {
        return outputformat;
    }

    public static String getOutputImagesPath(){
        return outputimagespath;
    }

    public static String getOutputResultsPath(){
        return outputresultspath;
    }



    /**
     * Returns the shared scale factor as last set, without recomputing it from dpi.
     */
    private double getScaleFactor(){
        return this.scale_factor;
    }

    // millimetres per pixel for the given resolution
    private double getScaleFactor(String dpi){
        // Each value is 25.4 mm per inch divided by the dpi, e.g. 300 gives 25.4/300 ≈ 0.0847. Any
        // other string, including the dialog's last entry, yields 1, so the mm² limits are then
        // used as pixel counts. The shared field is updated as well as returned.
        if (dpi.equals("50"))
        this.scale_factor = 0.508;
        else if (dpi.equals("72"))
            this.scale_factor = 0.352777778;
        else if (dpi.equals("100"))
            this.scale_factor = 0.254;
        else if (dpi.equals("150"))
            this.scale_factor = 0.1693333;
        else if (dpi.equals("200"))
            this.scale_factor = 0.127;
        else if (dpi.equals("250"))
            this.scale_factor = 0.1016;
        else if (dpi.equals("300"))
            this.scale_factor = 0.08466666;
        else if (dpi.equals("350"))
            this.scale_factor = 0.07257142857;
        else if (dpi.equals("400"))
            this.scale_factor = 0.0635;
        else if (dpi.equals("450"))
            this.scale_factor = 0.056444444;
        else if (dpi.equals("500"))
            this.scale_factor = 0.0508;
        else if (dpi.equals("550"))
            this.scale_factor = 0.04618181818;
        else if (dpi.equals("600"))
            this.scale_factor = 0.0423333333;
        else if (dpi.equals("650"))
            this.scale_factor = 0.039076923;
        else if (dpi.equals("700"))
            this.scale_factor = 0.036285714;
        else if (dpi.equals("750"))
            this.scale_factor = 0.033866666667;
        else if (dpi.equals("800"))
            this.scale_factor = 0.03175;
        else if (dpi.equals("850"))
            this.scale_factor = 0.0298823529;
        else if (dpi.equals("900"))
            this.scale_factor = 0.028222222222222;
        else if (dpi.equals("950"))
            this.scale_factor = 0.0267368421;
        else if(dpi.equals("1000"))
            this.scale_factor = 0.0254;
        else if(dpi.equals("1200"))
            this.scale_factor = 0.02116666666;
        else if(dpi.equals("2400"))
            this.scale_factor = 0.01058333333;
        else this.scale_factor = 1;

        return this.scale_factor ;
    }

    /**
     * Values come back through getNext* calls in the order their fields were added, so adding or
     * moving a field needs the reads below reordered to match. On cancel it returns false and
     * leaves every setting unchanged.
     */
    public boolean showDialog(ImagePlus imp) {
        GenericDialog gd = new GenericDialog("LeaverWA 1.1.a - settings");

        // There are 24 choices; the first 23 match getScaleFactor(String), and the last falls
        // through to its scale of 1.
        String[] dpi = new String[24];
        dpi[0] ="50";dpi[1] = "72";dpi[2] = "100";dpi[3] = "150";dpi[4] = "200";dpi[5] = "250";
        dpi[6] = "300";dpi[7] = "350";dpi[8] = "400";dpi[9] = "450";dpi[10] = "500";
        dpi[11] = "550";dpi[12] = "600";dpi[13] = "650";dpi[14] = "700";dpi[15] = "750";
        dpi[16] = "800";dpi[17] = "850";dpi[18] = "900";dpi[19] = "950";dpi[20] = "1000";
        dpi[21] = "1200";dpi[22] = "2400";dpi[23] = "inconnu";
        // The resolution is always preselected as 300, whatever dpi holds.
        gd.addChoice("input - resolution (dpi) ", dpi,"300");
        gd.addNumericField("Morpho : leaf - minimal size (mm2) : ", this.componentMinSize,1);
        gd.addNumericField("         hole - minimal size (mm2) : ", this.holeMinSize,1);
        String[] meas = new String[2];
        meas[0] = "default measures";
        meas[1] = "use IJ measures setting" ;
        gd.addChoice("internal - measures ", meas,"default measures");
        gd.addStringField("output images  - path ", this.outputimagespath,20);
        gd.addStringField("output results - path ", this.outputresultspath,20);
        String[] merging = new String[2];
        merging[0] = "only one results file";
        merging[1] = "one results file per image" ;
        gd.addChoice("output results - saving ", merging,this.outputresultsfile);
        String[] names = new String[5];
        names[0] = "bmp";names[1] = "gif";names[2] = "jpeg";names[3] = "png";names[4] = "tiff";

        gd.addChoice("output - format ", names,this.outputformat);
        gd.showDialog();
        if (gd.wasCanceled()) {
            return false;
        }

        // The call also sets the shared field itself before this assignment.
        this.scale_factor  = this.getScaleFactor(gd.getNextChoice());
        this.componentMinSize = gd.getNextNumber();
        // Negative sizes are replaced by 2 and 1 mm²; zero is kept.
        if (this.componentMinSize < 0 ) this.componentMinSize = 2;
        this.holeMinSize = gd.getNextNumber();
        if (this.holeMinSize <  0 ) this.holeMinSize = 1;
        this.measuretyp = gd.getNextChoice();
        // Default measures are used only for this exact label.
        if (this.measuretyp.equals("default measures"))
            this.default_measures = true;
        else this.default_measures = false;
        this.outputimagespath = gd.getNextString();
        this.outputresultspath = gd.getNextString();
        this.outputresultsfile = gd.getNextChoice();
        if (this.outputresultsfile.equals("only one results file")) this.mergefiles = true;
        else this.mergefiles = false;
        this.outputformat = gd.getNextChoice();

        System.out.println("Leaver (WithAids) 1.1.a - scale factor : "+this.scale_factor);
        // Adding 0.5 before the int cast rounds the positive pixel count to the nearest value: at
        // 300 dpi, 250 mm² / (25.4/300)² ≈ 34875.07 prints as 34875, and 100 mm² gives 13950.
        System.out.println("         component | size (mm2) : "+this.componentMinSize+" ---> pts : "+(int)((this.componentMinSize/(this.scale_factor*this.scale_factor))+0.5));
        System.out.println("         hole | size (mm2) : "+this.holeMinSize+" ---> pts : "+(int)((this.holeMinSize/(this.scale_factor*this.scale_factor))+0.5));
        System.out.println("         measures : "+this.measuretyp);
        System.out.println("         output images | path : "+this.outputimagespath);
        System.out.println("         output results | path : "+this.outputresultspath);
        System.out.println("         output | results files : "+this.outputresultsfile);
        System.out.println("         output | images format : "+this.outputformat);
        return true;
    }


    /**
     * opening 1 analyses the given image only, and 2 analyses every image in its folder. It
     * returns 0 when the image is null, a dialog is cancelled or opening is anything else.
     */
    public int make(String arg, ImagePlus imp, int opening) {

        // Checked before the dialog, so a null image shows nothing.
        if (imp==null) {
            return 0;
        }
        this.arg = arg;
        this.imp = imp;
        this.stackSize = 0;

        int ret = 1;
        // The settings dialog comes first, even when opening is neither 1 nor 2; such a call still
        // updates the settings before it returns 0.
        boolean apply = showDialog(imp);
        if (apply){
            if ((opening == 1) || (opening == 2)) {
                // For a stack, ImageJ's setup dialog may ask whether to process all slices. Only
                // its DONE result (cancel) is acted on; the other returned flags are not used
                // further.
                ret = IJ.setupDialog(imp,PlugInFilter.DOES_8G+PlugInFilter.DOES_16+PlugInFilter.DOES_32+PlugInFilter.DOES_RGB+PlugInFilter.SUPPORTS_MASKING);
                if (ret == PlugInFilter.DONE) return 0;
                analyse(imp, opening);
                return 1;
            }
            else return 0;
        }
        else {
            System.out.println("Welvavex - aborted by the user ");
            return 0;
        }
    }

    /**
     * Resets the log and records the settings in effect. Aids are loaded before images because
     * each Measures built in analyseImage reads this.aids.
     */
    private void analyse(ImagePlus imp, int opening) {
        Saver.resetLog();
        Saver.saveInLog("Leaver (WithAids) 1.1.a - used settings ");
        Saver.saveInLog("   scale factor : "+this.scale_factor);
        Saver.saveInLog( "   component | size (mm2) : "+this.componentMinSize+" ---> pts : "+(int)((this.componentMinSize/(this.scale_factor*this.scale_factor))+0.5));
        Saver.saveInLog( "   hole | size (mm2) : "+this.holeMinSize+" ---> pts : "+(int)((this.holeMinSize/(this.scale_factor*this.scale_factor))+0.5));
        Saver.saveInLog("   measures : "+this.measuretyp);
        Saver.saveInLog("   output images | path : "+this.outputimagespath);
        Saver.saveInLog("   output results | path : "+this.outputresultspath);
        Saver.saveInLog("   output | results files : "+this.outputresultsfile);
        Saver.saveInLog("   output | images format : "+this.outputformat);
        Saver.saveInLog("_________________________________________________________________");
        this.analyseAids(imp);
        this.analyseImages(imp,opening);
    }

    /**
     * Only the first file in the source folder with root name "aids" or "aides" and an accepted
     * extension is loaded. Without one, or when ImageJ cannot open it, the aid count stays at the
     * 0 set here.
     */
    private void analyseAids(ImagePlus imp)  {
        ImagePlus impaids = null;
        this.aids.setAidsNumber(0);
        // Requires imp to have been opened from a file; the directory is joined to file names by
        // plain concatenation below, so it must end with a separator.
        String folder = imp.getOriginalFileInfo().directory;
        File[] list = utilities.Folder.getFilesList(new File(folder));
        for (int i = 0; i < list.length; i++) {
            if (list[i].isFile()) {
                String name = list[i].getName();
                String rname = utilities.Path.getRootName(name);
                if (rname.equals("aids") || rname.equals("aides")) {
                    String extension = utilities.Path.getExtension(name);
                    // Extensions are matched case-sensitively against this fixed list, so "Png" or
                    // "tiff" are not accepted.
                    if (extension.equals("bmp") ||
                            extension.equals("jpg") ||
                            extension.equals("jpeg") ||
                            extension.equals("gif") ||
                            extension.equals("tif") ||
                            extension.equals("png") ||
                            extension.equals("BMP") ||
                            extension.equals("JPG") ||
                            extension.equals("JPEG") ||
                            extension.equals("GIF") ||
                            extension.equals("TIF") ||
                            extension.equals("PNG")) {
                        String fname = folder + list[i].getName();
                        impaids = new ImagePlus(fname);
                        // Moving i past the end stops the loop at the first match.
                        i = list.length;
                    }

                }
            }
        }

        if (impaids != null && impaids.getProcessor() != null) {
                ImageProcessor ip = impaids.getProcessor();
                Saver.saveInLog("aids " + utilities.Path.getRootName(impaids.getTitle()));
                //flip the image
                Saver.saveInLog("   image reversing...");
                gui.StatusBar.showStatus("image reversing");
                // The aid image goes through the same flip, 8-bit conversion and threshold as each
                // image in analyseImage, so both share orientation and binarisation.
                ip.flipHorizontal();
                //binarisation
                Saver.saveInLog("   bytes conversion...");
                gui.StatusBar.showStatus("bytes conversion");
                // With true, convertToByte scales intensities into 0–255 before autoThreshold
                // picks a threshold on ip2.
                ImageProcessor ip2 = ip.convertToByte(true);
                ip2.autoThreshold();
                ImagePlus imp2 = new ImagePlus("morpho", ip2);
                // Pixel-count limits from the mm² settings, rounded to nearest as in showDialog.
                int componentminsize = (int) ((componentMinSize / (getScaleFactor() * getScaleFactor())) + 0.5);
                int holeminsize = (int) ((holeMinSize / (getScaleFactor() * getScaleFactor())) + 0.5);
                utilities.Morpho morpho = new utilities.Morpho(imp2, componentminsize, holeminsize);
                morpho.cleanUpX();
                // The scale factor is handed over before make, so the aid measures use the same
                // unit as the images.
                this.aids.setScalefactor(getScaleFactor());
                this.aids.make(imp2);
        }
    }


    /**
     * opening 1 handles the image passed in, and opening 2 walks its source folder. Results files
     * are initialised here, before the Measures in analyseImage use them.
     */
    private void analyseImages(ImagePlus imp, int opening) {
           ImageProcessor ip = null ;

        imp.getStack();
        imp.getStackSize();

        String separator = String.valueOf(File.separatorChar);
        if (opening == 1) {
            String extension = utilities.Path.getExtension(imp.getTitle());
            if (extension.equals("bmp") ||
                    extension.equals("jpg") ||
                    extension.equals("jpeg") ||
                    extension.equals("gif") ||
                    extension.equals("tif") ||
                    extension.equals("png") ||
                    extension.equals("BMP") ||
                    extension.equals("JPG") ||
                    extension.equals("JPEG") ||
                    extension.equals("GIF") ||
                    extension.equals("TIF") ||
                    extension.equals("PNG")) {
                    // A single image writes straight into the output paths, without a subfolder.
                    String pathimg = getOutputImagesPath() + separator;
                    String pathres = getOutputResultsPath() + separator;
                    int fileformat = imp.getOriginalFileInfo().fileFormat;
                    // Only files that ImageJ reports as TIFF, BMP or GIF/JPEG are analysed; others
                    // with an accepted extension are logged and skipped.
                    if ((fileformat == FileInfo.TIFF) || (fileformat == FileInfo.BMP) || (fileformat == FileInfo.GIF_OR_JPG))
                        {
                        // One results file per image, named after its root name, e.g. leaf1.bmp
                        // gives leaf1.txt.
                        this.resultsfilename = pathres + utilities.Path.getRootName(imp.getTitle()) + ".txt";
                        Measures mr = new Measures();
                        mr.initResultsFile(this.resultsfilename,false,this.default_measures);
                        // display is true here, so the result images are shown as well as saved.
                        analyseImage(imp, pathimg, pathres, true,false);
                    }
                    else {
                        Saver.saveInLog("warning : treatment of file " + imp.getTitle() + " aborted - bad fileformat returned (" + fileformat + ")"); 
                    }
                }
        }
        else if (opening == 2) {
            // In batch mode the images go into a subfolder of the output images path, named by
            // utilities.Path.getShortName of the source folder and passed to saver.addFolder.
            Saver saver = new Saver();
            String folder = imp.getOriginalFileInfo().directory;
            String shortfolder = utilities.Path.getShortName(folder);
            String path = getOutputImagesPath() + separator;
            saver.addFolder(path, shortfolder);
            String pathimg = path + shortfolder + separator;
            String pathres;
            // When merging, one results file named after the folder is initialised once, so every
            // image's Measures uses the same file. Otherwise a results subfolder is prepared, and
            // each image's file is initialised inside the loop.
            if (this.mergefiles)  {
                pathres = getOutputResultsPath() + separator;
                this.resultsfilename = pathres + shortfolder + ".txt";
                Measures mr = new Measures();
                mr.initResultsFile(this.resultsfilename,this.mergefiles,this.default_measures);
            }
            else {
                path = getOutputResultsPath() + separator;
                saver.addFolder(path, shortfolder);
                pathres = path + shortfolder + separator;
            }
            File[] list = utilities.Folder.getFilesList(new File(folder));
            for (int i = 0; i < list.length; i++) {
                if (list[i].isFile()) {
                    String name = list[i].getName();
                    String rname = utilities.Path.getRootName(name);
                        // The aid image in the same folder is skipped, so it is not measured as a
                        // leaf.
                        if (! (rname.equals("aids") || rname.equals("aides"))) {
                            String extension = utilities.Path.getExtension(list[i].getName());
                        if (extension.equals("bmp") ||
                                extension.equals("jpg") ||
                                extension.equals("jpeg") ||
                                extension.equals("gif") ||
                                extension.equals("tif") ||
                                extension.equals("png") ||
                                extension.equals("BMP") ||
                                extension.equals("JPG") ||
                                extension.equals("JPEG") ||
                                extension.equals("GIF") ||
                                extension.equals("TIF") ||
                                extension.equals("PNG")) {
                            String fname = list[i].getParent() + separator + list[i].getName();
                            ImagePlus mimp = new ImagePlus(fname);
                                // An image ImageJ could not open may have no original file info;
                                // it is treated as UNKNOWN and logged.
                                int fileformat = (mimp.getOriginalFileInfo() == null) ? FileInfo.UNKNOWN : mimp.getOriginalFileInfo().fileFormat;
                                if ((fileformat == FileInfo.TIFF) || (fileformat == FileInfo.BMP) || (fileformat == FileInfo.GIF_OR_JPG))
                                {
                                if (!this.mergefiles) {
                                    this.resultsfilename = pathres + utilities.Path.getRootName(mimp.getTitle()) + ".txt";
                                    Measures mr = new Measures();
                                    mr.initResultsFile(this.resultsfilename,false,this.default_measures);

                                }
                                // display is false in batch mode, so results are only saved;
                                // merged also passes the image name to Measures.
                                analyseImage(mimp, pathimg, pathres, false,this.mergefiles);
                                }
                                else {
                                Saver.saveInLog("warning : treatment of file " + fname + " aborted - bad fileformat returned (" + fileformat + ")");
                                 }
                            }
                        }
                }
                // Progress counts every list entry, including folders and skipped files, e.g.
                // entry 3 of 12 shows 0.25.
                gui.StatusBar.showProgress((double) (i + 1) / list.length);
            }
            // Cleared once the loop ends.
            gui.StatusBar.showProgress(0.0);
        }
    }

    /**
     * Zero-pads to four digits: 7 gives "0007", 42 gives "0042", and 12345 stays "12345". A
     * negative value takes the first branch, so -5 gives "000-5".
     */
    private String getIndex(int s) {
        String index = "";
        if (s < 10) index = "000"+ s;
        else if (s < 100) index = "00"+ s;
        else if (s < 1000) index = "0"+ s;
        else index = ""+ s;
        return index;
    }

    private void analyseImage(ImagePlus im, String pathimg, String pathres, boolean display,boolean merged) {

        String shortname = utilities.Path.getRootName(im.getTitle());
        ImageProcessor ip = im.getProcessor();
        Saver saver = new Saver();
        Saver.saveInLog("image " + shortname);
        //flip the image
        Saver.saveInLog("   image reversing...");
        gui.StatusBar.showStatus("image reversing");
        // flipHorizontal works in place on the image's own processor, so in single-image mode the
        // caller's image is flipped too.
        ip.flipHorizontal();
        //binarisation
        Saver.saveInLog("   bytes conversion...");
        gui.StatusBar.showStatus("bytes conversion");
        ImageProcessor ip2 = ip.convertToByte(true);

        // This copy is taken before thresholding and keeps the greyscale 8-bit image, which
        // utilities.Merger later combines with the result.
        ImageProcessor bip = ip2.duplicate();
        ImagePlus bim = new ImagePlus("8bit",bip);

        // autoThreshold changes ip2 itself, so imp2 wraps the binarised image.
        ip2.autoThreshold();

        ImagePlus imp2 = new ImagePlus("morpho",ip2);
        int componentminsize = (int) ((componentMinSize/(getScaleFactor()*getScaleFactor()))+0.5);
        int holeminsize = (int) ((holeMinSize/(getScaleFactor()*getScaleFactor()))+0.5);
        utilities.Morpho morpho = new utilities.Morpho(imp2,componentminsize,holeminsize);
        morpho.cleanUpX();

        Measures measures;
        // When merging, Measures also receives the image's root name, because all images of the
        // folder share this.resultsfilename.
        if (merged) {
            measures = new Measures(this.resultsfilename,shortname,this.aids);
        }
        else {
            measures = new Measures(this.resultsfilename,this.aids);
        }

        // The scale factor and measure choice must be set before make measures imp2.
        measures.setScalefactor(getScaleFactor());
        measures.setDefaultMeasures(this.getDefaultMeasures());
        measures.make(imp2);
        // Both OutputFiles steps use the same measures: eraseAids works on imp2, and test works on
        // its result.
        ImagePlus imp3 = new OutputFiles(imp2,measures).eraseAids();
        ImagePlus imp4 = new OutputFiles(imp3,measures).test();
        // Results are saved only after the output image has been built from the measures.
        measures.save();
        String impath = pathimg + shortname;
        saver.save(imp4,impath,outputformat);

        if (display) imp4.show();
        ImagePlus imp5 = (new utilities.Merger(bim,imp4)).test();
        // The merged overlay is saved under the root name plus "+", e.g. leaf1 and leaf1+, in the
        // same outputformat.
        impath = pathimg + shortname+"+";
        saver.save(imp5,impath,outputformat);
        if (display) imp5.show();
        Saver.saveInLog("   done...");
        gui.StatusBar.showStatus("");
    }

}
