/*
 * Runs a city-building game client either offline against a local Simulation or online against
 * server snapshots held by a RemoteSession. update advances a capped visual clock and then either
 * ticks the local simulation or rebuilds it from a newly arrived snapshot, saving about every five
 * seconds. render recomputes the layout fields, paints the world, header, active panel and
 * navigation, and rebuilds the list of tap rectangles as each control is drawn. tap then walks
 * that list, so input acts on whatever the last rendered frame showed. Commands go to the server
 * when remote, otherwise to the simulation, followed by a toast and an immediate save.
 */
package ua.dravotor.engine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ua.dravotor.core.GameState;
import ua.dravotor.core.SaveStore;
import ua.dravotor.core.Simulation;
import ua.dravotor.net.RealmWire;
import ua.dravotor.net.RemoteSession;
import ua.dravotor.net.Wire;

/** Client-side game loop, input handling and the in-city panels. */
public final class GameClient {
  /**
   * Replaced wholesale whenever a new remote snapshot is applied, so a Simulation reference held
   * across update calls can go stale.
   */
  public Simulation sim;
  public final SaveStore saves;
  public final RemoteSession remote;
  public final CityScene scene = new CityScene();
  /**
   * Run when the account label in the header is tapped; by default it does nothing.
   */
  public Runnable connectionSettings = () -> {};
  public final Camera camera = new Camera();
  /**
   * Set by the bottom navigation tabs; index 3 is offered only while the remote session has a
   * realm.
   */
  public int mode; // 0 city, 1 army, 2 raid, 3 realm map
  /**
   * Building index 0..3 into the levels array, set by the panel tabs or by tapping a building in
   * the scene.
   */
  public int selected;

  private final RealmMap realmMap = new RealmMap();
  /**
   * Recomputed at the start of every render and read by tap, canPan and zoom; before the first
   * render worldBottom is 0, so canPan returns false and tap ignores the world area.
   */
  private float width, height, originX, originY, worldBottom, worldRight;
  /**
   * now is game time (local, or derived from the server snapshot); lastVisualTime is the last
   * update argument; lastSave is compared against update arguments.
   */
  private long now, lastSave, lastVisualTime;
  /**
   * Last notice version already shown, so each remote notice toasts only once.
   */
  private long noticeVersion;
  /**
   * Snapshot currently backing sim, compared by identity to detect new arrivals.
   */
  private Wire.Snapshot applied;
  private String toast;
  private long toastUntil;
  /**
   * Cleared and refilled on each render; entries added later are drawn on top and are checked
   * first by tap.
   */
  private final List<Hit> hits = new ArrayList<>();
  /**
   * Painter for the current render call, used by the drawing helpers.
   */
  private Painter p;

  private static final int BG = 0xFF111E21, PANEL = 0xFF1C2C2E, EDGE = 0xFF344748;
  private static final int INK = 0xFFF2EBD9, MUTED = 0xFFA5B4AD;
  private static final int GOLD = 0xFFD4B377, GREEN = 0xFF89B39A, RED = 0xFFE1A08C;

  /**
   * Screen rectangle with its tap action; contains is inclusive on all four edges.
   */
  private static final class Hit {
    float x, y, w, h; Runnable action;
    Hit(float x, float y, float w, float h, Runnable a) { this.x = x; this.y = y; this.w = w; this.h = h; action = a; }
    boolean contains(float px, float py) { return px >= x && py >= y && px <= x + w && py <= y + h; }
  }

  public GameClient(SaveStore saves, long now) { this(saves, now, null); }

  /** Local play (remote == null) or a server session (remote != null). */
  public GameClient(SaveStore saves, long now, RemoteSession remote) {
    this.saves = saves;
    this.now = now;
    this.remote = remote;
    lastVisualTime = now;
    // Online play starts from an empty state at time 0 instead of the local save.
    GameState loaded = remote == null ? saves.load(now) : new GameState(0L);
    if (remote != null) {
      // Resources are shown only once the server sends them.
      loaded.gold = 0; loaded.food = 0; loaded.wood = 0;
    }
    sim = new Simulation(loaded);
    lastSave = now;
    // The camera view is stored beside the save file with a ".view" suffix and is restored in both
    // modes.
    scene.loadView(new File(saves.file() + ".view"), camera);
    // The load status message only makes sense for a local save.
    if (remote == null) message(saves.status);
  }

  /** One client frame: advance the clock, step the simulation, persist periodically. */
  public void update(long now) {
    // Visual time never goes backwards and advances by at most 0.15 s per frame, so a 2 s stall
    // adds only 0.15 s of animation.
    scene.seconds += Math.max(0, Math.min(0.15, (now - lastVisualTime) / 1000.0));
    lastVisualTime = now;
    if (remote == null) {
      this.now = now;
      sim.tick(now);
    } else {
      Wire.Snapshot snapshot = remote.latest;
      if (snapshot != null) {
        // Rebuilding only on a new snapshot object keeps sim stable between arrivals; any local
        // state since the previous snapshot is discarded.
        if (snapshot != applied) {
          // Copy the snapshot state through the save format.
          sim = new Simulation(SaveStore.decode(SaveStore.encode(snapshot.state)));
          applied = snapshot;
        }
        // Advance the snapshot time by the time since it arrived.
        this.now = snapshot.time + Math.max(0, (System.nanoTime() - remote.receivedNanos) / 1_000_000);
      }
      // Compared by inequality, so any change in the version shows the current notice once.
      if (noticeVersion != remote.noticeVersion) {
        noticeVersion = remote.noticeVersion;
        message(remote.notice);
      }
    }
    // Uses the argument, not the field, so in both modes saving follows the caller's clock roughly
    // every 5 s.
    if (now - lastSave >= 5_000) persist();
  }

  /** Saves the game (local play only) and the camera view. */
  public void persist() {
    try {
      // Online, the server owns game state; only the camera view is written.
      if (remote == null) saves.save(sim.state);
      scene.saveView(new File(saves.file() + ".view"), camera);
      // lastVisualTime equals the latest update argument, so a save triggered by a command also
      // restarts the 5-second timer.
      lastSave = lastVisualTime;
    } catch (IOException e) {
      message("Не вдалося зберегти прогрес");
      saves.status = "Помилка збереження";
    }
  }

  /**
   * Expiry is measured in game time; online that is the server-derived clock.
   */
  private void message(String text) { toast = text; toastUntil = now + 3500; }

  /**
   * Every local command shows the simulation's result text and saves at once.
   */
  private void action(String msg) { message(msg); persist(); }

  /** Remote actions need a ready session that is not busy. */
  private boolean canAct() { return remote == null || remote.ready() && !remote.busy(); }

  /** Build / recruit / attack — sent to the server when remote, simulated locally otherwise. */
  public void command(String kind, int target) {
    // Online, the toast only reports whether the command was sent; its effect arrives in a later
    // snapshot.
    if (remote != null) {
      message(remote.submit(kind, target) ? "Команду надіслано серверу"
          : "Немає зв’язку або очікуємо відповідь");
      return;
    }
    // Any kind other than "upgrade" or "recruit" is treated as an attack, and the target is
    // ignored for it.
    action(kind.equals("upgrade") ? sim.upgrade(target, now)
        : kind.equals("recruit") ? sim.recruit(target, now) : sim.attack(now));
  }

  /** Drags inside the city view pan the camera. */
  public boolean canPan(float x, float y) { return mode != 3 && y >= 132 && y < worldBottom && x < worldRight; }
  /**
   * Panning manually stops following a resident.
   */
  public void pan(float dx, float dy) { scene.followed = -1; camera.pan(dx, dy); }
  /** Zoom centred on the given screen point. */
  public void zoom(float factor, float focusX, float focusY) { camera.scale(factor, focusX - originX, focusY - originY); }
  public void rotate(float radians) { camera.rotate(radians); }

  /**
   * Searches from the newest hit, so a control drawn on top wins; the first match consumes the
   * tap.
   */
  public void tap(float x, float y) {
    for (int i = hits.size() - 1; i >= 0; i--) {
      Hit hit = hits.get(i);
      if (hit.contains(x, y)) { hit.action.run(); return; }
    }
    if (y < 132 || y > worldBottom || x > worldRight) return;
    // Offline there is no world list, so map taps do nothing.
    if (mode == 3) { if (remote != null) realmMap.tap(x, y, remote.world); return; }
    // Pick codes: 1000 + index selects a resident, 100..103 a building; e.g. 1002 follows resident
    // 2 and zooms to at least 2.1, while 102 selects building 2 and switches to the city panel.
    int hit = scene.pick(x, y);
    if (hit >= 1000 && hit < 1000 + Residents.NAMES.length) { scene.followed = hit - 1000; camera.zoom = Math.max(camera.zoom, 2.1f); return; }
    if (hit >= 100 && hit < 104) { selected = hit - 100; mode = 0; }
  }

  /**
   * Below 760 px width the panel moves under the world view instead of beside it.
   */
  private boolean compact() { return width < 760; }
  private float worldScale() { return camera.zoom * (compact() ? 0.72f : 1.02f); }
  /**
   * Isometric projection: at zoom 1 in wide layout, tile (1, 0) lands 38 × 1.02 = 38.76 px right
   * of originX plus the pan.
   */
  private float sx(float x, float y) { return originX + (x - y) * 38 * worldScale() + camera.panX; }
  private float sy(float x, float y, float z) {
    return originY + ((x + y) * 19 - z) * worldScale() + camera.panY;
  }

  /**
   * Layout fields must be set before drawing because panels, controls and later taps all read
   * them; clearing hits drops buttons from the previous frame.
   */
  public void render(Painter painter, float w, float h) {
    p = painter; width = w; height = h; hits.clear();
    boolean narrow = compact();
    // Narrow layout reserves 374 px at the bottom for the panel; wide layout reserves 364 px on
    // the right.
    worldBottom = narrow ? h - 374 : h - 76;
    worldRight = narrow ? w : w - 364;
    originX = worldRight * 0.5f;
    // The world origin sits 56% of the way down the world band.
    originY = 132 + (worldBottom - 132) * 0.56f;
    p.rect(0, 0, w, h, BG, 0);
    p.clip(0, 124, worldRight, Math.max(0, worldBottom - 124));
    if (mode == 3) realmMap.draw(p, worldRight, worldBottom, markers(), account());
    else scene.draw(p, camera, worldRight, worldBottom, originX, originY, sim.state, selected, now);
    p.unclip();
    // The header is painted after the unclipped world area so it covers the strip the clip leaves
    // between y 124 and 126.
    header();
    if (mode != 3) controls();

    // E.g. a 1280×800 wide screen puts the panel at (928, 142), sized 336×570.
    float x = narrow ? 12 : w - 352, y = narrow ? h - 366 : 142;
    float pw = narrow ? w - 24 : 336, ph = narrow ? 280 : h - 230;
    p.rect(x, y, pw, ph, EDGE, 16);
    p.rect(x + 1, y + 1, pw - 2, ph - 2, PANEL, 15);
    if (mode == 0) buildingPanel(x, y, pw, ph);
    else if (mode == 1) armyPanel(x, y, pw, ph);
    else if (mode == 2) battlePanel(x, y, pw, ph);
    else mapPanel(x, y, pw, ph);
    // Navigation is drawn after the panel so its tabs win any overlapping taps.
    navigation();
    if (toast != null && now < toastUntil) {
      float tw = Math.min(420, w - 32);
      float ty = narrow ? 139 : h - 121;
      p.rect((w - tw) / 2, ty, tw, 42, 0xF02B3A38, 10);
      p.text(toast, (w - tw) / 2 + 14, ty + 27, 14, INK, false);
    }
  }

  private void header() {
    p.rect(0, 0, width, 126, BG, 0);
    p.text("DRAVOTOR", 20, 34, 25, INK, true);
    String account = remote == null ? "ОФЛАЙН · АКАУНТ"
        : remote.expired ? "УВІЙТИ ЗНОВУ"
        : remote.ready() ? (remote.realm == null ? "ЛОКАЛЬНИЙ СЕРВЕР" : account() + " · АКАУНТ")
        : "ЗВ’ЯЗОК ІЗ СЕРВЕРОМ";
    p.text(account, width - 190, 30, 10, remote == null ? GOLD : remote.ready() ? GREEN : RED, true);
    hits.add(new Hit(width - 196, 4, 192, 48, () -> connectionSettings.run()));
    // Three resource cards share the width minus margins; a 1000 px screen gives rw = 320.
    float rw = (width - 40) / 3;
    resource(16, 61, rw - 4, "ДЕРЕВО", sim.state.wood, sim.woodPerMinute(), GREEN);
    resource(20 + rw, 61, rw - 4, "ЇЖА", sim.state.food, sim.foodPerMinute(), 0xFFCFBB81);
    resource(24 + rw * 2, 61, rw - 4, "ЗОЛОТО", sim.state.gold, sim.goldPerMinute(), GOLD);
    p.text("Тимчасова процедурна графіка", 20, height - 8, 10, MUTED, false);
  }

  private void resource(float x, float y, float w, String name, double value, double rate, int color) {
    p.rect(x, y, w, 56, PANEL, 10);
    p.rect(x, y, 3, 56, color, 1);
    p.text(name, x + 12, y + 17, 10, MUTED, true);
    // Values and rates are truncated to whole numbers for display.
    p.text("" + (int) value, x + 12, y + 40, 21, INK, true);
    p.text("+" + (int) rate + "/хв", x + w - 59, y + 39, 11, color, false);
  }

  private void controls() {
    // Camera buttons are anchored to the bottom-right corner of the world view.
    float x = worldRight - 57, y = worldBottom - 166;
    button(x, y, 44, 48, "+", true, () -> zoom(1.16f, originX, originY));
    button(x, y + 54, 44, 48, "−", true, () -> zoom(0.86f, originX, originY));
    button(x, y + 108, 44, 48, "Ц", true, () -> { scene.followed = -1; camera.reset(); });
    button(12, y + 54, 60, 48, "−45°", true, () -> rotate((float) -(Math.PI / 4)));
    button(78, y + 54, 60, 48, "+45°", true, () -> rotate((float) (Math.PI / 4)));
    String follow = scene.followed < 0 ? "Стежити" : Residents.NAMES[scene.followed];
    // Cycles through residents with wraparound; from -1 (not following) it starts at resident 0.
    button(12, y + 108, 126, 48, follow, true, () -> { scene.followed = (scene.followed + 1) % Residents.NAMES.length; camera.zoom = Math.max(2.1f, camera.zoom); });
    button(144, y + 108, 44, 48, "X", true, () -> scene.followed = -1);
    button(12, 132, 92, 42, scene.cutaway ? "Дах: знято" : "Дах: є", true, () -> scene.cutaway = !scene.cutaway);
    Residents.Person person = scene.followed();
    if (person != null) p.text(person.activity, 112, 158, 12, INK, true);
    else if (remote != null && !remote.ready()) p.text("Ресурси й дії очікують сервер", 112, 158, 11, RED, true);
  }

  private void tabs(float x, float y, float w) {
    String[] names = {"Замок", "Ліс", "Ферма", "Казарма"};
    for (int i = 0; i < 4; i++) {
      final int tab = i;
      // Each of the four tabs gets a quarter of the width minus padding; a 336 px panel gives 76
      // px.
      float width = (w - 32) / 4;
      p.rect(x + 12 + i * width, y + 12, width - 3, 47, selected == i ? 0xFF455344 : BG, 8);
      p.text(names[i], x + 19 + i * width, y + 32, 12, selected == i ? GOLD : MUTED, true);
      p.text("рів. " + sim.state.levels[i], x + 19 + i * width, y + 48, 10, MUTED, false);
      // The copied index is needed because the lambda can only capture an effectively final value.
      hits.add(new Hit(x + 12 + i * width, y + 12, width - 3, 47, () -> selected = tab));
    }
  }

  /**
   * Formats the current or next-level effect text; any index other than 0..2 is described as army
   * capacity. E.g. castle level 2 shows +48 gold per minute and storage 2000.
   */
  private String effect(int index, int level) {
    if (index == 0) return "+" + (level * 24) + " золота/хв · склад " + (level * 1000);
    if (index == 1) return "+" + (level * 36) + " дерева за хвилину";
    if (index == 2) return "+" + (level * 48) + " їжі за хвилину";
    return "Місткість війська: " + (level * 20);
  }

  private void buildingPanel(float x, float y, float w, float h) {
    tabs(x, y, w);
    int b = selected, level = sim.state.levels[b];
    p.text(Simulation.NAMES[b], x + 18, y + 89, 23, INK, true);
    int inside = scene.occupants(b);
    p.text("Всередині: " + inside + " · «Дах» відкриває інтер’єр", x + 18, y + 113, 12, MUTED, false);
    p.text(effect(b, level), x + 18, y + 141, 14, GREEN, true);

    if (sim.state.construction == b) {
      // Fraction done: with a 10_000 ms duration and 2_500 ms remaining, progress is 0.75; a
      // negative value is clamped when drawing.
      float progress = 1f - (float) Math.max(0, sim.state.constructionEnd - now) / sim.upgradeDuration(b);
      p.rect(x + 18, y + 162, w - 36, 6, BG, 3);
      p.rect(x + 18, y + 162, (w - 36) * Math.max(0, progress), 6, GOLD, 3);
      p.text("Будівництво · " + seconds(sim.state.constructionEnd) + " с", x + 18, y + 192, 14, GOLD, true);
      button(x + 16, y + h - 72, w - 32, 56, "Будівельники працюють", false, () -> {});
    } else if (level < Simulation.MAX_LEVEL) {
      int[] cost = sim.upgradeCost(b);
      p.text("Далі: " + effect(b, level + 1), x + 18, y + 166, 12, MUTED, false);
      p.text("Дер. " + cost[0] + "   Їжа " + cost[1] + "   Зол. " + cost[2] + "  ·  " + sim.upgradeDuration(b) / 1000 + " с",
          x + 18, y + 190, 12, GOLD, false);
      // A null reason means the upgrade is allowed; otherwise the reason becomes the disabled
      // button label, which tapping repeats as a toast.
      String reason = sim.upgradeReason(b);
      button(x + 16, y + h - 72, w - 32, 56, reason == null ? "Покращити до рівня " + (level + 1) : reason,
          reason == null && canAct(), () -> command("upgrade", b));
    } else {
      button(x + 16, y + h - 72, w - 32, 56, "Максимальний рівень 5", false, () -> {});
    }
    // The first-steps checklist and control hints appear only in the wide layout.
    if (!compact()) {
      p.line(x + 18, y + 307, x + w - 18, y + 307, EDGE, 1);
      p.text("ПЕРШІ КРОКИ", x + 18, y + 338, 12, GOLD, true);
      checklist("Покращити одну будівлю", sim.state.everUpgraded, x + 18, y + 372);
      checklist("Навчити ополчення", sim.state.everRecruited, x + 18, y + 404);
      checklist("Перемогти табір", sim.state.victories > 0, x + 18, y + 436);
      p.text("Перетягування — рух камери", x + 18, y + h - 106, 12, MUTED, false);
      p.text("ПКМ / Q,E / два пальці — поворот", x + 18, y + h - 86, 12, MUTED, false);
    }
  }

  private void checklist(String text, boolean done, float x, float y) {
    p.text((done ? "●  " : "○  ") + text, x, y, 14, done ? GREEN : MUTED, false);
  }

  /**
   * Rounds the remaining time up: 1 ms left shows 1 s, and a past end shows 0.
   */
  private int seconds(long end) { return (int) Math.max(0, (end - now + 999) / 1000); }

  private void armyPanel(float x, float y, float w, float h) {
    p.text("Міське ополчення", x + 18, y + 36, 23, INK, true);
    p.text("У місті: " + sim.state.soldiers + " / " + sim.capacity() + "  ·  У поході: " + sim.state.deployed,
        x + 18, y + 65, 14, GREEN, true);
    p.text("Один воїн: 3 дерева · 8 їжі · 10 золота", x + 18, y + 94, 12, MUTED, false);
    p.text("Навчання: 2 с / воїн. Сила атаки: 12.", x + 18, y + 116, 12, MUTED, false);
    if (sim.state.training > 0) {
      p.text("Тренується: " + sim.state.training + "  ·  " + seconds(sim.state.trainingEnd) + " с",
          x + 18, y + 151, 16, GOLD, true);
    } else {
      String why = sim.recruitReason(1);
      p.text(why == null ? "Воїни готові до навчання" : why, x + 18, y + 151, 13,
          why == null ? GREEN : RED, false);
    }
    p.text("Найм списує ресурси одразу.", x + 18, y + 177, 12, MUTED, false);
    float bw = (w - 40) / 2;
    // Each button checks its own batch size, so "hire 5" can be disabled while "hire 1" is
    // enabled.
    button(x + 16, y + h - 72, bw, 56, "Найняти 1", sim.recruitReason(1) == null && canAct(), () -> command("recruit", 1));
    button(x + 24 + bw, y + h - 72, bw, 56, "Найняти 5", sim.recruitReason(5) == null && canAct(), () -> command("recruit", 5));
    if (!compact()) {
      p.text("5 воїнів коштують:", x + 18, y + 235, 14, INK, true);
      p.text("15 дерева · 40 їжі · 50 золота", x + 18, y + 261, 13, GOLD, false);
      p.text("Покращення казарми збільшує", x + 18, y + 309, 13, MUTED, false);
      p.text("місткість на 20 місць за рівень.", x + 18, y + 331, 13, MUTED, false);
    }
  }

  private void battlePanel(float x, float y, float w, float h) {
    GameState s = sim.state;
    p.text("Табір розбійників · " + s.camp, x + 18, y + 35, 22, INK, true);
    // A positive battleEnd marks a battle in progress; the panel then shows only its countdown.
    if (s.battleEnd > 0) {
      p.text("Триває сутичка", x + 18, y + 72, 17, GOLD, true);
      p.text("Відправлено: " + s.deployed + " · Повернення: " + seconds(s.battleEnd) + " с",
          x + 18, y + 105, 13, INK, false);
      p.text("Втрати та здобич — після бою.", x + 18, y + 136, 13, MUTED, false);
      button(x + 16, y + h - 72, w - 32, 56, "Загін у поході", false, () -> {});
      return;
    }
    // Strengths are shown as enemies × 9 and soldiers × 12.
    int enemies = sim.enemyCount(s.camp);
    p.text("Розбійників: " + enemies + " · Сила: " + enemies * 9, x + 18, y + 65, 13, MUTED, false);
    p.text("Ваше військо: " + s.soldiers + " · Сила: " + s.soldiers * 12, x + 18, y + 90, 13, GREEN, true);
    if (s.report != null) {
      GameState.BattleReport report = s.report;
      p.text((report.won ? "Перемога" : "Поразка") + " · табір " + report.tier + " · втрати " + report.lost + "/" + report.sent,
          x + 18, y + 122, 15, report.won ? GREEN : RED, true);
      p.text("Здобич: дер. " + report.wood + " · їжа " + report.food + " · зол. " + report.gold,
          x + 18, y + 147, 12, GOLD, false);
      p.text("Повернулось воїнів: " + report.survivors(), x + 18, y + 171, 12, MUTED, false);
    } else {
      p.text("Перемагає більша сила. Нічия — обороні.", x + 18, y + 123, 12, MUTED, false);
      p.text("Перемога теж може коштувати воїнів.", x + 18, y + 147, 12, MUTED, false);
    }
    String label = "Спочатку найміть військо";
    if (s.soldiers > 0) {
      // Preview of attacking with every soldier in the city, used only to label the button.
      GameState.BattleReport preview = sim.preview(s.soldiers, s.camp);
      label = preview.won ? "Атакувати · втрати " + preview.lost : "Атакувати · ризик поразки";
    }

    // Attack is enabled only with at least one soldier and a session able to act.
    button(x + 16, y + h - 72, w - 32, 56, label, s.soldiers > 0 && canAct(), () -> command("attack", 0));
    if (!compact()) {
      p.text("ПЕРЕМОГИ: " + s.victories, x + 18, y + 244, 13, GOLD, true);
      p.text("Сутичка триває 5 секунд.", x + 18, y + 278, 13, MUTED, false);
      p.text("Після перемоги табір стає сильнішим.", x + 18, y + 302, 12, MUTED, false);
      p.text("Це локальний комп’ютерний суперник.", x + 18, y + 338, 12, MUTED, false);
      p.text("Ліміт ресурсів: " + sim.storage() + " кожного.", x + 18, y + 363, 12, MUTED, false);
    }
  }

  private void navigation() {
    // The bar is at most 600 px wide and centred.
    float width = Math.min(600, this.width - 24), x = (this.width - width) / 2, y = height - 73;
    // The map tab exists only when the server has assigned a realm.
    String[] labels = remote != null && remote.realm != null
        ? new String[]{"Місто", "Військо", "Похід", "Карта"}
        : new String[]{"Місто", "Військо", "Похід"};
    for (int i = 0; i < labels.length; i++) {
      final int current = i;
      float tab = width / labels.length;
      p.rect(x + i * tab, y, tab - 4, 51, mode == i ? 0xFF3D4B3F : PANEL, 10);
      p.text(labels[i], x + i * tab + tab * 0.5f - 28, y + 32, 16, mode == i ? GOLD : INK, true);
      hits.add(new Hit(x + i * tab, y, tab - 4, 51, () -> mode = current));
    }
  }

  /**
   * Empty when offline or before the server assigns a realm.
   */
  private String account() {
    return remote != null && remote.realm != null ? remote.realm.name : "";
  }

  private List<RealmWire.Marker> markers() {
    return remote == null ? Collections.emptyList() : remote.world;
  }

  private void mapPanel(float x, float y, float w, float h) {
    List<RealmWire.Marker> towns = markers();
    // This local variable shadows the selected building field.
    RealmWire.Marker selected = realmMap.selected(towns, account());
    p.text("Королівства", x + 18, y + 35, 22, INK, true);
    int online = 0;
    for (RealmWire.Marker town : towns) if (town.online) online++;
    p.text("У світі: " + towns.size() + "   У грі: " + online, x + 18, y + 63, 14, GREEN, true);
    if (selected == null) {
      p.text("Очікуємо карту від сервера", x + 18, y + 109, 13, MUTED, false);
      return;
    }
    // The player's own realm is highlighted in gold.
    p.text(selected.name, x + 18, y + 108, 20, selected.name.equals(account()) ? GOLD : INK, true);
    // Sectors are shown 1-based.
    p.text("Замок " + selected.level + " · сектор " + (selected.x() + 1) + "/" + (selected.y() + 1),
        x + 18, y + 139, 14, INK, false);
    p.text(selected.online ? "У грі" : "Поза грою", x + 18, y + 163, 13,
        selected.online ? GREEN : MUTED, false);
    p.text("Торкніться замку на карті.", x + 18, y + 190, 12, MUTED, false);
    button(x + 16, y + h - 72, w - 32, 56, "Наступне королівство",
        towns.size() > 1, () -> realmMap.next(markers(), account()));
  }

  /**
   * Draws a button and registers its hit area; a disabled button still registers a hit, which only
   * toasts its label. Labels over 30 characters use size 12, 24 to 30 use 13, shorter ones 15.
   */
  private void button(float x, float y, float w, float h, String text, boolean enabled, Runnable action) {
    p.rect(x, y, w, h, enabled ? 0xFFCFB17A : 0xFF2E3B3B, 9);
    float size = text.length() > 30 ? 12 : text.length() > 23 ? 13 : 15;
    p.text(text, x + 12, y + h / 2 + 5, size, enabled ? BG : MUTED, true);
    hits.add(new Hit(x, y, w, h, enabled ? action : () -> message(text)));
  }
}
