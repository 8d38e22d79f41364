package gui;

import cefiler.Cefiler;

import celer.Celer;

import ij.IJ;
import ij.ImagePlus;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import kernel.Preferences;

import welvavex.Welvavex;
import welvavex.WelvavexWithAids;

/**
 * This class is the button bar under the menu bar in the Frame
 * in order to lauch quick but same analysis done by TOASTER.
 */

public class ToolsBar extends JToolBar implements ActionListener {
  
  /** The ij image under testing. */
  private ImagePlus imagePlus=null;
  
  /** The opening way of image. */
  private int opening;
  
  /** The opening way of image.
    1 is file , 2 is folder, 3 is stack.*/
  
  static  int FILE_OPENING=1;
  /**
   * These values are the ones expected by setOpening. opening stays 0 until setOpening is called.
   */
  static int FOLDER_OPENING=2;
  static int STACK_OPENING=3;
  
  private  JButton ijButton=null;
  private JButton celerButton=null;
  private JButton cefilerButton=null;
  private JButton clusterButton=null;
  private JButton ringerButton=null;
  private JButton leaverButton=null;
  private JButton leaverWAButton=null;
  private JButton nerverButton=null;
  private JButton  testsButton;
  
  /** the button used to configure the TOASTER settings or preferences. */
  private JButton settingsButton=null;
  
  public ToolsBar() {
    super();
    ringerButton = null;
    settingsButton = null;
    addButtons(this);
  }
  
  protected void addButtons(JToolBar toolBar) {
    
    // Buttons appear in the toolbar in the order they are added. The action command is set but not
    // read, since actionPerformed compares event sources.
    ijButton=makeNavigationButton(getImage("microscope45.jpg")
    ,"ImageJ"
    ,"ImageJ managing"
    ,"ij");
    toolBar.add(ijButton);
    
    celerButton=makeNavigationButton(getImage("celer45.jpg")
    ,"celer"
    ,"automated CELls analyzER"
    ,"analyzer");
    
    toolBar.add(celerButton);
    
    cefilerButton=makeNavigationButton(getImage("cefiler45.jpg")
    ,"cefiler"
    ,"automated CEll FILes analyzER"
    ,"analyzer");
    
    toolBar.add(cefilerButton);
    
    clusterButton=makeNavigationButton(getImage("cluster45no.jpg")
    ,"cluster"
    ,"automated Cell cLUSTers"+" analyzER - to come"
    ,"analyzer");
    
    toolBar.add(clusterButton);
    ringerButton=makeNavigationButton(getImage("ringer45no.jpg")
    ,"ringer"
    ,"automated RINGs analyzER - soon available"
    ,"analyzer");
    toolBar.add(ringerButton);
    
    
    leaverButton=makeNavigationButton(getImage("leaver45.jpg")
    ,"leaver (without aid)"
    ,"automated LEAVes analyzER for great-scale analysis"
    ,"evaluation");
    toolBar.add(leaverButton);
    
    leaverWAButton=makeNavigationButton(getImage("leaver45b.jpg")
    ,"leaverWA"
    ,"automated LEAVes analyzER for great-scale analysis With Aids"
    ,"evaluation");
    toolBar.add(leaverWAButton);
    
    
    
    nerverButton=makeNavigationButton(getImage("nerver45no.jpg")
    ,"nerver"
    ,"automated NERVes analyzER - to come"
    ,"analyzer");
    toolBar.add(nerverButton);
    
   
    testsButton=makeNavigationButton(getImage("test45no.jpg")
    ,"tests"
    ,"test environment - to come"
    ,"testing");
    toolBar.add(testsButton);
    
    
    
    settingsButton=makeNavigationButton(getImage("outils45.jpg")
    ,"settings"
    ,"user preferences"
    ,"setting");
    toolBar.add(settingsButton);
    
  }
  
  // get the image from the class path resources
  protected Image getImage(String filename) {
    
    // The leading slash makes the path absolute on the classpath, rather than relative to the gui
    // package.
    String imgLocation="/resources/"+filename;         
      return  Toolkit.getDefaultToolkit().getImage(getClass().getResource(imgLocation));
    
  }
  
  private ImagePlus getImagePlus(){return imagePlus;}
  
  private int getOpening(){return opening;}
  
  
  protected JButton makeNavigationButton(Image _image,
  String _actionCommand,
  String _toolTipText,
  String _altText) {
    
    JButton button = new JButton();
    button.setActionCommand(_actionCommand);
    button.setToolTipText(_toolTipText);
    button.addActionListener(this);
    
    // add the image
      
      ImageIcon ic= new ImageIcon(_image);
      
      if ( ic!=null ){
        button.setIcon(ic);
      }
      else {
      // fallback to a text button
        
      button.setText(_altText);
      }
    return button;
  }
  
  // Handle the action Events
  
  public void actionPerformed(ActionEvent _event) 
  { 
    
    if (_event.getSource().equals(ijButton)){
      
      //  desactivate and call the ImageJ frame
      
      toggleImageJ();
      
      
    }    
    else if (_event.getSource().equals(celerButton)){
      
      // lauch the celer analysis
      Preferences prefs=Preferences.getInstance();
      // Each click builds a new analyzer from the current Preferences, so folders or a format
      // applied in the dialog take effect on the next click.
      Celer cl=new Celer(prefs.getOutputImagesDirectory(),prefs.getOutputResultsDirectory());
      // Nothing runs until setImagePlus has supplied an image. The opening mode is passed as
      // given, even if it is still 0.
      if (getImagePlus()!=null){
        cl.make("go",getImagePlus(),getOpening());}
    }
    else if (_event.getSource().equals(cefilerButton)){
      
      Preferences prefs=Preferences.getInstance();
      // Cefiler also receives the stored output format, exactly as the preferences hold it.
      Cefiler fc=new Cefiler(prefs.getOutputImagesDirectory(),prefs.getOutputResultsDirectory(),false,prefs.getFormat());
      
      
      if (getImagePlus()!=null){
        fc.make("go",getImagePlus(),getOpening());}
    }
    else if (_event.getSource().equals(leaverButton)){
      
      Preferences prefs=Preferences.getInstance();
      // The leaver and leaverWA buttons pass identical arguments and differ only in the class they
      // build.
      Welvavex sf=new Welvavex("300",100.,1.,prefs.getOutputImagesDirectory(), prefs.getOutputResultsDirectory(),true,prefs.getFormat());
      
      if (getImagePlus()!=null){
        sf.make("go", getImagePlus(),getOpening());}
      
    }
    else if (_event.getSource().equals(leaverWAButton)){
      
      Preferences prefs=Preferences.getInstance(); 
      WelvavexWithAids sfa=new WelvavexWithAids("300",100.,1.,prefs.getOutputImagesDirectory(), prefs.getOutputResultsDirectory(),true,prefs.getFormat());
      if (getImagePlus()!=null){
        sfa.make("go", getImagePlus(),getOpening());}
    }
    else if (_event.getSource().equals(testsButton)){
      
      // nothing yet
    }
    else if (_event.getSource().equals(settingsButton)){
      
      // lauch the configuration panel from a new call, over the Frame that holds this bar
     
      PreferencesDialog pd=new PreferencesDialog((JFrame)SwingUtilities.getAncestorOfClass(JFrame.class,this),true);
      
    } 
  } 
  
  // get and set its available and shared settings
  
   public void setImagePlus(ImagePlus imp) {
     
     // The caller sets the image that later analyses run on. Passing null turns those buttons back
     // into no-ops.
     imagePlus=imp;
     
   }
   
   public void setOpening(int status){opening=status;}
  
  
  /** Toggle the displayed ImageJ frame, turning ImageJ on or off. */
  private void toggleImageJ() {
    
    // Each click flips the ImageJ frame between shown and hidden, based on its current visibility.
    if (IJ.getInstance().isShowing()){
      
      IJ.getInstance().setVisible(false);
      
    }
    
    else {
      //Sets the visibility of this Component to true or false.
      IJ.getInstance().setVisible(true);
    }
    
    
  }
  
  
}
