/*
 * Drives GameClient only through taps at fixed screen points and through update calls on a clock
 * that moves forward by hand. The path goes castle upgrade, then hiring five soldiers, then a
 * raid, then persist. A second client built on the same save file must then show the restored
 * progress. Each tap renders first, so the buttons' layout exists before the tap is handled.
 */
package ua.dravotor.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ua.dravotor.core.SaveStore;

class GameClientTest {
  /** Draws nothing: the client still lays out its buttons for taps. */
  static final class Blind implements Painter {
    /**
     * Each drawing call does nothing; the tests only need the layout that rendering produces.
     */
    public void rect(float x, float y, float w, float h, int c, float r) {}
    public void ellipse(float x, float y, float w, float h, int c) {}
    public void polygon(int c, float... p) {}
    public void line(float a, float b, float c, float d, int col, float s) {}
    public void text(String s, float x, float y, float size, int c, boolean bold) {}
    public void clip(float x, float y, float w, float h) {}
    public void unclip() {}
  }

  // In a 1280×800 window: the panel's main button, the half-width "Найняти 5", and the tabs below.
  private static final float ACTION_X = 1000, HIRE_FIVE_X = 1150, BUTTON_Y = 668;
  /**
   * X positions of the army and raid tabs, and the y position of the tab row, in the 1280×800
   * window.
   */
  private static final float ARMY_TAB = 600, RAID_TAB = 800, TAB_Y = 750;

  private static void tap(GameClient client, float x, float y) {
    // Renders first, so the tap is matched against the layout that is current at that moment.
    client.render(new Blind(), 1280, 800);
    client.tap(x, y);
  }

  @Test
  void offlinePlayUpgradesRecruitsRaidsAndRestoresTheSave(@TempDir Path dir) {
    File save = dir.resolve("save.dat").toFile();
    long t = 1_000_000L;
    GameClient client = new GameClient(new SaveStore(save), t);
    tap(client, ACTION_X, BUTTON_Y);
    // construction holds the index of the building under work, here 0.
    assertEquals(0, client.sim.state.construction);
    // 8 s finishes the castle upgrade.
    client.update(t += 8_000);
    tap(client, ARMY_TAB, TAB_Y);
    tap(client, HIRE_FIVE_X, BUTTON_Y);
    assertEquals(5, client.sim.state.training);
    // 10 s finishes the five recruits' training.
    client.update(t += 10_000);
    tap(client, RAID_TAB, TAB_Y);
    tap(client, ACTION_X, BUTTON_Y);
    assertEquals(5, client.sim.state.deployed);
    // 5 s brings the raid back with a victory, before persist writes the save.
    client.update(t += 5_000);
    client.persist();

    SaveStore again = new SaveStore(save);
    GameClient restarted = new GameClient(again, t);
    assertEquals("Прогрес відновлено", again.status);
    assertEquals(2, restarted.sim.state.levels[0]);
    assertTrue(restarted.sim.state.everUpgraded && restarted.sim.state.everRecruited);
    assertEquals(1, restarted.sim.state.victories);
  }
}
