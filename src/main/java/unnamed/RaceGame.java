package unnamed;

import Lanrivan.MainPRG;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every screen shares these public fields, and only what each init method writes is reset, so
 * values such as score and idleTimer carry from the race and the menu into the score screen.
 */
public final class RaceGame
{
    /**
     * Scratch buffer that renderer.loadPalette fills before each recoloured image load;
     * loadScenery then reads bytes 33 to 35 and 24 to 26 from it as red, green and blue for the
     * road and grass blend colours.
     */
    public byte[] palette = new byte[768];
    /**
     * Assigned outside this class; read for the version suffix on the about page and flagged once
     * the player confirms a language.
     */
    public MainPRG mainApp;
    /**
     * Per-screen exit request that each init resets to 0: 1 leaves the current screen, and in
     * pauseLoop 2 asks to abandon the running race.
     */
    public short nextState = 0;
    /**
     * Set when the race is abandoned from the pause screen; while set, raceFrame skips drawing and
     * updateControl forces autoThrottle to -1, and raceFrame clears it just before calling
     * endRace.
     */
    public boolean abortingRace = false;
    /**
     * False until the player presses key -22 on the start prompt, and false again once the mission
     * is decided; it gates the countdown of timeLeft, the full HUD and the labels over cars.
     */
    public boolean raceStarted = false;
    /**
     * -1 while a race initialises; 0 and 1 are chase missions against car 2 (0 won by destroying
     * it, 1 by closing within 1500 while its health is at or below criticalHealth), 2 and 3 are
     * distance runs won when the player's progress reaches startDistance.
     */
    public int missionType = 0;
    /**
     * Mission time in race frames, counted down once per frame while raceStarted; the HUD shows it
     * divided by 8, and reaching 0 loses the mission.
     */
    public int timeLeft = 0;
    /**
     * 0 while the mission is open, 1 once updateMission or the pause abort has decided it; several
     * HUD and AI branches change behaviour at 1.
     */
    public int finishState = 0;
    /**
     * Image index drawn inside the right-hand mission box: 15 for the target car in chase
     * missions, 80 for the weapon in distance missions.
     */
    public int missionImage = 0;
    /**
     * In chase missions the target car number (random 1 to 10 excluding 2, or 11 on race 15) used
     * as texts[119 + targetId]; in distance missions the weapon number 0 to 4 used as texts[109 +
     * targetId].
     */
    public int targetId = 0;
    /**
     * Image shown on the left of the briefing message: 71 is the head loaded by loadHead(1, ...),
     * 70 the one loaded by loadHead(0, 0).
     */
    public int targetImage = 0;
    /**
     * True when the last mission was won; endRace uses it to pick the next race or the score
     * screen, and scoreLoop to pick the result title.
     */
    public boolean playerWon = false;
    /**
     * Twice a progress gap in track units: chase missions use target progress minus player
     * progress, distance missions startDistance minus player progress; the gauge, siren, target AI
     * and win checks all read it.
     */
    public int targetDistance = 0;
    /**
     * Value of targetDistance when the mission was set up; drawGauge divides by it, so it must not
     * be 0 once the HUD is drawn.
     */
    public int startDistance = 0;
    /**
     * Width of the road image 44, which is also the width of the ground-strip images 32 to 35
     * built from it.
     */
    public int groundWidth;
    /**
     * Half of the amount by which groundWidth exceeds half the screen; drawRoad lets the player's
     * scaled carX move the road image this far before the excess moves the car sprite instead.
     */
    public int groundMargin;
    /**
     * Translation applied to the whole race picture; raceFrame flips the sign of both values each
     * drawn frame so the image jitters back and forth by shake pixels.
     */
    public int shakeX = 0;
    public int shakeY = 0;
    /**
     * Shake strength in pixels, set by boost and by speeds above 1300; raceFrame lowers it by one
     * per drawn frame and zeroes it once it drops below 2.
     */
    public int shake;
    /**
     * Small frame counter for blinking effects; raceFrame wraps it to 0 after it passes 10, while
     * menus and the intro step it inside renderer.mod.
     */
    public int tick;
    public GameCanvas host;
    public GameRenderer renderer;
    public Painter projector;
    public SoundManager soundManager;
    public InputHandler input;
    /**
     * Race frames since debris was last spawned; spawnDebris only acts when it exceeds 4, so at
     * most one debris object appears every five frames.
     */
    public int spawnTick = 0;
    /**
     * Car whose health bar the HUD shows; 0 means none, and removeCar resets it when that car goes
     * away.
     */
    public int hitCarIndex = 0;
    /**
     * 1-based number of the current race in the run; from race 2 on it selects scenery, track seed
     * and mission type, and race 15 is a fixed final chase.
     */
    public int raceNumber;
    /**
     * Last race of a run, set to 15 when a new game starts; endRace goes to the score screen after
     * it.
     */
    public int raceLimit;
    /**
     * Difficulty 1 to 6, stored as the "Level" setting; each step removes 50 frames of mission
     * time and it lowers weapon damage through (6 - difficulty) >> 1.
     */
    public int difficulty = 1;
    /**
     * Score of the whole run; menuLoop zeroes it for a new game, and it is kept across races.
     */
    public int score = 0;
    /**
     * Frames spent in the current drift; above 20 the HUD shows them and they are paid out as
     * points when the drift ends.
     */
    public int driftPoints;
    /**
     * Points granted when the target car is destroyed in any mission other than 1.
     */
    public int killBonus = 250;
    /**
     * Per-language flag frame and display name, filled by initLanguage for indexes 1 to
     * languageCount.
     */
    public int[] langFlagIndex = new int[10];
    public String[] langNames = new String[10];
    /**
     * Two screen-space edge vectors of the quad being drawn, at indexes 1 and 2; drawModel uses
     * their cross product to skip polygons facing away.
     */
    public int[] edgeDx = new int[5];
    public int[] edgeDy = new int[5];
    /**
     * Model slots: 0 is a small placeholder, 1 the road, and 10 + car each car, debris and pickup,
     * so car slots up to 14 fit in the 25 entries.
     */
    public LevelData[] models;
    /**
     * Localised strings addressed by fixed index, first filled from lang01 and then from the
     * chosen language file; every screen takes its labels from here.
     */
    public String[] texts;
    /**
     * True on the start prompt and again after the mission is decided; updateControl then drives
     * the player car itself and ignores the driving keys.
     */
    public boolean waitingToStart;
    /**
     * Shows the flashing light on the player car; set when a chase target comes within 25000 and
     * cleared when the mission is lost, and it also widens the pickup kinds in mission 0 and 1.
     */
    public boolean sirenOn;
    /**
     * 1 keeps the player accelerating after the throttle key is released until the brake key is
     * pressed; abortingRace sets it to -1, which stops the automatic throttle.
     */
    public int autoThrottle;
    /**
     * Sky fill colour chosen from skyType in loadScenery; also the background of the cached HUD
     * image.
     */
    public int skyColor;
    /**
     * Number of debris slots after slot 10, so debris uses slots 10 to 14 inclusive.
     */
    public int extraObjectCount = 4;
    /**
     * Highest slot used for traffic and the mission target; slots 2 to rivalCarCount take part in
     * lane checks, shots and respawning.
     */
    public int rivalCarCount = 4;
    /**
     * Per-car arrays hold maxCars + 1 entries; the race loops visit slots 2 to maxCars - 1.
     */
    public int maxCars = 15;
    /**
     * Lap count after which advanceSegment sets raceFinished; initRace sets it to 5.
     */
    public int maxLaps;
    /**
     * Set when the mission is decided, a car passes maxLaps or the race is abandoned; raceFrame
     * then waits for the player to slow below 10 and ends the race.
     */
    public boolean raceFinished;
    /**
     * True from initRace until endRace; pauseLoop offers abandoning only while it is set, and
     * initMenu clears it.
     */
    public boolean raceInProgress = false;
    /**
     * Frames since a finished race came to rest; raceFrame calls endRace once it passes 25, and
     * the pause abort presets it to 45 so that happens on the next race frame.
     */
    public int endTimer;
    /**
     * Race frames since setup, capped at 90; the briefing messages fire exactly at 10 and 50,
     * pickups are collectable only above 85, and starting the race jumps it to 90.
     */
    public int missionTimer;
    /**
     * Per-car state indexed by slot: speeds are added to carZ each frame, carTargetSpeed is what
     * carSpeed eases toward, carTurn is the lateral steering rate and carTargetX the lane an AI
     * car steers to.
     */
    public short[] carTargetSpeed = new short[maxCars + 1];
    public short[] carSpeed = new short[maxCars + 1];
    public short[] carTurn = new short[maxCars + 1];
    /**
     * 0 makes updateControl read the keys (the player), 1 runs the AI branch; resetCar sets 1 and
     * initRace switches the player back to 0.
     */
    public short[] carController = new short[maxCars + 1];
    /**
     * Model slot of each car, 10 + car as set by resetCar.
     */
    public short[] carModel = new short[maxCars + 1];
    /**
     * Damage queued by collisions and shots; updateCar subtracts it from carHealth and clears it
     * in the same frame.
     */
    public short[] carImpact = new short[maxCars + 1];
    public boolean[] carEnabled = new boolean[maxCars + 1];
    public int[] carTimer = new int[maxCars + 1];
    /**
     * Vertical jitter in pixels added to the player sprite; updateCar also sets it to the sign of
     * the jump velocity while airborne.
     */
    public short[] carBounce = new short[maxCars + 1];
    /**
     * Laps completed, advanced by advanceSegment when the segment index wraps.
     */
    public short[] carLap = new short[maxCars + 1];
    /**
     * Whole-race position from updateProgress, used to compare player and target.
     */
    public long[] carProgress = new long[maxCars + 1];
    public int[] carTargetX = new int[maxCars + 1];
    /**
     * Lateral position: lanes sit near -600, 0 and 600, and the player is clamped to ±850.
     */
    public int[] carX = new int[maxCars + 1];
    /**
     * Height: negative values are above the road during a jump; debris over 500 is removed.
     */
    public int[] carY = new int[maxCars + 1];
    /**
     * Depth inside the current segment; moveCar subtracts 4096 and advances the segment once it
     * passes 4096.
     */
    public int[] carZ = new int[maxCars + 1];
    /**
     * Track segment index, 0 to roadLength - 1 after advanceSegment wraps it.
     */
    public int[] carSegment = new int[maxCars + 1];
    /**
     * Frames before the same car can collide with the player again; a hit sets it to 8.
     */
    public int[] carHitCooldown = new int[maxCars + 1];
    /**
     * Image index drawn by the car's sprite quad: 14 player, 15 and 16 to 24 cars, 50 and 51
     * debris, 90 to 93 pickups.
     */
    public int[] carSprite = new int[maxCars + 1];
    /**
     * Starts at 500; at or below warnHealth and criticalHealth an AI car trails smoke or debris,
     * and at 0 it is destroyed.
     */
    public int[] carHealth = new int[maxCars + 1];
    /**
     * Behaviour branch in updateCar: 0 player, 1 traffic or target car, 2 debris, 3 pickup.
     */
    public int[] carRole = new int[maxCars + 1];
    /**
     * Active slots are moved and updated; visible ones are also queued for drawing.
     */
    public boolean[] carActive = new boolean[maxCars + 1];
    public boolean[] carVisible = new boolean[maxCars + 1];
    /**
     * Sideways scroll of the sky and back layers built up by curves; drawRoad adds to it each
     * drawn frame.
     */
    public int parallaxOffset;
    /**
     * Draw queue filled by prepareModel with model ids and depth keys, sorted by sortModels; it
     * holds at most 30 entries.
     */
    public int sortCount;
    public short[] sortIds = new short[30];
    public short[] sortDepths = new short[30];
    /**
     * Depth window for queuing models and projecting points; raceFrame sets nearDepth for each
     * pass and initRace sets farDepth to 40000.
     */
    public int nearDepth;
    public int farDepth;
    /**
     * File suffix appended to every sound path.
     */
    public String soundExt = "";
    /**
     * Bound key codes for the driving controls, filled by loadKeys and changed on the key screen.
     */
    public int keyUp;
    public int keyDown;
    public int keyLeft;
    public int keyRight;
    public int keyFire;
    /**
     * Horizon row that drawRoad eases horizonY toward, derived from roadBaseY and pitch.
     */
    public int horizonTarget;
    /**
     * Accumulated hill slope clamped to ±450; divided by 128 it shifts the horizon target by at
     * most 3 rows.
     */
    public int pitch;
    /**
     * Rows in road model 1; rows 1 to 7 receive points and rows 1 to 6 quads.
     */
    public int visibleSegments = 8;
    /**
     * Segments per lap; every per-segment array and the segment wrap use it.
     */
    public int roadLength = 200;
    /**
     * Slots per segment for roadside points and quads; slot 0 stays unused and slots 1 and 2 hold
     * the left and right objects.
     */
    public int quadsPerSegment = 3;
    public int pointsPerSegment = 3;
    /**
     * Loop state of advanceSegment, kept in fields instead of locals.
     */
    public int segIndex;
    public int segLoopEnd;
    public int segLoopStart;
    /**
     * Frames of lightning left; drawRoad alternates a white sky flash and the bolt image while it
     * counts down.
     */
    public int lightningTimer = 0;
    /**
     * Charge of the active power, 100 when granted; uses drain it and at 0 or below the power is
     * removed.
     */
    public int powerAmount = 0;
    /**
     * 2 while boosting, which adds 2 to acceleration and lifts the speed cap; -1 during a jump; 0
     * otherwise.
     */
    public int boostState = 0;
    /**
     * Active power: 0 none, 1 jump, 2 boost, 3 guns, 4 laser, as handled by the fire key in
     * updateControl.
     */
    public int powerType = 0;
    /**
     * Kind of the last collected pickup, its sprite minus 89; collecting a new kind starts a
     * helicopter delivery, a repeat kind is granted at once.
     */
    public int pickedPower = 0;
    /**
     * Gun extension in pixels, raised by 10 per frame while firing and lowered by 10 after;
     * drawPlayerCar fires while it exceeds 24, so held fire keeps it at 30 and fires every frame.
     */
    public int gunExtend = 0;
    public boolean gunFiring = false;
    /**
     * Laser extension, handled like gunExtend but draining 2 charge per firing frame.
     */
    public int laserExtend = 0;
    public boolean laserFiring = false;
    /**
     * Height and depth of each road row in model 1; advanceSegment sets row r to 4096 r units
     * ahead.
     */
    public short[] rowHeight = new short[visibleSegments + 1];
    public short[] rowDepth = new short[visibleSegments + 1];
    /**
     * Per-segment hill and curve from buildRoad, stored as hill << 4 and curve << 6; segment 0 is
     * never written and stays 0.
     */
    public short[] segHeight = new short[roadLength];
    public short[] segCurve = new short[roadLength];
    /**
     * Roadside points and quads per segment; advanceSegment copies them into model 1 and turns the
     * point numbers into model indexes.
     */
    public short[][] pointX = new short[roadLength][pointsPerSegment];
    public short[][] pointY = new short[roadLength][pointsPerSegment];
    public short[][] pointZ = new short[roadLength][pointsPerSegment];
    public short[][] quadPoint1 = new short[roadLength][quadsPerSegment];
    public short[][] quadPoint2 = new short[roadLength][quadsPerSegment];
    public short[][] quadPoint3 = new short[roadLength][quadsPerSegment];
    public short[][] quadPoint4 = new short[roadLength][quadsPerSegment];
    public short[][] quadType = new short[roadLength][quadsPerSegment];
    public int[][] quadColor = new int[roadLength][quadsPerSegment];
    public int[][] quadExtra = new int[roadLength][quadsPerSegment];
    /**
     * Birds in a flock; a bird is idle once its x passes screenWidth + 32.
     */
    public int birdCount = 5;
    public int[] birdX = new int[birdCount];
    public int[] birdY = new int[birdCount];
    public int[] birdFrame = new int[birdCount];
    public int[] birdFrameStep = new int[birdCount];
    /**
     * Ring of falling fragments; a fragment is idle once its y reaches screenHeight.
     */
    public int wreckCount = 6;
    public int[] wreckX = new int[wreckCount];
    public int[] wreckY = new int[wreckCount];
    public int[] wreckVY = new int[wreckCount];
    public int[] wreckVX = new int[wreckCount];
    public int wreckIndex = 0;
    /**
     * Screen box a projected point must fall inside; initRace sets it to 1.5 half-widths either
     * side of centerX and one screen height above and below the horizon.
     */
    public int clipMaxX;
    public int clipMaxY;
    public int clipMinX;
    public int clipMinY;
    /**
     * Scratch values of transformModel and advanceSegment kept in fields.
     */
    public int tmpX;
    public int tmpY;
    public int tmpZ;
    public int tmpIndex;
    public int quadSlot;
    public int pointSlot;
    public int quadLoop;
    public int pointLoop;
    /**
     * Wheel menu entries 1 to menuCount, with each label's eased x position and whether it can be
     * selected.
     */
    public String[] menuLabels = new String[10];
    public int[] menuLabelX = new int[10];
    public boolean[] menuEnabled = new boolean[10];
    public int menuCount;
    public int menuSelection;
    public int menuAction;
    /**
     * Endpoint colours read by ditherGradient.
     */
    public int gradientFrom = 0;
    public int gradientTo = 0;
    /**
     * Road and grass colours taken from the loaded palettes, used as gradient ends where road
     * meets grass.
     */
    public int roadColorA = 0;
    public int grassColorA = 0;
    public int grassColorB = 0;
    public int roadColorB = 0;
    /**
     * Resource path of the page textLoop shows.
     */
    public String textPath;
    public int frameCount;
    /**
     * Scroll step and current offset of the tiled image 111 drawn by drawMatrix.
     */
    public int matrixSpeed;
    public int matrixOffset;
    /**
     * Intro callout index, frameCount / 32; a change restarts the label blink.
     */
    public int prevStep = 0;
    public int step = 0;
    /**
     * Frames left in which the intro label blinks.
     */
    public int blinkTimer = 0;
    /**
     * Intro callout anchor and the eased label position that follows it.
     */
    public int calloutX = 0;
    public int calloutY = 0;
    public int calloutSmoothX = 0;
    public int calloutSmoothY = 0;
    public int calloutText = 0;
    /**
     * Scrolling text page: wrapped lines, first line shown, rows that fit and pixel offset into
     * the current line.
     */
    public String[] textLines;
    public int textScroll;
    public int textVisible;
    public int textOffset;
    /**
     * Horizontal offset of sliding titles; each drawTitle call halves it.
     */
    public int slideX;
    /**
     * Lightning parameters shared with the recursive drawBolt.
     */
    public int boltBottom = 0;
    public int boltStep = 0;
    public int boltDx = 0;
    public int blinkPhase = 0;
    /**
     * Pixel scroll of the flag strip, eased toward 64 per language index.
     */
    public int flagScroll = 0;
    /**
     * Current wheel rotation in degrees, eased toward the selected entry.
     */
    public int menuAngle;
    /**
     * Phase of the label wobble, advanced 3 degrees per label drawn.
     */
    public int wobbleAngle;
    public String leftSoftLabel;
    /**
     * Menu frames without navigation; above 150 the menu switches to the score table, which goes
     * back to the menu at 250.
     */
    public int idleTimer = 0;
    public boolean showVersion = false;
    /**
     * True for the in-race options, which show only the sound entry and return through
     * STATE_IN_GAME_OPTIONS.
     */
    public boolean inGameOptions = false;
    /**
     * Scenery preset chosen by loadScenery: backdrop image, sky, grass palette, roadside objects,
     * road palette and weather.
     */
    public int backObjA;
    public int backObjB;
    public int backType;
    public int skyType;
    public int grassType;
    public int weatherType;
    public int roadType = 0;
    /**
     * Eased panel rectangles shared by every drawPanel call: slot 0 is the request, slots 1 to
     * panelCount trail it, and the last slot is drawn as the panel.
     */
    public int[] panelX = new int[20];
    public int[] panelY = new int[20];
    public int[] panelW = new int[20];
    public int[] panelH = new int[20];
    public int panelCount = 3;
    public int savedColor;
    /**
     * True when the trailing panel already matched the request before this call's easing, meaning
     * the panel has come to rest; drawHud uses it to cache the HUD.
     */
    public boolean sameLayout;
    /**
     * Line count of the last wrapped message, used to size the next message box.
     */
    public int messageLines = 0;
    /**
     * Display names of the five bound keys at indexes 1 to 5, shortened by shortenKeyName.
     */
    public String[] keyNames = new String[6];
    /**
     * Selected key row 1 to 5 and whether the next key press will be bound to it.
     */
    public int keyRow = 0;
    public boolean keyWaiting = false;
    public int loadFrame;
    /**
     * Score screen stage: 1 result title, 2 name entry, 3 table; scoreLoop advances it.
     */
    public int scoreState;
    /**
     * Name typed on the score screen and the blinking cursor string drawn after it.
     */
    public String nameInput = "";
    public String nameCursor = "";
    /**
     * Score table: ranks 1 to 5 are shown and values are six-digit strings.
     */
    public String[] scoreNames = new String[8];
    public String[] scoreValues = new String[8];
    /**
     * 0 to 5; lowers the clip band of image 13 on the player car, falling above speed 800 and
     * rising below 700.
     */
    public int bodyTilt = 0;
    /**
     * Frames of brake light left, 4 after each braking frame.
     */
    public int brakeLight = 0;
    /**
     * Health thresholds for AI smoke and debris, and for the mission 1 win.
     */
    public int warnHealth = 250;
    public int criticalHealth = 150;
    /**
     * Smoke puffs drawn under the player this frame and the phase that spreads them.
     */
    public int smokeCount = 0;
    public int smokePhase = 0;
    /**
     * Toggles while the wheels spin, bobbing image 14 by one pixel.
     */
    public int engineShake = 0;
    /**
     * Vertical speed of a jump, subtracted from carY each frame.
     */
    public int jumpVelocity = 0;
    /**
     * Player sprite position from the last drawPlayerCar, also read by the HUD, the crate and the
     * wrecks.
     */
    public int carScreenX = 0;
    public int screenBottom = 0;
    /**
     * Part of the player's lateral offset that moves the sprite instead of the road image.
     */
    public int roadShift = 0;
    public int carScreenY = 0;
    /**
     * Player body lean from steering and position, clamped to ±10.
     */
    public int carTilt = 0;
    /**
     * Alternate each firing frame between left and right muzzle flash and the beacon on and off.
     */
    public boolean gunFlash = false;
    public boolean beaconFlash = false;
    /**
     * Ring of 10 floating score popups; a value of 0 marks a free entry.
     */
    public int[] popupValue = new int[10];
    public int[] popupX = new int[10];
    public int[] popupDrift = new int[10];
    public int[] popupY = new int[10];
    public int popupIndex = 0;
    /**
     * Current projectile in track coordinates; applyShot shortens shotZ to the car it hits and
     * sets shotHit.
     */
    public boolean shotHit = false;
    public int shotX;
    public int shotY;
    public int shotZ;
    /**
     * Graphics of the off-screen image being built by loadScenery or buildHud.
     */
    public Graphics offGraphics = null;
    /**
     * Message panel state: text, frames left, box frames, side images (-1 for none), half width
     * and bottom edge.
     */
    public String messageText = "";
    public int messageTimer = 0;
    public int messageBoxTimer = 0;
    public int messageLeftImage = 0;
    public int messageRightImage = 0;
    public int messageHalfW;
    public int messageBottom;
    /**
     * Lateral culling bound of the point being projected.
     */
    public int cullRange = 0;
    /**
     * Frames the throttle or brake has been held; the first nine add wheelspin shake.
     */
    public int throttleCount;
    /**
     * Briefing text assembled by buildMission.
     */
    public String missionText = "";
    /**
     * Becomes true when the player's segment wraps to a new lap.
     */
    public boolean lapPassed = true;
    /**
     * Helicopter and crate screen positions; copterState 2 starts a flight, 1 is flying, 0 idle;
     * crateState 0 not dropped, 1 falling, 2 delivered.
     */
    public int copterX;
    public int copterY;
    public int crateX;
    public int crateY;
    public int copterState;
    public int rotorAngle = 0;
    public int crateState;
    /**
     * True while a pickup is on the road or a crate is being delivered; spawnTraffic offers no new
     * pickup while it is set.
     */
    public boolean pickupActive;
    /**
     * Frames before another pickup may spawn, 80 after each one.
     */
    public int pickupCooldown;
    /**
     * Snow or rain particles drawn per frame.
     */
    public int particleCount = 10;
    /**
     * Pixel height of the progress gauge: half the screen height in chase missions, half the width
     * in distance missions.
     */
    public int gaugeHeight;
    /**
     * Height of the cached HUD image 110 and whether it is valid; drawRoad skips painting the sky
     * under it.
     */
    public int hudHeight = 0;
    public boolean hudCached = false;
    /**
     * HUD layout: score string and the x and y of the time, score and target rows.
     */
    public String scoreText = "";
    public int scoreX;
    public int timeX;
    public int targetNameX;
    public int timeRowY;
    public int scoreRowY;
    public int targetRowY;
    /**
     * Per-scanline road bend written by drawRoad and added by projectModel, so models follow
     * curves and hills.
     */
    public int[] lineShiftX;
    public int[] lineShiftY;
    /**
     * Screen row where the ground strips start, screenHeight - 5 minus the strip height.
     */
    public int roadBaseY;
    /**
     * Curve and hill of the player's segment as last drawn; drift, the car sprite and the backdrop
     * read them.
     */
    public int curveAmount = 0;
    public int hillAmount = 0;
    public int horizonY = 0;
    /**
     * Makes drawRoad place the horizon directly on the first race frame instead of easing toward
     * it.
     */
    public boolean firstFrame;
    /**
     * Sideways push on the player from curve and speed, capped at ±80.
     */
    public int driftForce = 0;

    /**
     * Builds the renderer, projector, sound and input helpers around the host canvas and links
     * them, so every later screen can draw and read keys.
     */
    public RaceGame(GameCanvas host) {
        System.out.println("Init Game....");
        this.host = host;
        renderer = new GameRenderer(this.host);
        projector = new Painter(this.host, renderer);
        soundManager = new SoundManager(renderer);
        input = new InputHandler(this.host);
        // The host reads input through the same handler this class polls.
        this.host.input = input;
        // Lets the renderer's string drawing go through the projector, which tracks wrapped line
        // counts.
        renderer.textRenderer = projector;
        // 25 model slots cover the road and car models 10 to 24; 150 string slots cover the
        // highest text index used, 137.
        models = new LevelData[25];
        texts = new String[150];
    }

    /**
     * Loads the theme once if not yet loaded, applies channel volumes, loads image 2 and restarts
     * the splash frame count and key state.
     */
    private void initSplash() {
        if (soundManager.players[1] == null) {
            soundExt = ".mid";
            soundManager.load(1, new StringBuffer().append("/sound/theme").append(soundExt).toString(), 0);
        }
        updateSoundVolumes();
        renderer.loadImage(2, "/pics/acc/publisher_logo.png", 0);
        frameCount = 0;
        input.clearAllKeys();
        renderer.resetFrameTimer();
    }

    /**
     * Timed splash: frames 15 to 19 flash white, frame 20 plays sound 6 and shows image 2, the
     * glow grows over frames 20 to 29, lightning strikes over frames 21 to 24, text 28 appears
     * from frame 35, and after frame 60 the intro starts.
     */
    public final void splashLoop() {
        if (host.initPhase == 0) {
            initSplash();
            host.initPhase = 1;
        }
        frameCount++;
        // Leaving the splash releases player 6 and forces a redraw so the intro's first frame is
        // painted.
        if (frameCount > 60) {
            soundManager.players[6] = null;
            renderer.needsRedraw = true;
            host.state = GameCanvas.STATE_INTRO;
            host.initPhase = 0;
        }
        if (frameCount == 20) {
            playSound(6, soundManager.volume, 1);
        }
        if (renderer.needsRedraw) {
            renderer.graphics.setColor(0, 0, 0);
            renderer.graphics.fillRect(0, 0, renderer.screenWidth, renderer.screenHeight);
            // The glow size grows 16 per frame, from 0 at frame 20 to 144 at frame 29, then stays
            // at 160.
            if (frameCount >= 20 && frameCount < 30) {
                drawGlow(renderer.halfHeight, frameCount - 20 << 4);
            }
            if (frameCount >= 30) {
                drawGlow(renderer.halfHeight, 160);
            }
            if (frameCount >= 15 && frameCount < 20) {
                renderer.graphics.setColor(255, 255, 255);
                renderer.graphics.fillRect(0, 0, renderer.screenWidth, renderer.screenHeight);
            }
            if (frameCount >= 20) {
                renderer.drawImage(2, renderer.halfWidth, renderer.halfHeight, 3);
            }
            if (frameCount > 20 && frameCount < 25) {
                drawLightning(renderer.halfWidth, 0, renderer.halfWidth, renderer.halfHeight, 2);
            }
            if (frameCount >= 35) {
                renderer.drawString(texts[28], renderer.halfWidth, renderer.screenHeight - (renderer.screenHeight >> 3), 3);
            }
        }
        renderer.endFrame(100);
    }

    /**
     * Scrolls image 111 down by matrixSpeed and tiles it over the screen; wrapping the offset by
     * one tile height keeps the pattern continuous.
     */
    private void drawMatrix() {
        this.matrixOffset += matrixSpeed;
        if (this.matrixOffset > renderer.imageHeight(111)) {
            this.matrixOffset -= renderer.imageHeight(111);
        }
        // Rows start at the offset and run one tile past the bottom so no gap shows while
        // scrolling.
        for (int y = this.matrixOffset; y < renderer.screenHeight + renderer.imageHeight(111); y += renderer.imageHeight(111)) {
            for (int x = -5; x < renderer.screenWidth; x += renderer.imageWidth(111)) {
                renderer.drawImage(111, x, y, 36);
            }
        }
    }

    private void loadMatrix() {
        matrixSpeed = 6;
        renderer.loadImage(111, "/pics/acc/matrix.png", 0);
    }

    /**
     * Loads the two intro images, resets the counters, loads the theme if missing and clears
     * input.
     */
    private void initIntro() {
        renderer.loadImage(6, "/pics/acc/carside.png", 0);
        renderer.loadImage(5, "/pics/acc/shield.png", 0);
        tick = 0;
        frameCount = 0;
        if (soundManager.players[1] == null) {
            soundExt = ".mid";
            soundManager.load(1, new StringBuffer().append("/sound/theme").append(soundExt).toString(), 0);
        }
        input.clearAllKeys();
        renderer.resetFrameTimer();
    }

    /**
     * Draws centred horizontal bands from the tallest down in steps of 8; each inner band is
     * lighter by the height removed, green at full shade and red and blue at half.
     */
    private void drawGlow(int centerY, int size) {
        // Example: size 160 starts with a black band 160 high and ends with an 8-pixel band of
        // colour (76, 152, 76).
        for (int height = size; height > 0; height -= 8) {
            int shade;
            int half = (shade = size - height) >> 1;
            renderer.graphics.setColor(half, shade, half);
            renderer.graphics.fillRect(0, centerY - (height >> 1), renderer.screenWidth, height);
        }
    }

    /**
     * Intro: the car image with a red callout line moving through six labels, 32 frames each, over
     * scrolling tiles; it goes to the menu after step 5 or when input 5 is pressed.
     */
    public final void introLoop() {
        int showLabel = 1;
        // Car sits one sixteenth of the screen below centre.
        int carY = renderer.halfHeight + (renderer.halfHeight >> 3);
        if (host.initPhase == 0) {
            initIntro();
            host.initPhase = 1;
        }
        ensurePlaying(1, 100);
        frameCount++;
        // For 15 frames after a step change the label is hidden in two of every five frames, so it
        // blinks.
        if (blinkTimer-- > 0) {
            showLabel = renderer.mod(tick++, 5) > 1 ? 1 : 0;
        }
        if (renderer.needsRedraw) {
            renderer.graphics.setColor(76, 58, 32);
            renderer.graphics.fillRect(0, 0, renderer.screenWidth, renderer.screenHeight);
            renderer.graphics.setColor(170, 150, 100);
            renderer.graphics.fillRect(0, renderer.fontHeight + 1, renderer.screenWidth, renderer.screenHeight - (renderer.fontHeight << 1) - 1);
            renderer.graphics.setColor(0, 0, 0);
            renderer.graphics.fillRect(0, renderer.fontHeight + 2, renderer.screenWidth, renderer.screenHeight - (renderer.fontHeight << 1) - 3);
            drawGlow(carY, 140);
            renderer.graphics.setClip(0, renderer.fontHeight + 3, renderer.screenWidth, renderer.screenHeight - (renderer.fontHeight << 1) - 6);
            drawMatrix();
            renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
            renderer.drawString(texts[45], renderer.imageWidth(5) + 5, 1, 20);
            renderer.drawString(texts[46], renderer.imageWidth(5) + 5, 2 + renderer.fontHeight, 20);
            renderer.drawString(texts[47], 5, renderer.screenHeight - 1, 36);
            renderer.drawImage(6, renderer.halfWidth, carY, 3);
            renderer.drawImage(5, 2, 2, 20);
            prevStep = step;
            // Each step lasts 32 frames; step 6, reached at frame 192, ends the intro.
            step = frameCount >> 5;
            if (step == 0) {
                calloutX = renderer.halfWidth - 10;
                calloutY = carY - 20;
                calloutText = 39;
            }
            if (step == 1) {
                calloutX = renderer.halfWidth + 30;
                calloutY = carY + 15;
                calloutText = 43;
            }
            if (step == 2) {
                calloutX = renderer.halfWidth + 55;
                calloutY = carY - 15;
                calloutText = 41;
            }
            if (step == 3) {
                calloutX = renderer.halfWidth - 50;
                calloutY = carY + 15;
                calloutText = 44;
            }
            if (step == 4) {
                calloutX = renderer.halfWidth - 30;
                calloutY = carY - 10;
                calloutText = 40;
            }
            if (step == 5) {
                calloutX = renderer.halfWidth - 60;
                calloutY = carY - 5;
                calloutText = 42;
            }
            // beginLoading(0) shows the loading screen before the menu starts.
            if (step == 6 || input.isPressed(5, true)) {
                renderer.needsRedraw = true;
                beginLoading(0);
                host.state = GameCanvas.STATE_MENU;
                host.initPhase = 0;
            }
            // A new callout starts the label blink again.
            if (prevStep != step) {
                blinkTimer = 15;
            }
            // The label moves an eighth of the remaining distance per frame toward its target.
            calloutSmoothX += calloutX - calloutSmoothX >> 3;
            // The label target is the callout y pushed 32 pixels further from the car, above or
            // below it.
            int labelTargetY = carY + (calloutY - carY) + (GameRenderer.sign(calloutY - carY) << 5);
            calloutSmoothY += labelTargetY - calloutSmoothY >> 3;
            renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
            renderer.graphics.setColor(255, 0, 0);
            renderer.graphics.drawLine(calloutX, calloutSmoothY, calloutX, calloutY);
            int labelWidth = renderer.stringWidth(texts[calloutText]);
            // Callouts right of centre put the label box against the right edge, the others
            // against the left.
            if (calloutX > renderer.halfWidth) {
                drawPanel(renderer.screenWidth - 15 - labelWidth, calloutSmoothY - renderer.fontHeight, labelWidth + 10, renderer.fontHeight << 1, true);
            } else {
                drawPanel(5, calloutSmoothY - renderer.fontHeight, labelWidth + 10, renderer.fontHeight << 1, true);
            }
            if (showLabel != 0) {
                if (calloutY > carY) {
                    if (calloutX > renderer.halfWidth) {
                        renderer.drawString(texts[calloutText], renderer.screenWidth - 10, calloutSmoothY + 1, 10);
                    } else {
                        renderer.drawString(texts[calloutText], 10, calloutSmoothY + 1, 6);
                    }
                } else if (calloutX > renderer.halfWidth) {
                    renderer.drawString(texts[calloutText], renderer.screenWidth - 10, calloutSmoothY - 1, 10);
                } else {
                    renderer.drawString(texts[calloutText], 10, calloutSmoothY - 1, 6);
                }
            }
        }
        renderer.endFrame(100);
    }

    /**
     * Allocates one more point and quad than requested; point 0 is the model origin, and each quad
     * row holds type, four point indexes, colour or image, and an extra value.
     */
    private void createModel(int model, int points, int quads) {
        models[model] = new LevelData();
        models[model].pointCount = (short) (points + 1);
        models[model].quadCount = (short) (quads + 1);
        models[model].pointVisible = new boolean[models[model].pointCount];
        models[model].pointUsed = new boolean[models[model].pointCount];
        models[model].localX = new short[models[model].pointCount];
        models[model].localY = new short[models[model].pointCount];
        models[model].localZ = new short[models[model].pointCount];
        models[model].worldX = new short[models[model].pointCount];
        models[model].worldY = new short[models[model].pointCount];
        models[model].worldZ = new short[models[model].pointCount];
        models[model].screenX = new short[models[model].pointCount];
        models[model].screenY = new short[models[model].pointCount];
        models[model].quads = new int[models[model].quadCount][7];
    }

    /**
     * Stores a point relative to the model origin and marks it used, which is what lets
     * projectModel consider it.
     */
    private void setModelPoint(int model, int index, int x, int y, int z) {
        models[model].localX[index] = (short) x;
        models[model].localY[index] = (short) y;
        models[model].localZ[index] = (short) z;
        models[model].pointUsed[index] = true;
    }

    /**
     * Writes one quad row in the layout drawModel expects.
     */
    private void setModelQuad(int model, int index, int type, int p1, int p2, int p3, int p4, int color, int extra) {
        models[model].quads[index][0] = (short) type;
        models[model].quads[index][1] = (short) p1;
        models[model].quads[index][2] = (short) p2;
        models[model].quads[index][3] = (short) p3;
        models[model].quads[index][4] = (short) p4;
        models[model].quads[index][5] = color;
        models[model].quads[index][6] = extra;
    }

    /**
     * Loads the page at textPath wrapped to the screen width minus 12 and prepares the scroll
     * state.
     */
    private void initText() {
        this.textLines = new String[100];
        input.clearAllKeys();
        renderer.readText(textPath, -1, -1, this.textLines, 0, renderer.screenWidth - 12);
        if (showVersion) {
            StringBuffer buffer = new StringBuffer();
            String[] lines = this.textLines;
            // The about page gets the application version appended to its second line.
            lines[1] = buffer.append(lines[1]).append(mainApp.version).toString();
        }
        // Starting five lines before the text makes it scroll in from below.
        textScroll = -5;
        textOffset = 0;
        slideX = renderer.screenWidth << 1;
        nextState = 0;
        // Rows that fit between the 64-pixel header area and the bottom margin, but at least 3;
        // for example a 208-pixel screen with a 12-pixel font gives 11.
        textVisible = (renderer.screenHeight - 64 - 10) / renderer.fontHeight;
        if (textVisible < 3) {
            textVisible = 3;
        }
        input.clearAllKeys();
        renderer.resetFrameTimer();
    }

    /**
     * Scrolls the page one pixel per frame inside a panel; it returns to the menu when the text
     * has scrolled out, on key -22 or on input 5.
     */
    public final void textLoop() {
        if (host.initPhase == 0) {
            initText();
            host.initPhase = 1;
        }
        if (renderer.needsRedraw) {
            drawBackground(true);
            renderer.pushClip();
            int row = 0;
            int top = renderer.screenHeight >> 2;
            renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
            drawPanel(3, top, renderer.screenWidth - 6, renderer.screenHeight - top - (renderer.fontHeight << 1), false);
            renderer.graphics.setClip(0, top, renderer.screenWidth, renderer.screenHeight - top);
            // row starts at 1 so the first visible line sits one font height below the panel top.
            for (int line = this.textScroll; line < this.textScroll + textVisible - 1; line++) {
                row++;
                if (line >= 0 && line < renderer.lineCount) {
                    renderer.drawString(textLines[line], 8, top + 10 + row * renderer.fontHeight - textOffset, 68);
                }
            }
            renderer.popClip();
            drawSoftKeys("", texts[17]);
        }
        // After a full font height the offset wraps and the page moves one line; two lines past
        // the end it exits.
        textOffset++;
        if (textOffset > renderer.fontHeight) {
            textOffset -= renderer.fontHeight;
            this.textScroll++;
            if (this.textScroll > renderer.lineCount + 2) {
                nextState = 1;
            }
        }
        if (input.getKeyState(-22)) {
            nextState = 1;
        }
        if (input.isPressed(5, true)) {
            nextState = 1;
        }
        if (nextState == 1) {
            input.clearAllKeys();
            // Releasing the lines frees the page before returning to the menu.
            textLines = null;
            host.state = GameCanvas.STATE_MENU;
            host.initPhase = 0;
        }
        renderer.endFrame(100);
    }

    /**
     * Loads the font and the first language file, counts the language files, reads each one's name
     * and flag, fills default scores and loads the settings.
     */
    private void initLanguage() {
        boolean found = true;
        renderer.loadFont(0, "/font/font_01.png");
        renderer.selectFont(0);
        renderer.readText("/lang01.txt", -1, -1, texts, 0, 3000);
        renderer.setupFont(1, 0, 0, 0);
        renderer.setupFont(2, 0, 0, 16);
        renderer.setupFont(3, 0, 0, 8);
        renderer.setupFont(4, 0, 1, 0);
        renderer.setupFont(5, 0, 1, 16);
        renderer.setupFont(6, 0, 1, 16);
        renderer.openResources("/resources");
        panelX[0] = 0;
        panelY[0] = 0;
        panelW[0] = 0;
        panelH[0] = 0;
        renderer.languageCount = 1;
        // Probes /lang01.txt, /lang02.txt and so on until one fails to open; the counter ends one
        // past the last file found and is then decremented, so three files give languageCount 3.
        while (found) {
            if (found = renderer.openTextFile(new StringBuffer().append("/lang0").append(renderer.languageCount).append(".txt").toString())) {
                renderer.closeTextFile();
                renderer.languageCount++;
            }
        }
        renderer.languageCount--;
        if (renderer.languageCount < 1) {
            return;
        }
        renderer.languageIndex = 1;
        if (renderer.languageIndex > renderer.languageCount) {
            renderer.languageIndex = 1;
        }
        flagScroll = 0;
        for (int i = 1; i <= renderer.languageCount; i++) {
            // Reads each language's name and flag index from its file.
            langNames[i] = renderer.readText(new StringBuffer().append("/lang0").append(i).append(".txt").toString(), 0, 1, texts, 0, 3200);
            langFlagIndex[i] = GameRenderer.parseNumber(renderer.readText(new StringBuffer().append("/lang0").append(i).append(".txt").toString(), 0, 2, texts, 0,
                    3200));
        }
        // Default scores for ranks 1 to 5 are 17500, 14000, 10500, 7000 and 3500, stored as
        // six-digit strings such as "017500".
        for (int i = 1; i < 6; i++) {
            scoreNames[i] = "CPU";
            String padded = new StringBuffer().append("00000000").append((6 - i) * 3500).toString();
            scoreValues[i] = padded.substring(padded.length() - 6, padded.length());
        }
        renderer.loadImage(3, "/pics/acc/splash.png", 0);
        renderer.loadImage(10, "/pics/acc/flags.png", 0);
        // The sound setting is stored as a level 0 to 6 and kept in memory multiplied by 16.
        soundManager.volume = loadSetting("Sound", 2) << 4;
        this.difficulty = loadSetting("Level", 3);
        soundManager.volume = soundManager.volume >> 4 << 4;
        updateSoundVolumes();
        loadMatrix();
        input.clearAllKeys();
        renderer.resetFrameTimer();
    }

    /**
     * Draws a bolt from (x, top) toward (targetX, bottom) in 16 vertical steps, clipped to that
     * band; each pass redraws it in a brighter blue-white.
     */
    private void drawLightning(int x, int top, int targetX, int bottom, int passes) {
        // boltStep is one sixteenth of the span, so the span must be at least 16 pixels for the
        // division that gives boltDx.
        boltStep = bottom - top >> 4;
        boltDx = (targetX - x) / boltStep;
        this.boltBottom = bottom;
        renderer.graphics.setClip(0, top, renderer.screenWidth, bottom - top);
        for (int pass = 0; pass < passes; pass++) {
            // With 2 passes the colour level is 127 then 255.
            int level = 255 * (pass + 1) / passes;
            renderer.graphics.setColor(level, level, 255);
            drawBolt(x, top);
        }
    }

    // Draws one lightning segment and recurses downwards, forking in the lower half.
    private void drawBolt(int x, int y) {
        // In the upper half the bolt continues with one jagged segment per step; in the lower half
        // each step has an even chance to split into a left and a right branch, and once past
        // boltBottom that chance ends the branch instead.
        if (y >= boltBottom >> 1 && renderer.nextRandom(2) != 0) {
            if (y < boltBottom) {
                // Branches spread wider the lower they start.
                int spread = y >> 3;
                int leftX = x - renderer.nextRandom(spread) + boltDx;
                int leftY = y + boltStep + renderer.nextRandom(4);
                renderer.graphics.drawLine(x, y, leftX, leftY);
                drawBolt(leftX, leftY);
                int rightX = x + renderer.nextRandom(spread) + boltDx;
                int rightY = y + boltStep + renderer.nextRandom(4);
                renderer.graphics.drawLine(x, y, rightX, rightY);
                drawBolt(rightX, rightY);
            }
            return;
        }
        // The plain step jitters x by -6 to 6 plus boltDx and moves down one step plus up to 3
        // pixels.
        int nextY = y + boltStep + renderer.nextRandom(4);
        int nextX = x + renderer.nextRandom(13) - 6 + boltDx;
        renderer.graphics.drawLine(x, y, nextX, nextY);
        drawBolt(nextX, nextY);
    }

    /**
     * Language picker: the flags slide so the chosen one sits in a blinking box at the centre; two
     * input pairs move the choice with wrap-around, and input 5 loads that language and goes to
     * the splash.
     */
    public final void languageLoop() {
        if (host.initPhase == 0) {
            initLanguage();
            host.initPhase = 1;
        }
        if (renderer.needsRedraw) {
            drawBackground(true);
            renderer.selectFont(0);
            renderer.drawImage(3, renderer.halfWidth, renderer.halfHeight, 3);
            drawTitle(langNames[renderer.languageIndex], renderer.halfWidth, 3);
            for (int i = 1; i <= renderer.languageCount; i++) {
                // Flag i is drawn 64 pixels apart and shifted by flagScroll, so flag i sits at
                // halfWidth - 8 when flagScroll is 64 i.
                projector.drawLabel(10, langFlagIndex[i], renderer.halfWidth + 64 * i - 8 - flagScroll, renderer.halfHeight + 16 - 4, 1);
            }
            renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
            blinkPhase = 1 - blinkPhase;
            renderer.graphics.setColor(blinkPhase * 255, blinkPhase * 255, blinkPhase * 255);
            renderer.graphics.drawRect(renderer.halfWidth - 9, renderer.halfHeight + 16 - 6, 20, 12);
        }
        // The scroll closes about half the gap per frame, then takes one more pixel toward the
        // target.
        flagScroll += renderer.languageIndex * 64 - flagScroll >> 1;
        flagScroll += GameRenderer.sign(renderer.languageIndex * 64 - flagScroll >> 1);
        if (input.isPressed(3, true) | input.isPressed(1, true)) {
            renderer.languageIndex--;
            if (renderer.languageIndex < 1) {
                renderer.languageIndex = renderer.languageCount;
            }
        }
        if (input.isPressed(4, true) | input.isPressed(2, true)) {
            renderer.languageIndex++;
            if (renderer.languageIndex > renderer.languageCount) {
                renderer.languageIndex = 1;
            }
        }
        // The full string table is reloaded from the chosen file before the splash uses it.
        if (input.isPressed(5, true)) {
            host.state = GameCanvas.STATE_SPLASH;
            host.initPhase = 0;
            renderer.readText(new StringBuffer().append("/lang0").append(renderer.languageIndex).append(".txt").toString(), -1, -1, texts, 0, 640);
            mainApp.languageChosen = true;
        }
        renderer.endFrame(100);
    }

    /**
     * Draws the wheel menu and handles navigation; it returns the selected entry on confirm, -1 on
     * key -21 in the main menu, and 0 otherwise, including after switching to the in-game options
     * state.
     */
    private int runMenu(String title) {
        int angleStep = 360 / menuCount;
        int targetAngle;
        // The target angle puts the selected entry at 0 degrees; the wheel closes a quarter of the
        // gap per frame plus one degree, e.g. 5 entries and selection 2 give a target of 216.
        int delta = ((targetAngle = renderer.mod(-this.menuSelection * 360 / menuCount, 360)) - menuAngle >> 2) + GameRenderer.sign(targetAngle - menuAngle);
        int offsetX = 0;
        int offsetY = 0;
        menuAngle += delta;
        if (renderer.needsRedraw) {
            drawBackground(true);
            renderer.drawString(title, renderer.halfWidth, renderer.fontOffset + 1, 65);
            int baseY = renderer.screenHeight - (renderer.fontHeight << 1) - 4;
            renderer.graphics.setColor(255, 0, 0);
            if (inGameOptions) {
                drawPanel(3, baseY - (renderer.fontHeight >> 1) - 4, renderer.screenWidth - 6, renderer.fontHeight + 6, true);
            } else {
                drawPanel(3, baseY - 70, renderer.screenWidth - 6, renderer.fontHeight + 70, true);
            }
            if (renderer.mod(tick++, 10) > 5) {
                renderer.drawString(">>>", renderer.screenWidth - 10, baseY + 3, 72);
            }
            for (int i = 1; i <= menuCount; i++) {
                // Entry i sits angleStep degrees past the previous one, so the selected entry ends
                // at 0 degrees.
                int angle = renderer.mod(menuAngle + angleStep * i, 360);
                int wobble;
                // The y mixes a small wobble with a cos term offset by 128 and quartered, which
                // raises and lowers labels around the wheel.
                int labelY = (wobble = renderer.cos(wobbleAngle + angle) >> 7) + renderer.screenHeight - (renderer.fontHeight << 1) - (renderer.cos(angle + 180 - 18) + 128 >> 2);
                int labelX;
                // Labels within 60 degrees of the front drift toward the middle, the rest toward
                // the left edge.
                if (angle > 300 || angle < 60) {
                    labelX = renderer.halfWidth - 20;
                } else {
                    labelX = 10;
                }
                renderer.drawString(menuLabels[i], menuLabelX[i], labelY, 68);
                menuLabelX[i] += labelX - menuLabelX[i] >> 2;
                wobbleAngle += 3;
                wobbleAngle = renderer.mod(wobbleAngle, 360);
            }
            if (!inGameOptions) {
                drawSoftKeys(leftSoftLabel, texts[38]);
            } else {
                drawSoftKeys(texts[17], texts[31]);
            }
        }
        int previous = this.menuSelection;
        if (input.isPressed(4, true) | input.isPressed(2, true)) {
            idleTimer = 0;
            renderer.needsRedraw = true;
            this.menuSelection--;
            // Wrapping from the first entry to the last also turns menuAngle back 360 degrees, so
            // the wheel moves one step instead of spinning back around.
            if (this.menuSelection < 1) {
                this.menuSelection = menuCount;
                if (previous != this.menuSelection) {
                    menuAngle -= 360;
                }
            }
            // Disabled entries are skipped; at least one entry must be enabled or this loop does
            // not end.
            while (!menuEnabled[this.menuSelection]) {
                this.menuSelection--;
                if (this.menuSelection < 1) {
                    this.menuSelection = menuCount;
                    if (previous != this.menuSelection) {
                        menuAngle -= 360;
                    }
                }
            }
        }
        if (input.isPressed(3, true) | input.isPressed(1, true)) {
            idleTimer = 0;
            renderer.needsRedraw = true;
            this.menuSelection++;
            if (this.menuSelection > menuCount) {
                this.menuSelection = 1;
                if (previous != this.menuSelection) {
                    menuAngle += 360;
                }
            }
            while (!menuEnabled[this.menuSelection]) {
                this.menuSelection++;
                if (this.menuSelection > menuCount) {
                    this.menuSelection = 1;
                    if (previous != this.menuSelection) {
                        menuAngle += 360;
                    }
                }
            }
        }
        int choice = 0;
        // Key -22 confirms; key -21 leaves the main menu or confirms the in-game options; input 5
        // confirms with the meaning of the current menu.
        if (input.getKeyState(-22)) {
            choice = 2;
        }
        if (input.getKeyState(-21)) {
            if (!inGameOptions) {
                return -1;
            }
            choice = 1;
        }
        if (input.isPressed(5, true)) {
            if (inGameOptions) {
                choice = 1;
            } else {
                choice = 2;
            }
        }
        // Confirming the in-game options saves the sound level and switches to
        // STATE_IN_GAME_OPTIONS.
        if (choice == 1) {
            idleTimer = 0;
            saveSetting("Sound", soundManager.volume >> 4);
            updateSoundVolumes();
            input.clearAllKeys();
            inGameOptions = false;
            this.host.state = GameCanvas.STATE_IN_GAME_OPTIONS;
            this.host.initPhase = 0;
            return 0;
        }
        if (choice == 2) {
            idleTimer = 0;
            renderer.needsRedraw = true;
            input.clearAllKeys();
            return this.menuSelection;
        }
        // Only the frame with no decision is closed here; the early returns leave endFrame to the
        // caller's next frame.
        renderer.endFrame(100);
        return 0;
    }

    /**
     * Mode 0 makes loadLoop run initLoad and keep the loading screen until its title has slid in
     * (loadState 1); other modes leave loadPhase set so loadLoop skips init and ends after one
     * frame (loadState 2).
     */
    private void beginLoading(int mode) {
        host.loadPhase = mode;
        if (mode == 0) {
            host.loadState = 1;
        } else {
            host.loadState = 2;
        }
        host.runLoading();
    }

    /**
     * Main menu setup: five enabled entries from texts 1 to 5, the wheel turned 180 degrees, the
     * theme reloaded and the key bindings read from storage.
     */
    private void initMenu() {
        System.out.println("InitMenuLoop");
        loadKeys();
        idleTimer = 0;
        raceInProgress = false;
        menuSelection = 1;
        raceNumber = 1;
        menuAction = 0;
        renderer.needsRedraw = true;
        renderer.graphics.setColor(255, 255, 255);
        menuLabels[1] = texts[1];
        menuLabels[2] = texts[2];
        menuLabels[3] = texts[3];
        menuLabels[4] = texts[4];
        menuLabels[5] = texts[5];
        menuEnabled[1] = true;
        menuEnabled[2] = true;
        menuEnabled[3] = true;
        menuEnabled[4] = true;
        menuEnabled[5] = true;
        menuAngle = 180;
        menuCount = 5;
        soundExt = ".mid";
        soundManager.load(1, new StringBuffer().append("/sound/theme").append(soundExt).toString(), 0);
        updateSoundVolumes();
        host.loadState = GameCanvas.LOAD_NONE;
        leftSoftLabel = texts[5];
        nextState = 0;
        input.clearAllKeys();
        renderer.resetFrameTimer();
    }

    /**
     * In-race options: sets inGameOptions before initOptions so only the sound entry appears, then
     * shares optionsLoop, which skips its own init because initPhase is already 1.
     */
    public final void inGameOptionsLoop() {
        if (host.initPhase == 0) {
            inGameOptions = true;
            initOptions();
            host.initPhase = 1;
        }
        optionsLoop();
    }

    /**
     * Runs the wheel menu and keeps the first non-zero choice in menuAction: 1 starts a 15-race
     * game, 2 options, 3 about page with version, 4 help page, 5 or -1 quits; 150 idle frames show
     * the score table.
     */
    public final void menuLoop() {
        if (host.initPhase == 0) {
            initMenu();
            host.initPhase = 1;
        }
        ensurePlaying(1, 100);
        int choice = runMenu("");
        if (menuAction == 0) {
            menuAction = choice;
        }
        idleTimer++;
        if (idleTimer > 150) {
            host.state = GameCanvas.STATE_SCORES;
            scoreState = 3;
            host.initPhase = 0;
        }
        if (menuAction != 0) {
            if (menuAction == 1) {
                host.state = GameCanvas.STATE_RACE;
                beginLoading(0);
                host.initPhase = 0;
                score = 0;
                raceLimit = 15;
                raceNumber = 1;
                return;
            }
            if (menuAction == 2) {
                host.state = GameCanvas.STATE_OPTIONS_MENU;
                host.initPhase = 0;
                return;
            }
            if (menuAction == 3) {
                textPath = new StringBuffer().append("/about0").append(renderer.languageIndex).append(".txt").toString();
                showVersion = true;
                host.state = GameCanvas.STATE_TEXT;
                beginLoading(0);
                host.initPhase = 0;
                return;
            }
            if (menuAction == 4) {
                textPath = new StringBuffer().append("/help0").append(renderer.languageIndex).append(".txt").toString();
                showVersion = false;
                host.state = GameCanvas.STATE_TEXT;
                beginLoading(0);
                host.initPhase = 0;
                return;
            }
            if (menuAction == 5 || menuAction == -1) {
                host.state = GameCanvas.STATE_QUIT;
            }
        }
    }

    /**
     * Gives channels 0 to 14 falling priorities from 155 down to 15 in steps of 10 and the same
     * volume.
     */
    private void updateSoundVolumes() {
        for (int i = 0; i < 15; i++) {
            soundManager.setPriority(i, (15 - i) * 10 + 5);
            soundManager.setVolume(i, soundManager.volume);
        }
    }

    /**
     * Builds "label " followed by six marks: level copies of mark, then dashes; for example level
     * 2 with '%' gives "label %%----".
     */
    private void setBarLabel(int row, int textIndex, int level, char mark) {
        menuLabels[row] = new StringBuffer().append(texts[textIndex]).append(" ").toString();
        for (int i = 0; i < 6; i++) {
            if (i < level) {
                menuLabels[row] = new StringBuffer().append(menuLabels[row]).append(mark).toString();
            } else {
                menuLabels[row] = new StringBuffer().append(menuLabels[row]).append("-").toString();
            }
        }
    }

    /**
     * Options: sound bar, difficulty bar, key setup and back, with key setup preselected; the
     * in-race variant keeps only the sound entry.
     */
    private void initOptions() {
        System.out.println("InitOptions....");
        menuSelection = 3;
        leftSoftLabel = texts[50];
        renderer.needsRedraw = true;
        renderer.graphics.setColor(255, 255, 255);
        setBarLabel(1, 6, soundManager.volume >> 4, '%');
        setBarLabel(2, 7, difficulty, '$');
        menuLabels[3] = texts[37];
        menuLabels[4] = texts[50];
        menuEnabled[1] = true;
        menuEnabled[2] = true;
        menuEnabled[3] = true;
        menuEnabled[4] = true;
        menuCount = 4;
        menuAction = 0;
        if (inGameOptions) {
            menuCount = 1;
            menuSelection = 1;
        }
        ensurePlaying(1, 100);
        nextState = 0;
        input.clearAllKeys();
        renderer.resetFrameTimer();
    }

    /**
     * Entries 1 and 2 cycle sound level 0 to 6 and difficulty 1 to 6 in place; 3 opens key setup;
     * 4 or -1 saves both settings and returns to the main menu.
     */
    public final void optionsLoop() {
        if (host.initPhase == 0) {
            inGameOptions = false;
            initOptions();
            host.initPhase = 1;
        }
        int choice = runMenu("");
        if (menuAction == 0) {
            menuAction = choice;
        }
        if (menuAction == 1) {
            menuAction = 0;
            // Sound goes up 16 per press and wraps from above 96 to 0, giving seven levels.
            soundManager.volume += 16;
            if (soundManager.volume > 96) {
                soundManager.volume = 0;
            }
            soundManager.volume = soundManager.volume >> 4 << 4;
            setBarLabel(1, 6, soundManager.volume >> 4, '%');
            updateSoundVolumes();
            soundManager.stop(1);
            ensurePlaying(1, 100);
        } else if (menuAction == 2) {
            menuAction = 0;
            difficulty++;
            if (difficulty > 6) {
                difficulty = 1;
            }
            setBarLabel(2, 7, difficulty, '$');
        }
        if (menuAction != 0) {
            if (menuAction == 3) {
                host.state = GameCanvas.STATE_KEYS;
                host.initPhase = 0;
                return;
            }
            if (menuAction == 4 || menuAction == -1) {
                saveSetting("Sound", soundManager.volume >> 4);
                saveSetting("Level", difficulty);
                updateSoundVolumes();
                host.state = GameCanvas.STATE_MENU;
                host.initPhase = 0;
            }
        }
    }

    /**
     * Writes one roadside point for a segment slot.
     */
    private void setRoadPoint(int seg, int index, int x, int y, int z) {
        pointX[seg][index] = (short) x;
        pointY[seg][index] = (short) y;
        pointZ[seg][index] = (short) z;
    }

    /**
     * Writes one roadside quad for a segment slot.
     */
    private void setRoadQuad(int seg, int index, int type, int p1, int p2, int p3, int p4, int color, int extra) {
        quadPoint1[seg][index] = (short) p1;
        quadPoint2[seg][index] = (short) p2;
        quadPoint3[seg][index] = (short) p3;
        quadPoint4[seg][index] = (short) p4;
        quadType[seg][index] = (short) type;
        quadColor[seg][index] = color;
        quadExtra[seg][index] = extra;
    }

    // Generates curves, hills and roadside objects for the whole track from a seed.
    private void buildRoad(int seed) {
        // Seeding with seed * 33 makes a given seed give the same track every time.
        renderer.mod(seed, 4);
        renderer.random.setSeed(seed * 33);
        int curve = 0;
        int curveTarget = 0;
        int hill = 0;
        int hillTarget = 0;
        int exitCurve = 0;
        int pattern = 0;
        // curve and hill step by one toward their targets per segment; segments from 1 on store
        // them scaled by 64 and 16.
        for (int seg = 0; seg < roadLength; seg++) {
            curve += GameRenderer.sign(curveTarget - curve);
            hill += GameRenderer.sign(hillTarget - hill);
            if (seg > 0) {
                segCurve[seg] = (short) (curve << 6);
                segHeight[seg] = (short) (hill << 4);
            }
            // Every 10 segments a new roadside pattern 0 to 5 is chosen: slot 1 holds the left
            // object at x -8000 or -4500, slot 2 the right one, as quad type 10 drawing image 36
            // or 37 at that point.
            if (renderer.mod(seg, 10) == 0) {
                pattern = renderer.nextRandom(6);
            }
            // Later writes to the same slot replace earlier ones, so some patterns swap a far
            // object for a near one by chance.
            if (pattern == 0) {
                if (renderer.nextRandom(2) == 0) {
                    setRoadPoint(seg, 1, -8000, -50, 0);
                    setRoadQuad(seg, 1, 10, 1, 1, 1, 1, 36, 0);
                } else {
                    setRoadPoint(seg, 1, -4500, -50, 0);
                    setRoadQuad(seg, 1, 10, 1, 1, 1, 1, 37, 0);
                }
                if (renderer.nextRandom(2) == 0) {
                    setRoadPoint(seg, 2, 8000, -50, 0);
                    setRoadQuad(seg, 2, 10, 2, 2, 2, 2, 36, 0);
                } else {
                    setRoadPoint(seg, 2, 4500, -50, 0);
                    setRoadQuad(seg, 2, 10, 2, 2, 2, 2, 37, 0);
                }
            } else if (pattern == 1) {
                setRoadPoint(seg, 1, -8000, -50, 0);
                setRoadQuad(seg, 1, 10, 1, 1, 1, 1, 36, 0);
                if (renderer.nextRandom(2) == 0) {
                    setRoadPoint(seg, 1, -4500, -50, 0);
                    setRoadQuad(seg, 1, 10, 1, 1, 1, 1, 37, 0);
                }
                if (renderer.nextRandom(2) == 0) {
                    setRoadPoint(seg, 2, 4500, -50, 0);
                    setRoadQuad(seg, 2, 10, 2, 2, 2, 2, 37, 0);
                }
            } else if (pattern == 2) {
                setRoadPoint(seg, 2, 8000, -50, 0);
                setRoadQuad(seg, 2, 10, 2, 2, 2, 2, 36, 0);
                if (renderer.nextRandom(2) == 0) {
                    setRoadPoint(seg, 2, 4500, -50, 0);
                    setRoadQuad(seg, 2, 10, 2, 2, 2, 2, 37, 0);
                }
                if (renderer.nextRandom(2) == 0) {
                    setRoadPoint(seg, 1, -4500, -50, 0);
                    setRoadQuad(seg, 1, 10, 1, 1, 1, 1, 37, 0);
                }
            } else if (pattern == 3) {
                setRoadPoint(seg, 2, 8000, -50, 0);
                setRoadQuad(seg, 2, 10, 2, 2, 2, 2, 36, 0);
                if (renderer.nextRandom(2) == 0) {
                    setRoadPoint(seg, 2, 4500, -50, 0);
                    setRoadQuad(seg, 2, 10, 2, 2, 2, 2, 37, 0);
                }
            } else if (pattern == 4) {
                setRoadPoint(seg, 1, -4500, -50, 0);
                setRoadQuad(seg, 1, 10, 1, 1, 1, 1, 37, 0);
                setRoadPoint(seg, 2, 4500, -50, 0);
                setRoadQuad(seg, 2, 10, 2, 2, 2, 2, 37, 0);
            } else if (pattern == 5) {
                setRoadPoint(seg, 1, -8000, -50, 0);
                setRoadQuad(seg, 1, 10, 1, 1, 1, 1, 36, 0);
                setRoadPoint(seg, 2, 8000, -50, 0);
                setRoadQuad(seg, 2, 10, 2, 2, 2, 2, 36, 0);
                if (renderer.nextRandom(4) == 0) {
                    setRoadPoint(seg, 1, -4500, -50, 0);
                    setRoadQuad(seg, 1, 10, 1, 1, 1, 1, 36, 0);
                }
                if (renderer.nextRandom(4) == 0) {
                    setRoadPoint(seg, 2, 4500, -50, 0);
                    setRoadQuad(seg, 2, 10, 2, 2, 2, 2, 36, 0);
                }
            }
            // Sharp curves replace the object on the inner side with image 40 or 39 at 4500 from
            // the centre.
            if (curve > 5) {
                setRoadPoint(seg, 1, -4500, -50, 0);
                setRoadQuad(seg, 1, 10, 1, 1, 1, 1, 40, 0);
            } else if (curve < -5) {
                setRoadPoint(seg, 2, 4500, -50, 0);
                setRoadQuad(seg, 2, 10, 2, 2, 2, 2, 39, 0);
            }
            // Every 10 segments the curve target alternates between straight and -32, -16, 0, 16
            // or 32.
            if (seg % 10 == 0) {
                if (curveTarget == 0) {
                    curveTarget = renderer.nextRandom(5) - 2 << 4;
                } else {
                    curveTarget = 0;
                }
                // The hill target alternates between 0 and ±10 or ±20, heading away from the
                // current slope, and stops changing in the last 16 segments.
                if (seg < roadLength - 16) {
                    if (hillTarget == 0) {
                        if (hill > 0) {
                            hillTarget = -((renderer.nextRandom(2) + 1) * 10);
                        } else if (hill < 0) {
                            hillTarget = (renderer.nextRandom(2) + 1) * 10;
                        } else if (hill == 0) {
                            hillTarget = (renderer.nextRandom(5) - 2) * 10;
                        }
                    } else {
                        hillTarget = 0;
                    }
                }
            }
            // Over the last 32 segments the curve is steered back and set to 0, and over the last
            // 25 the hill target falls with the slope until the hill is set to 0, so the lap joins
            // segment 0, which holds no curve or hill.
            if (seg == roadLength - 32) {
                exitCurve = curve;
            } else if (seg > roadLength - 32) {
                if (GameRenderer.abs(curve) > GameRenderer.abs(curveTarget)) {
                    curveTarget = -(exitCurve >> 5) - GameRenderer.sign(exitCurve);
                } else {
                    curveTarget = 0;
                    curve = 0;
                }
                if (seg > roadLength - 25) {
                    if (GameRenderer.abs(hill) > 20) {
                        hillTarget = -15 * GameRenderer.sign(hill);
                    } else if (GameRenderer.abs(hill) > 10) {
                        hillTarget = -10 * GameRenderer.sign(hill);
                    } else if (GameRenderer.abs(hill) > 5) {
                        hillTarget = -5 * GameRenderer.sign(hill);
                    } else {
                        hill = 0;
                    }
                }
            }
        }
        // Reseeding from the clock keeps the rest of the game unpredictable.
        renderer.random.setSeed(System.currentTimeMillis());
    }

    /**
     * Progress in track units: laps times roadLength plus segment, times 4096, plus depth; lap 1,
     * segment 10, depth 2000 gives 862160.
     */
    private void updateProgress(int car) {
        carProgress[car] = (carLap[car] * roadLength + carSegment[car]) * 4096 + carZ[car];
    }

    /**
     * Moves a car by steps segments with wrap; when rebuild is set it rewrites road model 1 from
     * the seven segments ahead of that car.
     */
    private void advanceSegment(int car, int steps, boolean rebuild) {
        carSegment[car] += steps;
        // Passing the last segment starts a new lap, and going past maxLaps finishes the race.
        if (carSegment[car] > roadLength - 1) {
            carSegment[car] -= roadLength;
            carLap[car]++;
            if (carLap[car] > maxLaps) {
                raceFinished = true;
            }
            lapPassed = car == 1 | lapPassed;
        }
        if (carSegment[car] < 0) {
            carSegment[car] += roadLength;
        }
        segIndex = 0;
        if (rebuild) {
            segLoopEnd = visibleSegments;
            segLoopStart = 1;
            // Rows 1 to 7 take segments car + 1 to car + 7, wrapped around the lap.
            for (int row = segLoopStart; row < segLoopEnd; row++) {
                segIndex = carSegment[car] + row;
                if (segIndex < 0) {
                    segIndex += roadLength;
                }
                if (segIndex > roadLength - 1) {
                    segIndex -= roadLength;
                }
                rowHeight[row] = segHeight[segIndex];
                // Each row sits 4096 further than the previous one.
                if (row > 0) {
                    rowDepth[row] = (short) (rowDepth[row - 1] + 4096);
                }
                // Row r uses points 3r + 1 and 3r + 2 of model 1.
                int pointBase = pointsPerSegment * row;
                // Quads are written in reverse row order so nearer rows get higher indexes and
                // drawModel, which walks quads upward, paints far rows first.
                int quadBase = quadsPerSegment * (visibleSegments - row - 1);
                pointLoop = 1;
                while (pointLoop < pointsPerSegment) {
                    pointSlot = pointLoop + pointBase;
                    models[1].localX[pointSlot] = pointX[segIndex][pointLoop];
                    models[1].localY[pointSlot] = (short) (pointY[segIndex][pointLoop] + rowHeight[row]);
                    models[1].localZ[pointSlot] = (short) (pointZ[segIndex][pointLoop] + rowDepth[row]);
                    models[1].pointUsed[pointSlot] = true;
                    pointLoop++;
                }
                // The last row gets points but no quads.
                if (row < visibleSegments - 1) {
                    quadLoop = 1;
                    while (quadLoop < quadsPerSegment) {
                        quadSlot = quadLoop + quadBase;
                        models[1].quads[quadSlot][0] = quadType[segIndex][quadLoop];
                        models[1].quads[quadSlot][1] = (short) (pointBase + quadPoint1[segIndex][quadLoop]);
                        models[1].quads[quadSlot][2] = (short) (pointBase + quadPoint2[segIndex][quadLoop]);
                        models[1].quads[quadSlot][3] = (short) (pointBase + quadPoint3[segIndex][quadLoop]);
                        models[1].quads[quadSlot][4] = (short) (pointBase + quadPoint4[segIndex][quadLoop]);
                        models[1].quads[quadSlot][5] = quadColor[segIndex][quadLoop];
                        models[1].quads[quadSlot][6] = quadExtra[segIndex][quadLoop];
                        quadLoop++;
                    }
                }
            }
        }
    }

    // Draws a dithered colour ramp from gradientFrom to gradientTo onto an off-screen image.
    private void ditherGradient(int image, int start, int width, int step) {
        // Works in quarter-pixel positions and quarter-step colours: each row blends from
        // gradientFrom at the left edge of a span to gradientTo at its right, painting only every
        // other pixel so the image below shows through the rest.
        int accumRed = 0;
        int accumGreen = 0;
        int accumBlue = 0;
        int deltaRed = 0;
        int deltaGreen = 0;
        int deltaBlue = 0;
        int startRed = 0;
        int startGreen = 0;
        int startBlue = 0;
        int endRed = 0;
        int endGreen = 0;
        int endBlue = 0;
        // The span is centred at start / 4 and is width / 4 pixels wide, clamped to the image.
        for (int row = 0; row < renderer.imageHeight(image); row++) {
            int left = start - (width >> 1) >> 2;
            int right = start + (width >> 1) >> 2;
            if (left < 0) {
                left = 0;
            }
            if (right < 0) {
                right = 0;
            }
            if (left > renderer.imageWidth(image) - 1) {
                left = renderer.imageWidth(image) - 1;
            }
            if (right > renderer.imageWidth(image) - 1) {
                right = renderer.imageWidth(image) - 1;
            }
            renderer.unpackRgb(gradientFrom);
            int fromRed = renderer.red;
            int fromGreen = renderer.green;
            int fromBlue = renderer.blue;
            renderer.unpackRgb(gradientTo);
            int toRed = renderer.red;
            int toGreen = renderer.green;
            int toBlue = renderer.blue;
            // Colours are kept four times larger so small per-pixel steps still add up.
            int red = fromRed << 2;
            int green = fromGreen << 2;
            int blue = fromBlue << 2;
            int targetRed = toRed << 2;
            int targetGreen = toGreen << 2;
            int targetBlue = toBlue << 2;
            // For example a span of 8 pixels from red 0 to 255 steps the scaled red by 1020 / 8 =
            // 127 per pixel.
            int span = right - left + 1;
            int stepRed = (targetRed - red) / span;
            int stepGreen = (targetGreen - green) / span;
            int stepBlue = (targetBlue - blue) / span;
            for (int x = left; x < right; x++) {
                // Painting only where x + row is even gives a checkerboard dither.
                if (renderer.mod(x + row, 2) == 0) {
                    offGraphics.setColor(red >> 2, green >> 2, blue >> 2);
                    offGraphics.fillRect(x, row, 1, 1);
                }
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
            // Each row moves the span by step quarter-pixels and widens it by a quarter pixel, so
            // the blend edge slants.
            start += step;
            width++;
        }
    }

    /**
     * Sets the scenery preset, then builds images 30 to 37: backdrop, sky, roadside objects and
     * four ground strips of grass and road with dithered edges, calling beginLoading(1) between
     * steps.
     */
    private void loadScenery(int scenery) {
        if (scenery == 1) {
            backType = 1;
            skyType = 1;
            grassType = 2;
            backObjA = 13;
            backObjB = 14;
            roadType = 0;
            weatherType = 1;
        }
        if (scenery == 2) {
            backType = 2;
            skyType = 2;
            grassType = 2;
            backObjA = 3;
            backObjB = 4;
            roadType = 1;
            weatherType = 3;
        }
        if (scenery == 3) {
            backType = 3;
            skyType = 3;
            grassType = 8;
            backObjA = 15;
            backObjB = 15;
            roadType = 2;
            weatherType = 2;
        }
        if (scenery == 4) {
            backType = 4;
            skyType = 3;
            grassType = 10;
            backObjA = 3;
            backObjB = 4;
            roadType = 6;
            weatherType = 3;
        }
        if (scenery == 5) {
            backType = 1;
            skyType = 3;
            grassType = 2;
            backObjA = 5;
            backObjB = 6;
            roadType = 0;
            weatherType = 1;
        }
        if (scenery == 6) {
            backType = 5;
            skyType = 1;
            grassType = 6;
            backObjA = 5;
            backObjB = 13;
            roadType = 1;
            weatherType = 5;
        }
        if (scenery == 7) {
            backType = 5;
            skyType = 3;
            grassType = 0;
            backObjA = 6;
            backObjB = 13;
            roadType = 2;
            weatherType = 1;
        }
        if (scenery == 8) {
            backType = 3;
            skyType = 1;
            grassType = 2;
            backObjA = 1;
            backObjB = 11;
            roadType = 3;
            weatherType = 2;
        }
        if (scenery == 8) {
            backType = 5;
            skyType = 1;
            grassType = 0;
            backObjA = 1;
            backObjB = 2;
            roadType = 4;
            weatherType = 3;
        }
        if (scenery == 9) {
            backType = 3;
            skyType = 1;
            grassType = 8;
            backObjA = 5;
            backObjB = 15;
            roadType = 4;
            weatherType = 2;
        }
        if (scenery == 10) {
            backType = 2;
            skyType = 2;
            grassType = 1;
            backObjA = 1;
            backObjB = 2;
            roadType = 5;
            weatherType = 1;
        }
        if (scenery == 11) {
            backType = 4;
            skyType = 1;
            grassType = 5;
            backObjA = 2;
            backObjB = 3;
            roadType = 6;
            weatherType = 5;
        }
        if (scenery == 12) {
            backType = 3;
            skyType = 3;
            grassType = 6;
            backObjA = 6;
            backObjB = 2;
            roadType = 6;
            weatherType = 3;
        }
        if (scenery == 13) {
            backType = 5;
            skyType = 3;
            grassType = 6;
            backObjA = 11;
            backObjB = 4;
            roadType = 3;
            weatherType = 1;
        }
        if (scenery == 14) {
            backType = 1;
            skyType = 3;
            grassType = 10;
            backObjA = 1;
            backObjB = 4;
            roadType = 4;
            weatherType = 3;
        }
        if (scenery == 15) {
            backType = 2;
            skyType = 4;
            grassType = 2;
            backObjA = 11;
            backObjB = 12;
            roadType = 4;
            weatherType = 5;
        }
        // Sky colour per sky type; a preset leaves skyType from an earlier race if it does not set
        // it.
        if (skyType == 1) {
            skyColor = GameRenderer.rgb(200, 234, 255);
        }
        if (skyType == 2) {
            skyColor = GameRenderer.rgb(30, 43, 85);
        }
        if (skyType == 3) {
            skyColor = GameRenderer.rgb(131, 167, 193);
        }
        if (skyType == 4) {
            skyColor = GameRenderer.rgb(117, 80, 121);
        }
        // Object numbers above 10 recolour the shared obj_01 or obj_02 image with palette number
        // minus 10; others load their own image.
        if (backObjA > 10) {
            renderer.loadPalette(new StringBuffer().append("/pics/fondo_01/obj_0").append(backObjA - 10).append(".act").toString(), palette);
            renderer.loadImageWithPalette(36, "/pics/fondo_01/obj_01.png", palette, 1);
        } else {
            renderer.loadImageDirect(36, new StringBuffer().append("/pics/fondo_01/obj_0").append(backObjA).append(".png").toString());
        }
        beginLoading(1);
        if (backObjB > 10) {
            renderer.loadPalette(new StringBuffer().append("/pics/fondo_01/obj_0").append(backObjB - 10).append(".act").toString(), palette);
            renderer.loadImageWithPalette(37, "/pics/fondo_01/obj_02.png", palette, 1);
        } else {
            renderer.loadImageDirect(37, new StringBuffer().append("/pics/fondo_01/obj_0").append(backObjB).append(".png").toString());
        }
        beginLoading(1);
        if (weatherType == 1) {
            renderer.loadImageDirect(38, "/pics/acc/birds.png");
        }
        beginLoading(1);
        // The two road images use palette roadType and roadType + 1 so alternating strips differ
        // in shade.
        renderer.loadPalette(new StringBuffer().append("/pics/fondo_01/asf_0").append(roadType).append(".act").toString(), palette);
        renderer.loadImageWithPalette(44, "/pics/fondo_01/asf_02.png", palette, 1);
        // The road colour for the gradients comes from bytes 33 to 35 of the palette just loaded.
        roadColorA = GameRenderer.rgb(palette[33], palette[34], palette[35]);
        beginLoading(1);
        renderer.loadPalette(new StringBuffer().append("/pics/fondo_01/asf_0").append(roadType + 1).append(".act").toString(), palette);
        renderer.loadImageWithPalette(45, "/pics/fondo_01/asf_02.png", palette, 1);
        roadColorB = GameRenderer.rgb(palette[33], palette[34], palette[35]);
        beginLoading(1);
        String grassCode;
        // Grass palettes use two-digit names, e.g. grassType 2 gives grass_02 and grass_03.
        String grassName = (grassCode = new StringBuffer().append("0").append(grassType).toString()).substring(grassCode.length() - 2, grassCode.length());
        renderer.loadPalette(new StringBuffer().append("/pics/fondo_01/grass_").append(grassName).append(".act").toString(), palette);
        grassColorA = GameRenderer.rgb(palette[24], palette[25], palette[26]);
        renderer.loadImageWithPalette(42, "/pics/fondo_01/grass_01.png", palette, 1);
        beginLoading(1);
        String nextGrassCode;
        String nextGrassName = (nextGrassCode = new StringBuffer().append("0").append(grassType + 1).toString())
                .substring(nextGrassCode.length() - 2, nextGrassCode.length());
        renderer.loadPalette(new StringBuffer().append("/pics/fondo_01/grass_").append(nextGrassName).append(".act").toString(), palette);
        grassColorB = GameRenderer.rgb(palette[24], palette[25], palette[26]);
        renderer.loadImageWithPalette(43, "/pics/fondo_01/grass_01.png", palette, 1);
        beginLoading(1);
        // The ground strips take the road image's size.
        this.groundWidth = renderer.imageWidth(44);
        groundMargin = this.groundWidth - renderer.halfWidth >> 1;
        // Strip 32: grass tiles with the road mirrored against its right edge, then a dithered
        // grass-to-road edge.
        renderer.images[32] = Image.createImage(this.groundWidth, renderer.imageHeight(44));
        offGraphics = null;
        offGraphics = renderer.images[32].getGraphics();
        offGraphics.setClip(0, 0, renderer.imageWidth(32), renderer.imageHeight(32));
        offGraphics.drawImage(renderer.images[42], 0, 0, 20);
        for (int tile = 0; tile * renderer.imageWidth(42) < this.groundWidth; tile++) {
            offGraphics.drawImage(renderer.images[42], renderer.imageWidth(42) * tile, 0, 20);
        }
        beginLoading(1);
        // drawMirrored places image 44's column c at x = width - c, flipping the road horizontally
        // against the right edge.
        drawMirrored(44, renderer.imageWidth(32), 0);
        beginLoading(1);
        offGraphics.setClip(0, 0, renderer.imageWidth(32), renderer.imageHeight(32));
        gradientTo = roadColorA;
        gradientFrom = grassColorA;
        // The gradient starts 9 pixels from the right edge, in quarter pixels, and moves 9
        // quarter-pixels left per row.
        ditherGradient(32, renderer.imageWidth(32) - 9 << 2, 32, -9);
        beginLoading(1);
        // Strip 33: grass tiles with the road at the left edge and a road-to-grass edge moving
        // right; drawRoad draws 32 left and 33 right of the road centre.
        renderer.images[33] = Image.createImage(this.groundWidth, renderer.imageHeight(44));
        offGraphics = null;
        offGraphics = renderer.images[33].getGraphics();
        offGraphics.setClip(0, 0, renderer.imageWidth(33), renderer.imageHeight(33));
        beginLoading(1);
        for (int tile = 0; tile * renderer.imageWidth(42) < this.groundWidth; tile++) {
            offGraphics.drawImage(renderer.images[42], renderer.imageWidth(42) * tile, 0, 20);
        }
        offGraphics.drawImage(renderer.images[44], 0, 0, 20);
        offGraphics.setClip(0, 0, renderer.imageWidth(33), renderer.imageHeight(33));
        gradientFrom = roadColorA;
        gradientTo = grassColorA;
        ditherGradient(33, 40, 32, 9);
        beginLoading(1);
        // Strips 34 and 35 repeat 32 and 33 with the second road and grass palettes for
        // alternating bands.
        renderer.images[34] = Image.createImage(this.groundWidth, renderer.imageHeight(44));
        offGraphics = null;
        offGraphics = renderer.images[34].getGraphics();
        offGraphics.setClip(0, 0, renderer.imageWidth(34), renderer.imageHeight(34));
        for (int tile = 0; tile * renderer.imageWidth(43) < this.groundWidth; tile++) {
            offGraphics.drawImage(renderer.images[43], renderer.imageWidth(43) * tile, 0, 20);
        }
        beginLoading(1);
        drawMirrored(45, renderer.imageWidth(34), 0);
        beginLoading(1);
        offGraphics.setClip(0, 0, renderer.imageWidth(34), renderer.imageHeight(34));
        gradientTo = roadColorB;
        gradientFrom = grassColorB;
        ditherGradient(34, renderer.imageWidth(34) - 9 << 2, 32, -9);
        beginLoading(1);
        renderer.images[35] = Image.createImage(this.groundWidth, renderer.imageHeight(44));
        offGraphics = null;
        offGraphics = renderer.images[35].getGraphics();
        offGraphics.setClip(0, 0, renderer.imageWidth(35), renderer.imageHeight(35));
        beginLoading(1);
        for (int tile = 0; tile * renderer.imageWidth(43) < this.groundWidth; tile++) {
            offGraphics.drawImage(renderer.images[43], renderer.imageWidth(43) * tile, 0, 20);
        }
        offGraphics.drawImage(renderer.images[45], 0, 0, 20);
        offGraphics.setClip(0, 0, renderer.imageWidth(35), renderer.imageHeight(35));
        gradientFrom = roadColorB;
        gradientTo = grassColorB;
        ditherGradient(35, 40, 32, 9);
        beginLoading(1);
        // The source images are dropped once baked into the strips.
        renderer.images[44] = null;
        renderer.images[45] = null;
        renderer.images[42] = null;
        renderer.images[43] = null;
        renderer.loadImage(30, new StringBuffer().append("/pics/fondo_01/sky_0").append(skyType).append(".png").toString(), 0);
        beginLoading(1);
        renderer.loadImage(31, new StringBuffer().append("/pics/fondo_01/back_0").append(backType).append(".png").toString(), 0);
    }

    // Draws a panel whose trailing frames ease towards the requested rectangle.
    private void drawPanel(int x, int y, int width, int height, boolean transparent) {
        // Slot 0 takes the request; each trailing slot then closes half its gap to the slot before
        // plus one pixel, so the final slot reaches it within a few calls (a gap of 10 goes 4, 1,
        // 0).
        sameLayout = panelX[panelCount] == x && panelY[panelCount] == y && panelW[panelCount] == width && panelH[panelCount] == height;
        panelX[0] = x;
        panelY[0] = y;
        panelW[0] = width;
        panelH[0] = height;
        renderer.pushClip();
        savedColor = renderer.graphics.getColor();
        // The frame tile image is loaded on first use.
        if (renderer.images[4] == null) {
            renderer.loadImage(4, "/pics/acc/back.png", 0);
        }
        // Slots are shared by all callers, so two panels in one frame pull the trail between them.
        for (int i = 1; i <= panelCount; i++) {
            panelX[i] += panelX[i - 1] - panelX[i] >> 1;
            panelX[i] += GameRenderer.sign(panelX[i - 1] - panelX[i]);
            panelY[i] += panelY[i - 1] - panelY[i] >> 1;
            panelY[i] += GameRenderer.sign(panelY[i - 1] - panelY[i]);
            panelW[i] += panelW[i - 1] - panelW[i] >> 1;
            panelW[i] += GameRenderer.sign(panelW[i - 1] - panelW[i]);
            panelH[i] += panelH[i - 1] - panelH[i] >> 1;
            panelH[i] += GameRenderer.sign(panelH[i - 1] - panelH[i]);
            // Intermediate slots are drawn as red outlines, brighter for later slots; only the
            // last one gets the full frame.
            if (i == panelCount) {
                drawPanelFrame(panelX[i], panelY[i], panelW[i], panelH[i], transparent);
            } else {
                renderer.graphics.setColor(50 * i + 50, 0, 0);
                renderer.graphics.setClip(panelX[i], panelY[i], panelW[i], panelH[i]);
                renderer.graphics.drawRoundRect(panelX[i], panelY[i], panelW[i] - 1, panelH[i] - 1, 8, 8);
            }
        }
        renderer.graphics.setColor(savedColor);
        renderer.popClip();
    }

    /**
     * Draws the message centred near the upper quarter, sized from the text width and from
     * messageLines of the previous draw.
     */
    private void drawMessageBox() {
        renderer.selectFont(0);
        int boxWidth = renderer.stringWidth(messageText) + 20;
        // The height lags one frame, because the line count is only known after drawString wraps
        // the text below.
        int boxHeight = renderer.fontHeight * messageLines + 2;
        int centerY = (renderer.halfHeight >> 1) + boxHeight;
        drawPanelFrame(renderer.halfWidth - (boxWidth >> 1), centerY - (boxHeight >> 1), boxWidth, boxHeight, false);
        renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
        if (messageText != "") {
            projector.maxWidth = renderer.screenWidth - 20;
            renderer.graphics.setColor(255, 255, 255);
            renderer.drawString(messageText, renderer.halfWidth, centerY, 3);
            messageLines = projector.lineCount;
        }
    }

    /**
     * Fills the inner area black unless transparent, tiles image 4 over it through the clip, then
     * draws the red rounded border.
     */
    private void drawPanelFrame(int x, int y, int width, int height, boolean transparent) {
        renderer.pushClip();
        renderer.graphics.setClip(x + 1, y + 1, width - 2, height - 2);
        renderer.graphics.setColor(0);
        if (!transparent) {
            renderer.graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
        }
        for (int tileX = 0; tileX < renderer.screenWidth; tileX += renderer.imageWidth(4)) {
            for (int tileY = 0; tileY < renderer.screenHeight; tileY += renderer.imageHeight(4)) {
                renderer.drawImage(4, tileX, tileY, 20);
            }
        }
        renderer.graphics.setColor(250, 0, 0);
        renderer.graphics.setClip(x, y, width, height);
        renderer.graphics.drawRoundRect(x, y, width - 1, height - 1, 8, 8);
        renderer.popClip();
    }

    /**
     * Resets the key screen to row 1 with no pending capture.
     */
    private void initKeys() {
        projector.horizonY = renderer.halfHeight + 20;
        slideX = 0;
        keyRow = 1;
        nextState = 0;
        input.clearAllKeys();
        renderer.resetFrameTimer();
    }

    /**
     * Refuses codes already bound, the soft keys -21 and -22 and the number keys 2, 8, 4 and 6
     * that updateControl also accepts for driving.
     */
    private boolean isFreeKey(int key) {
        if (key != keyUp && key != keyDown && key != keyLeft && key != keyRight && key != keyFire && key != -21 && key != -22 && key != 50 && key != 56 && key != 52
                && key != 54) {
            return true;
        }
        return false;
    }

    /**
     * Key binding screen: rows 1 to 5 list the bound keys; select starts capture, the next free
     * key is bound to the row, and key -22 saves and returns to options with key setup selected.
     */
    public final void keysLoop() {
        if (host.initPhase == 0) {
            initKeys();
            host.initPhase = 1;
        }
        if (renderer.needsRedraw) {
            drawBackground(true);
            renderer.graphics.setColor(255, 255, 255);
            renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
            int rowY = renderer.halfWidth - (renderer.fontHeight << 1) + 5;
            for (int row = 0; row < 5; row++) {
                if (row + 1 == keyRow) {
                    drawPanel(5, rowY - (renderer.fontHeight >> 1) - 3, renderer.screenWidth - 10, renderer.fontHeight + 6, false);
                }
                renderer.graphics.setColor(255, 255, 255);
                if (row + 1 == keyRow & keyWaiting) {
                    renderer.drawString(new StringBuffer().append(texts[32 + row]).append(": ???").toString(), renderer.halfWidth, rowY, 3);
                } else {
                    renderer.drawString(new StringBuffer().append(texts[32 + row]).append(":").append(keyNames[row + 1]).toString(), renderer.halfWidth, rowY,
                            3);
                }
                rowY += renderer.halfHeight / 5;
            }
            if (!keyWaiting) {
                drawSoftKeys(texts[18], texts[17]);
            }
        }
        // Any key press while waiting ends the capture; a refused key leaves the binding
        // unchanged.
        if (input.lastKeyCode() != 0 & keyWaiting) {
            if (isFreeKey(input.lastKeyCode())) {
                if (keyRow == 1) {
                    keyUp = input.lastKeyCode();
                    keyNames[keyRow] = ((Canvas) host).getKeyName(keyUp);
                }
                if (keyRow == 2) {
                    keyDown = input.lastKeyCode();
                    keyNames[keyRow] = ((Canvas) host).getKeyName(keyDown);
                }
                if (keyRow == 3) {
                    keyLeft = input.lastKeyCode();
                    keyNames[keyRow] = ((Canvas) host).getKeyName(keyLeft);
                }
                if (keyRow == 4) {
                    keyRight = input.lastKeyCode();
                    keyNames[keyRow] = ((Canvas) host).getKeyName(keyRight);
                }
                if (keyRow == 5) {
                    keyFire = input.lastKeyCode();
                    keyNames[keyRow] = ((Canvas) host).getKeyName(keyFire);
                }
                // The device name is shortened to fit the row.
                keyNames[keyRow] = shortenKeyName(keyNames[keyRow]);
            }
            input.clearAllKeys();
            keyWaiting = false;
        } else {
            if (input.isPressed(3, true)) {
                keyRow--;
                if (keyRow < 1) {
                    keyRow = 5;
                }
            } else if (input.isPressed(4, true)) {
                keyRow++;
                if (keyRow > 5) {
                    keyRow = 1;
                }
            }
            // Clearing input first stops the confirming key from being captured as the new
            // binding.
            if (input.isPressed(5, true) || input.getKeyState(-21)) {
                input.clearAllKeys();
                keyWaiting = true;
            }
            if (input.getKeyState(-22)) {
                saveKeys();
                nextState = 1;
                input.clearAllKeys();
            }
            if (nextState == 1) {
                host.state = GameCanvas.STATE_OPTIONS_MENU;
                host.initPhase = 0;
                menuSelection = 3;
            }
        }
        renderer.endFrame(100);
    }

    /**
     * Replaces the named store with one record holding the decimal value.
     */
    private void saveSetting(String name, int value) {
        renderer.deleteStore(name);
        renderer.openStore(name);
        renderer.addRecord(Integer.toString(value));
        renderer.closeStore();
    }

    /**
     * Stores the five key codes as decimal strings offset by 256, so a code of -1 is written as
     * "255".
     */
    private void saveKeys() {
        renderer.deleteStore("Keys");
        renderer.openStore("Keys");
        renderer.addRecord(Integer.toString(keyUp + 256));
        renderer.addRecord(Integer.toString(keyDown + 256));
        renderer.addRecord(Integer.toString(keyLeft + 256));
        renderer.addRecord(Integer.toString(keyRight + 256));
        renderer.addRecord(Integer.toString(keyFire + 256));
        renderer.closeStore();
    }

    /**
     * Returns the first record of the named store as an int, or fallback when that record comes
     * back as "null"; a record that is not a decimal number makes Integer.parseInt throw.
     */
    private int loadSetting(String name, int fallback) {
        renderer.openStore(name);
        if (renderer.getRecord(1) == "null") {
            renderer.closeStore();
            return fallback;
        }
        int parseInt = Integer.parseInt(renderer.getRecord(1));
        renderer.closeStore();
        return parseInt;
    }

    /**
     * Names longer than 15 characters keep their last 15 behind "...", so a 20-character name
     * becomes 18 characters.
     */
    private static String shortenKeyName(String name) {
        if (name.length() > 15) {
            name = new StringBuffer().append("...").append(name.substring(name.length() - 15, name.length())).toString();
        }
        return name;
    }

    /**
     * Starts from the device keys for the UP, DOWN, LEFT, RIGHT and FIRE game actions, then
     * replaces each with its stored code when one is present.
     */
    private void loadKeys() {
        keyUp = ((Canvas) host).getKeyCode(1);
        keyDown = ((Canvas) host).getKeyCode(6);
        keyLeft = ((Canvas) host).getKeyCode(2);
        keyRight = ((Canvas) host).getKeyCode(5);
        keyFire = ((Canvas) host).getKeyCode(8);
        renderer.openStore("Keys");
        keyNames[1] = ((Canvas) host).getKeyName(keyUp);
        keyNames[2] = ((Canvas) host).getKeyName(keyDown);
        keyNames[3] = ((Canvas) host).getKeyName(keyLeft);
        keyNames[4] = ((Canvas) host).getKeyName(keyRight);
        keyNames[5] = ((Canvas) host).getKeyName(keyFire);
        keyNames[1] = shortenKeyName(keyNames[1]);
        keyNames[2] = shortenKeyName(keyNames[2]);
        keyNames[3] = shortenKeyName(keyNames[3]);
        keyNames[4] = shortenKeyName(keyNames[4]);
        keyNames[5] = shortenKeyName(keyNames[5]);
        // With no stored bindings the device defaults stay.
        if (renderer.getRecord(1) == "null") {
            renderer.closeStore();
            return;
        }
        // A record that fails to parse leaves code at the previous record's value.
        int code = 0;
        try {
            code = Integer.parseInt(renderer.getRecord(1)) - 256;
        } catch (Exception ignored) {}
        // Only stored values above 1 are taken, since 256 is removed again.
        if (code > -255) {
            keyUp = code;
        }
        try {
            code = Integer.parseInt(renderer.getRecord(2)) - 256;
        } catch (Exception ignored) {}
        if (code > -255) {
            keyDown = code;
        }
        try {
            code = Integer.parseInt(renderer.getRecord(3)) - 256;
        } catch (Exception ignored) {}
        if (code > -255) {
            keyLeft = code;
        }
        try {
            code = Integer.parseInt(renderer.getRecord(4)) - 256;
        } catch (Exception ignored) {}
        if (code > -255) {
            keyRight = code;
        }
        try {
            code = Integer.parseInt(renderer.getRecord(5)) - 256;
        } catch (Exception ignored) {}
        if (code > -255) {
            keyFire = code;
        }
        renderer.closeStore();
        keyNames[1] = ((Canvas) host).getKeyName(keyUp);
        keyNames[2] = ((Canvas) host).getKeyName(keyDown);
        keyNames[3] = ((Canvas) host).getKeyName(keyLeft);
        keyNames[4] = ((Canvas) host).getKeyName(keyRight);
        keyNames[5] = ((Canvas) host).getKeyName(keyFire);
        keyNames[1] = shortenKeyName(keyNames[1]);
        keyNames[2] = shortenKeyName(keyNames[2]);
        keyNames[3] = shortenKeyName(keyNames[3]);
        keyNames[4] = shortenKeyName(keyNames[4]);
        keyNames[5] = shortenKeyName(keyNames[5]);
    }

    /**
     * Resets a slot to an idle car with a five-point model: point 1 sits 225 up and point 2 50
     * below the origin, and setCarSprite draws the sprite between them.
     */
    private void resetCar(int car, int role) {
        carModel[car] = (short) (10 + car);
        carEnabled[car] = false;
        carTimer[car] = 0;
        carRole[car] = role;
        createModel(carModel[car], 4, 2);
        setModelPoint(carModel[car], 1, 0, 225, 0);
        setModelPoint(carModel[car], 2, 0, -50, 0);
        carController[car] = 1;
        // Cars start 10 segments apart, slot n at segment 10n + 1.
        carSegment[car] = (short) (car * 10 + 1);
        carTurn[car] = 0;
        carTargetX[car] = 0;
        carSpeed[car] = 0;
        carTurn[car] = 0;
        // Seeds the draw queue so each slot id starts at its own index.
        sortIds[car] = (short) car;
    }

    /**
     * Draws the left label at the bottom-left corner and the right one at the bottom-right; empty
     * labels are skipped.
     */
    private void drawSoftKeys(String left, String right) {
        if (!left.equals("")) {
            renderer.drawString(left, 2, renderer.screenHeight - 2, 36);
        }
        if (!right.equals("")) {
            renderer.drawString(right, renderer.screenWidth - 2, renderer.screenHeight - 2, 40);
        }
    }

    /**
     * Stops channels 0 to 11 so nothing plays during the pause.
     */
    private void initPause() {
        if (renderer.images[3] == null) {
            renderer.loadImage(3, "/pics/acc/splash.png", 0);
        }
        for (int i = 0; i < 12; i++) {
            soundManager.stop(i);
        }
        slideX = renderer.screenWidth << 1;
        nextState = 0;
        input.clearAllKeys();
        renderer.resetFrameTimer();
    }

    /**
     * Pause screen: key -22, the fire key or key 53 resumes; key -21 abandons the race if one is
     * running.
     */
    public final void pauseLoop() {
        if (host.initPhase == 0) {
            initPause();
            host.initPhase = 1;
        }
        if (renderer.needsRedraw) {
            drawBackground(true);
            drawTitle(texts[51], renderer.halfWidth, 3);
            renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
            if (raceInProgress) {
                drawSoftKeys(texts[50], texts[49]);
            } else {
                drawSoftKeys("", texts[49]);
            }
        }
        // Key -21 requests abandoning, which is only carried out while raceInProgress.
        if (input.getKeyState(-21)) {
            nextState = 2;
        }
        if (input.getKeyState(-22)) {
            nextState = 1;
        }
        // Key 53 resumes alongside the bound fire key.
        if (input.getKeyState(keyFire) | input.getKeyState(53)) {
            nextState = 1;
        }
        // Resuming clears renderer.paused; initPhase stays 1, so raceLoop continues without
        // rerunning initRace.
        if (nextState == 1) {
            input.clearAllKeys();
            renderer.resume();
            renderer.paused = false;
        }
        if (nextState == 2 && raceInProgress) {
            abortingRace = true;
            input.clearAllKeys();
            renderer.paused = false;
            raceFinished = true;
            // endTimer 45 and player speed 5 meet raceFrame's end checks at once, so endRace runs
            // on the next race frame.
            endTimer = 45;
            carSpeed[1] = 5;
            playerWon = false;
            finishState = 1;
        }
        renderer.endFrame(100);
    }

    /**
     * Black screen with the optional tile scroll and image 3 centred when it is loaded; plain
     * black otherwise.
     */
    private void drawBackground(boolean withMatrix) {
        renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
        if (renderer.images[3] != null) {
            renderer.graphics.setColor(0);
            renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
            renderer.graphics.fillRect(0, 0, renderer.screenWidth, renderer.screenHeight);
            if (withMatrix) {
                drawMatrix();
            }
            renderer.drawImage(3, renderer.halfWidth, renderer.halfHeight, 3);
            return;
        }
        renderer.graphics.setColor(0);
        renderer.graphics.fillRect(0, 0, renderer.screenWidth, renderer.screenHeight);
    }

    /**
     * Draws a centred band panel and the text sliding in from the right as slideX halves.
     */
    private void drawTitle(String text, int x, int anchor) {
        drawPanel(5, renderer.halfHeight - (renderer.halfHeight >> 2), renderer.screenWidth - 10, renderer.halfHeight >> 1, true);
        renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
        // Starting from twice the screen width, e.g. 352, the offset goes 176, 88, 44 and so on,
        // reaching 0 after about nine calls.
        slideX >>= 1;
        renderer.drawString(text, x - slideX + 2, renderer.halfHeight, anchor);
    }

    /**
     * Prepares the loading screen: slide offset, projector horizon and image 3.
     */
    private void initLoad() {
        System.out.println("InitLoadLoop");
        loadFrame = 0;
        slideX = renderer.screenWidth << 1;
        projector.horizonY = renderer.halfHeight + 20;
        if (renderer.images[3] == null) {
            renderer.loadImage(3, "/pics/acc/splash.png", 0);
        }
        nextState = 0;
        input.clearAllKeys();
        renderer.resetFrameTimer();
    }

    /**
     * Loading screen with animated dots; it clears loadState once the title has slid in, or after
     * one frame when loadState is 2.
     */
    public final void loadLoop() {
        if (host.loadPhase == 0) {
            initLoad();
            host.loadPhase = 1;
        }
        // Takes five characters from ".....     ", giving 0 to 4 dots padded with spaces so the
        // width stays the same.
        String dots = ".....     ".substring(5 - renderer.mod(loadFrame, 5), 10 - renderer.mod(loadFrame, 5));
        drawBackground(true);
        drawTitle(new StringBuffer().append(texts[9]).append(dots).toString(), renderer.halfWidth - (renderer.stringWidth(texts[9]) >> 1), 6);
        if (GameRenderer.abs(slideX) < 1) {
            host.loadState = GameCanvas.LOAD_NONE;
        }
        if (host.loadState == 2) {
            host.loadState = GameCanvas.LOAD_NONE;
        }
        renderer.endFrame(100);
        loadFrame++;
        System.out.println(new StringBuffer().append("loadTime:").append(loadFrame).toString());
    }

    /**
     * Restarts a loaded sound only when it has stopped and the volume is above 0.
     */
    private void ensurePlaying(int sound, int loops) {
        if (soundManager.players[sound] != null && !soundManager.isPlaying(sound) && soundManager.volume > 0) {
            playSound(sound, soundManager.volume, loops);
        }
    }

    /**
     * Prepares the score screen: enables cars 1 to 4, shows message 58 and loads the stored table.
     */
    private void initScores() {
        slideX = renderer.screenWidth << 1;
        projector.horizonY = renderer.halfHeight + 20;
        endTimer = 0;
        if (renderer.images[3] == null) {
            renderer.loadImage(3, "/pics/acc/splash.png", 0);
        }
        for (int i = 1; i <= rivalCarCount; i++) {
            carEnabled[i] = true;
        }
        ensurePlaying(1, 100);
        nextState = 0;
        showMessage(texts[58], 70, -1, renderer.halfWidth - 5, renderer.halfHeight - renderer.fontHeight);
        loadScores();
        nameInput = "";
        input.clearAllKeys();
        renderer.resetFrameTimer();
    }

    /**
     * Puts points into the first rank 1 to 5 it beats, shifting lower ranks down and dropping rank
     * 5; a tie does not move anyone.
     */
    private void insertScore(int points, String name) {
        for (int rank = 1; rank < 6; rank++) {
            if (points > GameRenderer.parseNumber(scoreValues[rank])) {
                // For example 12000 against 17500, 14000, 10500 takes rank 3, and old ranks 3 and
                // 4 move to 4 and 5.
                for (int i = 5; i > rank; i--) {
                    scoreValues[i] = scoreValues[i - 1];
                    scoreNames[i] = scoreNames[i - 1];
                }
                // Only the last six digits are kept, so 1234567 is stored as "234567".
                String padded = new StringBuffer().append("00000000").append(points).toString();
                scoreValues[rank] = padded.substring(padded.length() - 6, padded.length());
                scoreNames[rank] = name;
                return;
            }
        }
    }

    /**
     * Score screen in three stages: result title, name entry when the score reaches rank 5, then
     * the table; confirming after the table saves and returns to the menu.
     */
    public final void scoreLoop() {
        if (host.initPhase == 0) {
            initScores();
            host.initPhase = 1;
        }
        if (renderer.needsRedraw) {
            renderer.graphics.setColor(0);
            renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
            renderer.graphics.fillRect(0, 0, renderer.screenWidth, renderer.screenHeight);
            renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
            drawGlow(renderer.screenHeight, renderer.halfHeight);
            drawMatrix();
            renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight >> 2);
            renderer.drawImage(3, renderer.halfWidth, renderer.halfHeight, 3);
            renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
            if (scoreState == 1) {
                if (playerWon) {
                    drawTitle(texts[59], renderer.halfWidth, 3);
                } else {
                    drawTitle(texts[57], renderer.halfWidth, 3);
                }
                renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
                drawSoftKeys("", texts[49]);
            } else if (scoreState == 2) {
                // A score below rank 5 skips name entry.
                if (score < GameRenderer.parseNumber(scoreValues[5])) {
                    scoreState = 3;
                } else {
                    renderer.selectFont(0);
                    drawTitle(new StringBuffer().append(texts[30]).append(" <").append(score).append(">").toString(), renderer.halfWidth, 3);
                    // Typing is accepted until three characters, while key 42 keeps editing open.
                    if (nameInput.length() < 3 || input.getKeyState(42)) {
                        nameInput = input.applyMultiTap(nameInput);
                    }
                    // The cursor blinks only while no multi-tap character is pending.
                    if (input.multiTapTimer <= 0) {
                        if (nameCursor.equals("")) {
                            nameCursor = "_";
                        } else {
                            nameCursor = "";
                        }
                    } else {
                        nameCursor = "";
                    }
                    int promptWidth = renderer.stringWidth("> OOO");
                    renderer.graphics.setColor(0);
                    renderer.graphics.fillRoundRect(renderer.halfWidth >> 1, renderer.halfHeight + 7, renderer.halfWidth, 17, 8, 8);
                    renderer.graphics.setColor(255, 0, 0);
                    renderer.graphics.drawRoundRect(renderer.halfWidth >> 1, renderer.halfHeight + 7, renderer.halfWidth, 17, 8, 8);
                    renderer.selectFont(0);
                    renderer.drawString(new StringBuffer().append("> ").append(nameInput).append(nameCursor).toString(), (renderer.halfWidth >> 1) + (promptWidth >> 1),
                            renderer.halfHeight + 16, 6);
                    // With three characters, a settled multi-tap timer and no key held the name is
                    // entered automatically.
                    if (nameInput.length() > 2 && input.multiTapTimer <= -10 && input.lastKey == -1) {
                        insertScore(score, nameInput);
                        scoreState = 3;
                    }
                }
                drawSoftKeys("", texts[17]);
            } else if (scoreState == 3) {
                drawPanel(5, renderer.halfHeight - 32 - 16, renderer.screenWidth - 10, 6 * renderer.fontHeight + 16, true);
                renderer.selectFont(0);
                renderer.drawString(texts[29], renderer.halfWidth, renderer.halfHeight - 32, 33);
                for (int rank = 1; rank < 6; rank++) {
                    renderer.drawString(new StringBuffer().append(rank).append(") ").append(scoreNames[rank]).toString(), renderer.halfWidth >> 2,
                            renderer.halfHeight - 32 + rank * renderer.fontHeight, 6);
                    renderer.drawString(scoreValues[rank], renderer.screenWidth - (renderer.halfWidth >> 2), renderer.halfHeight - 32 + rank * renderer.fontHeight, 10);
                }
                drawSoftKeys("", texts[50]);
            }
            renderer.drawImage(6, renderer.halfWidth, renderer.screenHeight - 5 - renderer.fontHeight, 33);
        }
        // Fire and key 53 advance except during name entry; key -22 advances in any stage and
        // enters the name during name entry.
        if (input.getKeyState(keyFire) | input.getKeyState(53) && scoreState != 2 || input.getKeyState(-22)) {
            if (scoreState == 2) {
                insertScore(score, nameInput);
            }
            input.clearAllKeys();
            scoreState++;
            if (scoreState > 3) {
                nextState = 1;
            }
        }
        if (nextState == 1) {
            saveScores();
            host.state = GameCanvas.STATE_MENU;
            beginLoading(0);
            host.initPhase = 0;
        }
        // When the menu opened this screen after 150 idle frames, the counter continues and
        // returns to the menu at 250.
        if (idleTimer > 150) {
            idleTimer++;
            if (idleTimer > 250) {
                host.state = GameCanvas.STATE_MENU;
                host.initPhase = 0;
            }
        }
        renderer.endFrame(100);
    }

    /**
     * Stores ranks 0 to 5 as value and name record pairs, 12 records in all.
     */
    private void saveScores() {
        renderer.deleteStore("Score");
        renderer.openStore("Score");
        for (int i = 0; i <= 5; i++) {
            renderer.addRecord(scoreValues[i]);
            renderer.addRecord(scoreNames[i]);
        }
        renderer.closeStore();
    }

    /**
     * Reads the same pairs; a name that comes back as "null" resets that rank to "CPU" with its
     * default score.
     */
    private void loadScores() {
        renderer.openStore("Score");
        for (int i = 0; i <= 5; i++) {
            scoreValues[i] = renderer.getRecord((i << 1) + 1);
            scoreNames[i] = renderer.getRecord((i << 1) + 2);
            System.out.println(new StringBuffer().append("nameTable[qScore]:>").append(scoreNames[i]).append("<").toString());
            if (scoreNames[i].equals("null")) {
                scoreNames[i] = "CPU";
                String padded = new StringBuffer().append("00000000").append((6 - i) * 3500).toString();
                scoreValues[i] = padded.substring(padded.length() - 6, padded.length());
            }
        }
        renderer.closeStore();
    }

    /**
     * Draws the player car from layered images around carScreenX and carScreenY: shadow, guns,
     * laser, wheels, body, image 14, a clipped band of image 13, siren, brake lights, smoke and
     * boost flames.
     */
    private void drawPlayerCar(int car) {
        // Shots are drawn first so the car covers their start.
        if (gunExtend > 24) {
            fireGuns();
        } else if (laserExtend > 24) {
            fireLaser();
        }
        // The lean mixes steering and lateral position, e.g. carTurn 178 at carX 0 gives 11,
        // clamped to 10.
        carTilt = carTurn[car] - (carX[car] >> 4) >> 4;
        // The sprite only leaves the centre by the road overflow drawRoad stored in roadShift.
        carScreenX = roadShift + renderer.halfWidth;
        screenBottom = renderer.screenHeight;
        // Negative carY lifts the sprite during jumps, and hills shift it by hillAmount / 64.
        carScreenY = -(carBounce[car] + (hillAmount >> 6)) + screenBottom + (carY[car] >> 4);
        if (carTilt > 10) {
            carTilt = 10;
        } else if (carTilt < -10) {
            carTilt = -10;
        }
        // Body, wheels and shadow lean by different amounts for a simple perspective lean.
        int bodyShift = carTilt * 6 / 5;
        int wheelShift = carTilt >> 1;
        renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
        renderer.drawImage(12, carScreenX - carTilt, screenBottom + 10, 33);
        if (gunExtend > 0) {
            // Muzzle flashes alternate sides each frame, and only on the ground while the guns are
            // out.
            if (carY[car] <= 0 && gunExtend > 24) {
                if (gunFlash) {
                    renderer.drawImage(52, carScreenX - carTilt - 47, carScreenY - 10, 33);
                } else {
                    renderer.drawImage(52, carScreenX - carTilt + 47, carScreenY - 10, 33);
                }
                gunFlash = !gunFlash;
            }
            renderer.drawImage(150, carScreenX - carTilt - gunExtend - 20, carScreenY - 10, 33);
            renderer.drawImage(150, carScreenX - carTilt + gunExtend + 20, carScreenY - 10, 33);
        }
        if (laserExtend > 0) {
            if (carY[car] <= 0 && laserExtend > 24) {
                if (beaconFlash) {
                    renderer.graphics.setColor(255, 0, 0);
                    renderer.graphics.fillRoundRect(carScreenX + (carTilt >> 2) - 5, carScreenY - 62, 12, 12, 8, 8);
                }
                beaconFlash = !beaconFlash;
            }
            renderer.drawImage(150, carScreenX + (carTilt >> 3), carScreenY - laserExtend - 22, 33);
        }
        renderer.drawImage(10, carScreenX - wheelShift, (carY[car] >> 4) + carBounce[car] + screenBottom, 33);
        renderer.drawImage(11, carScreenX - carTilt, carScreenY, 33);
        renderer.drawImage(14, carScreenX - carTilt, carScreenY - 5 - engineShake, 33);
        // The band of image 13 is clipped to 10 - bodyTilt rows and shifted down by bodyTilt.
        renderer.graphics.setClip(0, carScreenY - renderer.imageHeight(11) + bodyTilt - 3, renderer.screenWidth, 10 - bodyTilt);
        renderer.drawImage(13, carScreenX - bodyShift, carScreenY - renderer.imageHeight(11) + bodyTilt - 3, 17);
        renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
        if (sirenOn) {
            int sirenY = carScreenY - renderer.imageHeight(11) - 17 + carBounce[car];
            renderer.drawImage(151, carScreenX - wheelShift - 6, sirenY, 17);
            if (renderer.mod(tick, 2) == 0) {
                renderer.graphics.setColor(255, 150, 100);
                renderer.graphics.fillRect(carScreenX - wheelShift - 7, sirenY + 2, 4, 4);
            }
        }
        if (brakeLight > 0) {
            // Brake light fades over four frames: red 255, 191, 127, 63.
            renderer.graphics.setColor((brakeLight << 6) - 1, 0, 0);
            renderer.graphics.fillRect(carScreenX - carTilt - 32, carScreenY - 25, 4, 3);
            renderer.graphics.fillRect(carScreenX - carTilt + 29, carScreenY - 25, 4, 3);
            renderer.graphics.drawLine(carScreenX - bodyShift - 8, carScreenY - 40 + bodyTilt, carScreenX - bodyShift + 7, carScreenY - 40 + bodyTilt);
            brakeLight--;
        }
        if (smokeCount > 0 && carY[car] >= 0) {
            if (smokePhase++ > 4) {
                smokePhase = 0;
            }
            for (int puff = 0; puff < smokeCount; puff++) {
                // Puffs spread outward with their index and phase and shift sideways with drift
                // and steering.
                int spread = (puff << 4) + 4 * smokePhase;
                int drift = driftForce - (GameRenderer.sign(carSpeed[1]) * carTurn[1] >> 1);
                renderer.drawImage(50, carScreenX - spread + (drift >> 3), carScreenY + renderer.nextRandom(4) - (puff << 3), 3);
                renderer.drawImage(50, carScreenX + spread + (drift >> 3), carScreenY + renderer.nextRandom(4) - (puff << 3), 3);
            }
        }
        // Exhaust flames show while boosting or jumping, with sparks while charge is above 90.
        if (boostState > 0 || boostState == -1) {
            renderer.graphics.setColor(255, renderer.nextRandom(255), 0);
            renderer.graphics.fillRoundRect(carScreenX - carTilt - 31, carScreenY - 12, 4, 6, 5, 5);
            renderer.graphics.fillRoundRect(carScreenX - carTilt - 25, carScreenY - 11, 4, 5, 5, 5);
            renderer.graphics.setColor(255, renderer.nextRandom(255), 0);
            renderer.graphics.fillRoundRect(carScreenX - carTilt + 23, carScreenY - 11, 4, 5, 5, 5);
            renderer.graphics.fillRoundRect(carScreenX - carTilt + 29, carScreenY - 12, 4, 6, 5, 5);
            if (powerAmount > 90) {
                renderer.drawImage(52, carScreenX - carTilt - 31 + renderer.nextRandom(4) - 2, carScreenY + renderer.nextRandom(4) - 10, 3);
                renderer.drawImage(52, carScreenX - carTilt + 31 + renderer.nextRandom(4) - 2, carScreenY + renderer.nextRandom(4) - 10, 3);
            }
        }
        // Above speed 800 the band rises toward 0, below 700 it sinks toward 5.
        if (carSpeed[car] > 800) {
            if (bodyTilt > 0) {
                bodyTilt--;
                return;
            }
        } else if (carSpeed[car] < 700 && bodyTilt < 5) {
            bodyTilt++;
        }
    }

    /**
     * Draws a 32-pixel bar whose fill is value / 8 and whose colour goes from red to green with
     * value; value 250, half of full health, gives a 31-pixel fill in (130, 250, 0).
     */
    private void drawHealthBar(int x, int y, int value) {
        x -= 16;
        renderer.graphics.setColor(255 - (value >> 1), value, 0);
        renderer.graphics.fillRect(x, y, value >> 3, 5);
        renderer.graphics.setColor(0, 0, 0);
        renderer.graphics.drawRect(x, y, 32, 5);
    }

    /**
     * Copies a car's position into its model; depth is made relative to the player's segment, so a
     * car 5 segments ahead at depth 1000 gets 21480.
     */
    private void syncModel(int car) {
        if (carRole[car] == 0 || carRole[car] == 1 || carRole[car] == 2 || carRole[car] == 3) {
            models[carModel[car]].posX = carX[car];
            models[carModel[car]].posY = carY[car];
            models[carModel[car]].posZ = (carSegment[car] - carSegment[1]) * 4096 + carZ[car];
        }
    }

    /**
     * Draws (speed >> 8) * 2 random lines in depth, each stretched by twice the player's speed, so
     * speed 1184 gives 8 streaks.
     */
    private void drawStreaks() {
        int count = carSpeed[1] >> 8 << 1;
        renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
        for (int i = 0; i < count; i++) {
            int y = renderer.nextRandom(2000) - 1000;
            int x = renderer.nextRandom(4000) - 2000;
            int z = renderer.nextRandom(2000) + 2000;
            projector.project(x, y, z);
            int startX = projector.projX;
            int startY = projector.projY - 10;
            // The far end is (speed * 2 + 200) deeper, so streaks lengthen with speed.
            projector.project(x, y, z + (carSpeed[1] << 1) + 200);
            int endX = projector.projX;
            int endY = projector.projY - 10;
            renderer.graphics.drawLine(startX, startY, endX, endY);
        }
    }

    /**
     * Returns the first inactive debris slot 10 to 14, or reuses slot 10 when all are busy.
     */
    private int findFreeSlot() {
        for (int slot = 10; slot <= 10 + extraObjectCount; slot++) {
            if (!carActive[slot]) {
                return slot;
            }
        }
        return 10;
    }

    /**
     * Adds points to the score and starts a popup in the next ring entry at three quarters of the
     * screen height with a drift of -1, 0 or 1.
     */
    private void addPoints(int points) {
        popupIndex++;
        if (popupIndex > 9) {
            popupIndex = 0;
        }
        popupX[popupIndex] = renderer.halfWidth;
        popupDrift[popupIndex] = renderer.nextRandom(3) - 1;
        popupY[popupIndex] = renderer.halfHeight + (renderer.halfHeight >> 1);
        popupValue[popupIndex] = points;
        score += points;
    }

    /**
     * Popups speed up away from the middle, moving a quarter of their distance from it each frame,
     * and free their entry past the bottom; with halfHeight 100 the y goes 150, 162, 177, 196,
     * 220.
     */
    private void updatePopups() {
        for (int i = 0; i < 10; i++) {
            if (popupValue[i] != 0) {
                popupX[i] += popupDrift[i];
                popupY[i] += popupY[i] - renderer.halfHeight >> 2;
                if (popupY[i] > renderer.screenHeight) {
                    popupValue[i] = 0;
                }
            }
        }
    }

    /**
     * Positive values are green with a "+", negative ones red with their own minus sign.
     */
    private void drawPopups() {
        for (int i = 0; i < 10; i++) {
            if (popupValue[i] != 0) {
                String sign = "+";
                if (popupValue[i] > 0) {
                    renderer.graphics.setColor(55, 255, 55);
                } else {
                    renderer.graphics.setColor(255, 0, 0);
                    sign = "";
                }
                renderer.selectFont(1);
                renderer.drawString(new StringBuffer().append(sign).append(popupValue[i]).toString(), popupX[i], popupY[i], 3);
                renderer.selectFont(0);
            }
        }
    }

    /**
     * Places a debris object at the source car's segment and depth using image 50 + sprite, moving
     * forward at speed, at most once every five frames.
     */
    private void spawnDebris(int x, int y, int source, int sprite, int speed) {
        if (spawnTick > 4) {
            spawnTick = 0;
            int slot = findFreeSlot();
            carX[slot] = x;
            carY[slot] = y;
            carZ[slot] = carZ[source];
            carSegment[slot] = carSegment[source];
            carActive[slot] = true;
            carVisible[slot] = true;
            carSprite[slot] = 50 + sprite;
            carRole[slot] = 2;
            setCarSprite(carModel[slot], carSprite[slot]);
            carSpeed[slot] = (short) speed;
            syncModel(slot);
        }
    }

    /**
     * Tests the current shot against traffic slots 2 to rivalCarCount, excluding pickups; a hit
     * shortens the shot to 250 before the car so later cars must be nearer, pushes the car to the
     * far lane and queues damage and points.
     */
    private void applyShot(int damage) {
        for (int car = 2; car <= rivalCarCount; car++) {
            int depth;
            // A hit needs the car within 350 sideways of the shot, more than 500 ahead, and the
            // shot reaching its front.
            if (carRole[car] != 3 && GameRenderer.abs(shotX - models[carModel[car]].worldX[0]) < 350 && (depth = models[carModel[car]].posZ - carZ[1]) > 500
                    && shotZ > depth - 250) {
                shotZ = depth - 250;
                carTargetX[car] = -600 * GameRenderer.sign(carX[1] - carX[car]);
                if (car == 2) {
                    hitCarIndex = car;
                    // Mission 1 quadruples damage to the target and reports its health; points are
                    // damage / 10 * 50, so guns at difficulty 1 give 32 damage and 150 points,
                    // while the unscaled 8 in other missions gives 0.
                    if (missionType == 1) {
                        carImpact[car] = (short) (damage << 2);
                        if (carHealth[2] <= criticalHealth) {
                            showMessage(texts[66], -1, -1, renderer.halfWidth - 5, renderer.halfHeight - renderer.fontHeight);
                        } else {
                            showMessage(texts[65], -1, -1, renderer.halfWidth - 5, renderer.halfHeight - renderer.fontHeight);
                        }
                    } else {
                        carImpact[car] = (short) damage;
                    }
                    addPoints(carImpact[car] / 10 * 50);
                } else {
                    // Hitting any other car costs points: 32 damage takes 30.
                    carImpact[car] = (short) (damage << 2);
                    addPoints(-(carImpact[car] / 10) * 10);
                }
                spawnDebris(shotX, 0, car, renderer.nextRandom(2), carSpeed[car] >> 1);
                shotHit = true;
            }
        }
    }

    private void fireGuns() {
        renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
        for (int i = 0; i < 2; i++) {
            shotHit = false;
            int side = renderer.nextRandom(2);
            shotY = -380;
            shotZ = renderer.nextRandom(4000) + 500;
            // Lean bends the shot sideways in proportion to its depth.
            shotX = carX[1] + side * 600 - 300 + (carTilt * shotZ >> 6);
            // Damage is 6 plus (6 - difficulty) / 2: 8 at difficulty 1, 6 at 6.
            applyShot(6 + (6 - difficulty >> 1));
            projector.project(shotX, shotY, shotZ);
            int startX = projector.projX;
            int startY = projector.projY;
            // The far end shifts by the lean over 250 depth so the tracer follows the same bend.
            shotX += carTilt * 250 >> 6;
            projector.project(shotX, shotY, shotZ + 250);
            int endX = projector.projX;
            int endY = projector.projY;
            if (shotHit) {
                renderer.drawImage(52, endX, endY, 3);
            }
            renderer.graphics.setColor(255, 200, 0);
            renderer.graphics.drawLine(startX, startY, endX, endY);
        }
    }

    /**
     * Fires three centred red beams per frame with damage 10 plus (6 - difficulty) / 2, drawn
     * three lines wide.
     */
    private void fireLaser() {
        renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
        for (int i = 0; i < 3; i++) {
            shotHit = false;
            shotY = -200;
            shotZ = renderer.nextRandom(4000) + 500;
            shotX = carX[1] + (carTilt * shotZ >> 6);
            applyShot(10 + (6 - difficulty >> 1));
            projector.project(shotX, shotY, shotZ);
            int startX = projector.projX;
            int startY = projector.projY;
            shotX += carTilt * 250 >> 6;
            projector.project(shotX, shotY, shotZ + 250);
            int endX = projector.projX;
            int endY = projector.projY;
            if (shotHit) {
                renderer.drawImage(52, endX, endY, 3);
            }
            renderer.graphics.setColor(255, 0, 0);
            renderer.graphics.drawLine(startX, startY, endX, endY);
            renderer.graphics.drawLine(startX, startY, endX + 1, endY + 1);
            renderer.graphics.drawLine(startX, startY, endX - 1, endY - 1);
        }
    }

    /**
     * Loads head id into image 70 + slot using a two-digit name, e.g. id 7 gives head_07.
     */
    private void loadHead(int slot, int id) {
        String padded = new StringBuffer().append("00").append(id).toString();
        renderer.loadImage(70 + slot,
                new StringBuffer().append("/pics/head/head_").append(padded.substring(padded.length() - 2, padded.length()))
                .append(".png").toString(), 0);
    }

    /**
     * Loads weapon id into image 80 + slot with the same two-digit naming.
     */
    private void loadWeapon(int slot, int id) {
        String padded = new StringBuffer().append("00").append(id).toString();
        renderer.loadImage(80 + slot,
                new StringBuffer().append("/pics/weapons/weap_").append(padded.substring(padded.length() - 2, padded.length()))
                .append(".png").toString(), 0);
    }

    /**
     * Id 0 loads the five player car images 10 to 14; other ids load car_NN into image 14 + slot,
     * and id 2 also loads image 24.
     */
    private void loadCar(int id, int slot) {
        if (id == 0) {
            renderer.loadImage(10, "/pics/cars/car_01f.png", 0);
            renderer.loadImage(11, "/pics/cars/car_01r.png", 0);
            renderer.loadImage(12, "/pics/cars/ombra.png", 0);
            renderer.loadImage(13, "/pics/cars/car_01w.png", 0);
            renderer.loadImage(14, "/pics/cars/car_01s.png", 0);
            return;
        }
        String padded = new StringBuffer().append("00").append(id).toString();
        renderer.loadImage(14 + slot,
                new StringBuffer().append("/pics/cars/car_").append(padded.substring(padded.length() - 2, padded.length()))
                .append(".png").toString(), 0);
        if (id == 2) {
            renderer.loadImage(24, "/pics/cars/car_02_b.png", 0);
        }
    }

    /**
     * Loads the race effect, roadside, HUD and pickup images with a loading-screen refresh between
     * each.
     */
    private void loadRaceImages() {
        beginLoading(1);
        renderer.loadImage(60, "/pics/acc/wreck_01.png", 0);
        beginLoading(1);
        renderer.loadImage(61, "/pics/acc/wreck_02.png", 0);
        beginLoading(1);
        renderer.loadImage(50, "/pics/acc/smoke.png", 0);
        beginLoading(1);
        renderer.loadImage(51, "/pics/acc/explo.png", 0);
        beginLoading(1);
        renderer.loadImage(52, "/pics/acc/gun.png", 0);
        beginLoading(1);
        renderer.loadImage(55, "/pics/acc/skid.png", 0);
        beginLoading(1);
        renderer.loadImage(56, "/pics/acc/thunder.png", 0);
        beginLoading(1);
        renderer.loadImage(39, "/pics/fondo_01/obj_07.png", 0);
        beginLoading(1);
        renderer.loadImage(40, "/pics/fondo_01/obj_08.png", 0);
        beginLoading(1);
        renderer.loadImage(100, "/pics/acc/revs_0.png", 0);
        beginLoading(1);
        renderer.loadImage(101, "/pics/acc/revs_1.png", 0);
        beginLoading(1);
        renderer.loadImage(102, "/pics/acc/mission.png", 0);
        beginLoading(1);
        renderer.loadImage(150, "/pics/acc/gun_0.png", 0);
        beginLoading(1);
        renderer.loadImage(151, "/pics/acc/siren.png", 0);
        beginLoading(1);
        renderer.loadImage(85, "/pics/acc/copter.png", 0);
        beginLoading(1);
        renderer.loadImage(86, "/pics/acc/crate.png", 0);
        beginLoading(1);
        // The four pickup images are one image recoloured by four palettes, built only once.
        if (renderer.images[90] == null) {
            renderer.loadPalette("/pics/acc/ball_01.act", palette);
            renderer.loadImageWithPalette(90, "/pics/acc/ball_01.png", palette, 1);
            beginLoading(1);
            renderer.loadPalette("/pics/acc/ball_02.act", palette);
            renderer.loadImageWithPalette(91, "/pics/acc/ball_01.png", palette, 1);
            beginLoading(1);
            renderer.loadPalette("/pics/acc/ball_03.act", palette);
            renderer.loadImageWithPalette(92, "/pics/acc/ball_01.png", palette, 1);
            beginLoading(1);
            renderer.loadPalette("/pics/acc/ball_04.act", palette);
            renderer.loadImageWithPalette(93, "/pics/acc/ball_01.png", palette, 1);
            beginLoading(1);
        }
    }

    // Copies an image column by column, mirrored around the given x.
    private void drawMirrored(int image, int x, int y) {
        // Copies column c of the image to x - c, one clipped column at a time, so the image
        // appears flipped left to right ending at x.
        for (int column = 0; column < renderer.imageWidth(image); column++) {
            offGraphics.setClip(x - column, 0, 1, renderer.imageHeight(image));
            offGraphics.drawImage(renderer.images[image], x - (column << 1), y, 20);
        }
    }

    /**
     * Starts a message for 50 frames with a 15-frame box; negative images are stored as -1.
     */
    private void showMessage(String messageText, int messageLeftImage, int messageRightImage, int messageHalfW, int messageBottom) {
        messageTimer = 50;
        messageBoxTimer = 15;
        this.messageText = messageText;
        this.messageHalfW = messageHalfW;
        this.messageBottom = messageBottom;
        if (messageLeftImage >= 0) {
            this.messageLeftImage = messageLeftImage;
        } else {
            this.messageLeftImage = -1;
        }
        if (messageRightImage >= 0) {
            this.messageRightImage = messageRightImage;
            return;
        }
        this.messageRightImage = -1;
    }

    /**
     * Draws an image at the left of the target row with a red frame.
     */
    private void drawLeftImage(int image) {
        renderer.drawImage(image, 10, targetRowY - 3, 20);
        renderer.graphics.setColor(255, 0, 0);
        renderer.graphics.drawRect(10, targetRowY - 3, renderer.imageWidth(image), renderer.imageHeight(image));
    }

    /**
     * Draws missionImage at the right in a 48-pixel box, blue for distance missions and black
     * otherwise; the image argument only sets the box width.
     */
    private void drawRightImage(int image) {
        if (missionType > 1) {
            renderer.graphics.setColor(100, 100, 255);
        } else {
            renderer.graphics.setColor(0, 0, 0);
        }
        int top = targetRowY - 3;
        renderer.pushClip();
        renderer.graphics.setClip(renderer.screenWidth - renderer.imageWidth(image) - 10, top, renderer.imageWidth(image), 48);
        renderer.graphics.fillRect(renderer.screenWidth - renderer.imageWidth(image) - 10, top, renderer.imageWidth(image), 48);
        renderer.drawImage(missionImage, renderer.screenWidth - 10, top, 24);
        renderer.popClip();
        renderer.graphics.setColor(255, 0, 0);
        renderer.graphics.drawRect(renderer.screenWidth - renderer.imageWidth(image) - 10, top, renderer.imageWidth(image), 48);
    }

    /**
     * Draws the message panel at the top sized from the previous frame's text height, then the
     * message and its side images.
     */
    private void drawMessage() {
        if (messageTimer < 0) {
            renderer.graphics.setColor(255, 0, 0);
            drawPanel(renderer.halfWidth, renderer.halfHeight, renderer.halfWidth, renderer.halfHeight, false);
            return;
        }
        renderer.graphics.setColor(255, 0, 0);
        drawPanel(renderer.halfWidth - messageHalfW, 5, renderer.halfWidth + messageHalfW - 4, messageBottom, false);
        renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
        if (messageText != "") {
            projector.maxWidth = renderer.screenWidth - 20;
            renderer.drawString(messageText, renderer.halfWidth, 64, 1048579);
        }
        // The next panel's bottom follows where the wrapped text ended.
        messageBottom = renderer.textY + renderer.fontHeight;
        if (messageLeftImage > 0) {
            drawLeftImage(messageLeftImage);
        }
        if (messageRightImage > 0) {
            drawRightImage(messageRightImage);
        }
    }

    /**
     * Runs initRace once per race, then one race frame.
     */
    public final void raceLoop() {
        if (host.initPhase == 0) {
            initRace();
            host.initPhase = 1;
        }
        raceFrame();
    }

    /**
     * Sets up a race: scenery and track, images, road model, car slots, mission and sounds,
     * refreshing the loading screen between steps.
     */
    private void initRace() {
        ensurePlaying(1, 100);
        beginLoading(1);
        autoThrottle = 0;
        raceInProgress = true;
        abortingRace = false;
        lightningTimer = 0;
        hudCached = false;
        raceStarted = false;
        powerAmount = 0;
        beginLoading(1);
        System.out.println(new StringBuffer().append("Start Make Road:").append(raceNumber).toString());
        // Race 1 picks a random scenery 1 to 15 and uses it as track seed; later races use their
        // race number for both.
        if (raceNumber == 1) {
            int scenery = renderer.nextRandom(15) + 1;
            loadScenery(scenery);
            buildRoad(scenery);
        } else {
            loadScenery(raceNumber);
            buildRoad(raceNumber);
        }
        beginLoading(1);
        System.out.println("End Make Road");
        // Loads the player parts and car images 15 to 24.
        for (int i = 0; i <= 10; i++) {
            loadCar(i, i);
            beginLoading(1);
        }
        loadHead(0, 0);
        beginLoading(1);
        loadRaceImages();
        beginLoading(1);
        // Road model with 8 rows of 3 points and 3 quads plus the origin, 25 of each.
        createModel(1, pointsPerSegment * visibleSegments, quadsPerSegment * visibleSegments);
        rowHeight[1] = 0;
        rowDepth[1] = 0;
        // Indexed by screen rows and by projected y up to the screen height, hence the extra
        // entries.
        lineShiftX = new int[renderer.screenHeight + 10];
        lineShiftY = new int[renderer.screenHeight + 10];
        farDepth = 40000;
        renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
        renderer.needsRedraw = true;
        beginLoading(1);
        projector.horizonY = renderer.halfHeight;
        // Points projected outside 1.5 half-widths of the centre or a screen height from the
        // horizon are dropped.
        clipMaxX = projector.centerX + renderer.halfWidth + (renderer.halfWidth >> 1);
        clipMaxY = projector.horizonY + renderer.screenHeight;
        clipMinX = projector.centerX - renderer.halfWidth - (renderer.halfWidth >> 1);
        clipMinY = projector.horizonY - renderer.screenHeight;
        models[1].posX = 0;
        models[1].posY = 0;
        models[1].posZ = 0;
        beginLoading(1);
        createModel(0, 1, 1);
        carSegment[0] = (short) (roadLength - 10);
        maxLaps = 5;
        endTimer = 0;
        missionTimer = 0;
        // A message timer of -50 keeps the message panel hidden until the first message.
        messageTimer = -50;
        messageText = "";
        timeLeft = 300;
        finishState = 0;
        missionType = -1;
        messageBoxTimer = 0;
        firstFrame = true;
        horizonY = renderer.halfHeight;
        beginLoading(1);
        crateState = 2;
        pickupActive = false;
        raceFinished = false;
        lapPassed = true;
        // The race begins on the start prompt with the player driven automatically.
        waitingToStart = true;
        sirenOn = false;
        // The player uses slot 1 and model 11 with 500 health.
        resetCar(1, 0);
        beginLoading(1);
        carLap[1] = 0;
        carSegment[1] = 0;
        carX[1] = 0;
        carHealth[1] = 500;
        carLap[2] = 0;
        carSegment[2] = 0;
        carX[2] = 0;
        targetDistance = 400000;
        startDistance = targetDistance;
        driftPoints = 0;
        beginLoading(1);
        carActive[1] = true;
        carSprite[1] = 14;
        carController[1] = 0;
        carTargetSpeed[1] = 1184;
        // Parking wrecks below the screen and birds past the right edge marks them idle.
        for (int i = 0; i < wreckCount; i++) {
            wreckY[i] = renderer.screenHeight + 1;
        }
        for (int i = 0; i < birdCount; i++) {
            birdX[i] = renderer.screenWidth;
        }
        for (int i = 0; i < 10; i++) {
            popupValue[i] = 0;
        }
        beginLoading(1);
        // Traffic slots 2 to 4 start as cars with 500 health; buildMission turns slot 2 into the
        // target.
        for (int i = 2; i <= rivalCarCount; i++) {
            resetCar(i, 1);
            carActive[i] = true;
            carSprite[i] = 13 + i;
            carHealth[i] = 500;
            setCarSprite(carModel[i], carSprite[i]);
            spawnTraffic(i);
        }
        beginLoading(1);
        copterX = -100;
        copterY = -100;
        // Debris slots start inactive with smoke sprites.
        for (int i = 10; i <= 10 + extraObjectCount; i++) {
            resetCar(i, 2);
            removeCar(i);
            carSprite[i] = 50;
            setCarSprite(carModel[i], carSprite[i]);
        }
        beginLoading(1);
        endTimer = 0;
        raceFinished = false;
        lapPassed = true;
        beginLoading(1);
        // Builds the first road rows before any segment crossing.
        advanceSegment(0, 0, true);
        createModel(0, 1, 1);
        carSegment[0] = (short) (roadLength - 10);
        beginLoading(1);
        // HUD rows scale with the font offset; the values start after their labels.
        targetRowY = renderer.fontOffset * 2;
        timeRowY = renderer.fontOffset * 8;
        scoreRowY = renderer.fontOffset * 5;
        targetNameX = 5;
        scoreX = renderer.stringWidth(new StringBuffer().append(texts[16]).append(": ").toString()) + 5;
        timeX = renderer.stringWidth(new StringBuffer().append(texts[14]).append(": ").toString()) + 5;
        // Chooses the mission, which sets time, distances and the target.
        buildMission();
        updateSoundVolumes();
        // The theme is stopped and released, and the crash and skid sounds take its place.
        soundManager.stop(1);
        soundManager.players[1] = null;
        soundExt = ".mid";
        soundManager.load(9, new StringBuffer().append("/sound/crash").append(soundExt).toString(), 0);
        soundManager.load(2, new StringBuffer().append("/sound/skid").append(soundExt).toString(), 0);
        updateSoundVolumes();
        nextState = 0;
        input.clearAllKeys();
        renderer.resetFrameTimer();
    }

    /**
     * Stops all sound, releases the crash and skid players, and moves on: a win goes to the next
     * race or, after raceLimit, the score screen; a loss goes to the score screen.
     */
    private void endRace() {
        for (int i = 0; i < 12; i++) {
            soundManager.stop(i);
        }
        soundManager.players[9] = null;
        soundManager.players[2] = null;
        host.state = GameCanvas.STATE_MENU;
        endTimer = 200;
        raceInProgress = false;
        if (playerWon) {
            raceNumber++;
            if (raceNumber <= raceLimit) {
                host.state = GameCanvas.STATE_RACE;
            } else {
                scoreState = 1;
                host.state = GameCanvas.STATE_SCORES;
            }
        } else {
            scoreState = 1;
            host.state = GameCanvas.STATE_SCORES;
        }
        host.initPhase = 0;
        beginLoading(0);
    }

    /**
     * Projects each used point of a model once per prepare, marking it visible only if inside the
     * depth window, within the widening lateral range and inside the clip box.
     */
    private void projectModel(int model) {
        // prepareModel clears the flag, so repeated calls in the same frame reuse the result.
        if (models[model].projected) {
            return;
        }
        models[model].projected = true;
        for (int point = 0; point < models[model].pointCount; point++) {
            models[model].pointVisible[point] = false;
            if (models[model].pointUsed[point]) {
                // The lateral range widens with depth: 5500 near the camera, 10500 at depth 10000.
                cullRange = (models[model].worldZ[point] >> 1) + 5500;
                if (models[model].worldZ[point] < farDepth && models[model].worldZ[point] > nearDepth && models[model].worldX[point] < cullRange && models[model].worldX[point] > -cullRange) {
                    // Perspective divisor from depth, clamped to the projector minimum so near
                    // points do not blow up.
                    projector.depth = models[model].worldZ[point] * projector.depthStep + projector.depthOffset;
                    if (projector.depth < projector.minDepth) {
                        projector.depth = projector.minDepth;
                    }
                    // Points higher above the road land higher on screen.
                    projector.projY = -(models[model].worldY[point] * projector.viewScaleY / projector.depth) + projector.horizonY;
                    // The scanline bend from drawRoad moves the point with the road; points below
                    // the screen use the last row's bend.
                    if (projector.projY < renderer.screenHeight) {
                        projector.projY += lineShiftY[projector.projY];
                        projector.projX = models[model].worldX[point] * projector.viewScaleX / projector.depth + projector.centerX + lineShiftX[projector.projY];
                    } else {
                        projector.projY += lineShiftY[renderer.screenHeight];
                        projector.projX = models[model].worldX[point] * projector.viewScaleX / projector.depth + projector.centerX + lineShiftX[renderer.screenHeight];
                    }
                    if (projector.projX < clipMaxX && projector.projX > clipMinX && projector.projY < clipMaxY && projector.projY > clipMinY) {
                        models[model].screenX[point] = (short) projector.projX;
                        models[model].screenY[point] = (short) projector.projY;
                        models[model].pointVisible[point] = true;
                    }
                }
            }
        }
    }

    /**
     * Sets point 0 to its local offset plus position minus camera, then sets points 1 to end - 1
     * from their local offsets plus point 0; results are stored as short.
     */
    private void transformModel(int model, int start, int end, int x, int y, int z, int cameraX, int cameraY, int cameraZ) {
        tmpIndex = 0;
        // Only calls starting at 0 move the origin; the other points always rebuild from it.
        if (start == 0) {
            tmpX = models[model].localX[tmpIndex] + (x - cameraX);
            tmpY = models[model].localY[tmpIndex] + (y - cameraY);
            tmpZ = models[model].localZ[tmpIndex] + (z - cameraZ);
            models[model].worldX[tmpIndex] = (short) tmpX;
            models[model].worldY[tmpIndex] = (short) tmpY;
            models[model].worldZ[tmpIndex] = (short) tmpZ;
        }
        tmpIndex = 1;
        while (tmpIndex < end) {
            tmpX = models[model].localX[tmpIndex];
            tmpY = models[model].localY[tmpIndex];
            tmpZ = models[model].localZ[tmpIndex];
            models[model].worldX[tmpIndex] = (short) (tmpX + models[model].worldX[0]);
            models[model].worldY[tmpIndex] = (short) (tmpY + models[model].worldY[0]);
            models[model].worldZ[tmpIndex] = (short) (tmpZ + models[model].worldZ[0]);
            tmpIndex++;
        }
    }

    /**
     * Draws each quad whose type is not -1 and whose four points are visible: 0 filled polygon, 1
     * outline, 7 depth-scaled image, 8 line, 9 scaled image, 10 image at a point, 11 image
     * stretched between two point heights.
     */
    private void drawModel(int model) {
        for (int quad = 0; quad < models[model].quadCount; quad++) {
            // Sprites in the road model repeat one point four times, so the visibility test
            // applies to that point.
            if (models[model].quads[quad][0] != -1 && models[model].pointVisible[models[model].quads[quad][1]] && models[model].pointVisible[models[model].quads[quad][2]]
                    && models[model].pointVisible[models[model].quads[quad][3]] && models[model].pointVisible[models[model].quads[quad][4]]) {
                int isSprite;
                // Types 7 to 11 count as sprites and skip the edge vectors.
                if ((isSprite = (models[model].quads[quad][0] >= 7 ? 1 : 0) & (models[model].quads[quad][0] <= 11 ? 1 : 0)) == 0) {
                    // Edges from point 1 to 2 and 2 to 3; their cross product is positive for
                    // polygons facing the camera.
                    edgeDx[1] = models[model].screenX[models[model].quads[quad][1]] - models[model].screenX[models[model].quads[quad][2]];
                    edgeDy[1] = models[model].screenY[models[model].quads[quad][1]] - models[model].screenY[models[model].quads[quad][2]];
                    edgeDx[2] = models[model].screenX[models[model].quads[quad][2]] - models[model].screenX[models[model].quads[quad][3]];
                    edgeDy[2] = models[model].screenY[models[model].quads[quad][2]] - models[model].screenY[models[model].quads[quad][3]];
                }
                renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
                // Sprites are always drawn, polygons only when facing the camera.
                if (((edgeDx[1] * edgeDy[2] - edgeDy[1] * edgeDx[2] > 0 ? 1 : 0) | isSprite) != 0) {
                    // Type 11 stretches the image between the projected heights of points 1 and 2,
                    // only when point 1 is ahead of the camera.
                    if (models[model].quads[quad][0] == 11) {
                        if (models[model].worldZ[models[model].quads[quad][1]] > 0) {
                            for (int k = 0; k < 2; k++) {
                                projector.xs[k] = models[model].screenX[models[model].quads[quad][k + 1]];
                                projector.ys[k] = models[model].screenY[models[model].quads[quad][k + 1]];
                            }
                            projector.drawTiledImage(models[model].quads[quad][5], projector.xs[0], projector.ys[0], projector.ys[1]);
                        }
                    } else if (models[model].quads[quad][0] == 10) {
                        // Type 10 draws the image at point 1 without scaling.
                        for (int k = 0; k < 2; k++) {
                            projector.xs[k] = models[model].screenX[models[model].quads[quad][k + 1]];
                            projector.ys[k] = models[model].screenY[models[model].quads[quad][k + 1]];
                        }
                        renderer.drawImage(models[model].quads[quad][5], projector.xs[0], projector.ys[0], 33);
                    } else if (models[model].quads[quad][0] == 9) {
                        // Type 9 scales between two point heights and uses the model's flip flag.
                        if (models[model].worldZ[models[model].quads[quad][1]] > 0) {
                            for (int k = 0; k < 2; k++) {
                                projector.xs[k] = models[model].screenX[models[model].quads[quad][k + 1]];
                                projector.ys[k] = models[model].screenY[models[model].quads[quad][k + 1]];
                            }
                            projector.drawScaledImage(models[model].quads[quad][5], models[model].quads[quad][6], projector.xs[0], projector.ys[0], projector.ys[1],
                                    models[model].flip);
                        }
                    } else if (models[model].quads[quad][0] == 8) {
                        // Type 8 draws a line from point 1 to point 4.
                        for (int k = 0; k < 4; k++) {
                            projector.xs[k] = models[model].screenX[models[model].quads[quad][k + 1]];
                            projector.ys[k] = models[model].screenY[models[model].quads[quad][k + 1]];
                        }
                        projector.graphics.setColor(models[model].quads[quad][5]);
                        projector.graphics.drawLine(projector.xs[0], projector.ys[0], projector.xs[3], projector.ys[3]);
                    } else if (models[model].quads[quad][0] == 7) {
                        // Type 7 picks a scale from depth / 1024 clamped to 1..13, e.g. depth 5000
                        // gives scale 4, and draws at point 3.
                        if (models[model].worldZ[models[model].quads[quad][2]] > 0) {
                            for (int k = 0; k < 4; k++) {
                                projector.xs[k] = models[model].screenX[models[model].quads[quad][k + 1]];
                                projector.ys[k] = models[model].screenY[models[model].quads[quad][k + 1]];
                            }
                            int scale;
                            if ((scale = models[model].worldZ[models[model].quads[quad][1]] >> 10) < 1) {
                                scale = 1;
                            } else if (scale > 13) {
                                scale = 13;
                            }
                            int image = models[model].quads[quad][5];
                            renderer.drawImageAligned(image, scale, projector.xs[2], projector.ys[2], 33);
                        }
                    } else if (models[model].quads[quad][0] == 1) {
                        // Types 1 and 0 draw the projected quad as an outline or a filled polygon
                        // in colour field 5.
                        for (int k = 0; k < 4; k++) {
                            projector.xs[k] = models[model].screenX[models[model].quads[quad][k + 1]];
                            projector.ys[k] = models[model].screenY[models[model].quads[quad][k + 1]];
                        }
                        renderer.graphics.setColor(models[model].quads[quad][5]);
                        projector.drawPolygonOutline(0, 3);
                    } else if (models[model].quads[quad][0] == 0) {
                        for (int k = 0; k < 4; k++) {
                            projector.xs[k] = models[model].screenX[models[model].quads[quad][k + 1]];
                            projector.ys[k] = models[model].screenY[models[model].quads[quad][k + 1]];
                        }
                        renderer.graphics.setColor(models[model].quads[quad][5]);
                        projector.fillPolygon(0, 3);
                    }
                }
            }
        }
    }

    // Sorts the queued models far to near.
    private void sortModels() {
        // Exchange sort, largest depth first, so nearer models are drawn later; depths 500, 9000,
        // 3000 end as 9000, 3000, 500.
        int swaps = 0;
        for (int i = 0; i < sortCount - 1; i++) {
            for (int j = i + 1; j < sortCount; j++) {
                if (sortDepths[i] < sortDepths[j]) {
                    short id = sortIds[i];
                    sortIds[i] = sortIds[j];
                    sortIds[j] = id;
                    short depth = sortDepths[i];
                    sortDepths[i] = sortDepths[j];
                    sortDepths[j] = depth;
                }
            }
        }
    }

    /**
     * Places a model's origin relative to the camera; if it lies inside the depth window it is
     * queued with depth plus absolute x as sort key, fully transformed and projected.
     */
    private void prepareModel(int camera, int model, boolean force) {
        models[model].projected = false;
        transformModel(model, 0, 1, models[model].posX, models[model].posY, models[model].posZ, carX[camera], carY[camera], carZ[camera]);
        models[model].inView = false;
        // The | binds tighter than &&, so force only bypasses the near limit while the far limit
        // still applies.
        if (models[model].worldZ[0] < farDepth && models[model].worldZ[0] > nearDepth | force) {
            sortIds[sortCount] = (short) model;
            sortDepths[sortCount] = (short) (models[model].worldZ[0] + GameRenderer.abs(models[model].worldX[0]));
            models[model].inView = true;
            transformModel(model, 1, models[model].pointCount, models[model].posX, models[model].posY, models[model].posZ, carX[camera], carY[camera], carZ[camera]);
            projectModel(model);
            sortCount++;
        }
    }

    /**
     * Chooses the mission and its target, loads their images, places the target, sets time and
     * distance, and builds the briefing text from the random parts.
     */
    private void buildMission() {
        String targetName = "";
        String vehicleText = "";
        String detailText = "";
        String goalText = "";
        missionText = "";
        int counter = 0;
        // Race 1 picks a random type; later races cycle by race number mod 4, and race 15 is a
        // chase of type 0.
        if (raceNumber == 1) {
            missionType = renderer.nextRandom(4);
        } else {
            missionType = renderer.mod(raceNumber, 4);
        }
        if (raceNumber == 15) {
            missionType = 0;
        }
        System.out.println(new StringBuffer().append("missiontype:").append(missionType).toString());
        // Chase: a random head, colour, vehicle model and detail describe the target, and the goal
        // text depends on the mission type.
        if (missionType == 0 || missionType == 1) {
            gaugeHeight = renderer.halfHeight;
            int head = renderer.nextRandom(10) + 1;
            loadHead(1, head);
            targetName = texts[68 + head];
            int colorIndex = renderer.nextRandom(5);
            String colorName = texts[79 + colorIndex];
            int modelIndex = renderer.nextRandom(10);
            vehicleText = new StringBuffer().append(colorName).append(" ").append(texts[89 + modelIndex]).toString();
            int detailIndex = renderer.nextRandom(10);
            detailText = texts[99 + detailIndex];
            goalText = texts[114 + missionType];
            // Race 15 replaces the description with fixed texts and target 11.
            if (raceNumber == 15) {
                String finalColor = texts[134];
                vehicleText = new StringBuffer().append(finalColor).append(" ").append(texts[135]).toString();
                detailText = texts[136];
                goalText = texts[137];
            }
            targetId = 2;
            // Target 2 is excluded because it would clash with the image slot swap below.
            while (targetId == 2) {
                targetId = renderer.nextRandom(10) + 1;
            }
            if (raceNumber == 15) {
                targetId = 11;
            }
            missionImage = 15;
            targetImage = 71;
            // Swapping images puts the target's picture in image 15, the sprite and box image of
            // car 2, and car_01 in the target's old slot.
            loadCar(targetId, 1);
            loadCar(1, targetId);
            spawnTarget(2, 15);
            updateProgress(1);
            updateProgress(2);
            // Chase time falls with race and difficulty: race 3 at difficulty 2 gives 870 frames,
            // shown as 108.
            timeLeft = 1000 - raceNumber * 10 - this.difficulty * 50;
            // The target starts 15 segments ahead, so the gap is about 15 * 4096 * 2 = 122880.
            targetDistance = (int) (carProgress[2] - carProgress[1] << 1);
            startDistance = targetDistance;
        }
        // Distance runs: a random weapon and place, car 2 using images 15 and 24, and a fixed
        // distance.
        if (missionType == 2 || missionType == 3) {
            gaugeHeight = renderer.halfWidth;
            int weapon = renderer.nextRandom(5);
            missionImage = 80;
            targetId = weapon;
            targetImage = 70;
            loadWeapon(0, weapon);
            targetName = texts[109 + weapon];
            int placeIndex = renderer.nextRandom(5);
            vehicleText = texts[84 + placeIndex];
            detailText = "";
            goalText = texts[114 + missionType];
            loadCar(2, 1);
            loadCar(1, 2);
            spawnTarget(2, 15);
            // Distance time grows with race number: race 2 at difficulty 1 gives 870.
            timeLeft = 900 + raceNumber * 10 - this.difficulty * 50;
            // Race 2 needs 620000 units of progress, about 151 segments.
            targetDistance = 600000 + raceNumber * 10000;
            startDistance = targetDistance;
        }
        // The non-empty parts are joined with commas.
        if (targetName != "") {
            missionText = new StringBuffer().append(missionText).append(targetName).toString();
        }
        if (vehicleText != "") {
            missionText = new StringBuffer().append(missionText).append(", ").append(vehicleText).toString();
        }
        if (detailText != "") {
            missionText = new StringBuffer().append(missionText).append(", ").append(detailText).toString();
        }
        if (goalText != "") {
            missionText = new StringBuffer().append(missionText).append(", ").append(goalText).toString();
        }
        renderer.resetFrameTimer();
    }

    /**
     * Runs the briefing timing and decides the mission: chase wins on the target's state, distance
     * runs on progress, and any mission is lost on time, on the player's health or on a destroyed
     * target in mission 1.
     */
    private void updateMission() {
        if (missionTimer < 90) {
            missionTimer++;
        }
        // Fires once at frame 10 and once at 50; starting the race jumps the timer past both.
        if (missionTimer == 10) {
            showMessage(new StringBuffer().append(texts[61]).append(texts[62]).toString(), 70, -1, renderer.halfWidth - 5, renderer.halfHeight - renderer.fontHeight);
        }
        if (missionTimer == 50) {
            showMessage(missionText, targetImage, missionImage, renderer.halfWidth - 5, renderer.halfHeight - renderer.fontHeight);
        }
        // Chase missions recompute the gap every frame from both cars' progress.
        if (missionType <= 1 && missionType >= 0) {
            updateProgress(1);
            updateProgress(2);
            targetDistance = (int) (carProgress[2] - carProgress[1] << 1);
            // A target more than twice its starting gap ahead stops dead, so the player can close
            // in.
            if (targetDistance > startDistance << 1) {
                carSpeed[2] = 0;
                carTargetSpeed[2] = 0;
            }
            // The siren starts within 25000 unless the mission is already lost.
            if (targetDistance < 25000 && (finishState != 1 || playerWon)) {
                sirenOn = true;
            }
            // Mission 0 is won by destroying the target, mission 1 by coming within 1500 once its
            // health is at or below criticalHealth.
            if ((carHealth[2] <= 0 && missionType == 0 || targetDistance < 1500 && missionType == 1 && carHealth[2] <= criticalHealth) && finishState == 0) {
                raceFinished = true;
                playerWon = true;
                finishState = 1;
                showMessage(texts[59], 70, -1, renderer.halfWidth - 5, renderer.halfHeight - renderer.fontHeight);
                raceStarted = false;
                waitingToStart = true;
            }
        }
        // Distance runs measure the remaining distance from startDistance.
        if (missionType > 1 && missionType < 4) {
            updateProgress(1);
            updateProgress(2);
            targetDistance = (int) (startDistance - carProgress[1] << 1);
            if (carProgress[1] >= startDistance && finishState == 0) {
                raceFinished = true;
                playerWon = true;
                finishState = 1;
                showMessage(texts[59], 70, -1, renderer.halfWidth - 5, renderer.halfHeight - renderer.fontHeight);
                raceStarted = false;
                waitingToStart = true;
            }
        }
        // A loss also ends the chase and turns off the siren; a destroyed target gets the extra
        // text 65.
        if (finishState == 0 && (timeLeft <= 0 || carHealth[2] <= 0 && missionType == 1 || carHealth[1] < 5)) {
            sirenOn = false;
            raceFinished = true;
            playerWon = false;
            finishState = 1;
            if (carHealth[2] <= 0) {
                showMessage(new StringBuffer().append(texts[58]).append(" ").append(texts[65]).toString(), 70, -1, renderer.halfWidth - 5,
                        renderer.halfHeight - renderer.fontHeight);
            } else {
                showMessage(texts[58], 70, -1, renderer.halfWidth - 5, renderer.halfHeight - renderer.fontHeight);
            }
            raceStarted = false;
            waitingToStart = true;
        }
    }

    /**
     * A car's lane is blocked when an active traffic car is within 100 sideways of its target
     * lane, in a later segment and slower.
     */
    private boolean isLaneClear(int car) {
        int blocked = 0;
        for (int other = 1; other <= rivalCarCount; other++) {
            if (car != other) {
                // Only role 1 cars block, so pickups and debris never force a lane change.
                blocked |= carActive[other] && GameRenderer.abs(carTargetX[other] - carTargetX[car]) < 100 && carSegment[other] > carSegment[car] && carSpeed[other] < carSpeed[car] && carRole[other] == 1 ? 1
                        : 0;
            }
        }
        if (blocked == 0) {
            return true;
        }
        return false;
    }

    /**
     * Tries up to three random lanes -600, 0 or 600, stopping at the first clear one.
     */
    private void pickLane(int car) {
        int tries = 0;
        // The first lane is always taken; the check only decides whether to try again.
        for (boolean retry = true; retry && tries < 3; retry = !isLaneClear(car), tries++) {
            carTargetX[car] = 600 * (renderer.nextRandom(3) - 1);
        }
    }

    /**
     * Player: auto-drive while waiting, else throttle, brake, steering and power use. AI: trailing
     * smoke, speed easing, lane changes and target car behaviour.
     */
    private void updateControl(int car) {
        if (carController[car] == 0) {
            // On the start prompt the car settles near speed 400, where the +25 equals speed / 16,
            // and steers back to the middle.
            if (waitingToStart) {
                gunFiring = false;
                laserFiring = false;
                boostState = 0;
                // After the mission is decided the car slows by a sixteenth per frame and steers
                // toward x = 600.
                if (finishState > 0) {
                    carSpeed[car] -= carSpeed[car] >> 4;
                    carTurn[car] = (short) (600 - carX[car] >> 2);
                } else {
                    carSpeed[car] += 25 - (carSpeed[car] >> 4);
                    carTurn[car] -= carX[car] << 2;
                }
                // Key -22 starts the race: lap and segment reset, briefing skipped, and the HUD
                // cache waits for its panel to settle again.
                if (input.getKeyState(-22)) {
                    input.setKeyState(-22, false);
                    waitingToStart = false;
                    raceStarted = true;
                    carLap[car] = 0;
                    carSegment[car] = 0;
                    sameLayout = false;
                    missionTimer = 90;
                    messageBoxTimer = 0;
                }
            } else {
                // Throttle needs the key, key 50 or the automatic throttle, and accelerates only
                // below the target speed 1184 unless boosting.
                if ((input.getKeyState(keyUp) || input.getKeyState(50) || autoThrottle == 1) && (boostState > 0 || carSpeed[car] < carTargetSpeed[car])) {
                    autoThrottle = 1;
                    // Acceleration needs the wheels on the road, so a jump coasts.
                    if (carY[car] == 0) {
                        carSpeed[car] += 20 + boostState;
                        throttleCount++;
                        // The first nine frames of throttle add wheelspin: shake, random steering,
                        // bounce and smoke.
                        if (throttleCount < 10) {
                            engineShake = 1 - engineShake;
                            carTurn[car] += (short) (renderer.nextRandom(20) - 10);
                            carBounce[car] = -1;
                            smokeCount = renderer.nextRandom(3) + 1;
                            if (carBounce[car] < -1) {
                                carBounce[car] = -1;
                            }
                        } else {
                            carBounce[car] = 0;
                        }
                    }
                }
                // Releasing the brake resets the wheelspin counter unless the automatic throttle
                // is running.
                if (!input.getKeyState(keyDown) && !input.getKeyState(56)) {
                    if (autoThrottle == 0) {
                        throttleCount = 0;
                        carBounce[car] = 0;
                    }
                } else {
                    // Braking takes 10 speed per frame and turns off the automatic throttle.
                    autoThrottle = 0;
                    brakeLight = 4;
                    if (carY[car] >= 0) {
                        carSpeed[car] -= 10;
                        throttleCount++;
                        if (carSpeed[car] > 10) {
                            if (throttleCount < 10) {
                                carTurn[car] += (short) (renderer.nextRandom(20) - 10);
                                carBounce[car]++;
                                if (carBounce[car] > 1) {
                                    carBounce[car] = 1;
                                }
                            } else {
                                carBounce[car] = 0;
                            }
                        }
                    }
                }
                if (abortingRace) {
                    autoThrottle = -1;
                }
                // Steering adds 180 per frame while moving, and pressing one side clears the other
                // so they do not cancel.
                if (carSpeed[car] > 3) {
                    if (!input.getKeyState(keyLeft) && !input.getKeyState(52)) {
                        if (input.getKeyState(keyRight) || input.getKeyState(54)) {
                            input.setKeyState(keyLeft, false);
                            input.setKeyState(52, false);
                            carTurn[car] += 180;
                        }
                    } else {
                        input.setKeyState(keyRight, false);
                        input.setKeyState(54, false);
                        carTurn[car] -= 180;
                    }
                }
                if (input.getKeyState(keyFire)) {
                    // Fire uses the active power; with no power and a delivered crate it names the
                    // picked pickup instead.
                    if (powerType == 0 && crateState == 2 && carY[car] >= 0) {
                        showMessage(new StringBuffer().append(texts[23 + pickedPower]).append(" ").append(texts[22]).toString(), 1, -1,
                                renderer.halfWidth - 5, renderer.halfHeight - renderer.fontHeight);
                    } else if (powerType == 1 && carY[car] >= 0 && copterState == 0) {
                        if (carSpeed[car] < 50) {
                            showMessage(new StringBuffer().append(texts[21]).append(" ").append(texts[23 + pickedPower]).toString(), 1, -1,
                                    renderer.halfWidth - 5, renderer.halfHeight - renderer.fontHeight);
                        } else {
                            playSound(9, soundManager.volume, 1);
                            boostState = -1;
                            powerAmount -= 50;
                            carSpeed[car] += 25;
                            jumpVelocity = 150 + (carSpeed[car] >> 2);
                            if (jumpVelocity > 300) {
                                jumpVelocity = 300;
                            }
                            carY[car] = -1;
                        }
                    } else if (powerType == 2 && boostState == 0) {
                        playSound(9, soundManager.volume, 1);
                        powerAmount -= 2;
                        boostState = 2;
                        shake = 5;
                        shakeX = 1;
                        shakeY = 1;
                    } else if (powerType == 3) {
                        gunFiring = true;
                    } else if (powerType == 4) {
                        laserFiring = true;
                    }
                }
            }
            // Holding fire sets the flag every frame, so the gun stays at 30 and costs 1 charge
            // per frame; the laser costs 2.
            if (gunFiring) {
                if (gunExtend < 25) {
                    gunExtend += 10;
                } else {
                    gunFiring = false;
                    powerAmount--;
                }
            } else if (gunExtend > 0) {
                gunExtend -= 10;
            }
            if (laserFiring) {
                if (laserExtend < 25) {
                    laserExtend += 10;
                } else {
                    laserFiring = false;
                    powerAmount -= 2;
                }
            } else if (laserExtend > 0) {
                laserExtend -= 10;
            }
            // Boost drains 1 charge per frame, so a fresh charge lasts about 98 frames.
            if (boostState > 0) {
                powerAmount--;
            }
            // An empty charge removes the power and allows another pickup.
            if (powerAmount <= 0) {
                pickupActive = false;
                boostState = 0;
                powerType = 0;
            }
            // Steering decays by half plus one each frame; holding a side settles near 178.
            carTurn[car] -= (short) (carTurn[car] >> 1) + GameRenderer.sign(carTurn[car]);
            // Above 1300 the screen shakes by (speed - 1298) / 32, e.g. 3 at 1400.
            if (carSpeed[car] > 1300) {
                shake = 2 + (carSpeed[car] - 1300) >> 5;
                return;
            }
        } else if (carController[car] == 1) {
            // Damaged AI cars trail smoke, and critically damaged ones random smoke or fire.
            if (carHealth[car] <= criticalHealth) {
                spawnDebris(carX[car], 0, car, renderer.nextRandom(2), carSpeed[car]);
            } else if (carHealth[car] <= warnHealth) {
                spawnDebris(carX[car], 0, car, 0, carSpeed[car]);
            }
            // AI target speed stays within 200 to 1000, and speed closes an eighth of the gap per
            // frame.
            if (carTargetSpeed[car] > 1000) {
                carTargetSpeed[car] = 1000;
            } else if (carTargetSpeed[car] < 200) {
                carTargetSpeed[car] = 200;
            }
            carSpeed[car] += carTargetSpeed[car] - carSpeed[car] >> 3;
            // Pickups keep their lane; other cars change lane when blocked.
            if (carRole[car] != 3) {
                if (!isLaneClear(car)) {
                    pickLane(car);
                }
                if (car == 2) {
                    if (missionType < 2) {
                        if (renderer.nextRandom(99) == 0) {
                            pickLane(car);
                        }
                        // After winning mission 1 the target pulls to the side at the player's
                        // speed plus a term from the gap.
                        if (finishState == 1 && playerWon && missionType == 1) {
                            carTargetX[car] = 700;
                            carTargetSpeed[car] = (short) (carSpeed[1] + (2000 - targetDistance >> 2));
                            carSpeed[car] = carTargetSpeed[car];
                        }
                    } else {
                        // In distance runs the target moves toward the player's side about 38
                        // times in 99 while the player is above 400.
                        if (carSpeed[1] > 400 && renderer.nextRandom(99) > 60) {
                            carTargetX[car] = GameRenderer.sign(carX[1]) * 600;
                        }
                        // The target alternates images 15 and 24 each drawn frame.
                        if (renderer.needsRedraw) {
                            if (carSprite[car] == 15) {
                                carSprite[car] = 24;
                                setCarSprite(carModel[car], carSprite[car]);
                            } else {
                                carSprite[car] = 15;
                                setCarSprite(carModel[car], carSprite[car]);
                            }
                        }
                    }
                }
                // AI cars steer a quarter of their distance toward their lane per frame.
                carTurn[car] = (short) (carTargetX[car] - carX[car] >> 2);
            }
        }
    }

    /**
     * One race frame: mission, helicopter, weather and popups, player then AI cars, camera,
     * drawing when allowed, and end or pause handling.
     */
    private void raceFrame() {
        updateMission();
        updateCopter();
        updateWeather();
        updatePopups();
        // The player moves first so advanceSegment rebuilds the road before drawing.
        moveCar(1, true);
        updateControl(1);
        updateCar(1);
        // Other slots update only while active.
        for (int i = 2; i < maxCars; i++) {
            if (carActive[i]) {
                moveCar(i, false);
                syncModel(i);
                updateControl(i);
                updateCar(i);
            }
        }
        // The camera follows the player's segment and depth from 400 up, centred on the road.
        placeCamera(0, 1);
        if (renderer.needsRedraw && !abortingRace) {
            // Shake alternates the sign of the offset each frame around a fixed 5-pixel drop.
            if (shake > 0) {
                shakeX = -shake * GameRenderer.sign(shakeX);
                shakeY = -shake * GameRenderer.sign(shakeY);
                renderer.graphics.translate(shakeX, shakeY + 5);
            }
            renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
            drawRoad(1);
            renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
            // The road model uses the horizon set by drawRoad plus 14 and a fixed horizontal
            // scale.
            projector.horizonY = roadBaseY + 14;
            projector.viewScaleX = 3500;
            sortCount = 0;
            // The road is forced into view with a near limit of -1000, so rows just behind the
            // camera still show; cars use 100.
            nearDepth = -1000;
            prepareModel(0, 1, true);
            drawModel(1);
            sortCount = 0;
            nearDepth = 100;
            for (int i = 2; i < maxCars; i++) {
                if (carActive[i]) {
                    if (carVisible[i]) {
                        prepareModel(0, carModel[i], false);
                        // Labels appear over visible cars only after the start: pickups closer
                        // than 8000 get their power name, and car 2 its mission label.
                        if (models[carModel[i]].inView && raceStarted && models[carModel[i]].pointVisible[1]) {
                            if (carRole[i] == 3 && models[carModel[i]].posZ < 8000) {
                                drawCarLabel(i, texts[24 + carSprite[i] - 90]);
                            } else if (i == 2) {
                                if (missionType < 2) {
                                    drawCarLabel(i, texts[63]);
                                } else {
                                    drawCarLabel(i, texts[64]);
                                }
                            }
                        }
                    }
                } else if (i <= rivalCarCount && (i != 2 || missionType > 1) && carSpeed[1] > 10) {
                    spawnTraffic(i);
                }
            }
            // Cars are drawn far to near after the road.
            sortModels();
            for (int i = 0; i < sortCount; i++) {
                drawModel(sortIds[i]);
            }
            renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
            drawWeather();
            if (copterState != 0) {
                drawCopter();
            }
            drawPlayerCar(1);
            drawWrecks();
            drawPopups();
            // The translation is undone before the HUD so it stays still.
            if (shake > 0) {
                shake--;
                if (shake < 2) {
                    shake = 0;
                }
                renderer.graphics.translate(-renderer.graphics.getTranslateX(), -renderer.graphics.getTranslateY());
            }
            drawHud(1);
        }
        // A finished race ends about 26 frames after the player slows below 10.
        if (raceFinished && carSpeed[1] < 10) {
            if (endTimer++ > 25) {
                abortingRace = false;
                endRace();
            }
        } else {
            // Key 35 pauses; initPhase 0 makes the pause screen run its init before returning
            // here.
            if (input.getKeyState(35)) {
                renderer.paused = true;
                host.initPhase = 0;
            }
            if (pickupCooldown > 0) {
                pickupCooldown--;
            }
            if (timeLeft > 0 && raceStarted) {
                timeLeft--;
            }
            // tick wraps after 11 values for blinking.
            if (tick++ > 10) {
                tick = 0;
            }
            if (messageBoxTimer > 0) {
                messageBoxTimer--;
            }
            if (messageTimer > 0) {
                messageTimer--;
            }
            spawnTick++;
        }
        renderer.endFrame(100);
    }

    /**
     * Makes quad 0 a type 11 sprite between points 1 and 2 using the given image.
     */
    private void setCarSprite(int model, int sprite) {
        setModelQuad(model, 0, 11, 1, 2, 1, 2, sprite, 0);
    }

    /**
     * Flies the helicopter across and drops the crate once it passes roadShift; the crate eases
     * toward the car and grants the power when it reaches the car top.
     */
    private void updateCopter() {
        // State 2 places the helicopter off the left edge and starts the flight.
        if (copterState == 2) {
            copterX = -(renderer.imageWidth(85) >> 1);
            copterState = 1;
            crateState = 0;
        } else if (copterState == 1) {
            copterX += 15;
            copterY = renderer.halfHeight * 2 / 5;
            if (copterX > renderer.screenWidth + renderer.imageWidth(85)) {
                copterState = 0;
                pickupActive = false;
            }
            // The crate drops as the helicopter passes roadShift, near the car's horizontal
            // position.
            if (copterX > roadShift && crateState == 0) {
                crateState = 1;
                crateX = copterX;
                crateY = copterY;
            }
        }
        // The crate moves a quarter toward the car's centre each frame and falls 8 pixels.
        if (crateState == 1) {
            crateX += roadShift + (renderer.imageWidth(11) >> 1) + renderer.halfWidth - crateX >> 2;
            crateY += 8;
            if (crateY > carScreenY - renderer.imageHeight(11)) {
                grantPower();
            }
        }
    }

    /**
     * Draws the crate with a sway and the helicopter with a bob, plus two rotor blades whose
     * widths follow cos of angles 90 degrees apart.
     */
    private void drawCopter() {
        if (crateState == 1) {
            renderer.drawImage(86, crateX + (renderer.cos(crateY) >> 2), crateY, 17);
        }
        int x = this.copterX;
        int y = copterY + (renderer.cos(this.copterX - renderer.halfWidth) >> 2);
        rotorAngle += 128;
        if (rotorAngle > 360) {
            rotorAngle -= 360;
        }
        renderer.drawImage(85, x, y, 17);
        renderer.graphics.setColor(50, 50, 50);
        // Blade width and offset come from cos offset by 128, so the two blades appear to spin.
        renderer.graphics.drawRect((renderer.imageWidth(85) >> 2) + x - (128 + renderer.cos(rotorAngle) >> 2), y + 2, 7 + (128 + renderer.cos(rotorAngle) >> 1), 1);
        renderer.graphics.setColor(100, 100, 100);
        renderer.graphics.drawRect((renderer.imageWidth(85) >> 2) + x - (128 + renderer.cos(rotorAngle + 90) >> 2), y + 2, 7 + (128 + renderer.cos(rotorAngle + 90) >> 1), 1);
    }

    /**
     * Draws each falling wreck with a random frame 60 or 61.
     */
    private void drawWrecks() {
        for (int i = 0; i < wreckCount; i++) {
            if (wreckY[i] < renderer.screenHeight) {
                renderer.drawImage(60 + renderer.nextRandom(2), wreckX[i], wreckY[i], 20);
            }
        }
    }

    /**
     * Moves wrecks with gravity 5 per frame until they fall off the screen.
     */
    private void updateWrecks() {
        for (int i = 0; i < wreckCount; i++) {
            if (wreckY[i] < renderer.screenHeight) {
                wreckX[i] += wreckVX[i];
                wreckY[i] += wreckVY[i];
                wreckVY[i] += 5;
            }
        }
    }

    /**
     * Starts the next wreck in the ring within 32 pixels of the point, moving up 10 to 14 and
     * sideways -5 to 4.
     */
    private void spawnWreck(int x, int y) {
        wreckX[wreckIndex] = x + renderer.nextRandom(64) - 32;
        wreckY[wreckIndex] = y + renderer.nextRandom(64) - 32;
        wreckVY[wreckIndex] = -10 - renderer.nextRandom(5);
        wreckVX[wreckIndex] = renderer.nextRandom(10) - 5;
        wreckIndex++;
        if (wreckIndex > wreckCount - 1) {
            wreckIndex = 0;
        }
    }

    /**
     * Starts all birds just off the left edge near the horizon with random starting frames.
     */
    private void spawnBirds() {
        for (int i = 0; i < birdCount; i++) {
            birdX[i] = -renderer.nextRandom(60);
            birdY[i] = renderer.halfHeight - renderer.nextRandom(40);
            birdFrameStep[i] = 16;
            birdFrame[i] = 16 * renderer.nextRandom(3);
        }
    }

    /**
     * Draws each bird through a 16-by-24 clip into the strip image, showing the frame at
     * birdFrame.
     */
    private void drawBirds() {
        renderer.pushClip();
        for (int i = 0; i < birdCount; i++) {
            int x;
            if ((x = birdX[i]) < renderer.screenWidth + 32) {
                int y = birdY[i];
                renderer.graphics.setClip(x, y, 16, 24);
                renderer.drawImage(38, x - birdFrame[i], y, 20);
            }
        }
        renderer.popClip();
    }

    /**
     * Scatters random 1- or 2-pixel flakes across the screen each frame.
     */
    private void drawSnow() {
        for (int i = 0; i < particleCount; i++) {
            renderer.graphics.fillRect(renderer.nextRandom(renderer.screenWidth), renderer.nextRandom(renderer.screenHeight), renderer.nextRandom(2) + 1, renderer.nextRandom(2) + 1);
        }
    }

    /**
     * Scatters random rain streaks 3 to 5 pixels long; one frame in 100 starts lightning.
     */
    private void drawRain() {
        for (int i = 0; i < particleCount; i++) {
            renderer.graphics.fillRect(renderer.nextRandom(renderer.screenWidth), renderer.nextRandom(renderer.screenHeight), 1, renderer.nextRandom(3) + 3);
        }
        if (renderer.nextRandom(100) == 0) {
            lightningTimer = 4;
        }
    }

    /**
     * Draws the weather layer: birds, snow, dust streaks, light streaks or rain.
     */
    private void drawWeather() {
        if (weatherType == 1) {
            drawBirds();
            return;
        }
        if (weatherType == 2) {
            renderer.graphics.setColor(255, 255, 255);
            drawSnow();
            return;
        }
        if (weatherType == 3) {
            renderer.graphics.setColor(149, 134, 104);
            drawStreaks();
            return;
        }
        if (weatherType == 4) {
            renderer.graphics.setColor(230, 240, 255);
            drawStreaks();
            return;
        }
        if (weatherType == 5) {
            renderer.graphics.setColor(200, 200, 255);
            drawRain();
        }
    }

    /**
     * Birds move only in bird weather, while wrecks move in every weather.
     */
    private void updateWeather() {
        if (weatherType == 1) {
            updateBirds();
        }
        updateWrecks();
    }

    /**
     * Each bird moves right by its index plus 10 and up 1; the frame offset ping-pongs between 0
     * and 48 in steps of 16.
     */
    private void updateBirds() {
        for (int i = 0; i < birdCount; i++) {
            if (birdX[i] < renderer.screenWidth + 32) {
                birdX[i] += i + 10;
                birdY[i]--;
                birdFrame[i] += birdFrameStep[i];
                if (birdFrame[i] > 32 || birdFrame[i] < 16) {
                    birdFrameStep[i] = -birdFrameStep[i];
                }
            }
        }
    }

    /**
     * Draws the empty bar image, then the full bar clipped to width, so 100 charge shows 50
     * pixels.
     */
    private void drawPowerBar(int x, int y, int width, String label) {
        renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
        renderer.drawImage(100, x, y, 20);
        renderer.drawString(label, x, y - renderer.fontOffset, 36);
        renderer.graphics.setClip(x, y, width, renderer.imageHeight(100));
        renderer.drawImage(101, x, y, 20);
    }

    /**
     * Draws the drift text over two skid images with a random jitter.
     */
    private void drawDriftText(String text) {
        int y = (renderer.halfHeight >> 1) + (renderer.halfHeight >> 2);
        renderer.drawImage(55, 32, y, 6);
        renderer.drawImage(55, 0, y, 6);
        renderer.drawString(text, 2 + renderer.nextRandom(3), y + renderer.nextRandom(3), 6);
    }

    // Renders the static part of the HUD into an image so it can be reused.
    private void buildHud() {
        // Draws the background, panel, labels and mission box into image 110 by switching
        // renderer.graphics to it.
        hudHeight = renderer.fontHeight * 6;
        // The screen graphics are restored afterwards so later drawing goes to the screen.
        Graphics savedGraphics = renderer.graphics;
        renderer.images[110] = Image.createImage(renderer.screenWidth, hudHeight + 1);
        offGraphics = null;
        offGraphics = renderer.images[110].getGraphics();
        renderer.graphics = offGraphics;
        renderer.graphics.setColor(skyColor);
        renderer.graphics.fillRect(0, 0, renderer.screenWidth, hudHeight + 1);
        drawPanel(2, 2, renderer.screenWidth - 4, hudHeight, false);
        renderer.drawString(new StringBuffer().append(texts[14]).append(":").toString(), 5, timeRowY, 20);
        renderer.drawString(new StringBuffer().append(texts[16]).append(":").toString(), 5, scoreRowY, 20);
        if (missionImage > 0) {
            drawRightImage(missionImage);
            String name;
            if (missionType < 2) {
                name = texts[119 + targetId];
            } else {
                name = texts[109 + targetId];
            }
            renderer.drawString(name, targetNameX, targetRowY, 20);
        }
        // hudCached lets drawHud and drawRoad reuse the image until the mission ends.
        renderer.graphics = savedGraphics;
        hudCached = true;
    }

    /**
     * Draws the progress gauge and, near the target, a bracket that narrows as the gap shrinks.
     */
    private void drawGauge() {
        int fill;
        // Fill is the gap's share of gaugeHeight: 61440 of 122880 with height 100 gives 50; a
        // negative gap draws red.
        if ((fill = targetDistance * gaugeHeight / startDistance) < 0) {
            fill = -fill;
            renderer.graphics.setColor(255, 0, 0);
        } else {
            renderer.graphics.setColor(0, 0, 255);
        }
        if (fill > gaugeHeight) {
            fill = gaugeHeight;
        }
        renderer.graphics.fillRect(renderer.screenWidth - 5, renderer.screenHeight - 20 - fill, 3, fill);
        renderer.graphics.setColor(255, 255, 0);
        renderer.graphics.fillRect(renderer.screenWidth - 5, renderer.screenHeight - 20 - gaugeHeight, 3, gaugeHeight - fill);
        renderer.graphics.setColor(0);
        renderer.graphics.drawRect(renderer.screenWidth - 6, renderer.screenHeight - 20 - gaugeHeight, 4, gaugeHeight);
        // From 50000 down to 2500 the bracket half-width is (gap - 2400) / 1024, e.g. 23 at 26000.
        if (targetDistance < 50000 && targetDistance > 2500) {
            int markerY = screenBottom - 64;
            int halfSpan = targetDistance - 2400 >> 10;
            renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
            renderer.graphics.setColor(0, 255, 0);
            renderer.graphics.fillRect(renderer.halfWidth - halfSpan, markerY, halfSpan << 1, 1);
            renderer.graphics.fillRect(renderer.halfWidth - halfSpan, markerY - 5, 1, 10);
            renderer.graphics.fillRect(renderer.halfWidth + halfSpan, markerY - 5, 1, 10);
            return;
        }
        // Below 2500 a fixed 64-pixel bracket follows the target's lateral offset / 8.
        if (targetDistance < 2500) {
            int offset = carX[2] - carX[1] >> 3;
            int markerY = screenBottom - 64;
            renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
            renderer.graphics.setColor(0, 255, 0);
            renderer.graphics.fillRect(renderer.halfWidth - 32 + offset, markerY, 64, 1);
            renderer.graphics.fillRect(renderer.halfWidth - 32 + offset, markerY - 5, 1, 10);
            renderer.graphics.fillRect(renderer.halfWidth + 32 + offset, markerY - 5, 1, 10);
        }
    }

    /**
     * During the race: cached or live top panel, gauge, speed, time, score, race number, drift,
     * target health, mission icon, power bar, message box and warnings; before and after: start
     * prompt and message panel.
     */
    private void drawHud(int car) {
        renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
        if (raceStarted) {
            // The live panel is drawn until it settles, then cached; after the mission ends it is
            // drawn live again.
            if (hudCached && finishState == 0) {
                renderer.drawImage(110, 0, 0, 20);
            } else {
                drawPanel(2, 2, renderer.screenWidth - 4, renderer.fontHeight * 6, false);
                if (missionImage > 0) {
                    drawRightImage(missionImage);
                }
                if (missionType < 2) {
                    renderer.drawString(texts[119 + targetId], targetNameX, targetRowY, 20);
                } else {
                    renderer.drawString(texts[109 + targetId], targetNameX, targetRowY, 20);
                }
                renderer.drawString(new StringBuffer().append(texts[14]).append(":").toString(), 5, timeRowY, 20);
                renderer.drawString(new StringBuffer().append(texts[16]).append(":").toString(), 5, scoreRowY, 20);
                if (sameLayout) {
                    buildHud();
                }
            }
            drawGauge();
            renderer.graphics.setColor(200, 0, 0);
            // Speed is shown as a quarter, e.g. 1184 as 296.
            renderer.drawString(new StringBuffer().append("").append(GameRenderer.abs(carSpeed[car] >> 2)).toString(), 5, renderer.screenHeight - (renderer.fontHeight << 1), 68);
            renderer.graphics.setColor(240, 240, 240);
            renderer.drawString(texts[13], 5, renderer.screenHeight - renderer.fontHeight - 2, 6);
            // The score pads to eight digits and shows the last six.
            scoreText = new StringBuffer().append("00000000").append(score).toString();
            renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
            renderer.drawString(new StringBuffer().append("").append(timeLeft >> 3).toString(), timeX, timeRowY, 20);
            renderer.drawString(scoreText.substring(scoreText.length() - 6, scoreText.length()), scoreX, scoreRowY, 20);
            renderer.drawString(new StringBuffer().append(texts[60]).append(" ").append(raceNumber).toString(), renderer.screenWidth - 5, renderer.screenHeight - 5, 40);
            if (driftPoints > 20) {
                drawDriftText(new StringBuffer().append(texts[20]).append(" ").append(driftPoints).toString());
            }
            if (hitCarIndex != 0 && carVisible[hitCarIndex]) {
                drawCarHealth(hitCarIndex);
            }
            renderer.graphics.setClip(renderer.screenWidth - 32, renderer.screenHeight - 32, 16, 16);
            // The clip keeps a 16-pixel frame of image 102, and the image shifts 16 pixels per
            // mission type to pick it.
            renderer.drawImage(102, renderer.screenWidth - 32 - (missionType - 4 << 4), renderer.screenHeight - 16 - 16, 24);
            renderer.graphics.setColor(255, 255, 255);
            if (powerType != 0) {
                drawPowerBar(5, renderer.screenHeight - 20 - renderer.imageHeight(100), powerAmount >> 1, texts[23 + powerType]);
            }
            if (messageBoxTimer > 0) {
                drawMessageBox();
            }
            if (raceNumber == 15) {
                renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
                drawHealthBar(carScreenX, carScreenY - renderer.imageHeight(11) - 24, carHealth[1] >> 1);
            }
            // Under 100 frames the remaining time flashes large in the middle.
            if (timeLeft < 100 && timeLeft > 0) {
                renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
                renderer.selectFont(5);
                renderer.graphics.setColor(255, 200, 10);
                renderer.drawString(new StringBuffer().append(texts[14]).append(" ").append(timeLeft >> 3).append("").toString(),
                        renderer.halfWidth + renderer.nextRandom(3), renderer.halfHeight + renderer.nextRandom(3) + (renderer.fontHeight << 1), 3);
                renderer.selectFont(0);
            }
        } else {
            // The start prompt shows while waiting; its right soft key only before the mission is
            // decided.
            if (waitingToStart) {
                if (finishState == 0) {
                    drawSoftKeys("", texts[17]);
                }
                renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
                renderer.selectFont(5);
                renderer.graphics.setColor(255, 200, 10);
                renderer.drawString(texts[48], renderer.halfWidth, renderer.halfHeight + (renderer.fontHeight << 1), 3);
                renderer.selectFont(0);
            }
            if (messageTimer > -15) {
                drawMessage();
            }
        }
        // After the mission the race number shows, and on a win the mission box blinks with tick.
        if (finishState == 1) {
            renderer.drawString(new StringBuffer().append(texts[60]).append(" ").append(raceNumber).toString(), renderer.halfWidth, 30, 65);
            if (playerWon && tick > 5) {
                drawRightImage(missionImage);
            }
        }
    }

    /**
     * Draws a health bar above the car's top point when that point is visible; 500 health fills 31
     * pixels.
     */
    private void drawCarHealth(int car) {
        if (models[carModel[car]].pointVisible[1]) {
            int x = models[carModel[car]].screenX[1] - 16;
            int y = models[carModel[car]].screenY[1] - 9;
            int value = carHealth[car] >> 1;
            renderer.graphics.setColor(255 - (value >> 1), value, 0);
            renderer.graphics.fillRect(x, y, value >> 3, 5);
            renderer.graphics.setColor(0, 0, 0);
            renderer.graphics.drawRect(x, y, 32, 5);
        }
    }

    /**
     * Centres the label just above the car's top point.
     */
    private void drawCarLabel(int car, String label) {
        short x = models[carModel[car]].screenX[1];
        int y = models[carModel[car]].screenY[1] - renderer.fontHeight - renderer.fontOffset;
        renderer.graphics.setColor(255, 255, 255);
        renderer.drawString(label, x, y, 65);
    }

    // Draws sky, backdrop and the road surface, bending the road rows with curve and hill.
    private void drawRoad(int car) {
        // Draws sky, scrolling sky and back layers, lightning, and the ground strips row by row,
        // shifting each row by the decaying curve and hill and storing the shifts for
        // projectModel.
        this.roadBaseY = renderer.screenHeight - 5 - renderer.imageHeight(32);
        projector.horizonY = this.roadBaseY;
        renderer.graphics.setColor(skyColor);
        // With a cached HUD the sky fill starts below it.
        if (hudCached && finishState == 0) {
            renderer.graphics.fillRect(0, hudHeight, renderer.screenWidth, horizonY - renderer.imageHeight(30) - hudHeight);
        } else {
            renderer.graphics.fillRect(0, 0, renderer.screenWidth, horizonY - renderer.imageHeight(30));
        }
        int carOffset;
        // The player's x is scaled by 4 / 25, so 850 gives 136; beyond groundMargin the excess
        // becomes roadShift.
        if ((carOffset = (carX[car] << 2) / 25) > this.groundMargin) {
            roadShift = carOffset - this.groundMargin;
        } else if (carOffset < -this.groundMargin) {
            roadShift = carOffset + this.groundMargin;
        } else {
            roadShift = 0;
        }
        // The road centre moves opposite to the player, less the part moved into the car sprite.
        projector.centerX = renderer.halfWidth - carOffset + roadShift;
        // The sky scrolls at 1/256 and the back layer at 1/128 of the combined offset.
        int skyScroll = -(carX[1] - (roadShift >> 2) + parallaxOffset >> 8);
        int backScroll = -(carX[1] - (roadShift >> 2) + parallaxOffset >> 7);
        int skyX = renderer.mod(skyScroll, renderer.imageWidth(30)) - renderer.imageWidth(30);
        int backX = renderer.mod(backScroll, renderer.imageWidth(31)) - renderer.imageWidth(31);
        while (skyX < renderer.screenWidth) {
            skyX += renderer.imageWidth(30);
            renderer.drawImage(30, skyX, horizonY, 40);
        }
        while (backX < renderer.screenWidth) {
            backX += renderer.imageWidth(31);
            renderer.drawImage(31, backX, horizonY, 10);
        }
        // Lightning alternates a white sky flash with the bolt image.
        if (lightningTimer-- > 0) {
            if (renderer.mod(lightningTimer, 2) == 0) {
                renderer.graphics.setColor(255, 255, 255);
                renderer.graphics.fillRect(0, 0, renderer.screenWidth, horizonY);
            } else {
                renderer.drawImage(56, renderer.halfWidth, horizonY, 33);
            }
        }
        int depth = carZ[car];
        int stripe = 20;
        // The first strip boundary lies 20 * 1024 units ahead minus the player's depth in the
        // segment, so strips scroll forward as the car moves.
        projector.project(0, -1000, 20480 - depth + 50);
        int baseOffset = 0;
        projector.project(-carX[car], -1000, 50);
        int roadX = projector.centerX;
        int leftImage = 32;
        int rightImage = 33;
        int hill = segHeight[carSegment[car]];
        // The drawn curve is 1.5 times the stored one.
        int curve = segCurve[carSegment[car]] * 3 >> 1;
        curveAmount = curve;
        hillAmount = hill;
        // Curves slide the backdrop with the direction of travel.
        parallaxOffset += curve * GameRenderer.sign(carSpeed[car]) >> 3;
        int hillShift = hill >> 2;
        // Hills build up pitch, which raises or lowers the horizon.
        pitch -= hill;
        if (pitch > 450) {
            pitch = 450;
        } else if (pitch < -450) {
            pitch = -450;
        }
        horizonTarget = this.roadBaseY + (pitch >> 7) + 5;
        int row = this.roadBaseY;
        int rowCount = 0;
        int lineY;
        int prevLineY = lineY = row + hillShift;
        int prevCurve = curve;
        // The horizon cannot sit above the first ground row.
        if (horizonTarget < lineY) {
            horizonTarget = lineY;
        }
        // The first frame places the horizon directly, later frames close half the gap.
        if (firstFrame) {
            firstFrame = false;
            horizonY = horizonTarget;
        } else {
            horizonY += horizonTarget - horizonY >> 1;
        }
        int toggle = 0;
        int drawY = this.roadBaseY + 8;
        int stripeY = row;
        int first = 1;
        // Each row reduces the curve by an eighth plus one and the hill by a sixteenth plus one
        // until both reach 0; a curve of 64 goes 55, 48, 41, 35.
        while (((curve != 0 ? 1 : 0) | (hill != 0 ? 1 : 0) | first) != 0) {
            first = 0;
            int curveDecay = curve - (curve >> 3);
            int hillDecay = hill - (hill >> 4);
            curve = curveDecay - GameRenderer.sign(curveDecay);
            int shiftY = (hill = hillDecay - GameRenderer.sign(hillDecay)) >> 2;
            lineY = row + shiftY;
            // Stores this row's bend for projectModel.
            lineShiftY[row] = shiftY;
            lineShiftX[lineY] = curve >> 2;
            // A strip band is redrawn only when a strip boundary is passed or the bend changed.
            if (((row > stripeY ? 1 : 0) | (curve != prevCurve ? 1 : 0) | (prevLineY != lineY ? 1 : 0)) != 0) {
                // Crossing a boundary swaps between strips 32/33 and 34/35 and projects the next
                // boundary 1024 units nearer.
                if (row > stripeY) {
                    if ((toggle = 1 - toggle) == 0) {
                        leftImage = 32;
                    } else {
                        leftImage = 34;
                    }
                    rightImage = leftImage + 1;
                    stripe--;
                    projector.project(0, -1000, (stripe << 10) - depth + 50);
                    stripeY = projector.projY;
                }
                renderer.graphics.setClip(0, prevLineY, renderer.screenWidth, lineY - prevLineY);
                renderer.drawImage(leftImage, roadX + lineShiftX[lineY], drawY + shiftY, 24);
                renderer.drawImage(rightImage, roadX + lineShiftX[lineY], drawY + shiftY, 20);
                prevCurve = curve;
                prevLineY = lineY;
            }
            row++;
        }
        // Rows below the bent section get straight strips up to the screen bottom.
        int clipTop = lineY;
        int phase = 1 - toggle;
        for (int y = stripeY; y < renderer.screenHeight; y = projector.projY) {
            int left;
            if ((phase = 1 - phase) == 0) {
                left = 32;
            } else {
                left = 34;
            }
            int right = left + 1;
            renderer.graphics.setClip(0, clipTop, renderer.screenWidth, y - clipTop);
            renderer.drawImage(left, roadX, drawY, 24);
            renderer.drawImage(right, roadX, drawY, 20);
            clipTop = y;
            stripe--;
            projector.project(0, -1000, (stripe << 10) - depth + 50);
        }
        // The last partial band down to the screen bottom is filled.
        if (clipTop < renderer.screenHeight) {
            int lastPhase;
            int left;
            if ((lastPhase = 1 - phase) == 0) {
                left = 32;
            } else {
                left = 34;
            }
            int right = left + 1;
            int bottom = renderer.screenHeight;
            renderer.graphics.setClip(0, clipTop, renderer.screenWidth, bottom - clipTop);
            renderer.drawImage(left, roadX, drawY, 24);
            renderer.drawImage(right, roadX, drawY, 20);
        }
        renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
    }

    /**
     * Carries depth past 4096 into the next segment, adds 5 points, and sometimes starts birds at
     * each twentieth segment.
     */
    private void moveCar(int car, boolean rebuild) {
        if (carZ[car] > 4096) {
            carZ[car] -= 4096;
            advanceSegment(car, 1, rebuild);
            score += 5;
            // One chance in three at every twentieth segment for the player in bird weather.
            if (car == 1 && weatherType == 1 && renderer.mod(carSegment[car], 20) == 0 && renderer.nextRandom(3) == 0) {
                spawnBirds();
            }
        }
    }

    /**
     * Places the target 15 segments ahead in lane -400, 0 or 400 at speed 500 to 699 with full
     * health.
     */
    private void spawnTarget(int car, int sprite) {
        carTargetX[car] = 400 * renderer.nextRandom(3) - 400;
        carX[car] = carTargetX[car];
        carY[car] = 0;
        carHitCooldown[car] = 0;
        carSpeed[car] = (short) (500 + renderer.nextRandom(200));
        carTargetSpeed[car] = carSpeed[car];
        carRole[car] = 1;
        carActive[car] = true;
        carVisible[car] = true;
        // Adding segments here does not wrap; advanceSegment wraps only on the next crossing.
        carSegment[car] = carSegment[1] + 15;
        carHealth[car] = 500;
        carSprite[car] = sprite;
        setCarSprite(carModel[car], carSprite[car]);
        syncModel(car);
        prepareModel(0, carModel[car], true);
    }

    /**
     * Places a car 5 segments ahead in a random lane at 200 to 280 below the player's speed,
     * clamped to 300 to 800; slot 3 may become a pickup.
     */
    private void spawnTraffic(int car) {
        // Before the start cars use the outer lanes ±600, afterwards 0 or 600.
        if (waitingToStart) {
            carTargetX[car] = 600 * (renderer.nextRandom(2) * 2 - 1);
        } else {
            carTargetX[car] = 600 * renderer.nextRandom(2);
        }
        carX[car] = carTargetX[car];
        carY[car] = 0;
        carZ[car] = 0;
        carHitCooldown[car] = 0;
        // For example player speed 1000 gives 720 to 800.
        carSpeed[car] = (short) (carSpeed[1] - renderer.nextRandom(5) * 20 - 200);
        if (carSpeed[car] < 300) {
            carSpeed[car] = 300;
        }
        if (carSpeed[car] > 800) {
            carSpeed[car] = 800;
        }
        carTargetSpeed[car] = carSpeed[car];
        // Slot 3 becomes a pickup when none is out and the cooldown is over: mission 0 offers
        // movement powers or, with the siren, weapons; mission 1 with the siren and distance runs
        // offer all four.
        if (car == 3) {
            if (!pickupActive && pickupCooldown <= 0) {
                if (missionType == 0) {
                    if (sirenOn) {
                        carSprite[car] = 90 + renderer.nextRandom(2) + 2;
                    } else {
                        carSprite[car] = 90 + renderer.nextRandom(2);
                    }
                } else if (missionType == 1) {
                    if (sirenOn) {
                        carSprite[car] = 90 + renderer.nextRandom(4);
                    } else {
                        carSprite[car] = 90 + renderer.nextRandom(2);
                    }
                } else {
                    carSprite[car] = 90 + renderer.nextRandom(4);
                }
                carRole[car] = 3;
                pickupActive = true;
                pickupCooldown = 80;
            }
        } else {
            // Other slots except 2 get a random car image 16 to 23.
            if (car != 2) {
                carSprite[car] = 14 + renderer.nextRandom(8) + 2;
            }
            carRole[car] = 1;
        }
        carZ[car] = 0;
        carSegment[car] = carSegment[1] + 5;
        carHealth[car] = 500;
        carActive[car] = true;
        carVisible[car] = true;
        setCarSprite(carModel[car], carSprite[car]);
        syncModel(car);
        prepareModel(0, carModel[car], true);
    }

    /**
     * Makes the picked pickup the active power with full charge and ends any firing or boost.
     */
    private void grantPower() {
        pickupActive = false;
        crateState = 2;
        powerType = pickedPower;
        powerAmount = 100;
        boostState = 0;
        gunFiring = false;
        laserFiring = false;
    }

    /**
     * Hides and deactivates a slot and clears the health bar if it pointed there.
     */
    private void removeCar(int car) {
        carVisible[car] = false;
        carActive[car] = false;
        if (car == hitCarIndex) {
            hitCarIndex = 0;
        }
    }

    /**
     * Per-car physics by role: player jumps, edges and drift; AI speed, collisions and damage;
     * debris and pickups.
     */
    private void updateCar(int car) {
        // Depth of the car's model relative to the player; this is the previous sync when moveCar
        // has not synced it this frame.
        int distance = models[carModel[car]].posZ - carZ[1];
        // A quarter of the speed difference widens the collision window for fast approaches.
        int closing = carSpeed[1] - carSpeed[car] >> 2;
        if (carHitCooldown[car] > 0) {
            carHitCooldown[car]--;
        }
        if (carRole[car] == 0) {
            // Jump: airborne frames lose 60 velocity each, so a 300 launch peaks about 900 up
            // after five frames; landing sends sparks and bounces at a quarter speed until under
            // 16.
            carY[car] -= jumpVelocity;
            if (carY[car] < 0) {
                carBounce[car] = (short) GameRenderer.sign(-jumpVelocity);
                jumpVelocity -= 60;
            } else if (carY[car] > 0) {
                for (int i = 0; i < renderer.nextRandom(3) + 3; i++) {
                    spawnWreck(carScreenX, carScreenY);
                }
                jumpVelocity = -(jumpVelocity >> 2);
                boostState = 0;
                if (GameRenderer.abs(jumpVelocity) < 16) {
                    jumpVelocity = 0;
                }
                carY[car] = 0;
            }
            // Past ±800 the car rumbles, and it is held within ±850.
            if (carX[car] > 800) {
                if (carSpeed[car] > 10) {
                    carBounce[car] = (short) renderer.nextRandom(2);
                }
                if (carX[car] > 850) {
                    carX[car] = 850;
                }
            } else if (carX[car] < -800) {
                if (carSpeed[car] > 10) {
                    carBounce[car] = (short) renderer.nextRandom(2);
                }
                if (carX[car] < -850) {
                    carX[car] = -850;
                }
            }
            // Drift push is speed times curve over 7200 with throttle, or 7250 without, capped at
            // 80: speed 1184 with curve 192 gives 31.
            if (throttleCount > 0) {
                driftForce = carSpeed[car] * curveAmount / 7200;
            } else {
                driftForce = carSpeed[car] * curveAmount / 7250;
            }
            if (GameRenderer.abs(driftForce) > 80) {
                driftForce = 80 * GameRenderer.sign(driftForce);
            }
            // The push only acts near the road surface.
            if (carY[car] > -10) {
                carX[car] += -driftForce;
            }
            if (smokeCount > 0) {
                if (!soundManager.isPlaying(2)) {
                    playSound(2, soundManager.volume, 1);
                }
                smokeCount--;
            }
            // Steering with the push and harder than 140 builds drift points; ending the drift
            // above 20 pays them out.
            if (GameRenderer.sign(driftForce) == GameRenderer.sign(carTurn[car]) && GameRenderer.abs(carTurn[car]) > 140 && driftForce != 0) {
                driftPoints++;
                smokeCount = renderer.nextRandom(2) + 2;
            } else if (driftPoints > 20) {
                addPoints(driftPoints);
                showMessage(new StringBuffer().append(texts[20]).append(": +").append(driftPoints).toString(), -1, -1, renderer.halfWidth - 5,
                        renderer.halfHeight - renderer.fontHeight);
                driftPoints = 0;
            }
        } else if (carRole[car] == 1) {
            if (carActive[car]) {
                // The target flees when close: mission 1 within 4000, mission 0 within 3000,
                // faster when healthier; further away its speed is capped at 800.
                if (car == 2) {
                    if (missionType < 2) {
                        if (missionType == 1) {
                            if (targetDistance < 4000) {
                                carTargetSpeed[car] += (short) ((carSpeed[1] >> 1) + (4000 - targetDistance >> 11) + (carHealth[car] << 1) - carTargetSpeed[car] >> 2);
                                carSpeed[car] += (short) (carTargetSpeed[car] - carSpeed[car] >> 2);
                            } else if (carTargetSpeed[car] > 800) {
                                carTargetSpeed[car] = 800;
                            }
                        } else if (missionType == 0) {
                            if (targetDistance < 3000) {
                                carTargetSpeed[car] += (short) (carSpeed[1] + (3500 - targetDistance >> 7) + (carHealth[car] << 1) - carTargetSpeed[car] >> 2);
                                carSpeed[car] += (short) (carTargetSpeed[car] - carSpeed[car] >> 1);
                            } else if (carTargetSpeed[car] > 800) {
                                carTargetSpeed[car] = 800;
                            }
                        } else if (carTargetSpeed[car] > 800 && targetDistance > 5000 && carTargetSpeed[car] > carSpeed[1] - 200) {
                            carSpeed[car] -= 10;
                            carTargetSpeed[car] -= 20;
                        }
                    } else if (targetDistance < 3000 && !soundManager.isPlaying(3)) {
                        playSound(3, soundManager.volume, 1);
                    }
                } else {
                    // Traffic is kept between 400 and 300 below the player's speed, so the player
                    // overtakes it.
                    if (carTargetSpeed[car] < (short) (carSpeed[1] - 400)) {
                        carTargetSpeed[car] = (short) (carSpeed[1] - 400);
                    }
                    if (car != 2 && carTargetSpeed[car] > (short) (carSpeed[1] - 300)) {
                        carTargetSpeed[car] = (short) (carSpeed[1] - 300);
                    }
                }
                // Cars are shown from 300 to 25000 ahead; outside that they are removed, except
                // the chase target, which is only hidden.
                if (distance >= 300 && distance <= 25000) {
                    carVisible[car] = true;
                    // A crash needs the car 100 ahead up to 700 plus closing, within 370 sideways,
                    // the player not high in a jump, and no cooldown.
                    if (distance > 100 && distance < 700 + closing && GameRenderer.abs(carX[1] - carX[car]) < 370 && carY[1] > -250 && carHitCooldown[car] <= 0) {
                        playSound(9, soundManager.volume, 1);
                        // Impact is an eighth of the speed difference: player 1000 and car 600
                        // give 50; the player drops to 750 and the car takes 1000.
                        carImpact[car] = (short) (GameRenderer.abs(carSpeed[1] - carSpeed[car]) >> 3);
                        short playerSpeed = carSpeed[1];
                        carSpeed[1] -= (short) (carSpeed[1] >> 2);
                        carTargetSpeed[car] = playerSpeed;
                        carSpeed[car] = playerSpeed;
                        carHitCooldown[car] = 8;
                        syncModel(car);
                        // The car is pushed to the far lane and both cars steer apart by 256.
                        carTargetX[car] = -600 * GameRenderer.sign(carX[1] - carX[car]);
                        carTurn[car] = (short) (GameRenderer.sign(carX[car] - carX[1]) << 8);
                        carTurn[1] = (short) -carTurn[car];
                        if (missionType > 1 || car == 2) {
                            this.hitCarIndex = car;
                        }
                        if (car == 2) {
                            addPoints(carImpact[car] / 10 * 10);
                        } else {
                            addPoints(-(carImpact[car] / 10) * 10);
                        }
                        for (int i = 0; i < renderer.nextRandom(3) + 3; i++) {
                            spawnWreck(models[carModel[car]].screenX[1], models[carModel[car]].screenY[1]);
                        }
                        spawnDebris(carX[car], 0, car, 0, carSpeed[car]);
                        // On the final race, hitting the target also costs the player 1.2 times
                        // the impact.
                        if (raceNumber == 15 && car == 2) {
                            carHealth[1] -= carImpact[car] * 6 / 5;
                        }
                    }
                } else {
                    if (car != 2 || missionType > 1) {
                        removeCar(car);
                    }
                    carVisible[car] = false;
                }
                // Queued damage is applied once; at 0 health the car is removed and the target
                // pays killBonus except in mission 1.
                if (carImpact[car] > 0) {
                    carHealth[car] -= carImpact[car];
                    carImpact[car] = 0;
                    if (carHealth[car] <= 0) {
                        playSound(9, soundManager.volume, 1);
                        removeCar(car);
                        spawnDebris(carX[car], 0, car, 1, carSpeed[car]);
                        if (car == 2 && missionType != 1) {
                            addPoints(killBonus);
                            showMessage(new StringBuffer().append(texts[19]).append(": +").append(killBonus).toString(), -1, -1, renderer.halfWidth - 5,
                                    renderer.halfHeight - renderer.fontHeight);
                        }
                    }
                }
            }
        } else if (carRole[car] == 2) {
            // Debris slows by a quarter minus one per frame (800, 601, 452) and is removed once
            // high or within 300 of the player.
            if (carY[car] <= 500 && distance >= 300) {
                carSpeed[car] -= (short) (carSpeed[car] >> 2) - 1;
                carZ[car] += carSpeed[car];
            } else {
                carY[car] = 0;
                removeCar(car);
            }
        }
        // On the road, speed loses a sixty-fourth plus one per frame, steering moves the car
        // sideways by half the turn rate, and negative speed is clamped to 0.
        if (carRole[car] == 0 || carRole[car] == 1) {
            if (carY[car] > -10) {
                carSpeed[car] -= (carSpeed[car] >> 6) + GameRenderer.sign(carSpeed[car]);
                carX[car] += GameRenderer.sign(carSpeed[car]) * carTurn[car] >> 1;
            }
            carZ[car] += carSpeed[car];
            if (carSpeed[car] < 0) {
                carSpeed[car] = 0;
                return;
            }
        } else if (carRole[car] == 3 && carActive[car]) {
            // Pickups out of range are removed and allow a new one.
            if (distance < 100 || distance > 25000) {
                pickupActive = false;
                removeCar(car);
                return;
            }
            // Collecting needs closeness, the briefing over, the mission open and the player not
            // high in a jump.
            if (distance < 700 + closing && GameRenderer.abs(carX[1] - carX[car]) < 250 && missionTimer > 85 && finishState == 0 && carY[1] > -250) {
                removeCar(car);
                int picked = carSprite[car] - 90 + 1;
                // A new kind is delivered by the helicopter; the same kind is granted at once.
                if (pickedPower != picked) {
                    pickedPower = picked;
                    copterState = 2;
                } else {
                    pickedPower = picked;
                    grantPower();
                }
                showMessage(new StringBuffer().append(texts[23]).append(": ").append(texts[23 + pickedPower]).toString(), -1, -1, renderer.halfWidth - 5,
                        renderer.halfHeight - renderer.fontHeight);
            }
            // Pickups aim at 200 below the player's speed and move at half their speed, so the
            // player closes in.
            carTargetSpeed[car] = (short) (carSpeed[1] - 200);
            carZ[car] += carSpeed[car] >> 1;
        }
    }

    /**
     * Puts the camera on the target's segment and depth, 400 up at the road centre.
     */
    private void placeCamera(int camera, int target) {
        carSegment[camera] = carSegment[target];
        carX[camera] = 0;
        carY[camera] = 400;
        carZ[camera] = carZ[target];
    }

    /**
     * Starts the sound at the given volume through the sound manager.
     */
    private void playSound(int sound, int volume, int loops) {
        soundManager.play(sound, volume);
    }
}
