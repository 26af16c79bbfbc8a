/*
 * Tests the Processing sketch TLW_Atom_simulator headlessly by calling its setup, draw and
 * mousePressed directly instead of through a window. start() gives each test a fresh sketch with a
 * recording text() override, an open offscreen surface and a fixed random seed. The helpers turn
 * screen coordinates into clicks, run frames while collecting the drawn strings, and build,
 * release or inject particles. Tests then assert on the sketch's public fields and on the recorded
 * texts.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.awt.PGraphicsJava2D;

/**
 * Drives the sketch as PApplet does: setup once, then draw per frame and mousePressed per click,
 * on an offscreen Java2D surface of the window's size. The texts that a frame draws are recorded.
 */
class TLW_Atom_simulatorTest {

  /**
   * Float quarter turn; the scattering test passes -PI_HALF as the launch angle so both
   * projectiles start with the same heading.
   */
  static final float PI_HALF = (float) (Math.PI / 2);

  /**
   * Holds every string drawn through text(String, float, float) since the last frames() call;
   * tests only check membership, so order and repeats don't matter.
   */
  final List<String> shown = new ArrayList<>();
  TLW_Atom_simulator s;

  @BeforeEach
  void start() {
    // Anonymous subclass records the string and then delegates, so the frame is still drawn; only
    // this three-argument overload is intercepted.
    s = new TLW_Atom_simulator() {
      @Override
      public void text(String str, float x, float y) {
        shown.add(str);
        super.text(str, x, y);
      }
    };
    // Window size that all hard-coded click coordinates in these tests assume.
    s.width = 1100;
    s.height = 750;
    // setPrimary(false) keeps this surface off any window, and beginDraw is called once and never
    // ended, so every later draw() paints into the same open surface.
    PGraphicsJava2D g = new PGraphicsJava2D();
    g.setParent(s);
    g.setPrimary(false);
    g.setSize(1100, 750);
    g.beginDraw();
    s.g = g;
    // Fixed seed makes random placement and the stochastic decays repeat identically on every run.
    s.randomSeed(7);
    // setup runs only after s.g is assigned, because its drawing calls go through that surface.
    s.setup();
  }

  void click(float x, float y) {
    // mouseX and mouseY are ints, so fractional coordinates such as node positions are truncated
    // before the press.
    s.mouseX = (int) x;
    s.mouseY = (int) y;
    s.mousePressed();
  }

  void frames(int n) {
    // Cleared first, so shown holds only the texts of these n frames.
    shown.clear();
    for (int i = 0; i < n; i++) s.draw();
  }

  /** Adds particles with the workbench buttons. */
  void build(int protons, int neutrons, int electrons) {
    // Each click on a workbench button adds exactly one particle of that kind to the current
    // assembly atom.
    for (int i = 0; i < protons; i++) click(150, 455);
    for (int i = 0; i < neutrons; i++) click(150, 495);
    for (int i = 0; i < electrons; i++) click(150, 535);
  }

  /** Builds an atom in Kern-Modus, releases it with FREISETZEN and holds it still at x, y. */
  TLW_Atom_simulator.Atom released(int protons, int neutrons, int electrons, float x, float y) {
    build(protons, neutrons, electrons);
    click(150, 677);
    // The released atom is appended to the end of activeAtoms, so the last element is the one just
    // released; it is then pinned with zero velocity.
    TLW_Atom_simulator.Atom a = s.activeAtoms.get(s.activeAtoms.size() - 1);
    a.x = x; a.y = y; a.vx = 0; a.vy = 0;
    return a;
  }

  TLW_Atom_simulator.Projectile shoot(int type, float x, float y, float angle, float speed) {
    // Projectile is an inner class and needs the sketch instance; adding it to the list directly
    // bypasses the cannon and aiming mode.
    TLW_Atom_simulator.Projectile p = s.new Projectile(x, y, angle, speed, type);
    s.activeProjectiles.add(p);
    return p;
  }

  long count(int type) {
    // Dead projectiles can still sit in the list, so only live ones are counted.
    return s.activeProjectiles.stream().filter(p -> p.typeIndex == type && !p.isDead).count();
  }

  @Test
  void startShowsVacuumWorkbenchAndPanelsAndNothingMoves() {
    frames(5);
    assertTrue(shown.contains("Klicke in das Feld, um die 3D-Raumzeit aufzuwoelben..."));
    assertTrue(shown.contains("KONSTRUKTIONS-BOX"));
    assertTrue(shown.contains("PERIODENSYSTEM (LERN-ANSICHT)"));
    assertTrue(shown.contains("WISSENSCHAFTLICHER MODELL-VERGLEICH"));
    assertFalse(shown.contains("PAUSE"));
    assertFalse(s.isUniverseCreated);
    assertEquals(0, s.genesisRadius);
    assertEquals(s.hexGrid[0][0].baseX, s.hexGrid[0][0].currX);
  }

  @Test
  void firstFieldClickOnlyCreatesTheUniverse() {
    // The first field click only creates the universe and never reaches the PAUSE button, even
    // though PAUSE is drawn at this spot.
    click(1040, 40); // where PAUSE will be
    assertTrue(s.isUniverseCreated);
    assertFalse(s.isSimulationPaused);
    assertEquals(1, s.genesisRadius);
    frames(3);
    // Going from 1 to 49 in three frames is an average rise of 16 per frame.
    assertEquals(49, s.genesisRadius);
    assertTrue(s.hexGrid[0][0].currX > s.hexGrid[0][0].baseX, "grid bends toward the central mass");
    assertTrue(shown.contains("PAUSE"));
    // Now that the universe exists, the same point hits PAUSE.
    click(1040, 40);
    assertTrue(s.isSimulationPaused);
  }

  @Test
  void workbenchButtonsBuildTheAtomAndThePanelsShowIt() {
    build(1, 0, 0);
    assertEquals("Wasserstoff (H)", s.currentAssemblyAtom.getElementName());
    build(0, 1, 0);
    assertEquals("Deuterium (2H)", s.currentAssemblyAtom.getElementName());
    build(1, 1, 0);
    // The two protons and two neutrons give -54.4; adding two electrons below halves this to
    // -27.2.
    assertEquals(-54.4f, s.currentAssemblyAtom.bindingEnergy, 1e-3);
    build(0, 0, 2);
    TLW_Atom_simulator.Atom a = s.currentAssemblyAtom;
    assertEquals(2, a.protons);
    assertEquals(2, a.neutrons);
    assertEquals(2, a.electrons);
    assertEquals("Helium-4 (4He)", a.getElementName());
    assertEquals(-27.2f, a.bindingEnergy, 1e-3);
    assertFalse(a.isUnstable);
    frames(1);
    assertTrue(shown.contains("Helium-4 (4He)"));
    assertTrue(shown.contains("He"));
    assertTrue(shown.contains("Protonen (p+): 2"));
    assertTrue(shown.contains("Zustand: Neutraler Atom-Zustand"));
    // Matched by prefix because the digits after "27" depend on number formatting.
    assertTrue(shown.stream().anyMatch(t -> t.startsWith("Labor-Messwert (E_bind): 27")));

    // In buildMode 1 the same assembly atom keeps growing, and a third proton gives a name with a
    // molecule suffix.
    click(220, 375);
    assertEquals(1, s.buildMode);
    build(1, 0, 0);
    assertEquals("Lithium (Li) - Molekuel", a.getElementName());
    click(80, 375);
    assertEquals(0, s.buildMode);
  }

  @Test
  void clickOnAWorkbenchNodeOpensTheInspector() {
    click(700, 400);
    build(1, 1, 0);
    TLW_Atom_simulator.GraphNode proton = s.currentAssemblyAtom.nodes.get(0);
    // Workbench nodes are drawn relative to the assembly origin (150, 180), so this click lands on
    // the proton.
    click(150 + proton.relX, 180 + proton.relY);
    assertSame(proton, s.selectedNode);
    frames(1);
    assertTrue(shown.contains("SUBATOMARER INSPEKTOR"));
    assertTrue(shown.contains("Typ: PROTON (+1 e)"));
    click(40, 60);
    assertNull(s.selectedNode);
  }

  @Test
  void releaseMovesTheAtomIntoTheField() {
    // Releasing an empty workbench is ignored entirely; not even the universe gets created.
    click(150, 677);
    assertTrue(s.activeAtoms.isEmpty());
    assertFalse(s.isUniverseCreated);

    build(1, 0, 0);
    TLW_Atom_simulator.Atom first = s.currentAssemblyAtom;
    // Release creates the universe if needed and swaps in a fresh, empty assembly atom.
    click(150, 677);
    assertTrue(s.isUniverseCreated);
    assertEquals(List.of(first), s.activeAtoms);
    assertFalse(first.isWorkbench);
    assertTrue(first.hasFusionPermit);
    assertNotSame(first, s.currentAssemblyAtom);
    assertTrue(s.currentAssemblyAtom.nodes.isEmpty());

    first.x = 500; first.y = 310; first.vx = 0; first.vy = 0;
    frames(1);
    assertTrue(first.vx > 0, "gravity pulls toward the centre at x=700");
    // Started past the right edge with outward speed, the atom must be back inside within 60
    // frames.
    first.x = 1080; first.vx = 2;
    frames(60);
    assertTrue(first.x < 1070, "an atom pushed past the edge comes back");

    click(220, 375);
    build(0, 3, 0);
    click(150, 677);
    assertFalse(s.activeAtoms.get(1).hasFusionPermit);
    build(0, 0, 2);
    frames(1);
    assertTrue(shown.contains("Protonen (p+): 1"));
    assertTrue(shown.contains("Elektronen (e-): 0"));
  }

  @Test
  void cannonSelectorWrapsAndAimingModeFiresTowardTheClick() {
    // Thirteen clicks in total end on index 3, so the selector has wrapped past its last entry.
    for (int i = 0; i < 9; i++) click(150, 580);
    frames(1);
    assertTrue(shown.contains("[EXOTISCH] Strange-Zustand ->"));
    click(150, 580);
    click(150, 580);
    click(150, 580);
    click(150, 580);
    assertEquals(3, s.selectedProjectileIndex);

    click(150, 615);
    assertTrue(s.isAimingModeActive);
    click(700, 200); // creates the universe only
    assertTrue(s.activeProjectiles.isEmpty());
    // Fires from (310, 310) at speed 6 toward the click; the slope is (200-310)/(700-310), about
    // -0.282.
    click(700, 200);
    TLW_Atom_simulator.Projectile p = s.activeProjectiles.get(0);
    assertEquals(3, p.typeIndex);
    assertEquals(310, p.x);
    assertEquals(310, p.y);
    assertEquals(6, Math.hypot(p.vx, p.vy), 1e-4);
    assertEquals((200 - 310) / (700 - 310.0), p.vy / p.vx, 1e-4);

    click(150, 615);
    assertFalse(s.isAimingModeActive);
    click(700, 200);
    assertEquals(1, s.activeProjectiles.size());
  }

  @Test
  void particlesAnnihilateKickAreCapturedAndDeflected() {
    TLW_Atom_simulator.Atom a = released(1, 0, 1, 700, 200);
    TLW_Atom_simulator.GraphNode e = a.nodes.get(1);
    // The positron sits exactly on the electron node's screen position with zero speed, so contact
    // happens in the first frame.
    TLW_Atom_simulator.Projectile positron = shoot(0, a.x + e.relX, a.y + e.relY, 0, 0);
    frames(1);
    assertEquals(0, a.electrons);
    assertEquals(1, a.nodes.size());
    assertFalse(s.activeProjectiles.contains(positron));
    assertEquals(2, count(4));
    assertEquals(-1.022f, s.activeCounterStates.get(0).energy);

    s.activeProjectiles.clear();
    a.vx = 0;
    TLW_Atom_simulator.Projectile alpha = shoot(3, a.x - 10, a.y, 0, 6);
    s.checkProjectileInteractions();
    assertTrue(alpha.isDead);
    // Momentum transfer worked through: 6 * 0.15 * 3.727 = 3.354 added to an atom that was at
    // rest.
    assertEquals(6 * 0.15 * 3.727, a.vx, 1e-3);

    TLW_Atom_simulator.Projectile free = shoot(1, a.x + 100, a.y, 0, 0);
    // The atom is a bare proton, so it captures the free electron 100 px away and becomes neutral.
    s.processElectronOrbitCapture();
    assertTrue(free.isDead);
    assertEquals(1, a.electrons);
    TLW_Atom_simulator.Projectile passing = shoot(1, a.x + 100, a.y, 0, 0);
    s.processElectronOrbitCapture();
    assertFalse(passing.isDead, "a neutral atom captures nothing");

    s.activeProjectiles.clear();
    TLW_Atom_simulator.Projectile charged = shoot(0, a.x + 50, a.y, -PI_HALF, 6);
    TLW_Atom_simulator.Projectile neutral = shoot(2, a.x - 50, a.y, -PI_HALF, 6);
    float neutralVx = neutral.vx;
    // Only the charged projectile is deflected; the neutral one's vx must stay exactly unchanged.
    s.applyCoulombScattering();
    assertTrue(charged.vx > 0.005f, "a positron is pushed away from the nucleus");
    assertEquals(neutralVx, neutral.vx);
  }

  @Test
  void nucleiFuseDecayAndBetaDecay() {
    TLW_Atom_simulator.Atom a1 = released(1, 0, 0, 600, 200);
    // Two hydrogen nuclei 20 px apart fuse in one frame; the first atom survives as deuterium and
    // emits one type-0 projectile.
    released(1, 0, 0, 620, 200);
    frames(1);
    assertEquals(List.of(a1), s.activeAtoms);
    assertEquals("Deuterium (2H)", a1.getElementName());
    assertEquals(1, count(0));
    assertFalse(a1.isUnstable, "deuterium is stable");
    assertEquals(-13.6f, a1.bindingEnergy, 1e-3);

    // A diproton splits into two single-proton atoms, a lone neutron becomes one proton atom, and
    // three bare protons leave no atom but three type-0 projectiles.
    assertEquals(List.of(1, 1), decay(2, 0));
    assertEquals(List.of(1), decay(0, 1));
    assertEquals(1, count(1));
    assertEquals(1, count(2));
    assertEquals(List.of(), decay(3, 0));
    assertEquals(3, count(0));

    s.activeAtoms.clear();
    TLW_Atom_simulator.Atom tritium = released(1, 2, 0, 700, 200);
    // Beta decay is random per call, so the loop stops as soon as the proton count changes; the
    // fixed seed keeps the number of calls repeatable.
    for (int i = 0; i < 5000 && tritium.protons == 1; i++) s.processStochasticNuclearDecay();
    assertEquals(2, tritium.protons);
    assertEquals(1, tritium.neutrons);
    assertEquals(1, tritium.electrons);
  }

  /** Releases an unstable nucleus alone and returns the proton counts of the atoms it leaves. */
  List<Integer> decay(int protons, int neutrons) {
    s.activeAtoms.clear();
    s.activeProjectiles.clear();
    TLW_Atom_simulator.Atom a = released(protons, neutrons, 0, 700, 200);
    assertTrue(a.isUnstable);
    // The atom survives 150 frames and is gone after the 151st, which pins the decay delay to that
    // frame.
    frames(150);
    assertFalse(a.isDestroyed);
    frames(1);
    assertFalse(s.activeAtoms.contains(a));
    List<Integer> left = new ArrayList<>();
    for (TLW_Atom_simulator.Atom b : s.activeAtoms) left.add(b.protons);
    return left;
  }

  @Test
  void hudButtonsPauseAndSwitchProcesses() {
    TLW_Atom_simulator.Atom a = released(1, 0, 0, 500, 200);
    click(1040, 40);
    assertTrue(s.isSimulationPaused);
    float x = a.x;
    frames(3);
    assertEquals(x, a.x);
    assertTrue(shown.contains("PLAY"));
    click(1040, 40);
    frames(1);
    assertNotEquals(x, a.x);

    // With nuclear processes off, the diproton's decayTimer never starts counting.
    click(900, 40);
    assertFalse(s.isNuclearProcessesActive);
    TLW_Atom_simulator.Atom diproton = released(2, 0, 0, 900, 400);
    frames(3);
    assertEquals(0, diproton.decayTimer);
    assertTrue(shown.contains("KERNPROZESSE\n[ AUS ]"));
    click(900, 40);
    assertTrue(s.isNuclearProcessesActive);

    click(760, 40);
    assertFalse(s.isElectronShellActive);
    // With the electron shell off, an electron placed right on the bare nucleus is not captured.
    shoot(1, a.x, a.y, 0, 0);
    frames(1);
    assertEquals(0, a.electrons);
    click(760, 40);
    assertTrue(s.isElectronShellActive);
  }

  @Test
  void expertModeAsksFirstAndSwitchesBack() {
    click(700, 400);
    click(380, 32);
    assertTrue(s.showExpertWarningModal);
    frames(1);
    assertTrue(shown.contains("WARNUNG: DAMTP EXPERTENMODUS"));
    // While the modal is open, clicking the toggle again neither closes it nor proceeds, and
    // workbench buttons are ignored.
    click(380, 32);
    click(150, 455);
    assertTrue(s.showExpertWarningModal);
    assertEquals(0, s.currentAssemblyAtom.protons);

    click(430, 457); // WEITER
    assertTrue(s.isExpertModeActive);
    assertFalse(s.showExpertWarningModal);
    frames(1);
    assertTrue(shown.contains("DAMTP FORMAL MATRICES (GRAPH-LAPLACIAN FIELD EQUATION)"));
    s.updateAndDrawHexGrid();
    // Called directly so that strokeColor reflects the grid's last stroke, which differs in expert
    // mode.
    assertEquals(s.color(0, 255, 200, 70), s.g.strokeColor);

    // Leaving expert mode skips the warning modal.
    click(380, 32);
    assertFalse(s.isExpertModeActive);
    assertFalse(s.showExpertWarningModal);

    click(380, 32);
    click(670, 457); // ABBRECHEN
    assertFalse(s.isExpertModeActive);
    assertFalse(s.showExpertWarningModal);
  }

  TLW_Atom_simulator.Atom nucleus(int protons, int neutrons) {
    // Assembles a workbench atom directly through addParticle, without buttons or buildMode.
    TLW_Atom_simulator.Atom a = s.new Atom(150, 180, true);
    for (int i = 0; i < protons; i++) a.addParticle(1, 0);
    for (int i = 0; i < neutrons; i++) a.addParticle(2, 0);
    return a;
  }

  @Test
  void namesAndStabilityFollowTheNucleonCounts() {
    assertEquals("Subatomarer Cluster", nucleus(0, 2).getElementName());
    assertEquals("Tritium (3H)", nucleus(1, 2).getElementName());
    assertEquals("Diproton (2He)", nucleus(2, 0).getElementName());
    assertEquals("Helium-3 (3He)", nucleus(2, 1).getElementName());
    // A nucleus with one proton and three neutrons falls back to the plain hydrogen name.
    assertEquals("Wasserstoff (H)", nucleus(1, 3).getElementName());
    assertEquals("Kohlenstoff (C)", nucleus(6, 6).getElementName());
    assertEquals("Element Z=7", nucleus(7, 7).getElementName());

    assertTrue(nucleus(0, 2).isUnstable);
    assertFalse(nucleus(0, 0).isUnstable);
    assertTrue(nucleus(2, 0).isUnstable);
    assertFalse(nucleus(2, 1).isUnstable, "ratio 0.5 is stable");
    assertFalse(nucleus(4, 9).isUnstable, "ratio 2.25 is stable");
    // Stability uses the neutron-to-proton ratio: 3/1 exceeds 2.3, while 9/4 = 2.25 stays within
    // it.
    assertTrue(nucleus(1, 3).isUnstable, "ratio above 2.3");
    assertTrue(nucleus(11, 11).isUnstable, "more than 10 protons");
    assertFalse(nucleus(10, 10).isUnstable);
    assertEquals(0, nucleus(0, 2).bindingEnergy, "no protons, no binding energy");
  }

  @Test
  void periodicPanelCapsZAtNeonAndShowsTheIonState() {
    build(11, 0, 0);
    frames(1);
    // The panel caps Z at 10 and shows Ne, while the counts and the ion state still use the real
    // 11 protons.
    assertTrue(shown.contains("Z = 10"));
    assertTrue(shown.contains("Ne"));
    assertTrue(shown.contains("Protonen (p+): 11"));
    assertTrue(shown.contains("Zustand: Kation (+11)"));

    // A new empty assembly atom makes the next build start from zero, so one proton and two
    // electrons give an anion of -1.
    s.currentAssemblyAtom = s.new Atom(150, 180, true);
    build(1, 0, 2);
    frames(1);
    assertTrue(shown.contains("Zustand: Anion (-1)"));
  }
}
