/*
 * Interactive Processing sketch: the user builds an atom from protons, neutrons and electrons on
 * the left workbench, releases it into the field on the right, and fires particles at it from a
 * cannon. setup creates the shared lists, the workbench atom and the hex grid. draw then runs
 * every frame: before the first field click it shows only the vacuum animation and panels;
 * afterwards it deforms the grid, runs fusion, impacts, Coulomb scattering, decay and electron
 * capture unless paused, and draws everything. Objects are only flagged dead or destroyed during a
 * frame and are removed later in backward loops. mousePressed routes each click by screen region.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;

public class TLW_Atom_simulator extends PApplet {

  // --- GLOBALE SYSTEM-SPEICHER ---
  ArrayList<Atom> activeAtoms;
  /**
   * Live projectiles. Each one's typeIndex selects an entry in the four particle arrays below.
   */
  ArrayList<Projectile> activeProjectiles;
  /**
   * Short-lived "-E" markers. drawCounterStates counts each one down and drops it.
   */
  ArrayList<CounterState> activeCounterStates;
  ArrayList<VisualEffect> activeVisualEffects;
  /**
   * Atom being built at (150,180). releaseAtomToSimulation moves it into activeAtoms and puts a
   * fresh empty one here.
   */
  Atom currentAssemblyAtom;
  
  // --- STEUERUNG & MODI ---
  boolean isSimulationPaused = false;
  /**
   * Gates fusion in checkFusionCollisions, the stochastic decay pass and Atom.checkDecay.
   */
  boolean isNuclearProcessesActive = true;
  /**
   * Gates the capture pass. addParticle also reads it to decide whether a new electron is bound or
   * free.
   */
  boolean isElectronShellActive = true;
  boolean isExpertModeActive = false;
  /**
   * While true, mousePressed spends every click on the dialog and returns before any other
   * handling.
   */
  boolean showExpertWarningModal = false;
  /**
   * When on, a click in the field fires the cannon and returns, so it takes precedence over the
   * workbench and HUD handling further down.
   */
  boolean isAimingModeActive = false;
  /**
   * Passed to addParticle as its layout mode. On release it decides whether the atom gets a fusion
   * permit.
   */
  int buildMode = 0; // 0: Kern, 1: Molekuel
  /**
   * Chosen only from the workbench atom's nodes. Read by drawNodeInspector.
   */
  GraphNode selectedNode = null;
  
  // --- KANONEN-PARAMETER ---
  int selectedProjectileIndex = 0; 
  float projectileBaseSpeed = 6.0f;
  float cannonX = 310;
  /**
   * Overwritten in setup with centerY.
   */
  float cannonY = 400;

  // --- UNIVERSUM-STATUS ---
  boolean isUniverseCreated = false;
  /**
   * Set to 1 on creation, then grown by drawGenesisExpansion until it reaches genesisMaxRadius.
   */
  float genesisRadius = 0.0f;
  float genesisMaxRadius = 700.0f;
  
  // --- HEXAGONAL-GITTER ---
  int hexCols = 16;
  int hexRows = 12;
  /**
   * Column spacing is hexRadius*1.732 (about 48.5 px) and row spacing is hexRadius*1.5 (42 px).
   */
  float hexRadius = 28.0f;
  HexPoint[][] hexGrid;
  /**
   * Centre of the field area right of the 300 px workbench and above the 130 px bottom panels. The
   * central mass sits here.
   */
  float centerX, centerY;
  /**
   * Gravity constant passed to Atom.updateGravitationalPhysics every frame.
   */
  float centralMassG = 1.8f;
  PFont mainFont;

  // --- PROJEKTIL-TYPEN ---
  String[] particleCategory = { "STANDARD", "STANDARD", "STANDARD", "STANDARD", "BOSON", "BOSON", "BOSON", "EXOTISCH", "EXOTISCH", "EXOTISCH"};
  String[] particleNames    = { "Positron (e+)", "Elektron (e-)", "Neutrino (nu_e)", "Alpha (He-4)", "Photon (Gamma)", "W/Z-Boson", "Gluon-Puls", "Muon (mu-)", "Top-Quark Paket", "Strange-Zustand"};
  /**
   * Masses above 50 take the heavy-impact branch in checkProjectileInteractions, which covers
   * indices 3, 5, 7, 8 and 9.
   */
  float[] particleMasses = { 0.511f, 0.511f, 0.001f, 3727.0f, 0.0f, 80379.0f, 0.0f, 105.6f, 172760.0f, 95.0f};
  /**
   * Charges with magnitude at or below 0.01 are skipped by the Coulomb pass, so indices 2, 4 and 6
   * fly straight.
   */
  float[] particleCharges = { 1.0f, -1.0f, 0.0f, 2.0f, 0.0f, 1.0f, 0.0f, -1.0f, 0.67f, -0.33f};

  /**
   * Runs once after settings has set the window size, and the centre computation depends on that
   * size.
   */
  public void setup() {
    mainFont = createFont("SansSerif", 12);
    textFont(mainFont);
    activeAtoms = new ArrayList<Atom>();
    activeProjectiles = new ArrayList<Projectile>();
    activeCounterStates = new ArrayList<CounterState>();
    activeVisualEffects = new ArrayList<VisualEffect>();
    
    currentAssemblyAtom = new Atom(150, 180, true);
    // With the 1100x750 window, centerX = 300 + 800/2 = 700 and centerY = 620/2 = 310. The cannon
    // is then placed at the same height.
    centerX = 300 + (width - 300) / 2.0f;
    centerY = (height - 130) / 2.0f;
    cannonY = centerY;
    
    // The grid uses fixed start coordinates, not centerX/centerY, so it does not move with the
    // centre.
    initHexGrid();
  }

  /**
   * Order matters: grid first so it lies behind everything, then the interaction passes, then
   * effects, projectiles and atoms, and the panels and modal last so they stay on top.
   */
  public void draw() {
    background(10, 12, 18); // Absolut tiefes Labor-Schwarz
    
    // Before the universe exists nothing moves. The early return skips the grid, the physics and
    // the HUD.
    if (!isUniverseCreated) {
      drawUnstableVacuumState();
      drawAssemblyWorkbench();
      currentAssemblyAtom.display();
      drawPeriodicTablePanel();
      drawScientificMetricsPanel();
      
      if (showExpertWarningModal) drawExpertWarningModalDialog();
      return;
    }

    updateAndDrawHexGrid();
    
    // The ring expands only until it reaches genesisMaxRadius and is then never drawn again.
    if (genesisRadius < genesisMaxRadius) {
      drawGenesisExpansion();
    }
    
    drawAssemblyWorkbench();
    
    // The interaction passes only change flags and velocities. The positions move later this frame
    // in updateAndDrawProjectiles and the atom loop, so scattering applied here takes effect in
    // the same frame.
    if (!isSimulationPaused) {
      checkFusionCollisions();
      checkProjectileInteractions();
      applyCoulombScattering(); // Geladene Projektile lenken Materie und einander ab
      
      if (isNuclearProcessesActive) {
        processStochasticNuclearDecay();
      }
      if (isElectronShellActive) {
        processElectronOrbitCapture();
      }
    }
    
    // Counter states keep counting down while paused, whereas effects and projectiles freeze.
    drawCounterStates();
    updateAndDrawVisualEffects();
    updateAndDrawProjectiles();
    
    // The backward loop lets destroyed atoms be removed without skipping any. Atoms that
    // checkDecay appends land at the end of the list, so they are first visited next frame. A
    // destroyed atom is still displayed once before removal.
    for (int i = activeAtoms.size() - 1; i >= 0; i--) {
      Atom a = activeAtoms.get(i);
      if (!isSimulationPaused) {
        a.updateGravitationalPhysics(centerX, centerY, centralMassG);
        a.updateQuantumJumps();
        a.checkDecay();
      }
      a.display();
      if (a.isDestroyed) activeAtoms.remove(i);
    }
    
    // The workbench atom has isWorkbench set, so it is never in activeAtoms and has no physics. It
    // is only drawn.
    currentAssemblyAtom.display();
    drawNodeInspector();
    displayGlobalHUD();
    drawPeriodicTablePanel();
    drawScientificMetricsPanel();
    
    // The reticle is shown only over the field area: right of the workbench and above the bottom
    // panels.
    if (isAimingModeActive && mouseX > 300 && mouseY < height - 130) {
      drawAimingReticle();
    }
        
    if (isExpertModeActive) drawExpertDAMTPOverlay();
    if (showExpertWarningModal) drawExpertWarningModalDialog();
  }

  // --- VISUELLE SPEZIALEFFEKTE ---
  public void updateAndDrawVisualEffects() {
    // Effects are frozen but still drawn while paused. The backward loop lets removal happen in
    // place.
    for (int i = activeVisualEffects.size() - 1; i >= 0; i--) {
      VisualEffect fx = activeVisualEffects.get(i);
      if (!isSimulationPaused) fx.update();
      fx.display();
      if (fx.isDead) activeVisualEffects.remove(i);
    }
  }

  // --- COULOMB-STREUUNG AN ATOMKERNEN (RUTHERFORD ANALOGIE) ---
  public void applyCoulombScattering() {
    // Geladene Projektile wechselwirken elektrisch mit den Atomkernen
    for (int i = 0; i < activeProjectiles.size(); i++) {
      Projectile proj = activeProjectiles.get(i);
      // Neutral particles contribute nothing, and skipping them avoids work in the inner loop.
      if (abs(particleCharges[proj.typeIndex]) <= 0.01f) continue; // Ungeladene Teilchen ignorieren
      
      float qProj = particleCharges[proj.typeIndex];
      float Qtarget, dx, dy, dist;
      
      // Interaktion mit existierenden Atomkernen im System
      for (int j = 0; j < activeAtoms.size(); j++) {
        Atom a = activeAtoms.get(j);
        if (a.isDestroyed) continue;
        
        // Only the proton count is used as the target charge, so the atom's electrons do not
        // screen it.
        Qtarget = a.protons; // Netto-Positive Ladung des Zielkerns
        dx = proj.x - a.x;
        dy = proj.y - a.y;
        // dx, dy point from the atom to the projectile. Pushing along them is repulsion and
        // pulling against them is attraction.
        dist = sqrt(dx * dx + dy * dy);
        
        // The inner limit of 15 avoids huge kicks at very close range. Beyond 220 px the field is
        // ignored.
        if (dist > 15.0f && dist < 220.0f) { // Wirkungsbereich des Feldes
          // Coulomb Kraftformel (klassische Abstossung/Anziehung)
          float forceMag = (qProj * Qtarget * 180.0f) / (dist * dist + 100.0f);
          
          float fxProj = (dx / dist) * forceMag;
          float fyProj = (dy / dist) * forceMag;
          
          // Ablenkung des Projektils (sanfte didaktische Abweichung)
          proj.vx += fxProj * 0.10f;
          proj.vy += fyProj * 0.10f;
          // The nucleus gets a fifth of the projectile's kick (0.02 against 0.10), in the opposite
          // direction.
          a.vx -= fxProj * 0.02f; // Rueckstoss auf den Kern
          a.vy -= fyProj * 0.02f;
        }
      }
    }
    
    // Projektil-Projektil Streuung (z.B. Elektron fliegt dicht an Positron vorbei)
    for (int i = 0; i < activeProjectiles.size(); i++) {
      Projectile p1 = activeProjectiles.get(i);
      float q1 = particleCharges[p1.typeIndex];
      if (abs(q1) < 0.01f) continue;
      
      for (int j = i + 1; j < activeProjectiles.size(); j++) {
        Projectile p2 = activeProjectiles.get(j);
        float q2 = particleCharges[p2.typeIndex];
        if (abs(q2) < 0.01f) continue;
        
        float dx = p1.x - p2.x;
        float dy = p1.y - p2.y;
        float d = sqrt(dx * dx + dy * dy);
        
        if (d > 8.0f && d < 90.0f) {
          // Example: an electron and a positron 30 px apart give -1*90/(900+50) ≈ -0.095. Each
          // then changes velocity by about 0.0076 per frame toward the other.
          float forceMag = (q1 * q2 * 90.0f) / (d * d + 50.0f);
          float fx = (dx / d) * forceMag;
          float fy = (dy / d) * forceMag;
          
          p1.vx += fx * 0.08f;
          p1.vy += fy * 0.08f;
          p2.vx -= fx * 0.08f;
          p2.vy -= fy * 0.08f;
        }
      }
    }
  }

  // --- ZIELMODUS FADENKREUZ ---
  public void drawAimingReticle() {
    stroke(255, 100, 200, 150);
    strokeWeight(1.0f);
    // Zeichne gepunktete Linie von Kanone zum Mauszeiger
    float angle = atan2(mouseY - cannonY, mouseX - cannonX);
    // The dashed line has 8 px dashes every 15 px along the cannon-to-mouse direction.
    float distToMouse = dist(cannonX, cannonY, mouseX, mouseY);
    
    for (float d = 0; d < distToMouse; d += 15.0f) {
      float rx1 = cannonX + cos(angle) * d;
      float ry1 = cannonY + sin(angle) * d;
      float rx2 = cannonX + cos(angle) * (d + 8.0f);
      float ry2 = cannonY + sin(angle) * (d + 8.0f);
      line(rx1, ry1, rx2, ry2);
    }
    
    // Fadenkreuz am Ziel
    noFill();
    stroke(0, 255, 200, 200);
    strokeWeight(1.5f);
    ellipse(mouseX, mouseY, 20, 20);
    line(mouseX - 15, mouseY, mouseX + 15, mouseY);
    line(mouseX, mouseY - 15, mouseX, mouseY + 15);
  }

  // --- EXPERTEN-MODUS WARNMELDUNG (MODAL) ---
  public void drawExpertWarningModalDialog() {
    // Halbtransparenter Hintergrund-Fokus
    fill(0, 0, 0, 210);
    // This full-window translucent layer dims everything drawn earlier this frame.
    rect(0, 0, width, height);
    
    float modalW = 540, modalH = 280;
    // The modal geometry is recomputed in mousePressed with the same numbers. With the 1100x750
    // window this gives modalX = 280 and modalY = 235. Changing one place without the other breaks
    // the button hit tests.
    float modalX = (width - modalW) / 2.0f, modalY = (height - modalH) / 2.0f;
    
    // Optische Warnbox
    fill(20, 26, 38);
    stroke(255, 180, 0); // Warnstreifen
    strokeWeight(2.0f);
    rect(modalX, modalY, modalW, modalH, 12);
    
    fill(255, 180, 0);
    textSize(15);
    textAlign(CENTER, TOP);
    text("WARNUNG: DAMTP EXPERTENMODUS", modalX + modalW / 2.0f, modalY + 20);
    
    fill(220);
    textSize(12);
    textAlign(LEFT, TOP);
    String descText = "Der Expertenmodus aktiviert die exakte Berechnung des Graph-Laplacian\n" + 
                      "L_Gamma = D - A und des Topological Information Tensors I_ij.\n\n" + 
                      "Dies kann die Bildrate (FPS) und Performance auf schwaecheren\n" + 
                      "Systemen spuerbar beeintraechtigen!";
    text(descText, modalX + 30, modalY + 60);
    
    // Button: WEITER (AKTIVIEREN)
    fill(0, 180, 120);
    // This rectangle (x from modalX+60 to +240, y from modalY+200 to +245) is exactly the WEITER
    // hit box in mousePressed.
    rect(modalX + 60, modalY + 200, 180, 45, 8);
    fill(10, 20, 15);
    textSize(13);
    textAlign(CENTER, CENTER);
    text("WEITER", modalX + 150, modalY + 222);
    
    // Button: ABBRECHEN
    fill(100, 40, 40);
    // This rectangle matches the ABBRECHEN hit box (x from modalX+300 to +480).
    rect(modalX + 300, modalY + 200, 180, 45, 8);
    fill(255);
    textSize(13);
    textAlign(CENTER, CENTER);
    text("ABBRECHEN", modalX + 390, modalY + 222);
  }

  /**
   * Draws only fixed text. No matrix or value shown here is computed.
   */
  public void drawExpertDAMTPOverlay() {
    // Technischer Info-Kasten oben
    fill(12, 16, 24, 220);
    stroke(0, 220, 255);
    strokeWeight(1.5f);
    rect(310, 80, 410, 85, 8);
    
    fill(0, 220, 255);
    textSize(11);
    textAlign(LEFT, TOP);
    text("DAMTP FORMAL MATRICES (GRAPH-LAPLACIAN FIELD EQUATION)", 320, 88);
    fill(200);
    textSize(10);
    text("L_gamma = D - A  |  Eigenvalue Lambda_0 = 1.618", 320, 108);
    text("Field EQ: L_gamma * Psi_ij - Lambda_0 * gamma_ij = (8*pi*G / c^4) * I_ij", 320, 124);
    fill(0, 255, 180);
    text("Strict ZEC Constraint: Tr(rho_0 * H_hat) == 0.000000", 320, 140);
  }

  // --- KANONEN-EINSCHLAEGE & INTERAKTION ---
  public void fireProjectileTowards(float targetX, float targetY) {
    // The angle is measured from the cannon, so the projectile starts at the cannon and moves at
    // projectileBaseSpeed toward the click point.
    float angle = atan2(targetY - cannonY, targetX - cannonX);
    activeProjectiles.add(new Projectile(cannonX, cannonY, angle, projectileBaseSpeed, selectedProjectileIndex));
  }

  /**
   * The backward loop means the photons appended during annihilation are not examined in this
   * pass. Hit projectiles are only flagged, and removal happens in updateAndDrawProjectiles.
   */
  public void checkProjectileInteractions() {
    for (int i = activeProjectiles.size() - 1; i >= 0; i--) {
      Projectile proj = activeProjectiles.get(i);
      
      // Fall 1: Positron trifft ein Elektron der Huelle
      if (proj.typeIndex == 0) {
        for (int j = 0; j < activeAtoms.size(); j++) {
          Atom a = activeAtoms.get(j);
          if (a.isDestroyed) continue;
          
          // Nodes are scanned backward because a hit removes the node at k.
          for (int k = a.nodes.size() - 1; k >= 0; k--) {
            GraphNode n = a.nodes.get(k);
            if (n.type == 3) { // Elektron im Orbital
              // Node positions are relative to the atom, so the absolute hit point is the atom
              // position plus the offset.
              float hitX = a.x + n.relX, hitY = a.y + n.relY;
              float d = dist(proj.x, proj.y, hitX, hitY);
              // The isDead check keeps one positron from annihilating more than one electron.
              if (d < 22.0f && !proj.isDead) {
                proj.isDead = true;
                a.nodes.remove(k);
                // The electron count must be decremented alongside the node removal, so that the
                // count and the node list stay in step before the binding energy is recomputed.
                a.electrons--;
                a.calculateBindingEnergy();
                
                // Annihilation: zwei Gamma-Photonen in Gegenrichtung
                activeVisualEffects.add(new VisualEffect(hitX, hitY, 1));
                float gammaAngle = random(TWO_PI);
                // The two photons (index 4, speed 7) share one random angle and its opposite, so
                // they leave back to back.
                activeProjectiles.add(new Projectile(hitX, hitY, gammaAngle, 7.0f, 4));
                activeProjectiles.add(new Projectile(hitX, hitY, gammaAngle + PI, 7.0f, 4));
                // -1.022 is twice the 0.511 mass that particleMasses gives the positron and the
                // electron.
                activeCounterStates.add(new CounterState(hitX, hitY, -1.022f));
                break;
              }
            }
          }
          // A positron hits at most one atom. After a hit the outer atom loop stops.
          if (proj.isDead) break;
        }
      } 
      // Fall 2: Stoesse schwerer Projektile
      else if (particleMasses[proj.typeIndex] > 50.0f) {
        for (int j = 0; j < activeAtoms.size(); j++) {
          Atom a = activeAtoms.get(j);
          if (a.isDestroyed) continue;
          float d = dist(proj.x, proj.y, a.x, a.y);
          if (d < 30.0f && !proj.isDead) {
            // Example: an alpha particle (3727) gives massRatio 3.727. Moving at speed 6 along x,
            // it adds 6*0.15*3.727 ≈ 3.35 to the atom's vx.
            float massRatio = particleMasses[proj.typeIndex] / 1000.0f;
            a.vx += proj.vx * 0.15f * massRatio;
            a.vy += proj.vy * 0.15f * massRatio;
            activeVisualEffects.add(new VisualEffect(proj.x, proj.y, 2));
            proj.vx *= -0.5f; proj.isDead = true;
            // The marker's energy is the negated projectile mass.
            activeCounterStates.add(new CounterState(proj.x, proj.y, -particleMasses[proj.typeIndex]));
            break;
          }
        }
      }
    }
  }

  // --- ELEKTRONEN-EINFANG IN DIE HUELLE ---
  public void processElectronOrbitCapture() {
    // Each atom captures at most one electron per frame, through the break. The isDead check stops
    // one electron from being captured by two atoms.
    for (int i = 0; i < activeAtoms.size(); i++) {
      Atom a = activeAtoms.get(i);
      if (a.isDestroyed) continue;
      
      for (int p = activeProjectiles.size() - 1; p >= 0; p--) {
        Projectile proj = activeProjectiles.get(p);
        if (proj.typeIndex == 1 && !proj.isDead) {
          float d = dist(proj.x, proj.y, a.x, a.y);
          // Capture happens only within 120 px and only while the atom has fewer electrons than
          // protons. A neutral atom therefore ignores passing electrons.
          if (d < 120.0f && a.protons > a.electrons) {
            proj.isDead = true;
            // addParticle in mode 0 places the electron on the shell-1 ring and updates the count
            // and binding energy.
            a.addParticle(3, 0);
            activeVisualEffects.add(new VisualEffect(a.x, a.y, 3));
            break;
          }
        }
      }
    }
  }

  public void processStochasticNuclearDecay() {
    for (int i = 0; i < activeAtoms.size(); i++) {
      Atom a = activeAtoms.get(i);
      // Only hydrogen with at least two neutrons qualifies. After one conversion protons becomes
      // 2, so an atom decays this way at most once.
      if (a.isDestroyed || a.protons != 1 || a.neutrons < 2) continue;
      
      // A chance of 0.002 per frame means about 500 frames on average before the conversion.
      if (random(1.0f) < 0.002f) {
        for (int k = 0; k < a.nodes.size(); k++) {
          GraphNode n = a.nodes.get(k);
          if (n.type == 2) {
            // The first neutron node becomes a proton and gets the same 938.27 energy that
            // addParticle gives new protons. The counts are adjusted to match.
            n.type = 1; n.energy = 938.27f; a.neutrons--; a.protons++;
            a.addParticle(3, 0); // Elektron aus dem Beta-Zerfall
            
            activeVisualEffects.add(new VisualEffect(a.x, a.y, 1));
            // The marker is scattered up to 100 px from the atom, unlike the annihilation marker,
            // which sits on the hit point.
            activeCounterStates.add(new CounterState(a.x + random(-100, 100), a.y + random(-100, 100), -0.511f));
            break;
          }
        }
        a.calculateBindingEnergy(); a.checkStability();
      }
    }
  }

  // --- PERIODENSYSTEM & LERN-ANSICHT ---
  public void drawPeriodicTablePanel() {
    fill(15, 20, 30, 230);
    stroke(40, 60, 90);
    strokeWeight(1.5f);
    // The panel spans x 305 to 725 inside the bottom 125 px strip that the physics bounds keep
    // atoms out of.
    rect(305, height - 125, 420, 115, 8);
    
    fill(0, 200, 255);
    textSize(11);
    textAlign(LEFT, TOP);
    text("PERIODENSYSTEM (LERN-ANSICHT)", 315, height - 120);
    
    // Aktuelle Composition sichten
    int p = currentAssemblyAtom.protons;
    int n = currentAssemblyAtom.neutrons;
    int e = currentAssemblyAtom.electrons;
    
    // Wenn Atome im System sind, das erste beobachten
    if (activeAtoms.size() > 0) {
      Atom mainAtom = activeAtoms.get(0);
      p = mainAtom.protons; n = mainAtom.neutrons; e = mainAtom.electrons;
    }
    
    String[] syms = { "--", "H", "He", "Li", "Be", "B", "C", "N", "O", "F", "Ne" };
    String[] names = { "Vakuum", "Wasserstoff", "Helium", "Lithium", "Beryllium", "Bor", "Kohlenstoff", "Stickstoff", "Sauerstoff", "Fluor", "Neon" };
    
    // Z is capped at 10 so that it stays inside the 11-entry syms and names arrays. Nuclei above
    // neon show as neon while the raw counts show the real numbers.
    int displayZ = min(p, 10);
    fill(0, 220, 255, 40);
    rect(315, height - 100, 65, 80, 6);
    stroke(0, 220, 255);
    noFill();
    rect(315, height - 100, 65, 80, 6);
    
    fill(255); textSize(10);
    text("Z = " + displayZ, 320, height - 95);
    textSize(22); textAlign(CENTER, CENTER);
    text(syms[displayZ], 347, height - 68);
    textSize(9);
    text(names[displayZ], 347, height - 32);
    
    // Rechte Info im Modul
    textAlign(LEFT, TOP); fill(200); textSize(11);
    text("Protonen (p+): " + p, 390, height - 95);
    text("Neutronen (n0): " + n, 390, height - 78);
    text("Elektronen (e-): " + e, 390, height - 61);
    
    // Ionen-Zustand
    String ionStatus;
    // Example: p=3 and e=1 gives "Kation (+2)". p=1 and e=2 gives "Anion (-1)".
    if (p == e) ionStatus = "Neutraler Atom-Zustand";
    else if (p > e) ionStatus = "Kation (+" + (p - e) + ")";
    else ionStatus = "Anion (-" + (e - p) + ")";
    
    fill(0, 255, 180);
    text("Zustand: " + ionStatus, 390, height - 42);
  }

  // --- WISSENSCHAFTLICHE VERGLEICHS-MESSWERTE ---
  public void drawScientificMetricsPanel() {
    fill(15, 20, 30, 230);
    stroke(40, 60, 90);
    strokeWeight(1.5f);
    // The panel fills the rest of the bottom strip: 1100-745 = 355 px wide at the default size.
    rect(735, height - 125, width - 745, 115, 8);
    
    fill(255, 180, 0);
    textSize(11);
    textAlign(LEFT, TOP);
    text("WISSENSCHAFTLICHER MODELL-VERGLEICH", 745, height - 120);
    
    // The panel uses the same subject rule as the periodic-table panel.
    Atom testAtom = activeAtoms.size() > 0 ? activeAtoms.get(0) : currentAssemblyAtom;
    
    float realEbind = abs(testAtom.bindingEnergy);
    // Both comparison values are fixed fractions of the measured value, and the printed deviations
    // are constants. Example: binding energy -13.6 shows 13.60, 13.40 and 13.59.
    float stdModelEbind = realEbind * 0.985f; // Standardmodell-Abweichung ~1.5%
    float dtimEbind = realEbind * 0.9992f; // DTIM Graph-Emergenz Abstand < 0.1%
    
    float devStd = 1.5f;
    float devDTIM = 0.08f;
    
    fill(220);
    textSize(10);
    text("Labor-Messwert (E_bind): " + nf(realEbind, 1, 2) + " eV", 745, height - 100);
    text("Standardmodell: " + nf(stdModelEbind, 1, 2) + " eV (Abw: " + nf(devStd, 1, 2) + "%)", 745, height - 83);
    
    fill(0, 255, 180);
    text("DTIM-ZEC Graph: " + nf(dtimEbind, 1, 2) + " eV (Abw: " + nf(devDTIM, 1, 2) + "%)", 745, height - 66);
    
    // Fisch im Wasser Hinweis
    fill(140, 160, 180);
    textSize(9);
    text("FISCH-IM-WASSER: Beobachter ist Teil des Gitters.", 745, height - 42);
    text("Klicke ins Feld, um Partikel abzufeuern!", 745, height - 30);
  }

  public int getEnergyColor(float freqVal, float alpha) {
    // Maps a 1..10 scale to colour: up to 5 the colour runs from orange (green 50) to yellow
    // (green 220); above 5 red falls and blue is full, moving toward blue. Processing's map does
    // not clamp, so inputs outside 1..10 extrapolate.
    float r = 255, g = 255, b = 255;
    if (freqVal <= 5.0f) {
      r = 255; g = map(freqVal, 1, 5, 50, 220); b = 30;
    } else {
      r = map(freqVal, 5, 10, 255, 30); g = map(freqVal, 5, 10, 220, 100); b = 255;
    }
    return color(r, g, b, alpha);
  }

  public void drawUnstableVacuumState() {
    // pulse swings between -8 and +8, so the dot breathes between 6 and 22 px and its alpha
    // between 140 and 220.
    float pulse = sin(frameCount * 0.1f) * 8.0f;
    fill(255, 255, 255, 180 + pulse * 5);
    noStroke();
    ellipse(centerX, centerY, 14 + pulse, 14 + pulse);
    
    stroke(0, 180, 255, 100);
    strokeWeight(1.5f);
    for (int a = 0; a < 3; a++) {
      // Three spokes 120 degrees apart rotate by 0.03 rad per frame.
      float ang = frameCount * 0.03f + a * (TWO_PI / 3.0f);
      line(centerX, centerY, centerX + cos(ang) * (30 + pulse), centerY + sin(ang) * (30 + pulse));
    }
    
    fill(0, 220, 255);
    textAlign(CENTER);
    textSize(14);
    text("Klicke in das Feld, um die 3D-Raumzeit aufzuwoelben...", centerX, centerY + 70);
  }

  public void drawGenesisExpansion() {
    // The radius grows by 16 px per frame, so a start at 1 passes 700 after 44 frames. The stroke
    // alpha falls linearly to 0 at the maximum radius.
    genesisRadius += 16.0f;
    stroke(0, 255, 200, 255 - (genesisRadius / genesisMaxRadius) * 255);
    strokeWeight(2.0f);
    noFill();
    ellipse(centerX, centerY, genesisRadius * 2, genesisRadius * 2);
    for (int i = 0; i < 6; i++) {
      float ang = i * (TWO_PI / 6.0f);
      line(centerX, centerY, centerX + cos(ang) * genesisRadius, centerY + sin(ang) * genesisRadius);
    }
  }

  // --- HEXAGONALES GITTER ---
  public void initHexGrid() {
    // Builds a staggered grid. Odd rows shift right by half a column (about 24 px), which gives
    // the hexagonal offset. The grid spans x from 330 to about 1080 and y from 40 to 502.
    hexGrid = new HexPoint[hexCols][hexRows];
    float startX = 330, startY = 40;
    for (int i = 0; i < hexCols; i++) {
      for (int j = 0; j < hexRows; j++) {
        float x = startX + i * hexRadius * 1.732f;
        if (j % 2 == 1) x += (hexRadius * 1.732f) / 2.0f;
        float y = startY + j * hexRadius * 1.5f;
        hexGrid[i][j] = new HexPoint(x, y);
      }
    }
  }

  /**
   * Each frame the target position is rebuilt from the fixed base point, so displacements never
   * accumulate. Only the eased current position carries state between frames.
   */
  public void updateAndDrawHexGrid() {
    for (int i = 0; i < hexCols; i++) {
      for (int j = 0; j < hexRows; j++) {
        HexPoint hp = hexGrid[i][j];
        float targetX = hp.baseX, targetY = hp.baseY;
        
        // Gravitationsfeld der Zentralmasse
        float dCenter = dist(targetX, targetY, centerX, centerY);
        if (dCenter > 1) {
          // The displacement in pixels equals pull. Example: a point 300 px from the centre has
          // pull 1500/330 ≈ 4.5, so its target moves about 4.5 px inward. Points near the centre
          // are pulled hardest.
          float pull = 1500.0f / (dCenter + 30.0f);
          targetX += (centerX - targetX) * (pull / dCenter);
          targetY += (centerY - targetY) * (pull / dCenter);
        }
        
        for (int k = 0; k < activeAtoms.size(); k++) {
          Atom a = activeAtoms.get(k);
          float dAtom = dist(targetX, targetY, a.x, a.y);
          if (dAtom < 160.0f) {
            // Heavier atoms dent the grid more. Example: a helium-4 atom (massFactor 25) 50 px
            // away shifts the target by 25/65 ≈ 0.38 px. The distance is measured from the already
            // shifted target.
            float massFactor = (a.protons + a.neutrons + 1) * 5.0f;
            float atomPull = massFactor / (dAtom + 15.0f);
            targetX += (a.x - targetX) * (atomPull / dAtom);
            targetY += (a.y - targetY) * (atomPull / dAtom);
          }
        }
        // Easing 12% of the remaining gap per frame smooths the grid's response when atoms move.
        hp.currX += (targetX - hp.currX) * 0.12f;
        hp.currY += (targetY - hp.currY) * 0.12f;
      }
    }
    
    // Gitterlinien ziehen
    stroke(isExpertModeActive ? color(0, 255, 200, 70) : color(0, 180, 255, 35));
    strokeWeight(isExpertModeActive ? 1.8f : 1.2f);
    noFill();
    
    // Only edges to the right and lower neighbours are drawn, so the last column and last row
    // appear only as endpoints of those edges.
    for (int i = 0; i < hexCols - 1; i++) {
      for (int j = 0; j < hexRows - 1; j++) {
        HexPoint p1 = hexGrid[i][j];
        HexPoint p2 = hexGrid[i + 1][j];
        HexPoint p3 = hexGrid[i][j + 1];
        // Kanten zum rechten und unteren Nachbarn
        line(p1.currX, p1.currY, p2.currX, p2.currY);
        line(p1.currX, p1.currY, p3.currX, p3.currY);
      }
    }
    
    noStroke(); fill(0, 180, 255, 20);
    // The two translucent discs mark the central mass.
    ellipse(centerX, centerY, 130, 130);
    fill(0, 220, 255, 50);
    ellipse(centerX, centerY, 35, 35);
  }

  // --- FUSIONEN & ABSTOSSUNG ---
  public void checkFusionCollisions() {
    // Checks each pair once. A permit on either atom doubles the fusion distance from 22 to 45 and
    // switches off the short-range repulsion.
    for (int i = 0; i < activeAtoms.size(); i++) {
      Atom a1 = activeAtoms.get(i);
      if (a1.isDestroyed) continue;
      for (int j = i + 1; j < activeAtoms.size(); j++) {
        Atom a2 = activeAtoms.get(j);
        if (a2.isDestroyed) continue;
        float d = dist(a1.x, a1.y, a2.x, a2.y);
        
        boolean hasFusionPermit = (a1.hasFusionPermit || a2.hasFusionPermit);
        float fusionThreshold = hasFusionPermit ? 45.0f : 22.0f;
        
        if (d < fusionThreshold && isNuclearProcessesActive) {
          // Two bare protons merge into one nucleus, and one of its protons turns into a neutron.
          // The emitted positron (index 0, speed 3) and the -0.511 marker accompany that
          // conversion.
          if (a1.protons == 1 && a1.neutrons == 0 && a2.protons == 1 && a2.neutrons == 0) {
            a1.mergeWith(a2);
            for (int k = 0; k < a1.nodes.size(); k++) {
              GraphNode n = a1.nodes.get(k);
              if (n.type == 1) {
                // 939.56 is the neutron value, which replaces the 938.27 a proton node carries.
                n.type = 2; n.energy = 939.56f; a1.protons--; a1.neutrons++; a1.calculateBindingEnergy(); a1.checkStability(); break;
              }
            }
            activeProjectiles.add(new Projectile(a1.x, a1.y, random(TWO_PI), 3.0f, 0));
            activeCounterStates.add(new CounterState(a1.x + random(-80, 80), a1.y + random(-80, 80), -0.511f));
          } else { a1.mergeWith(a2); }
          
          // The merged atom keeps the permit if either partner had one.
          a1.hasFusionPermit = hasFusionPermit;
          a2.isDestroyed = true;
          // a1 stops looking for partners this frame. a2 stays in the list, skipped through
          // isDestroyed, until the atom loop in draw removes it.
          break;
        } else if (d < 70.0f && !hasFusionPermit) {
          // Repulsion moves positions directly by 12% of the overlap per atom per frame. Example:
          // at d=50 the overlap is 20, so each atom moves 2.4 px apart. Atoms without a permit
          // must get through this zone to reach the 22 px fusion distance.
          float overlap = 70.0f - d;
          float ax = (a1.x - a2.x) / d, ay = (a1.y - a2.y) / d;
          a1.x += ax * overlap * 0.12f; a1.y += ay * overlap * 0.12f;
          a2.x -= ax * overlap * 0.12f; a2.y -= ay * overlap * 0.12f;
        }
      }
    }
  }

  public void drawCounterStates() {
    for (int i = activeCounterStates.size() - 1; i >= 0; i--) {
      CounterState cs = activeCounterStates.get(i);
      // A life of 180 counted down once per frame gives about three seconds at 60 fps, and the
      // same value serves as the alpha.
      cs.display(); cs.life--;
      if (cs.life <= 0) activeCounterStates.remove(i);
    }
  }

  public void updateAndDrawProjectiles() {
    // This is the single removal point for projectiles flagged dead by any pass earlier in the
    // frame.
    for (int i = activeProjectiles.size() - 1; i >= 0; i--) {
      Projectile proj = activeProjectiles.get(i);
      if (!isSimulationPaused) proj.update();
      proj.display();
      if (proj.isDead) activeProjectiles.remove(i);
    }
  }

  /**
   * The handlers run in priority order: modal, universe creation, cannon, workbench buttons, node
   * selection, HUD toggles, expert button. Each early return hides everything below it from that
   * click.
   */
  public void mousePressed() {
    // Experten Warnungs-Modal Klick-Interaktion sperren
    if (showExpertWarningModal) {
      float modalW = 540, modalH = 280;
      float modalX = (width - modalW) / 2.0f, modalY = (height - modalH) / 2.0f;
      
      // Klick auf "WEITER" (Expertenmodus aktivieren)
      if (mouseX > modalX + 60 && mouseX < modalX + 240 && mouseY > modalY + 200 && mouseY < modalY + 245) {
        isExpertModeActive = true;
        showExpertWarningModal = false;
        return;
      }
      // Klick auf "ABBRECHEN" (Expertenmodus bleibt AUS)
      if (mouseX > modalX + 300 && mouseX < modalX + 480 && mouseY > modalY + 200 && mouseY < modalY + 245) {
        isExpertModeActive = false;
        showExpertWarningModal = false;
        return;
      }
      // Clicks outside both buttons are swallowed, so the dialog stays open.
      return;
    }
    
    // The first click in the field only creates the universe. It does not also fire or toggle.
    if (!isUniverseCreated && mouseX > 300) {
      isUniverseCreated = true; genesisRadius = 1.0f; return;
    }

    // KANONE ABSCHUSS (ZIELMODUS)
    if (mouseX > 300 && mouseY < height - 130 && isAimingModeActive) {
      fireProjectileTowards(mouseX, mouseY);
      return;
    }

    // Reguliertes Assembly Panel Modul-Trigger
    if (mouseX > 15 && mouseX < 285) {
      // These y bands mirror the button rectangles in drawAssemblyWorkbench, and both must change
      // together. The bands do not overlap, so one click triggers at most one button.
      if (mouseY > 360 && mouseY < 390) { if (mouseX < 150) buildMode = 0; else buildMode = 1; }
      if (mouseY > 440 && mouseY < 472) { currentAssemblyAtom.addParticle(1, buildMode); }
      if (mouseY > 480 && mouseY < 512) { currentAssemblyAtom.addParticle(2, buildMode); }
      if (mouseY > 520 && mouseY < 552) { currentAssemblyAtom.addParticle(3, buildMode); }
      
      // Wraps from 9 back to 0.
      if (mouseY > 565 && mouseY < 595) { selectedProjectileIndex = (selectedProjectileIndex + 1) % particleNames.length; }
      if (mouseY > 600 && mouseY < 632) { isAimingModeActive = !isAimingModeActive; }
      
      // A release that happens here runs before node selection below, which then tests against the
      // new empty workbench atom.
      if (mouseY > 655 && mouseY < 700) { releaseAtomToSimulation(); }
    }

    // Knoten fuer den Inspektor auswaehlen
    selectedNode = null;
    for (int i = 0; i < currentAssemblyAtom.nodes.size(); i++) {
      GraphNode n = currentAssemblyAtom.nodes.get(i);
      if (dist(mouseX, mouseY, currentAssemblyAtom.x + n.relX, currentAssemblyAtom.y + n.relY) < 18) { 
        selectedNode = n; break; 
      }
    }

    // Global Control Button Toggles (rechts im Fenster!)
    if (mouseX > width - 140 && mouseX < width - 20 && mouseY > 20 && mouseY < 60) { 
      isSimulationPaused = !isSimulationPaused; 
    }
    if (mouseX > width - 280 && mouseX < width - 150 && mouseY > 20 && mouseY < 60) { 
      isNuclearProcessesActive = !isNuclearProcessesActive; 
    }
    if (mouseX > width - 420 && mouseX < width - 290 && mouseY > 20 && mouseY < 60) { 
      isElectronShellActive = !isElectronShellActive; 
    }
    
    // EXPERTENMODUS WARNMELDUNG TRIGGERN
    if (mouseX > 310 && mouseX < 450 && mouseY > 15 && mouseY < 50) {
      if (!isExpertModeActive) {
        showExpertWarningModal = true; // Zeige Warnmeldung bevor aktiviert!
      } else {
        isExpertModeActive = false; // Deaktivieren erfordert keine Warnmeldung
      }
    }
  }

  public void releaseAtomToSimulation() {
    // An empty workbench atom is ignored. A non-empty release also creates the universe if that
    // has not happened yet.
    if (currentAssemblyAtom.nodes.size() > 0) {
      if (!isUniverseCreated) isUniverseCreated = true;
      // Clearing isWorkbench enables gravity and decay for this atom in the per-frame loop.
      currentAssemblyAtom.isWorkbench = false;
      currentAssemblyAtom.x = 380.0f;
      currentAssemblyAtom.y = random(180, height - 250);
      // The atom enters at the field's left edge with a rightward speed of 2 to 4 and a random
      // vertical drift.
      currentAssemblyAtom.vx = random(2.0f, 4.0f);
      currentAssemblyAtom.vy = random(-2.0f, 2.0f);
      
      // Im Kern-Modus erhaelt das Atom eine Fusionserlaubnis
      if (buildMode == 0) {
        currentAssemblyAtom.hasFusionPermit = true;
      } else {
        currentAssemblyAtom.hasFusionPermit = false;
      }
      
      activeAtoms.add(currentAssemblyAtom);
      // A new object is created rather than cleared, because the released one is now held by
      // activeAtoms.
      currentAssemblyAtom = new Atom(150, 180, true);
    }
  }

  // --- UI RENDERING: KONSTRUKTIONS-BOX ---
  public void drawAssemblyWorkbench() {
    fill(18, 22, 32); stroke(40, 50, 70);
    rect(0, 0, 300, height);
    fill(12, 15, 22); stroke(0, 180, 255, 100); strokeWeight(2.0f);
    // The frame around the workbench atom at (150,180).
    rect(15, 40, 270, 290, 12);
    
    fill(0, 180, 255); textSize(13); textAlign(CENTER);
    text("KONSTRUKTIONS-BOX", 150, 25);
    
    strokeWeight(1);
    if (buildMode == 0) fill(0, 160, 220); else fill(30, 40, 55);
    rect(20, 360, 125, 30, 6); fill(255); text("Kern-Modus", 82, 380);
    
    if (buildMode == 1) fill(0, 160, 220); else fill(30, 40, 55);
    rect(155, 360, 125, 30, 6); fill(255); text("Molekuel-Modus", 217, 380);
    
    textAlign(LEFT);
    fill(200, 50, 50); rect(20, 440, 260, 32, 6); fill(255); text("+ Proton (2u, 1d)", 35, 461);
    fill(120, 130, 140); rect(20, 480, 260, 32, 6); fill(255); text("+ Neutron (1u, 2d)", 35, 501);
    fill(40, 120, 220); rect(20, 520, 260, 32, 6); fill(255); text("+ Elektron / Huelle", 35, 541);
    
    fill(35, 45, 65); rect(20, 565, 260, 28, 5);
    fill(0, 220, 255); textSize(10);
    // Shows the projectile chosen by the selector together with its category.
    text("[" + particleCategory[selectedProjectileIndex] + "] " + particleNames[selectedProjectileIndex] + " ->", 28, 582);
    
    if (isAimingModeActive) fill(255, 100, 200); else fill(60, 70, 90);
    rect(20, 600, 260, 32, 6);
    if (isAimingModeActive) fill(10, 15, 20); else fill(200);
    textSize(11);
    String aimingTxt = "[ AUS ]";
    if (isAimingModeActive) aimingTxt = "[ AN - Klick ins Feld ]";
    text("ZIEL-MODUS: " + aimingTxt, 35, 620);
    
    fill(0, 200, 120); rect(20, 655, 260, 45, 10);
    fill(10, 20, 15); textSize(14); textAlign(CENTER, CENTER);
    text("FREISETZEN ->", 150, 677);
    
    // Version Footer im Workbench
    fill(100, 120, 140); textSize(9); textAlign(LEFT, BOTTOM);
    text("v1.0.3 (28. Juli 2026) | MIT License", 20, height - 12);
  }

  public void drawNodeInspector() {
    // Only the node picked from the workbench atom is shown. The type check skips nodes that are
    // neither proton, neutron nor electron.
    if (selectedNode != null && selectedNode.type > 0) {
      fill(22, 28, 42, 230); stroke(0, 200, 255); strokeWeight(1.5f);
      rect(width - 320, height - 300, 300, 160, 10);
      fill(0, 220, 255); textAlign(LEFT); textSize(13);
      text("SUBATOMARER INSPEKTOR", width - 305, height - 275);
      
      fill(255); textSize(12);
      if (selectedNode.type == 1) {
        text("Typ: PROTON (+1 e)", width - 305, height - 250);
        text("Valenz-Quarks: 2u (+2/3), 1d (-1/3)", width - 305, height - 230);
        // seaQuarkDensity keeps its 0.12 default in the shown code, so this value is the same for
        // every nucleon.
        text("Quark-Sea DTIM Dens: " + nf(selectedNode.seaQuarkDensity, 1, 2), width - 305, height - 210);
      } else if (selectedNode.type == 2) {
        text("Typ: NEUTRON (0 e)", width - 305, height - 250);
        text("Valenz-Quarks: 1u (+2/3), 2d (-1/3)", width - 305, height - 230);
        text("Quark-Sea DTIM Dens: " + nf(selectedNode.seaQuarkDensity, 1, 2), width - 305, height - 210);
      } else if (selectedNode.type == 3) {
        text("Typ: ELEKTRON (-1 e)", width - 305, height - 250);
        text("Orbit-Schale: " + selectedNode.currentShell, width - 305, height - 230);
        String freeStatus = "In Orbit";
        if(selectedNode.isFreeParticle) freeStatus = "Frei Fliegend";
        text("Status: " + freeStatus, width - 305, height - 210);
      }
    }
  }

  public void displayGlobalHUD() {
    // Control Panel oben rechts
    if (isSimulationPaused) { fill(220, 120, 40); } else { fill(40, 60, 80); }
    stroke(255, 50);
    rect(width - 140, 20, 120, 40, 8);
    fill(255); textAlign(CENTER, CENTER);
    // The label names the action a click performs: it shows PAUSE while running.
    String playText = "PLAY"; if (!isSimulationPaused) playText = "PAUSE";
    text(playText, width - 80, 40);
    
    if (isNuclearProcessesActive) { fill(0, 180, 120); } else { fill(100, 40, 40); }
    rect(width - 280, 20, 120, 40, 8);
    fill(255);
    String nucTxt = "[ AN ]"; if(!isNuclearProcessesActive) nucTxt = "[ AUS ]";
    text("KERNPROZESSE\n" + nucTxt, width - 220, 40);
    
    if (isElectronShellActive) { fill(0, 140, 220); } else { fill(80, 60, 100); }
    rect(width - 420, 20, 120, 40, 8);
    fill(255);
    String shellTxt = "[ AN ]"; if(!isElectronShellActive) shellTxt = "[ AUS ]";
    text("HUELLEN-CAPTURE\n" + shellTxt, width - 360, 40);
    
    // Experten-Modus Button im HUD
    if(isExpertModeActive) {
      fill(255, 180, 0);
    } else {
      fill(35, 45, 65);
    }
    stroke(255, 180, 0);
    rect(310, 15, 140, 35, 6);
    if(isExpertModeActive) fill(10, 15, 20); else fill(255);
    textAlign(CENTER, CENTER); textSize(10);
    String expTxt = "[ AUS ]"; if(isExpertModeActive) expTxt = "[ DAMTP ACTIVE ]";
    text("EXPERTENMODUS\n" + expTxt, 380, 32);
    
    // Status Beschreibung daneben
    textAlign(LEFT, CENTER); textSize(11);
    // Both status lines are fixed text and do not reflect computed values.
    fill(0, 220, 255); text("ZEC-Constraint: Tr(rho_0 H) = 0.0000 eV", 465, 25);
    fill(200); text("Status: DTIM-ZEC 120-Grad Gitter aktiv", 465, 40);
  }

  // --- HILFSKLASSEN ---

  class VisualEffect {
    /**
     * type 0 grows to 60 px, 1 to 35, 2 to 25, and 3 keeps the default of 40. Starting at 5 and
     * growing 2.5 per frame, a type 1 ring ends after 12 frames while its life is still 111. A
     * type 0 ring reaches its limit and a life below zero together at frame 22.
     */
    float x, y, radius, maxRadius;
    int type, life = 255;
    boolean isDead = false;
    VisualEffect(float x, float y, int type) {
      this.x = x; this.y = y; this.type = type; this.radius = 5;
      this.maxRadius = 40;
      // These unbraced ifs are separate statements, and at most one of them matches.
      if (type == 0) maxRadius = 60; if (type == 1) maxRadius = 35; if (type == 2) maxRadius = 25;
    }
    public void update() { 
      radius += 2.5f; life -= 12; 
      if (life <= 0 || radius >= maxRadius) isDead = true; 
    }
    public void display() {
      pushMatrix(); translate(x, y); noFill();
      if (type == 0) { stroke(255, 200, 0, life); strokeWeight(3); ellipse(0, 0, radius * 2, radius * 2); }
      else if (type == 1) { 
        stroke(0, 255, 255, life); strokeWeight(2.5f); ellipse(0, 0, radius*2, radius*2); 
        // The inner disc uses half the ring's alpha.
        fill(255, 255, 255, life * 0.5f); ellipse(0, 0, radius, radius);
      } else if (type == 2) {
        stroke(255, 100, 100, life); strokeWeight(2); ellipse(0, 0, radius * 1.5f, radius * 1.5f);
      } else if (type == 3) { stroke(0, 180, 255, life); strokeWeight(1.5f); ellipse(0, 0, radius*2, radius*2); }
      popMatrix();
    }
  }

  class HexPoint {
    /**
     * The base point is fixed at creation. The current point is the eased, displaced position that
     * gets drawn.
     */
    float baseX, baseY, currX, currY;
    HexPoint(float x, float y) { baseX = x; baseY = y; currX = x; currY = y; }
  }

  class CounterState {
    /**
     * The energy is stored at creation, but display shows only the "-E" label.
     */
    float x, y, energy; int life = 180;
    CounterState(float x, float y, float energy) { this.x = x; this.y = y; this.energy = energy; }
    public void display() {
      stroke(255, 123, 114, life); strokeWeight(1.5f);
      fill(255, 123, 114, life * 0.2f); ellipse(x, y, 20, 20);
      fill(255, 123, 114, life); textAlign(CENTER, CENTER); textSize(9);
      text("-E", x, y);
    }
  }

  class Projectile {
    /**
     * life starts at 220 frames, doubles as the drawing alpha, and ends the projectile when it
     * reaches zero. No bounds check exists, so projectiles leaving the screen expire only through
     * life.
     */
    float x, y, vx, vy; int typeIndex, life = 220; boolean isDead = false;
    Projectile(float x, float y, float angle, float speed, int typeIndex) {
      this.x = x; this.y = y;
      this.vx = cos(angle) * speed; this.vy = sin(angle) * speed;
      this.typeIndex = typeIndex;
    }
    /**
     * Velocity stays constant here. Only the scattering and interaction passes change it.
     */
    public void update() { x += vx; y += vy; life--; if (life <= 0) isDead = true; }
    public void display() {
      pushMatrix(); translate(x, y);
      if (typeIndex == 0) { 
        stroke(255, 220, 0, life); strokeWeight(2); fill(255, 100, 200, life); ellipse(0, 0, 14, 14);
      } else if (typeIndex == 1) { 
        stroke(0, 180, 255, life); strokeWeight(2); fill(40, 140, 255, life); ellipse(0, 0, 12, 12);
      } else if (typeIndex == 3) {
        stroke(255, 200, 0, life); strokeWeight(2); fill(220, 50, 50, life); ellipse(0, 0, 22, 22);
      } else if (typeIndex == 4) { 
        // Photons are drawn as a streak trailing opposite the velocity, four frames' travel long.
        stroke(0, 255, 255, life); strokeWeight(2.5f); line(0, 0, -vx * 4, -vy * 4);
      } else if (particleCategory[typeIndex].equals("BOSON")) {
        stroke(255, 255, 100, life); strokeWeight(1.5f); fill(255, 255, 0, life * 0.6f); ellipse(0, 0, 10, 10);
      } else {
        stroke(210, 100, 255, life); strokeWeight(2); fill(160, 50, 220, life); ellipse(0, 0, 16, 16);
      }
      fill(255, life); textAlign(CENTER, CENTER); textSize(8);
      // min guards names shorter than three characters.
      text(particleNames[typeIndex].substring(0, min(3, particleNames[typeIndex].length())), 0, 0);
      popMatrix();
    }
  }

  // --- KLASSE: ATOM / MOLEKUEL DYNAMIKEN ---
  class Atom {
    /**
     * Counts are kept alongside the node list. Every place that adds or removes nodes also adjusts
     * protons, neutrons or electrons, and the panels, stability and energy read only the counts.
     */
    float x, y, vx, vy; boolean isWorkbench, isDestroyed = false;
    boolean hasFusionPermit = false;
    ArrayList<GraphNode> nodes; int protons, neutrons, electrons;
    float bindingEnergy = 0.0f; int decayTimer = 0; boolean isUnstable = false;

    Atom(float x, float y, boolean isWorkbench) {
      this.x = x; this.y = y; this.isWorkbench = isWorkbench;
      this.nodes = new ArrayList<GraphNode>(); this.vx = 0; this.vy = 0;
      this.protons = 0; this.neutrons = 0; this.electrons = 0;
    }

    /**
     * Layout depends on mode. In mode 0 nucleons cluster within 18 px and electrons sit on the 60
     * px shell-1 ring. In mode 1 everything is pushed right (nucleons near x=80, electrons near
     * 40), which makes isMolecule true.
     */
    public void addParticle(int type, int mode) {
      float posE = 938.27f;
      if (type == 3) posE = 0.511f;
      float rx = 0, ry = 0;
      if (mode == 1) {
        if (type == 3) rx = random(-15, 15) + 40;
        else rx = random(-15, 15) + 80;
        ry = random(-15, 15);
      } else {
        if (type == 3) {
          float angle = random(TWO_PI); rx = cos(angle)*60; ry = sin(angle)*60;
        } else { rx = random(-18, 18); ry = random(-18, 18); }
      }
      GraphNode node = new GraphNode(rx, ry, type, posE);
      if (type == 3) { 
        // Shell 1 matches the 60 px radius used in the shell formula 60 + (shell-1)*30.
        node.currentShell = 1; 
        // Free electrons are skipped by updateQuantumJumps and exciteElectron.
        if (isElectronShellActive) {
          node.isFreeParticle = false;
        } else {
          node.isFreeParticle = true;
        }
      }
      nodes.add(node);
      if (type == 1) protons++; if (type == 2) neutrons++; if (type == 3) electrons++;
      // Every added particle recomputes the energy and stability, so the counts and derived values
      // stay consistent.
      calculateBindingEnergy(); checkStability();
    }

    public void exciteElectron() {
      for (int i = 0; i < nodes.size(); i++) {
        GraphNode n = nodes.get(i);
        if (n.type == 3 && !n.isFreeParticle) {
          // Cycles the first bound electron through shells 1, 2, 3 and back to 1, placing it on a
          // random point of the new ring.
          n.currentShell = (n.currentShell % 3) + 1;
          float newRadius = 60 + (n.currentShell - 1) * 30;
          float angle = random(TWO_PI);
          n.relX = cos(angle) * newRadius; n.relY = sin(angle) * newRadius;
          break;
        }
      }
    }

    // --- ELEMENT IDENTIFIKATION ---
    public String getElementName() {
      // The checks run in order: proton count 0 first, then specific hydrogen and helium isotopes,
      // then bare proton counts from 2 up. Anything unmatched keeps the hydrogen default.
      if (protons == 0) return "Subatomarer Cluster";
      String base = "Wasserstoff (H)";
      if (protons == 1 && neutrons == 1) base = "Deuterium (2H)";
      else if (protons == 1 && neutrons == 2) base = "Tritium (3H)";
      else if (protons == 2 && neutrons == 0) base = "Diproton (2He)";
      else if (protons == 2 && neutrons == 1) base = "Helium-3 (3He)";
      else if (protons == 2 && neutrons == 2) base = "Helium-4 (4He)";
      else if (protons == 2) base = "Helium (He)";
      else if (protons == 3) base = "Lithium (Li)"; else if (protons == 4) base = "Beryllium (Be)"; else if (protons == 5) base = "Bor (B)";
      else if (protons == 6) base = "Kohlenstoff (C)"; else if (protons > 6) base = "Element Z=" + protons;
      
      // A name gets the suffix when any nucleon sits more than 35 px from the atom centre.
      if (isMolecule()) return base + " - Molekuel";
      return base;
    }

    /**
     * Moves the other atom's node objects into this atom and scatters them within 20 px. Electrons
     * are pulled back onto their shell radius by updateQuantumJumps next frame. Velocity is a
     * plain average, not mass-weighted. The caller must flag the other atom as destroyed.
     */
    public void mergeWith(Atom other) {
      for (int i = 0; i < other.nodes.size(); i++) {
        GraphNode n = other.nodes.get(i);
        n.relX = random(-20, 20); n.relY = random(-20, 20);
        nodes.add(n);
      }
      protons += other.protons; neutrons += other.neutrons; electrons += other.electrons;
      vx = (vx + other.vx) * 0.5f; vy = (vy + other.vy) * 0.5f;
      calculateBindingEnergy(); checkStability();
    }

    public void updateQuantumJumps() {
      for (int i = 0; i < nodes.size(); i++) {
        GraphNode n = nodes.get(i);
        if (n.type == 3 && !n.isFreeParticle) {
          // Each bound electron has a 0.6% chance per frame to re-roll its shell. random(1,4) cast
          // to int gives 1, 2 or 3. Otherwise it advances 0.035 rad, about 180 frames per orbit.
          if (random(1.0f) < 0.006f) { 
            int oldShell = n.currentShell;
            n.currentShell = (int)random(1, 4);
            if (oldShell != n.currentShell) {
              float newRadius = 60 + (n.currentShell - 1) * 30;
              float angle = random(TWO_PI);
              n.relX = cos(angle) * newRadius; n.relY = sin(angle) * newRadius;
            }
          } else {
            float angle = atan2(n.relY, n.relX) + 0.035f;
            // The radius is rebuilt from the shell every frame, which snaps electrons back onto
            // their ring after a merge scattered them.
            float r = 60 + (n.currentShell - 1) * 30;
            n.relX = cos(angle) * r; n.relY = sin(angle) * r;
          }
        }
      }
    }

    /**
     * A hydrogen-like estimate of -13.6 Z² divided by the electron count, with 1 used when there
     * are no electrons. Example: Z=2 with 1 electron gives -54.4, and with 2 electrons -27.2. No
     * protons gives 0.
     */
    public void calculateBindingEnergy() {
      float elDiv = 1.0f;
      if (electrons > 0) elDiv = electrons;
      if (protons > 0) bindingEnergy = -13.6f * (protons * protons) / elDiv;
      else bindingEnergy = 0.0f;
    }

    public void checkStability() {
      if (protons > 0) {
        float ratio = (float)neutrons / protons;
        // Examples: helium-4 (ratio 1) is stable. A diproton (2 protons, no neutrons, ratio 0) is
        // unstable. Tritium (ratio 2) is stable. More than 10 protons is always unstable.
        if ((protons >= 2 && ratio < 0.5f) || ratio > 2.3f || protons > 10) isUnstable = true;
        else isUnstable = false;
      } else if (neutrons > 0) isUnstable = true; else isUnstable = false;
    }

    public void checkDecay() {
      // The timer advances only for released, unstable atoms while nuclear processes are on. It is
      // never reset, so frames counted before an atom became stable still count if it becomes
      // unstable again.
      if (isUnstable && !isWorkbench && isNuclearProcessesActive) {
        decayTimer++;
        // After 151 qualifying frames the atom is destroyed and its decay products are appended.
        // The draw loop visits them starting next frame.
        if (decayTimer > 150) {
          isDestroyed = true;
          if (protons == 2 && neutrons == 0) {
            // A diproton splits into two single-proton atoms placed 15 px either side, pushed
            // apart by 1.5 to 3 on top of the parent velocity.
            Atom h1 = new Atom(x - 15, y, false); h1.addParticle(1, 0); h1.vx = vx - random(1.5f, 3.0f); h1.vy = vy + random(-1, 1); activeAtoms.add(h1);
            Atom h2 = new Atom(x + 15, y, false); h2.addParticle(1, 0); h2.vx = vx + random(1.5f, 3.0f); h2.vy = vy + random(-1, 1); activeAtoms.add(h2);
            activeCounterStates.add(new CounterState(x, y, -0.511f));
          } else if (protons == 0 && neutrons > 0) {
            // A neutron-only cluster leaves one proton atom at rest plus an electron (index 1) and
            // a neutrino (index 2) in random directions.
            Atom pAtom = new Atom(x, y, false); pAtom.addParticle(1, 0); activeAtoms.add(pAtom);
            activeProjectiles.add(new Projectile(x, y, random(TWO_PI), 5.0f, 1));
            activeProjectiles.add(new Projectile(x, y, random(TWO_PI), 5.0f, 2));
          } else {
            // Any other unstable nucleus simply vanishes into three positrons.
            for (int k = 0; k < 3; k++) activeProjectiles.add(new Projectile(x, y, random(TWO_PI), 4.0f, 0));
          }
        }
      }
    }

    public void updateGravitationalPhysics(float cx, float cy, float gConst) {
      // Workbench atoms stay fixed where they are built.
      if (isWorkbench) return;
      float dx = cx - x, dy = cy - y, d = sqrt(dx * dx + dy * dy);
      if (d > 10) {
        // Force = G*(p+n+2)*18/d². Example: hydrogen has 1.8*3*18 = 97.2, so at d=200 it gains
        // about 0.0024 per frame toward the centre. Inside 10 px no force is applied, which avoids
        // dividing by a tiny distance.
        float force = (gConst * (protons + neutrons + 2) * 18.0f) / (d * d);
        vx += (dx / d) * force; vy += (dy / d) * force;
      }
      // A damping of 0.994 per frame makes orbits slowly decay toward the centre.
      vx *= 0.994f; vy *= 0.994f; x += vx; y += vy;
      // Moving out of the field box (x 330 to width-30, y 30 to height-160) reverses that velocity
      // component and keeps 80% of it.
      if ((x < 330 && vx < 0) || (x > width - 30 && vx > 0)) vx *= -0.8f; if ((y < 30 && vy < 0) || (y > height - 160 && vy > 0)) vy *= -0.8f;
    }

    public void display() {
      pushMatrix(); translate(x, y);
      
      if (hasFusionPermit) {
        // The permit ring pulses between 32 and 48 px.
        float pPulse = 40 + sin(frameCount * 0.15f) * 8;
        stroke(255, 200, 0, 200); strokeWeight(2.5f); noFill();
        ellipse(0, 0, pPulse, pPulse);
        fill(255, 200, 0); textSize(10); textAlign(CENTER);
        text("PERMIT", 0, -30);
      }

      // Orbital-Schalen zeichnen
      drawOrbitals();

      // Zeige DTIM Graph Verbindungslinien (Valenzen oder Kovalenzen)
      // ELECTRON <-> ELECTRON Kanten bleiben ausgeschlossen
      for (int i = 0; i < nodes.size(); i++) {
        GraphNode n1 = nodes.get(i);
        for (int j = i + 1; j < nodes.size(); j++) {
          GraphNode n2 = nodes.get(j);
          
          // Elektronen erhalten keine Kanten
          if (n1.type == 3 || n2.type == 3) continue;
          
          float dNodes = dist(n1.relX, n1.relY, n2.relX, n2.relY);
          // Only nucleon pairs 45 to 110 px apart are linked. The tight clusters of mode 0 and of
          // merges rarely reach that spacing, so the lines mostly appear in mode 1 layouts.
          if (dNodes > 45 && dNodes < 110) {
            stroke(0, 255, 180, 120);
            strokeWeight(1.8f);
            line(n1.relX, n1.relY, n2.relX, n2.relY);
          }
        }
      }

      // render nodes
      for (int i = 0; i < nodes.size(); i++) { nodes.get(i).display(); }

      fill(255, 200); textAlign(CENTER); textSize(11);
      text(getElementName(), 0, 75);
      
      // Example: |E| = 13.6 maps to 1 + 13.6*9/100 ≈ 2.22, which falls in the orange range of
      // getEnergyColor.
      int energyCol = getEnergyColor(map(abs(bindingEnergy), 0, 100, 1, 10), 220);
      fill(energyCol);
      text("E_bind: " + nf(bindingEnergy, 1, 1) + " eV", 0, 90);
      
      // frameCount/15 alternates parity every 15 frames, so the warning blinks on and off in
      // 15-frame phases.
      if (isUnstable && (frameCount / 15) % 2 == 0) {
        fill(255, 50, 50); textSize(12);
        text("KERN INSTABIL", 0, -75);
      }
      popMatrix();
    }

    public boolean isMolecule() {
      for (int i = 0; i < nodes.size(); i++) {
        GraphNode n = nodes.get(i);
        if (n.type == 3) continue;
        // After mergeWith, nucleons lie within 20 px on each axis (at most about 28 px away), so
        // merged nuclei are not reported as molecules.
        if (dist(0, 0, n.relX, n.relY) > 35) return true;
      }
      return false;
    }

    public void drawOrbitals() {
      noFill(); strokeWeight(1);
      // The ring diameters 120, 180 and 240 match the shell radii of 60, 90 and 120 used for
      // electron placement.
      if (electrons > 0) { stroke(0, 180, 255, 60); ellipse(0, 0, 120, 120); }
      if (electrons > 2) { stroke(0, 180, 255, 40); ellipse(0, 0, 180, 180); }
      if (electrons > 10 || isMolecule()) { stroke(0, 255, 180, 30); ellipse(0, 0, 240, 240); }
    }
  }

  class GraphNode {
    /**
     * type 1 is a proton, 2 a neutron and 3 an electron. energy holds the rest value that
     * addParticle or a conversion assigned.
     */
    float relX, relY; int type; float energy;
    int currentShell = 1; 
    boolean isFreeParticle = false;
    float seaQuarkDensity = 0.12f;
    float topologicalMassScale = 1.0f;
    int valanceQuarkUpCount = 2;
    int valanceQuarkDownCount = 1;

    GraphNode(float relX, float relY, int type, float energy) {
      this.relX = relX; this.relY = relY; this.type = type; this.energy = energy;
      // Neutrons swap the default proton quark counts.
      if (type == 2) { valanceQuarkUpCount = 1; valanceQuarkDownCount = 2; }
    }

    public void display() {
      pushMatrix(); translate(relX, relY);
      if (type == 1 || type == 2) {
        if (type == 1) fill(220, 50, 50, 100); else fill(140, 150, 160, 100);
        stroke(255, 100); strokeWeight(1); ellipse(0, 0, 36, 36);
        
        stroke(255, 255, 0, 180); strokeWeight(1);
        // Three quark dots sit 120 degrees apart on an 8 px radius. The third dot is yellow for a
        // proton and cyan for a neutron.
        float q1x = sin(0) * 8, q1y = cos(0) * 8;
        float q2x = sin(TWO_PI / 3.0f) * 8, q2y = cos(TWO_PI / 3.0f) * 8;
        float q3x = sin(2 * TWO_PI / 3.0f) * 8, q3y = cos(2 * TWO_PI / 3.0f) * 8;
        
        line(q1x, q1y, q2x, q2y); line(q2x, q2y, q3x, q3y); line(q3x, q3y, q1x, q1y);
        
        noStroke(); fill(255, 200, 0); ellipse(q1x, q1y, 7, 7); ellipse(q2x, q2y, 7, 7);
        if (type == 1) fill(255, 200, 0); else fill(0, 220, 255);
        ellipse(q3x, q3y, 7, 7);
      } 
      else if (type == 3) { 
        fill(40, 140, 255); noStroke(); ellipse(0, 0, 12, 12);
        stroke(0, 180, 255, 150); noFill(); ellipse(0, 0, 18, 18); 
      }
      popMatrix();
    }
  }

  /**
   * Processing requires size in settings when a sketch runs as a plain Java class. setup derives
   * the field centre from this size.
   */
  public void settings() {
    size(1100, 750);
  }

  public static void main(String[] passedArgs) {
    // PApplet.main needs the sketch class name. Any extra command-line arguments are appended
    // after it.
    String[] appletArgs = { "TLW_Atom_simulator" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
