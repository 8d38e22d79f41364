package gui;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

import kernel.Preferences;

import utilities.Folder;

/**
 * This class is the Frame: the menu bar, the ToolsBar under it and the StatusBar at the bottom.
 * Its main starts the application.
 */
public class MainFrame extends JFrame implements ActionListener {
  
  private ToolsBar toolsBar=new ToolsBar();
  
  private JMenuItem openImageItem, openFolderItem, quitItem;
  
  public MainFrame() {
    super("Leaves and cells analysis");
    
    JMenu fileMenu=new JMenu("File");
    openImageItem=makeMenuItem(fileMenu,"Open image...");
    openFolderItem=makeMenuItem(fileMenu,"Open folder...");
    quitItem=makeMenuItem(fileMenu,"Quit");
    JMenuBar menuBar=new JMenuBar();
    menuBar.add(fileMenu);
    setJMenuBar(menuBar);
    
    getContentPane().add(toolsBar,BorderLayout.NORTH);
    getContentPane().add(new StatusBar(),BorderLayout.SOUTH);
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    pack();
  }
  
  private JMenuItem makeMenuItem(JMenu menu, String text) {
    JMenuItem item=new JMenuItem(text);
    item.addActionListener(this);
    menu.add(item);
    return item;
  }
  
  public void actionPerformed(ActionEvent _event) {
    
    if (_event.getSource().equals(quitItem)){
      System.exit(0);
    }
    
    // Both choosers start in the input images folder of the preferences.
    JFileChooser fc=new JFileChooser(Preferences.getInstance().getInputImagesDirectory());
    
    if (_event.getSource().equals(openImageItem)){
      
      if (fc.showOpenDialog(this)==JFileChooser.APPROVE_OPTION){
        ImagePlus imp=IJ.openImage(fc.getSelectedFile().getPath());
        if (imp!=null){
          imp.show();
          toolsBar.setImagePlus(imp);
          toolsBar.setOpening(ToolsBar.FILE_OPENING);
        }
      }
    }
    else if (_event.getSource().equals(openFolderItem)){
      
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      if (fc.showOpenDialog(this)==JFileChooser.APPROVE_OPTION){
        // The first image that ImageJ reads from a file stands for its folder (a text file
        // opens without file information).
        File[] list=Folder.getFilesList(fc.getSelectedFile());
        for (int i=0; i<list.length; i++){
          ImagePlus imp=list[i].isFile() ? IJ.openImage(list[i].getPath()) : null;
          if (imp!=null && imp.getOriginalFileInfo()!=null){
            toolsBar.setImagePlus(imp);
            toolsBar.setOpening(ToolsBar.FOLDER_OPENING);
            return;
          }
        }
      }
    }
  }
  
  public static void main(String[] args) {
    
    // ImageJ's main window is created hidden; the ImageJ button shows it.
    new ImageJ(ImageJ.NO_SHOW);
    IJ.getInstance().pack();
    
    UIManager.LookAndFeelInfo[] styles=UIManager.getInstalledLookAndFeels();
    for (int i=0; i<styles.length; i++){
      if (styles[i].getName().equals(Preferences.getInstance().getLookAndFeel())){
        try {
          UIManager.setLookAndFeel(styles[i].getClassName());
        } catch (Exception e) {e.printStackTrace();}
      }
    }
    
    new MainFrame().setVisible(true);
  }
  
}
