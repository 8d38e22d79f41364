package gui;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * This class is the status bar at the bottom of the Frame: a status text and a progress bar.
 * Both are static, so the analyses show their state through the static calls, with or without
 * a Frame to show them.
 */
public class StatusBar extends JPanel {
  
  private static JLabel status=new JLabel(" ");
  
  private static JProgressBar progress=new JProgressBar(0,100);
  
  public StatusBar() {
    super(new BorderLayout());
    add(status,BorderLayout.CENTER);
    add(progress,BorderLayout.EAST);
  }
  
  public static void showStatus(String _mess){status.setText(_mess);}
  
  /** The progress goes from 0 to 1; 0 resets the bar. */
  public static void showProgress(double _progress){progress.setValue((int)(_progress*100));}
  
}
