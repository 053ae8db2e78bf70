package selveria.cfmu.chmi.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import selveria.cfmu.chmi.controller.Controller;
import selveria.cfmu.chmi.model.BoundsAndStates;
import selveria.cfmu.chmi.preference.FrameworkPreferences;
import selveria.cfmu.chmi.preference.PreferenceKey;
import selveria.cfmu.chmi.preference.PreferenceService;

/**
 * A component closed saves its bounds and states in a preference; the next one opened restores them.
 */
public class FrameAdapterBoundsTest {

  private static final PreferenceKey<BoundsAndStates> KEY = new PreferenceKey<>("test.frame.bounds", BoundsAndStates.class);

  @ClassRule
  public static final TemporaryFolder HOME = new TemporaryFolder();

  private FrameAdapter frame;

  @BeforeClass
  public static void setUpDesktop() {
    String home = HOME.getRoot().getPath();
    System.setProperty("chmi.user.home", home);
    System.setProperty("chmi.group.home", home);
    DesktopManager.initialize(new DesktopRequestListener() {
      public void showAboutDialog() {
      }

      public JPanel getAiracCyclePanel() {
        return null;
      }

      public Controller restoreWorkspaceComponent(WorkspaceComponentOwner owner, Enum<?> componentType,
          RestorableState requestId, BoundsAndStates boundsAndStates) {
        return null;
      }

      public boolean isArchive(WorkspaceComponentOwner owner, RestorableState requestId) {
        return false;
      }

      public void showPreferenceDialog(PreferenceKey<?> key) {
      }
    });
    PreferenceService.initialize("tester");
    FrameworkPreferences.register();
    DesktopManager.getInstance().initDefaultWorkspaces();
    DesktopManager.getInstance().getDesktopFrame().setSize(1000, 800);
    DesktopManager.getInstance().getDesktopFrame().setVisible(true);
  }

  @After
  public void tearDown() {
    frame.dispose();
  }

  private FrameAdapter openFrame() {
    frame = DesktopManager.getInstance().createFrameAdapter(false, new JPanel(), new Dimension(200, 100),
        new FrameAdapterAdapter() {
          public void frameClosingRequested(FrameAdapter f) {
            f.dispose();
          }
        });
    frame.setVisible(true);
    return frame;
  }

  @Test
  public void boundsSavedAtCloseComeBackInTheNextFrame() {
    openFrame().setBoundsOnScreen(new Rectangle(40, 30, 300, 200));
    Rectangle saved = frame.getBoundsOnScreen();
    frame.saveBoundsAndStates(KEY);
    frame.dispose();

    openFrame().restoreBoundsAndStates(KEY);
    assertEquals(saved, frame.getBoundsOnScreen());
  }

  @Test
  public void externalizationSavedComesBackInTheNextFrame() {
    openFrame().setExternalized(true);
    frame.saveBoundsAndStates(KEY);
    frame.dispose();

    openFrame().restoreBoundsAndStates(KEY);
    assertTrue(frame.isExternalized());
  }
}
