package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

import kernel.Preferences;

/**
 * This the application preferences dialogue in order to choose settings of the 
 * TOASTER.
 */
public class PreferencesDialog extends JDialog implements ActionListener {
  
  /**
   * @serial LIST_L_AND_F is an array describing the list of available look and feel styles.
   * @see UIManager#getInstalledLookAndFeels
   */
  private static final UIManager.LookAndFeelInfo[] LIST_L_AND_F = UIManager.getInstalledLookAndFeels();
  
  
  /** @serial fc - The file chooser dialog used to fetch the different paths of directories. 
    */
  private JFileChooser fc; 
  
  /** @serial parent - The parent window. 
    */
  private JFrame parent;
  
  
  /** @serial tabbedPane - The tabbed pane containing several panels for various settings.*/
  private JTabbedPane tabbedPane; 
  
  
  /** @serial drawingPanel - Panel for drawing settings (not used yet). */
  private JComponent drawingPanel; 
  
  /** @serial List of the various panels. */
  private JComponent folderPanel, formatPanel, stylePanel;
  
  private JButton applyButton,saveButton,closeButton,helpButton, colorButton;
  private JButton inputImagesButton,outputImagesButton,outputResultsButton,tmpButton;
  private JTextField inputImagesTextField,outputImagesTextField,outputResultsTextField,tmpTextField;
  
  private JComboBox lookandfeelList, formatList;
  
  
  /**
   * Field initializers run before either constructor body, so the singleton is available by the
   * time initComponents builds the panels.
   */
  private Preferences prefs= Preferences.getInstance(); 
 
  /**
   * lookAndFeel and format start from the stored values and change only when a combo box fires.
   * Apply and Save write them back, so an untouched tab keeps its stored value.
   */
  private String lookAndFeel=prefs.getLookAndFeel();
  private String format=prefs.getFormat();
  
  // constructor
  public PreferencesDialog (boolean _modal)
  {
    // This dialog gets no owner window; the _modal flag goes to JDialog as in the other constructor.
    super((JFrame)null, _modal);
    initComponents();
  }
  
  
   public PreferencesDialog (JFrame _parent, boolean _modal)
  {
    // Owner and modality go to JDialog here, so the dialog stays above _parent and can block it.
    super(_parent, _modal);
    parent=_parent;
    
    // initialization of components 
    
    initComponents();
  }
  
  private void initComponents()
  { 
    
    // Initialize the file chooser
    
    fc=new JFileChooser();
    
    // Only folders can be picked, so getSelectedFile always gives a directory path for the four
    // working folders.
    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    
    //Create and initialize the content panels.
    JPanel p=new JPanel();
    p.setLayout(new java.awt.BorderLayout());
    
  
    // The panels are built before the tabs are added because each tab takes an existing component.
    folderPanel=makeFoldersPanel();
    formatPanel=makeFormatPanel();
    stylePanel=makeStylesPanel();
    
    // then set the panel
    Border padding=BorderFactory.createEmptyBorder(20,20,5,20);
    
    
    folderPanel.setBorder(padding);
    formatPanel.setBorder(padding);
    stylePanel.setBorder(padding);
    
    
    //Create and initialize the tabbed pane.
    JTabbedPane tabbedPane=new JTabbedPane();
    
    
    // The tab order here is the order shown to the user.
    tabbedPane.addTab("working folders", null, folderPanel,null);
    tabbedPane.addTab("output format", null, formatPanel,null);
    tabbedPane.addTab("look and feel", null,stylePanel,null);
    
    //  add the tabbed pane
    p.add(tabbedPane,java.awt.BorderLayout.NORTH);
    
    
    // Create the buttons bars
    JPanel buttonsBar=new JPanel(new FlowLayout()); 
    
    applyButton=new JButton("Apply");
    applyButton.setMnemonic(KeyEvent.VK_A);
    applyButton.addActionListener(this); 
    
    saveButton=new JButton("Save");
    saveButton.setMnemonic(KeyEvent.VK_S);
    saveButton.addActionListener(this);
    
    
    closeButton=new JButton("Close");
    closeButton.setMnemonic(KeyEvent.VK_C);
    closeButton.addActionListener(this);
    
    helpButton=new JButton("Help");
    helpButton.setMnemonic(KeyEvent.VK_H);
    helpButton.addActionListener(this);
    
    buttonsBar.add(applyButton);
    buttonsBar.add(saveButton);
    buttonsBar.add(closeButton);
    buttonsBar.add(helpButton);
    
    // add the buttons bars
    p.add(buttonsBar,java.awt.BorderLayout.SOUTH);
    
    // Put everything together
  
    setContentPane(p);
    setTitle("TOASTER preferences");
    // approximative dialog size
     setSize(800,250);
      
    // Closing from the window frame does the same as the Close button.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        closeDialog(evt);
      }
    });
    
    // Building the dialog also shows it. When the dialog is modal, setVisible blocks, so the
    // constructor returns only after the dialog is hidden.
    setVisible(true);
    
    
  }
  
  
  
  /** Defines the panel with the working folders chooser button.*/
  protected JComponent makeFoldersPanel()
  {
    
    
    // Set a panel and make it to strech horizontally
    JPanel panel = new JPanel();
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    
    // define the panel layout

    panel.setLayout(gridbag);
    
    // GridBagLayout.setConstraints stores a copy, so one constraints object can be reused and
    // changed for later components.
    c.fill=GridBagConstraints.BOTH;
    
    // set the weight to horizontal grid bag constraints 
    
    c.weightx=0.0;
    
    inputImagesButton=new JButton("input images");
    gridbag.setConstraints(inputImagesButton,c);
    inputImagesButton.addActionListener(this);
    
    outputImagesButton =new JButton("output images");
    gridbag.setConstraints(outputImagesButton,c);
    outputImagesButton.addActionListener(this);
     
    outputResultsButton=new JButton("output results");
    gridbag.setConstraints(outputResultsButton,c);
    outputResultsButton.addActionListener(this);
    
    tmpButton =new JButton("temporary files");
    gridbag.setConstraints(tmpButton,c);
    tmpButton.addActionListener(this);
    
    // Each text field ends its row (REMAINDER) and takes all extra width (weightx 1). This gives
    // one row per button and field pair.
    c.gridwidth=GridBagConstraints.REMAINDER;
    c.weightx=1.0;
  
    
    inputImagesTextField=new JTextField(prefs.getInputImagesDirectory());
    
    // Red marks a folder not yet defined in the preferences. Blue marks a folder picked in the
    // chooser but not applied. Black marks a folder stored in the preferences.
    if (prefs.isInputImagesDirectoryNotDefined()){
      inputImagesTextField.setForeground(Color.red);
    }else {inputImagesTextField.setForeground(Color.black);}
    
    
    // we prefer to get a file chooser so the text zone is not editable
    inputImagesTextField.setEditable(false);
    gridbag.setConstraints(inputImagesTextField,c);
    
    outputImagesTextField=new JTextField(prefs.getOutputImagesDirectory());
    
    if (prefs.isOutputImagesDirectoryNotDefined()){
      outputImagesTextField.setForeground(Color.red);
    }else{outputImagesTextField.setForeground(Color.black);}
    
    
    // we prefer to get a file chooser so the text zone is not editable
    outputImagesTextField.setEditable(false);
    gridbag.setConstraints(outputImagesTextField,c);
    
    outputResultsTextField=new JTextField(prefs.getOutputResultsDirectory());
    
    if (prefs.isOutputResultsDirectoryNotDefined()){
      outputResultsTextField.setForeground(Color.red);
    }else {outputResultsTextField.setForeground(Color.black);}
    
    // we prefer to get a file chooser so the text zone is not editable
    outputResultsTextField.setEditable(false);
    gridbag.setConstraints(outputResultsTextField,c);
    
    tmpTextField=new JTextField(prefs.getTmpDirectory());
    
    if (prefs.isTmpDirectoryNotDefined() ){
      tmpTextField.setForeground(Color.red);
    } else {tmpTextField.setForeground(Color.black);}
  
    
    // we prefer to get a file chooser so the text zone is not editable
    tmpTextField.setEditable(false);
    gridbag.setConstraints(tmpTextField,c);
    
    
    
    // add the components to the panel
    
    panel.add(inputImagesButton);
    // Add order matters: each button must come before its field, because the field's REMAINDER is
    // what closes the row.
    panel.add(inputImagesTextField);
   
    panel.add(outputImagesButton);
    panel.add(outputImagesTextField);
    
    panel.add(outputResultsButton);
    panel.add(outputResultsTextField);
    
    panel.add(tmpButton);
    panel.add(tmpTextField);
    
    return panel;
  }
  
  
  
  
  /** Defines the panel that must let the user to configure the output format 
    * for image output.*/
  
  protected JComponent makeFormatPanel()
  {
    // Define a panel
    JPanel panel=new JPanel();
    
    // define the typology of panel layout
    
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
    
    JLabel filler = new JLabel("Select the output format");
    filler.setVerticalAlignment(SwingConstants.TOP);
    
    
    // The list entries are lower case. A stored format is matched in upper or lower case, and
    // "jpg" maps to "jpeg".
    String[]names = new String [5];
    
    names[0]="bmp";
    names[1]="gif";
    names[2]="jpeg";
    names[3]="png";
    names[4]="tiff";
 
    
    formatList=new JComboBox(names);
    
    //  define the default or already selected choice
    if ( prefs.getFormat().compareTo("BMP")==0 || prefs.getFormat().compareTo("bmp")==0 ) {
      formatList.setSelectedItem("bmp");


    } else if ( prefs.getFormat().compareTo("GIF")==0 || prefs.getFormat().compareTo("gif")==0 ) {
       formatList.setSelectedItem("gif");


    } else if ( prefs.getFormat().compareTo("JPEG")==0 || prefs.getFormat().compareTo("jpeg")==0
          || prefs.getFormat().compareTo("JPG")==0 || prefs.getFormat().compareTo("jpg")==0 ) {
       formatList.setSelectedItem("jpeg");


    } else if ( prefs.getFormat().compareTo("PNG")==0 || prefs.getFormat().compareTo("png")==0 ) {
       formatList.setSelectedItem("png");


    } else  if ( prefs.getFormat().compareTo("TIF")==0 || prefs.getFormat().compareTo("tif")==0
          || prefs.getFormat().compareTo("TIFF")==0 || prefs.getFormat().compareTo("tiff")==0 ) {
      formatList.setSelectedItem("tiff");
    }
    
    // The listener is added after the initial selection, so setting the default does not fire
    // actionPerformed.
    formatList.addActionListener(this);
    
    panel.add(filler);
    
    formatList.setAlignmentX(Component.LEFT_ALIGNMENT);
    panel.add(formatList);
    
    // Lay out the panel
    
    panel.setLayout(new GridLayout(3,1));
    
    return panel;
    
  }
  
  
  /** Defines the panel that lets the user choose the look and feel style.*/
  
  protected JComponent makeStylesPanel()
  {
    // Define a panel
    JPanel panel=new JPanel();
    
    // define the typology of panel layout
    
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
    
    JLabel filler = new JLabel("Select one style from the list:");
    filler.setVerticalAlignment(SwingConstants.TOP);
    
    
    String[]names;
    
    names = new String[LIST_L_AND_F.length];
  
    // ind stays 0 when no installed name matches the stored one, so the first style is selected.
    // If names repeat, the last match wins.
    int ind=0;
    
    for ( int b=0;b<LIST_L_AND_F.length; b++){
      
      
      names[b]=LIST_L_AND_F[b].getName();
      
      if (names[b].equals(prefs.getLookAndFeel())) {ind=b; }
      
    }
    
    
    lookandfeelList=new JComboBox(names);
    
    // The listener is added after setSelectedIndex, so restoring the stored style does not apply
    // it again.
    lookandfeelList.setSelectedIndex(ind);
    
    lookandfeelList.addActionListener(this);
    
    panel.add(filler);
    
    lookandfeelList.setAlignmentX(Component.LEFT_ALIGNMENT);
    panel.add(lookandfeelList);
    
    // Lay out the panel
    
    panel.setLayout(new GridLayout(3,1));
    
    return panel;
    
  }
  
  //  Implement actions interfaces
  // public void actionPerformed(ActionEvent) in ActionListener
  
  public void actionPerformed(ActionEvent _evt)
  {
    
    System.out.println("event");
    String selectedLookAndFeel=lookAndFeel;
    
    // Events are told apart by their source component, since buttons, choosers and combo boxes all
    // share this listener.
    if (_evt.getSource().equals(applyButton)){
      
      prefs.setInputImagesDirectory(inputImagesTextField.getText());
      prefs.setOutputImagesDirectory(outputImagesTextField.getText());
      prefs.setOutputResultsDirectory(outputResultsTextField.getText());
      prefs.setTmpDirectory(tmpTextField.getText());
      
      // Apply only updates the shared Preferences instance. Only Save also calls savePreferences,
      // so applied values last only while the program runs.
      prefs.setLookAndFeel(lookAndFeel);
      
      prefs.setFormat(format);
      
      // All fields turn black after Apply, whether or not they were red before.
      inputImagesTextField.setForeground(Color.black);
      outputImagesTextField.setForeground(Color.black);
      outputResultsTextField.setForeground(Color.black);
      tmpTextField.setForeground(Color.black);
      
      System.out.println("Apply preferences");
      
      
    }
    else if (_evt.getSource().equals(saveButton)){
      
      prefs.setInputImagesDirectory(inputImagesTextField.getText());
      prefs.setOutputImagesDirectory(outputImagesTextField.getText());
      prefs.setOutputResultsDirectory(outputResultsTextField.getText());
      prefs.setTmpDirectory(tmpTextField.getText());
      
      prefs.setLookAndFeel(lookAndFeel);
      
      prefs.setFormat(format);
       
      prefs.savePreferences();
     
      inputImagesTextField.setForeground(Color.black);
      outputImagesTextField.setForeground(Color.black);
      outputResultsTextField.setForeground(Color.black);
      tmpTextField.setForeground(Color.black);
      
      System.out.println("Save preferences");
      
    }
    else if (_evt.getSource().equals(closeButton)){
      
      System.out.println("Close preferences dialog");
      setVisible(false);
      dispose();
    }
    else if (_evt.getSource().equals(helpButton)){
      
      System.out.println("Open help file");
    }
    
    else if (_evt.getSource().equals(inputImagesButton)){
      
      fc.setDialogTitle("Define the input images directory");
      // showOpenDialog blocks. A cancel or an error leaves the field and its colour unchanged.
      int returnVal = fc.showOpenDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        
        File file = fc.getSelectedFile();
        inputImagesTextField.setText(file.getPath());
        inputImagesTextField.setForeground(Color.blue);
        
      } 
    }
    else if (_evt.getSource().equals(outputImagesButton)){
      fc.setDialogTitle("Define the output images directory");
      int returnVal = fc.showOpenDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        
        File file = fc.getSelectedFile();
        outputImagesTextField.setText(file.getPath());
        outputImagesTextField.setForeground(Color.blue);
      } 
    }
    else if (_evt.getSource().equals(outputResultsButton)){
      fc.setDialogTitle("Define the output results directory");
      int returnVal = fc.showOpenDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        
        File file = fc.getSelectedFile();
        outputResultsTextField.setText(file.getPath());
        outputResultsTextField.setForeground(Color.blue);
      }
    }
    
    else if (_evt.getSource().equals(tmpButton)){
      fc.setDialogTitle("Define the temporary directory");
      int returnVal = fc.showOpenDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        
        File file = fc.getSelectedFile();
        tmpTextField.setText(file.getPath());
        tmpTextField.setForeground(Color.blue);
      }
    }
    
    
    else if (_evt.getSource().equals(lookandfeelList)) {
      
      lookAndFeel=(String)lookandfeelList.getSelectedItem();
      
      System.out.println("Choice style : "+ lookAndFeel);
      
      // get the className of the selected item
      int b=lookandfeelList.getSelectedIndex();
      
      String style=LIST_L_AND_F[b].getClassName();
      
      System.out.println("Style : "+ style);
      
      
      try {
        // The style changes for the whole application as soon as it is picked, before Apply. Apply
        // only stores the name.
        UIManager.setLookAndFeel(style);
        
        // The parent's component tree, or this dialog's when it has no parent, is redrawn after the
        // current event finishes. If setLookAndFeel fails, the stack trace is printed, but
        // lookAndFeel still holds the new name.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
          SwingUtilities.updateComponentTreeUI(parent!=null ? parent : PreferencesDialog.this);
         }
      });
      } catch (Exception e) {e.printStackTrace();}
  }
         
    else if (_evt.getSource().equals(formatList)){
      
      // The list holds only lower-case names, so a format stored from here is always lower case.
      format = (String)formatList.getSelectedItem();
      
      System.out.println("Choice format : "+ format);
    }
  }
  
  /** Closes the dialog.
    */
  private void closeDialog(WindowEvent _evt) {
    setVisible(false);
    dispose();
  }
  
}
