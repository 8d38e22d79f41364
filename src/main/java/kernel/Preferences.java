package kernel;

import java.util.prefs.BackingStoreException;

import javax.swing.UIManager;

/**
 * The settings shared by the whole application: the four working folders, the look and feel
 * and the output format. There is a single instance; savePreferences stores its values so that
 * the next start reads them back.
 */
public class Preferences {
  
  private static Preferences instance=null;
  
  /** The user's store, read once at the first getInstance. */
  private java.util.prefs.Preferences store=java.util.prefs.Preferences.userNodeForPackage(Preferences.class);
  
  // A folder is null while no value is stored for it.
  private String inputImagesDirectory=store.get("inputImagesDirectory",null);
  private String outputImagesDirectory=store.get("outputImagesDirectory",null);
  private String outputResultsDirectory=store.get("outputResultsDirectory",null);
  private String tmpDirectory=store.get("tmpDirectory",null);
  
  private String lookAndFeel=store.get("lookAndFeel",UIManager.getLookAndFeel().getName());
  private String format=store.get("format","bmp");
  
  private Preferences() {}
  
  public static Preferences getInstance() {
    if (instance==null){
      instance=new Preferences();
    }
    return instance;
  }
  
  // An undefined folder gives the working folder, as the analyses do by default.
  private String getDirectory(String directory) {
    if (directory==null){
      return System.getProperty("user.dir");
    }
    return directory;
  }
  
  public String getInputImagesDirectory(){return getDirectory(inputImagesDirectory);}
  public String getOutputImagesDirectory(){return getDirectory(outputImagesDirectory);}
  public String getOutputResultsDirectory(){return getDirectory(outputResultsDirectory);}
  public String getTmpDirectory(){return getDirectory(tmpDirectory);}
  public String getLookAndFeel(){return lookAndFeel;}
  public String getFormat(){return format;}
  
  public void setInputImagesDirectory(String directory){inputImagesDirectory=directory;}
  public void setOutputImagesDirectory(String directory){outputImagesDirectory=directory;}
  public void setOutputResultsDirectory(String directory){outputResultsDirectory=directory;}
  public void setTmpDirectory(String directory){tmpDirectory=directory;}
  public void setLookAndFeel(String name){lookAndFeel=name;}
  public void setFormat(String name){format=name;}
  
  public boolean isInputImagesDirectoryNotDefined(){return inputImagesDirectory==null;}
  public boolean isOutputImagesDirectoryNotDefined(){return outputImagesDirectory==null;}
  public boolean isOutputResultsDirectoryNotDefined(){return outputResultsDirectory==null;}
  public boolean isTmpDirectoryNotDefined(){return tmpDirectory==null;}
  
  public void savePreferences() {
    put("inputImagesDirectory",inputImagesDirectory);
    put("outputImagesDirectory",outputImagesDirectory);
    put("outputResultsDirectory",outputResultsDirectory);
    put("tmpDirectory",tmpDirectory);
    put("lookAndFeel",lookAndFeel);
    put("format",format);
    try {
      store.flush();
    } catch (BackingStoreException e) {
      System.err.println("Preferences/savePreferences : not done");
    }
  }
  
  private void put(String key, String value) {
    if (value!=null){
      store.put(key,value);
    }
  }
  
}
