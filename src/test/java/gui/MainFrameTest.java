/*
 * Drives the application's main window end to end through Swing events: a one-time start opens the
 * window with its tool bar, and each test presses buttons and fills dialogs as a user would.
 * Presses go through the event thread and wait for it, so the assertions after them see the
 * finished effect. The static frame and tool bar are shared by every test, while the settings
 * helper opens the preferences dialog from the tool bar, fills it and closes it before a test goes
 * on.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import kernel.Preferences;

import org.junit.BeforeClass;
import org.junit.Test;

import utilities.Scans;

public class MainFrameTest extends Scans {

  /**
   * Found once in start and shared by all tests, so state left by one test, such as stored
   * preferences, is seen by later ones.
   */
  static MainFrame frame;
  static ToolsBar toolsBar;

  @BeforeClass
  public static void start() throws Exception {
    // Gets the frame back by scanning every frame for a showing MainFrame.
    MainFrame.main(new String[0]);
    for (Frame f : Frame.getFrames()) {
      if (f instanceof MainFrame && f.isShowing()) frame = (MainFrame) f;
    }
    // The tool bar is taken to be the first component of the content pane; the status bar is
    // checked to be the second.
    toolsBar = (ToolsBar) frame.getContentPane().getComponent(0);
  }

  /**
   * Runs doClick on the event thread and returns only once it and the listeners it calls have
   * finished.
   */
  static void click(final AbstractButton button) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        button.doClick();
      }
    });
  }

  /** The first component of the class, or with the text, in the container. */
  static Component find(Container container, Class<?> type, String text) {
    // Searches depth first in component order, so a match inside an earlier nested container wins
    // over a later sibling; with text given, each match of the type is cast to AbstractButton to
    // read its text.
    for (Component c : container.getComponents()) {
      if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) return c;
      if (c instanceof Container && find((Container) c, type, text) != null) return find((Container) c, type, text);
    }
    return null;
  }

  /** Opens the settings from their button, sets the input images folder and the format, then presses the button named. */
  static void settings(String folder, String format, String button) throws Exception {
    // Posted with invokeLater rather than invokeAndWait so this thread is free to poll for the
    // dialog while the click is still being handled.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        ((AbstractButton) toolsBar.getComponentAtIndex(9)).doClick();
      }
    });
    PreferencesDialog dialog = null;
    // Polls every 50 ms until a PreferencesDialog is showing; the loop has no time limit.
    while (dialog == null) {
      for (Window w : Window.getWindows()) {
        if (w instanceof PreferencesDialog && w.isShowing()) dialog = (PreferencesDialog) w;
      }
      IJ.wait(50);
    }
    assertEquals(frame, dialog.getOwner());
    final Container pane = dialog.getContentPane();
    ((JTextField) find(pane, JTextField.class, null)).setText(folder);
    // The first combo box in the dialog is taken to be the format choice.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        ((JComboBox) find(pane, JComboBox.class, null)).setSelectedItem(format);
      }
    });
    click((AbstractButton) find(pane, AbstractButton.class, button));
    click((AbstractButton) find(pane, AbstractButton.class, "Close"));
  }

  @Test
  public void startShowsTheMenuAndTheTenButtons() throws Exception {
    assertEquals("File", frame.getJMenuBar().getMenu(0).getText());
    assertEquals("Open folder...", frame.getJMenuBar().getMenu(0).getItem(1).getText());
    // Ten tool bar components, counted as children of the bar.
    assertEquals(10, toolsBar.getComponentCount());
    assertTrue(frame.getContentPane().getComponent(1) instanceof StatusBar);
    assertFalse(IJ.getInstance().isShowing());
    // Tool bar button 0 toggles the ImageJ window: one press shows it and a second hides it.
    click((AbstractButton) toolsBar.getComponentAtIndex(0));
    assertTrue(IJ.getInstance().isShowing());
    click((AbstractButton) toolsBar.getComponentAtIndex(0));
    assertFalse(IJ.getInstance().isShowing());
  }

  @Test
  public void preferencesKeptAfterSave() throws Exception {
    String folder = tmp.getRoot().getPath();
    settings(folder, "tiff", "Save");
    // a new start reads the stored preferences
    Field instance = Preferences.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    assertEquals("tiff", Preferences.getInstance().getFormat());
    assertEquals(folder, Preferences.getInstance().getInputImagesDirectory());
    assertFalse(Preferences.getInstance().isInputImagesDirectoryNotDefined());
  }

  @Test
  public void styleChosenInADialogWithoutParentRestylesTheDialog() throws Exception {
    LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
    final JComboBox[] styles = new JComboBox[1];
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // The dialog and its components are built on the event thread; the look-and-feel choice is
        // the first combo box on the third tab.
        Container pane = new PreferencesDialog(false).getContentPane();
        styles[0] = (JComboBox) find((Container) ((JTabbedPane) find(pane, JTabbedPane.class, null)).getComponentAt(2), JComboBox.class, null);
        styles[0].setSelectedItem("Nimbus");
      }
    });
    try {
      // the redraw that the choice queued has run
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {}
      });
      // Passes when the combo box's installed UI delegate is of the class the current look and
      // feel would now create for it.
      assertEquals(UIManager.getUI(styles[0]).getClass(), styles[0].getUI().getClass());
    } finally {
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          SwingUtilities.getWindowAncestor(styles[0]).dispose();
        }
      });
      UIManager.setLookAndFeel(lookAndFeel);
    }
  }

  @Test
  public void formatChosenInThePreferencesReachesTheSavedImage() throws Exception {
    settings(tmp.getRoot().getPath(), "tiff", "Apply");
    toolsBar.setImagePlus(open(write(tmp.newFile("scan.tif"), 100, 100, 255, new int[][] {{20, 20, 30, 30, 0}})));
    // Pressed on the withOptions thread so the GenericDialogs that tool bar button 5 opens read
    // their values from the option string instead of waiting for a user.
    toolsBar.setOpening(ToolsBar.FILE_OPENING);
    withOptions("input=300 morpho=1 hole=0.5 output=[" + images + "] output_0=[" + images + "]", new Callable<Object>() {
      public Object call() {
        ((AbstractButton) toolsBar.getComponentAtIndex(5)).doClick();
        return null;
      }
    });
    // The output takes the chosen format's extension, scan.tiff, next to the scan.tif input name.
    assertTrue(new File(images, "scan.tiff").exists());
  }
}
