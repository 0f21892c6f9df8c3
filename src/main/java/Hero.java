/*
 * Drives the player character: it turns key codes into action codes, updates movement, health,
 * reloading and tile effects each tick, and fires the selected weapon from draw. keyPressed and
 * keyReleased map keys to a signed action code for handleKey, which sets flags that tick (through
 * updateNormal or updateFlying) and draw act on later. Ammo lives in GameShop.weaponTable, with
 * clip, reserve and unlock flag in columns 0, 1 and 2, and health lives in GameShop.heroHealth.
 * setState pairs currentState with an animation and applies its guards. In alternate mode
 * (altMode) sprite 0 is steered freely and sprite 1 is a turret that follows it.
 */
import app.resource.Actor;
import app.resource.TileMap;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite index 0 is the hero body in both modes. Only alternate mode allocates a second sprite,
 * index 1, which updateFlying keeps 30 pixels below sprite 0.
 */
public class Hero extends Actor {


/**
 * Supplies the npc, bullet, effect and script layers, the frame counter, the random source and the
 * camera that this class reads and drives.
 */
private GameCanvas game;
/**
 * 0 up, 1 down, 2 left, 3 right. fireBeam stretches the beam up, down, left and right for these,
 * and handleKey's actions 1 to 4 set facing 0 to 3.
 */
byte   facing        = 0;

/**
 * Holds one of the state constants below. setState writes it, but aimAt and updateIdle also assign
 * it directly and so skip setState's guards.
 */
byte currentState   = 0; 
	/** Health cap used for regeneration and revival */
	byte maxEnergy      = 20;
	
	/** Temporary invulnerability */
	byte invulnerableTicks = 0;
	/**
	 * While true, hit and die do nothing. updateNormal counts invulnerableTicks and clears the
	 * flag on the 61st tick.
	 */
	boolean invulnerable   = false;
	
	/** Health regeneration interval and counter */
	short regenInterval   = 95;
	/**
	 * Counts ticks towards the next health point. With regenInterval 95 one point comes every 96
	 * ticks; a set slotData flag 11 lowers the interval to 10, or one point per 11 ticks.
	 */
	short regenTicks       = 0;
	
	/** Footstep effect frame */
	byte footstepFrame = 0;

/**
 * Set by hit and die and cleared when draw finishes the splash. While set it also stops
 * regeneration and keeps hit from entering the hurt state again.
 */
boolean effectActive;
/**
 * 0 means no splash chosen yet; draw then picks 1 (splashFramesA with gameImages[0]) or 2
 * (splashFramesB with gameImages[1]).
 */
byte effectPhase    = 0; 
/**
 * Row of the active splash table drawn this frame; it rises by one per draw and goes back to 0
 * after the last row.
 */
byte effectIndex = 0;

/**
 * Counts standing ticks in updateIdle; past 80 the idle animation 55 starts.
 */
byte idleTicks;

/**
 * Action code (1 to 4) of the held direction key, or 0 when none. updateNormal uses it to move
 * standing into walking each tick.
 */
byte pressedDir;

/** Cooldown before another dash */
public byte dashCooldown = 0;

final byte maxCombo;

byte spinFrame;

byte homeX;
byte homeY;

/**
 * Counts frames while a weapon or the turret fires; a shot leaves whenever it is a multiple of the
 * fire interval, so resetting it to 0 makes the next shot immediate.
 */
int actionTicks;

/**
 * lockedTarget is an npcLayer index, -1 for no lock; lockedX and lockedY are reset to -1 together
 * with it.
 */
int lockedX;
int lockedY;
int lockedTarget;

/**
 * True while fire is held (or a grenade or special throw is under way); draw runs the current
 * weapon on every frame it stays true.
 */
boolean attacking;

/**
 * For the gun, 0 means the aim must be recomputed and 1 means aimed and firing; for the beam, 1
 * means its rectangle is fixed. Actions 14 to 17 also write 1 or 2 here.
 */
byte attackPhase;

int lastHitId;

byte comboStep;

/**
 * One row per weapon. Column 1 is the clip size, column 2 the reserve that refillWeapon restores
 * and column 6 the frames between shots.
 */
short[][] weaponStats;

/**
 * Reload progress; drawReload completes the reload when it reaches 20 and draws the arc from it.
 */
int reloadTicks;

/**
 * Map attribute under sprite 0's position, read each tick by checkTile.
 */
byte  tileCode;

/**
 * Set when the hero stands on one of tiles 10 to 13 while facing the direction that tile is paired
 * with in checkTile; cleared on any other tile.
 */
boolean actionPending;

boolean reloading;

int barColor;

/**
 * npcLayer index of the npc the hero currently touches, or -1. While set, a fire press enters the
 * use state instead of attacking.
 */
short targetIndex;

final byte	idleAnim		= 0;
final byte	walkAnim 		= 1;
final byte	jumpAnim 		= 2;
final byte	attackAnim 		= 3;

final byte    guardAnim    = 4;
final byte    hurtAnim     = 5;
final byte    swimAnim     = 6;

final byte	castAnim		= 7;

static final byte modeIdle   = 0;
static final byte modeWalk   = 1;
static final byte modeAttack = 2;
static final byte modeDefend = 3;
static final byte modeSpecial = 4;

/**
 * True once collectWeapons has seen weapon 4's unlock flag; switchWeapon then offers weapon 4 at
 * the end of each cycle.
 */
boolean	specialUnlocked;

/**
 * Box offsets and size; spawnAtStart copies sprite 0's current geometry into them in alternate
 * mode.
 */
byte offsetX;
byte offsetY;

byte sizeW;
byte sizeH;

/**
 * Alternate-mode velocity, set by actions 18 to 21 and added to relX and relY each tick after
 * updateFlying's clamps.
 */
byte velX;
byte velY;

/**
 * Sprite 0's position relative to the view in alternate mode, so it keeps its screen place while
 * the view scrolls. When both are 0 they are rebuilt from the sprite's position.
 */
int relX;
int relY;

/**
 * Stays -2 here. updateFlying derives -4 (gravity << 1) for the top of the map and 2 (its absolute
 * value) for the push away from a ceiling or contact, and the upward turret shot speed 14 from it.
 */
byte gravity;

/**
 * 0 fires left, 1 up-left, 2 up, 3 up-right, 4 right, and 5 shows the rest animation without
 * firing. Keys only move it within 0 to 4.
 */
byte turretDir;

boolean turretSweepBack;

boolean altMode;

/**
 * npc contact index, -1 for none; any other value pushes the flying hero downward in updateFlying.
 */
int contactIndex;

byte shotSpeed;

/**
 * Up to five unlocked weapon numbers other than 4, filled in table order, with -1 for an empty
 * slot.
 */
byte slotIds[];

/**
 * Set by die or by falling below the view in alternate mode. updateNormal and updateFlying then
 * count exitTicks and call game.fadeIn(false) when it reaches 50.
 */
boolean exiting;

int exitTicks;

/**
 * Cleared whenever game.activeTargets no longer contains it.
 */
int	 trackedTarget;		

	/**
	 * tick frees sprite 0 when this is set. frozen blocks damage and pauses the exit countdown.
	 */
	boolean leavingLevel;

boolean frozen;

/**
 * Index of the slot switchWeapon selects next. It starts at 1 because slot 0 normally holds the
 * weapon in use at the start.
 */
int		slotCursor;


/**
 * World-space rectangle of the beam, fixed on the first frame of a beam hold and zeroed when the
 * attack ends.
 */
int beamX;
int beamY;
int beamW;
int beamH;

int spawnCount;

/**
 * lockedOn and the target index range are reset together with the lock. draw treats any value
 * other than false, 0 and 100 as leftovers to clear.
 */
boolean lockedOn;

int	maxTargetIndex;
	
int  minTargetIndex;

/**
 * 0 idle, 1 a throw is requested (fire pressed again while aiming with a lock), 2 thrown and
 * waiting for the lock to clear.
 */
byte throwPhase;

boolean switchRequested;

/**
 * Target that fireGun aimed at on its previous frame; a different lockedTarget forces a new aim.
 */
int	lastLockTarget;

int prevTargetIndex = -1;
	

/**
 * Step pair from FixedMath.angleOffset: x step in [0], y step in [1].
 */
int[]    pathSteps;
byte	    targetDirection;
	
int	    muzzlePos[];
/**
 * Aim point, 15 pixels above the locked npc's position. fireGun compares it with the npc's current
 * position to notice movement.
 */
int 	targetPx;
int	    targetPy;

	
private int       lastKey;
/**
 * Previous press code and the time of the last handled press or release; handleKey compares them
 * for the double-tap dash.
 */
private int   lastTapKey;
private int   lastReleaseKey;
private long  lastTapTime;
/**
 * Direction (0 to 3) of the last walk or flying key press. A release stops movement only when it
 * matches, so releasing an older key while a newer one is held changes nothing.
 */
byte   tapDir;

/**
 * Values for currentState; setState maps each handled one to an animation base id plus the facing
 * offset.
 */
final byte stateStand			= 0;
final byte stateWalk			= 1; 
final byte stateAttack			= 8;
final byte stateHit				= 9;
final byte stateDie				= 10;

final byte stateConveyor		= 11;
final byte stateSpin			= 13;
final byte stateLeap			= 14;

final byte stateDying         = 17;
final byte stateTeleport      = 18;
final byte stateReload        = 19;	
final byte stateScope         = 20;



final byte  stateAim         = 21;
final byte  stateThrow       = 22;
final byte  stateUse         = 23;


final byte  stateConveyorWalk = 24;

final byte	stateDash		= 25;



/**
 * Allocates one sprite in normal mode or two in alternate mode, then places sprite 0 on the first
 * start tile found scanning rows top to bottom. If the map has no start tile the sprite keeps its
 * spawn point of 50, 50.
 */
public void spawnAtStart() {
    if (!altMode) {
        allocate(1, (byte) 3);
        spawn(50, 50, (short) 0, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0);
        // Facing is set before setState so the stand animation uses the down offset 0.
        facing = 1;
        setState(stateStand, 0);
    } else {
        // Alternate mode makes sprite 1 with a different kind (17) and starts sprite 0 on
        // animation 1, the one the flying keys return to.
        allocate(2, (byte) 3);
        spawn(50, 50, (short) 0, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0);
        spawn(50, 50, (short) 17, (byte) 1, (byte) 0, false, "", (byte) 0, (byte) 0);
        setAnimation(0, 1, 0);
        // Caches sprite 0's box, replacing the normal-mode defaults set in the constructor.
        offsetX = getLeftX(0);
        offsetY = getOffsetY(0);
        sizeW = getWidth(0);
        sizeH = getHeight(0);
    } 
    // place the hero on the first start tile of the map
    for (int row = 0; row < TileMap.getMapPixelHeight() / 16; row++) {
        for (int col = 0; col < TileMap.getMapPixelWidth() / 16; col++) {
            if (TileMap.getAttribute(col * 16, row * 16) == GameShop.startTile) {
                setPosition(0, col * 16, row * 16);
                game.setCamera(col, row);
                return;
            }
        }
    }
}				

    /**
     * Fills the clip to its size and the reserve to weaponStats column 2. For weapon 0 that is
     * clip 30 and reserve 400. The slot list picks up a new unlock on the next switch, since
     * switchWeapon calls collectWeapons.
     */
    public void refillWeapon(byte weapon, boolean unlock) {
        GameShop.weaponTable[weapon][0] = weaponStats[weapon][1];
        GameShop.weaponTable[weapon][1] = weaponStats[weapon][2];
        if (unlock) {
            // Column 2 of GameShop.weaponTable is the unlock flag that collectWeapons reads.
            GameShop.weaponTable[weapon][2] = 1;
        }
        // Any reload in progress is cancelled so the indicator does not complete against the new
        // counts.
        reloading = false;
        reloadTicks = 0;
    }

    private void init() {}

    /** Lists the unlocked weapons; weapon 4 is tracked separately. */
    public void collectWeapons() {
        // Slots are rebuilt from GameShop.weaponTable on every call. specialUnlocked is only ever set
        // here, never cleared.
        slotIds[0] = -1;
        slotIds[1] = -1;
        slotIds[2] = -1;
        slotIds[3] = -1;
        slotIds[4] = -1;
        // Example: with flags set for weapons 0, 2 and 4, slotIds becomes {0, 2, -1, -1, -1} and
        // specialUnlocked turns true. A sixth unlocked weapon would have no free slot and is left
        // out.
        for (int i = 0; i < GameShop.weaponTable.length; i++) {
            if (slotIds[0] == -1 && GameShop.weaponTable[i][2] == 1 && i != 4) {
                slotIds[0] = (byte) i;
            } else if (slotIds[1] == -1 && GameShop.weaponTable[i][2] == 1 && i != 4) {
                slotIds[1] = (byte) i;
            } else if (slotIds[2] == -1 && GameShop.weaponTable[i][2] == 1 && i != 4) {
                slotIds[2] = (byte) i;
            } else if (slotIds[3] == -1 && GameShop.weaponTable[i][2] == 1 && i != 4) {
                slotIds[3] = (byte) i;
            } else if (slotIds[4] == -1 && GameShop.weaponTable[i][2] == 1 && i != 4) {
                slotIds[4] = (byte) i;
            } else if (GameShop.weaponTable[i][2] == 1 && i == 4) {
                specialUnlocked = true;
            }
        }
    }

    /**
     * Rebuilds the slots, then selects slotIds[slotCursor] and moves the cursor on. Past the last
     * filled slot it wraps to 0 and picks weapon 4 first if it is unlocked, leaving the cursor at
     * 0 so the following switch selects slot 0. Example with slots {0, 2, -1, ...} and cursor 1:
     * 2, then 4, then 0, then 2.
     */
    private void switchWeapon() {
        try {
            collectWeapons();
            // Exceptions inside the try are dropped, and the weapon stays whatever was last
            // assigned.
            if (slotCursor >= slotIds.length) {
                slotCursor = 0;
                if (specialUnlocked) {
                    GameShop.currentWeapon = 4;
                    return;
                }
            } else if (slotIds[slotCursor] == -1) {
                slotCursor = 0;
                if (specialUnlocked) {
                    GameShop.currentWeapon = 4;
                    return;
                }
            }
            GameShop.currentWeapon = slotIds[slotCursor];
            slotCursor++;
        } catch (Exception e) {}
    }

    /**
     * Sets every default before calling collectWeapons, which needs GameShop.weaponTable and
     * slotIds to exist already.
     */
    public Hero(boolean enabled, GameCanvas game) {
        super(enabled);
        maxCombo = 10;
        spinFrame = 0;
        homeX = -100;
        homeY = -100;
        actionTicks = 0;
        lockedX = -1;
        lockedY = -1;
        lockedTarget = -1;
        attacking = false;
        attackPhase = 0;
        lastHitId = -1;
        comboStep = 0;
        // Rows are weapons 0 to 4. Example: weapon 0 has a 30-round clip, a 400-round reserve and
        // fires every 2 frames; weapon 1 fires a spread every 6 frames from an 8-round clip.
        weaponStats = new short[][]{{15, 30, 400, 112, 138, 20, 2, 12}, {50, 8, 64, 48, 64, 20, 6, 12},
                {15, 30, 150, 160, 160, 20, 1, 6}, {100, 1, 10, 180, 180, 40, 30, 6}, {100, 1, 5, 180, 180, 40, 30, 6}};
        reloadTicks = 0;
        tileCode = 0;
        actionPending = false;
        reloading = false;
        barColor = 14208204;
        targetIndex = -1;
        specialUnlocked = false;
        offsetX = -10;
        offsetY = -25;
        sizeW = 21;
        sizeH = 20;
        velX = 0;
        velY = 0;
        relX = 0;
        relY = 0;
        gravity = -2;
        turretDir = 2;
        turretSweepBack = false;
        altMode = false;
        contactIndex = -1;
        shotSpeed = 12;
        slotIds = new byte[5];
        exiting = false;
        exitTicks = 0;
        trackedTarget = -1;
        leavingLevel = false;
        frozen = false;
        // Starting at 1 means the first switch moves to the second slot rather than reselecting
        // slot 0.
        slotCursor = 1;
        beamX = 0;
        beamY = 0;
        beamW = 0;
        beamH = 0;
        spawnCount = 0;
        lockedOn = false;
        maxTargetIndex = 0;
        minTargetIndex = 100;
        throwPhase = 0;
        switchRequested = false;
        lastLockTarget = -1;
        targetDirection = 0;
        targetPx = 0;
        targetPy = 0;
        lastKey = 0;
        lastTapKey = 0;
        lastReleaseKey = 0;
        lastTapTime = 0L;
        tapDir = 0;
        this.game = game;
        init();
        // Builds slotIds and specialUnlocked from the current unlock flags, so the hero starts
        // with a correct weapon list.
        collectWeapons();
    }

    /** Reacts to the tile under the hero; tiles 10 to 13 push in one direction each. */
    public void checkTile(int i) {
        tileCode = TileMap.getAttribute(getX(0), getY(0));
        // Tiles 10 to 13 put a standing, non-attacking hero into the conveyor state; each tile
        // also sets actionPending only for one facing.
        switch (tileCode) {
            case 10:
            case 11:
            case 12:
            case 13:
                if (currentState == stateStand && !attacking) {
                    setState(stateConveyor, 0);
                }
                // Pairs: tile 10 with facing 3 (right), 11 with 2 (left), 12 with 1 (down), 13
                // with 0 (up). Any other facing clears the flag.
                if (tileCode == 10 && facing == 3) {
                    actionPending = true;
                    break;
                }
                if (tileCode == 11 && facing == 2) {
                    actionPending = true;
                    break;
                }
                if (tileCode == 12 && facing == 1) {
                    actionPending = true;
                    break;
                }
                if (tileCode == 13 && facing == 0) {
                    actionPending = true;
                    break;
                }
                actionPending = false;
                break;
            // Leaving these tiles turns the conveyor states back into plain standing and walking.
            default:
                if (currentState == stateConveyor) {
                    setState(stateStand, 0);
                } else if (currentState == stateConveyorWalk) {
                    setState(stateWalk, 0);
                }
                actionPending = false;
                break;
        }
    }

    /**
     * With a lock, aims at the npc and fires along a 16-sector direction. Without one, fires
     * straight in the facing direction. Both paths spend one round per shot every
     * weaponStats[w][6] frames. Example: weapon 0 fires on frames 0, 2, 4 and so on, so a full
     * 30-round clip lasts 60 frames before draw ends the attack.
     */
    public void fireGun() {
        if (lockedTarget != -1) {
            // A new target or a target that has moved sends the gun back to phase 0, so the aim is
            // recomputed on this same call.
            if (lastLockTarget != lockedTarget || targetPx != game.npcLayer.getX(lockedTarget)
                    || targetPy != game.npcLayer.getY(lockedTarget) - 15) {
                attackPhase = 0;
            }
            if (attackPhase == 0) {
                targetPx = game.npcLayer.getX(lockedTarget);
                targetPy = game.npcLayer.getY(lockedTarget) - 15;
                // The first angle, from 15 pixels above the hero's feet, picks the pose and the
                // muzzle. The second angle is measured from that muzzle, so the shot starts at the
                // gun.
                muzzlePos = aimAt(FixedMath.angleBetween(getX(0), getY(0) - 15, targetPx, targetPy));
                int angle = FixedMath.angleBetween(muzzlePos[0], muzzlePos[1], targetPx, targetPy);
                pathSteps = FixedMath.angleOffset(angle, shotSpeed);
                targetDirection = angleToSector(angle);
                attackPhase = 1;
            }
            if (attackPhase == 1) {
                // Shots fall on every weaponStats[w][6]-th tick. actionTicks starts at 0, so the
                // first shot leaves at once, and each shot costs one round.
                if (actionTicks % weaponStats[GameShop.currentWeapon][6] == 0) {
                    GameShop.weaponTable[GameShop.currentWeapon][0]--;
                    game.bulletLayer.moveTo(muzzlePos[0], muzzlePos[1], 100, targetDirection);
                }
                actionTicks++;
            }
            lastLockTarget = lockedTarget;
            // When the npc slot is freed the lock and aim are dropped, and the next frame fires in
            // the facing direction.
            if (game.npcLayer.isFree(lockedTarget)) {
                lockedTarget = -1;
                lockedX = -1;
                lockedY = -1;
                lastLockTarget = -1;
                attackPhase = 0;
            }
        } else {
            // The negative facing code makes aimAt choose the straight pose for that side.
            if (actionTicks % weaponStats[GameShop.currentWeapon][6] == 0) {
                GameShop.weaponTable[GameShop.currentWeapon][0]--;
                muzzlePos = aimAt(-(facing + 1));
                game.bulletLayer.moveTo(muzzlePos[0], muzzlePos[1], 100, -(1 + facing));
            }
            actionTicks++;
        }
    }

    /**
     * Each volley spends one round and sends three bullets with codes -10, -11 and -12 from the
     * same muzzle. Weapon 1's 8 rounds fire on frames 0, 6, ... 42.
     */
    public void fireSpread() {
        if (actionTicks % weaponStats[GameShop.currentWeapon][6] == 0) {
            GameShop.weaponTable[GameShop.currentWeapon][0]--;
            muzzlePos = aimAt(-(facing + 1));
            game.bulletLayer.moveTo(muzzlePos[0], muzzlePos[1], 100, -10);
            game.bulletLayer.moveTo(muzzlePos[0], muzzlePos[1], 100, -11);
            game.bulletLayer.moveTo(muzzlePos[0], muzzlePos[1], 100, -12);
        }
        actionTicks++;
    }

    /**
     * Fixes the beam rectangle on the first frame of a hold, then redraws it every frame in
     * alternating colors. Each frame drawn spends one round, so weapon 2's 30-round clip lasts 30
     * frames.
     */
    public void fireBeam(Graphics graphics) {
        if (attackPhase == 0) {
            attackPhase = 1;
            muzzlePos = aimAt(-(facing + 1));
            // Each direction gives a 2-pixel-wide strip of length GameShop.screenHeight starting
            // at the muzzle and extending the way the hero faces; for up and left the origin is
            // moved back by that length.
            switch (facing) {
                case 0:
                    beamX = muzzlePos[0] - 1;
                    beamY = muzzlePos[1] - GameShop.screenHeight;
                    beamW = 2;
                    beamH = GameShop.screenHeight;
                    break;
                case 1:
                    beamX = muzzlePos[0] - 1;
                    beamY = muzzlePos[1];
                    beamW = 2;
                    beamH = GameShop.screenHeight;
                    break;
                case 2:
                    beamX = muzzlePos[0] - GameShop.screenHeight;
                    beamY = muzzlePos[1] - 1;
                    beamW = GameShop.screenHeight;
                    beamH = 2;
                    break;
                case 3:
                    beamX = muzzlePos[0];
                    beamY = muzzlePos[1] - 1;
                    beamW = GameShop.screenHeight;
                    beamH = 2;
                    break;
                default:
                    break;
            }
        }
        // The color alternates on the frame counter's parity, giving a two-frame flicker.
        if (game.frameCounter % 2 == 0) {
            graphics.setColor(14555674);
        } else {
            graphics.setColor(16777215);
        }
        GameShop.weaponTable[GameShop.currentWeapon][0]--;
        graphics.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
        // The rectangle is in world space, so the view origin is subtracted before drawing.
        graphics.fillRect(beamX - TileMap.getViewX(), beamY - TileMap.getViewY(), beamW, beamH);
    }

    /**
     * Releases a grenade only on image frames 136, 140 or 144 of the throw animation. Each release
     * spends one round and ends the attack, so one press throws once. The release point is offset
     * per frame from the hero.
     */
    public void throwGrenade() {
        int frame = getImageIndex(0);
        // The index comes back negative for frames above 127, so adding 256 reads it as an
        // unsigned byte: -120 becomes 136.
        if (getImageIndex(0) < 0) {
            frame = 256 + getImageIndex(0);
        }
        if (frame == 136 || frame == 140 || frame == 144) {
            int dx = 0;
            int dy = 0;
            switch (frame) {
                case 136:
                    dx = -5;
                    dy = -5;
                    break;
                case 140:
                    dx = 6;
                    dy = -27;
                    break;
                case 144:
                    // Frame 144 throws from the hand side, 18 pixels out, mirrored when the sprite
                    // is flipped.
                    if (isFlipped(0)) {
                        dx = -18;
                    } else {
                        dx = 18;
                    }
                    dy = -20;
                    break;
                default:
                    break;
            }
            GameShop.weaponTable[GameShop.currentWeapon][0]--;
            // Aims at a point 15 pixels above the locked npc, at speed 8; the octant chosen from
            // the angle goes into the spawn.
            if (lockedTarget != -1) {
                targetPx = game.npcLayer.getX(lockedTarget);
                targetPy = game.npcLayer.getY(lockedTarget) - 15;
                int angle = FixedMath.angleBetween(getX(0) + dx, getY(0) + dy, targetPx, targetPy);
                // With shotSpeed 12 the grenade moves at 8 per step.
                pathSteps = FixedMath.angleOffset(angle, shotSpeed - 4);
                game.bulletLayer.spawn(getX(0) + dx, getY(0) + dy, (short) 1, (byte) 1, angleToOctant(angle), false, "",
                        (byte) pathSteps[0], (byte) pathSteps[1]);
            } else {
                // Without a lock the step is straight along the facing at speed 8. angleToOctant
                // maps the codes -1, -2, -3 and -4 to 1, 5, 3 and 7.
                switch (facing) {
                    case 0:
                        game.bulletLayer.spawn(getX(0) + dx, getY(0) + dy, (short) 1, (byte) 1, angleToOctant(-1), false,
                                "", (byte) 0, (byte) -(shotSpeed - 4));
                        break;
                    case 1:
                        game.bulletLayer.spawn(getX(0) + dx, getY(0) + dy, (short) 1, (byte) 1, angleToOctant(-2), false,
                                "", (byte) 0, (byte) (shotSpeed - 4));
                        break;
                    case 2:
                        game.bulletLayer.spawn(getX(0) + dx, getY(0) + dy, (short) 1, (byte) 1, angleToOctant(-3), false,
                                "", (byte) -(shotSpeed - 4), (byte) 0);
                        break;
                    case 3:
                        game.bulletLayer.spawn(getX(0) + dx, getY(0) + dy, (short) 1, (byte) 1, angleToOctant(-4), false,
                                "", (byte) (shotSpeed - 4), (byte) 0);
                        break;
                    default:
                        break;
                }
            }
            attacking = false;
        }
        // Runs on every call. After a release attacking is false, so the next draw sees the attack
        // state, resets the attack fields and stands the hero.
        setState(stateAttack, 0);
    }

    /**
     * With a lock it waits for throwPhase 1, then launches one projectile at the npc and drops the
     * lock once the npc is freed. Without a lock it throws straight along the facing with lifetime
     * 10 and resets at once.
     */
    public void throwSpecial() {
        if (lockedTarget != -1) {
            // The lifetime is the distance along the step's larger axis divided by that step.
            // Example: steps (8, 1) with the npc 80 pixels away horizontally give 80 / 8 = 10
            // frames.
            if (throwPhase == 1) {
                pathSteps = FixedMath.angleOffset(FixedMath.angleBetween(getX(0), getY(0) - 20, game.npcLayer.getX(lockedTarget),
                        game.npcLayer.getY(lockedTarget)), 8);
                int i = 0;
                byte lifetime;
                if (GameShop.abs(pathSteps[0]) > GameShop.abs(pathSteps[1])) {
                    lifetime = (byte) (GameShop.abs(getX(0) - game.npcLayer.getX(lockedTarget)) / GameShop.abs(pathSteps[0]));
                } else {
                    lifetime = (byte) (GameShop.abs(getY(0) - game.npcLayer.getY(lockedTarget)) / GameShop.abs(pathSteps[1]));
                }
                GameShop.weaponTable[GameShop.currentWeapon][0]--;
                game.bulletLayer.spawn(getX(0), getY(0) - 20, (short) 18, (byte) 0, lifetime, false, "",
                        (byte) pathSteps[0], (byte) pathSteps[1]);
                throwPhase = 2;
                attacking = false;
                setState(stateThrow, 0);
            }
            // A target that disappears drops the lock and puts target range and throw state back to
            // their rest values: minTargetIndex 100, throwPhase 0.
            if (game.npcLayer.isFree(lockedTarget)) {
                lockedTarget = -1;
                lockedX = -1;
                lockedY = -1;
                lastLockTarget = -1;
                attackPhase = 0;
                maxTargetIndex = 0;
                minTargetIndex = 100;
                game.hero.lockedOn = false;
                throwPhase = 0;
            }
            // spinFrame cycles 0 to 3, advancing on every second frame while the lock holds.
            if (game.frameCounter % 2 == 0) {
                spinFrame = (byte) ((spinFrame + 1) % 4);
            }
        } else {
            // Speed 8 straight along the facing: up and down change y, left and right change x.
            GameShop.weaponTable[GameShop.currentWeapon][0]--;
            switch (facing) {
                case 0:
                    game.bulletLayer.spawn(getX(0), getY(0) - 20, (short) 18, (byte) 0, (byte) 10, false, "", (byte) 0,
                            (byte) -8);
                    break;
                case 1:
                    game.bulletLayer.spawn(getX(0), getY(0) - 20, (short) 18, (byte) 0, (byte) 10, false, "", (byte) 0,
                            (byte) 8);
                    break;
                case 2:
                    game.bulletLayer.spawn(getX(0), getY(0) - 20, (short) 18, (byte) 0, (byte) 10, false, "", (byte) -8,
                            (byte) 0);
                    break;
                case 3:
                    game.bulletLayer.spawn(getX(0), getY(0) - 20, (short) 18, (byte) 0, (byte) 10, false, "", (byte) 8,
                            (byte) 0);
                    break;
                default:
                    break;
            }
            // The lockless throw ends the whole attack at once and returns to standing, so a
            // second press is needed to throw again.
            lockedTarget = -1;
            lockedX = -1;
            lockedY = -1;
            lastLockTarget = -1;
            attackPhase = 0;
            maxTargetIndex = 0;
            minTargetIndex = 100;
            game.hero.lockedOn = false;
            throwPhase = 0;
            attacking = false;
            setState(stateStand, 0);
        }
    }

    /**
     * Works only in normal mode while not exiting, not paused, with no script scene and sceneState
     * not 101. It runs the reload logic, fires or winds down the attack, then draws the hit
     * splash.
     */
    public void draw(Graphics graphics) {
        if (!altMode && !exiting && !game.scriptLayer.sceneRunning && !game.paused && game.sceneState != 101) {
            drawReload(graphics);
            if (attacking) {
                // An empty clip or the dying state stops the attack before firing, so no weapon
                // ever fires with zero rounds through this path.
                if (GameShop.weaponTable[GameShop.currentWeapon][0] <= 0 || currentState == stateDying) {
                    setState(stateStand, 0);
                    attacking = false;
                    return;
                }
                // Weapon numbers select the firing routine; an unknown number fires nothing while
                // attacking stays set.
                switch (GameShop.currentWeapon) {
                    case 0:
                        fireGun();
                        break;
                    case 1:
                        fireSpread();
                        break;
                    case 2:
                        fireBeam(graphics);
                        break;
                    case 3:
                        throwGrenade();
                        break;
                    case 4:
                        throwSpecial();
                        break;
                    default:
                        break;
                }
            } else if (actionTicks != 0 || attackPhase != 0 || lockedTarget != -1 || maxTargetIndex != 0 || minTargetIndex != 100
                    || currentState == stateAttack || throwPhase != 0) {
                actionTicks = 0;
                attackPhase = 0;
                lockedTarget = -1;
                lockedX = -1;
                lockedY = -1;
                lastLockTarget = -1;
                maxTargetIndex = 0;
                minTargetIndex = 100;
                game.hero.lockedOn = false;
                setState(stateStand, 0);
                throwPhase = 0;
                beamX = 0;
                beamY = 0;
                beamW = 0;
                beamH = 0;
            }
            // Each draw shows one splash frame and advances the row until the table ends.
            if (effectActive && GameShop.effectsEnabled) {
                graphics.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
                int dx = 0;
                int dy = 0;
                if (effectPhase == 0) {
                    // nextInt() % 2 is -1, 0 or 1; its absolute value plus 1 picks table 1 or 2.
                    effectPhase = (byte) (GameShop.abs(game.random.nextInt() % 2) + 1);
                }
                if (effectPhase == 1) {
                    // Columns 4 and 5 offset the frame from the hero, 2 and 3 give its size, and 0
                    // and 1 its place in the sheet. Clipping to the frame and drawing the sheet
                    // shifted back by 0 and 1 shows only that frame.
                    int drawX = getX(0) - TileMap.getViewX() + game.splashFramesA[effectIndex][4];
                    int drawY = getY(0) - TileMap.getViewY() + game.splashFramesA[effectIndex][5];
                    graphics.setClip(drawX, drawY, game.splashFramesA[effectIndex][2], game.splashFramesA[effectIndex][3]);
                    graphics.drawImage(game.gameImages[0], drawX - game.splashFramesA[effectIndex][0],
                            drawY - game.splashFramesA[effectIndex][1], 0);
                    effectIndex++;
                    if (effectIndex > game.splashFramesA.length - 1) {
                        effectPhase = 0;
                        effectIndex = 0;
                        effectActive = false;
                    }
                } else if (effectPhase == 2) {
                    int drawX = getX(0) - TileMap.getViewX() + game.splashFramesB[effectIndex][4];
                    int drawY = getY(0) - TileMap.getViewY() + game.splashFramesB[effectIndex][5];
                    graphics.setClip(drawX, drawY, game.splashFramesB[effectIndex][2], game.splashFramesB[effectIndex][3]);
                    graphics.drawImage(game.gameImages[1], drawX - game.splashFramesB[effectIndex][0],
                            drawY - game.splashFramesB[effectIndex][1], 0);
                    effectIndex++;
                    if (effectIndex > game.splashFramesB.length - 1) {
                        effectPhase = 0;
                        effectIndex = 0;
                        effectActive = false;
                    }
                }
            } else {
                // With effects off no splash plays, so nothing else would clear it.
                effectActive = false;
            }
            return;
        }
    }

    public void release(int i) {}

    /**
     * Clears the held direction so updateNormal does not restart walking on the next tick.
     */
    public void haltForMenu() {
        pressedDir = 0;
        setState(stateStand, 0);
    }

    /**
     * Clears the exit countdown. Only source -100 can leave the dying state, and health is
     * refilled to maxEnergy only when the hero was dying.
     */
    public void revive() {
        exiting = false;
        exitTicks = 0;
        if (currentState == stateDying) {
            setState(stateStand, -100);
            GameShop.heroHealth = maxEnergy;
        }
    }

    /**
     * Ignored while invincible, frozen, invulnerable or when the active slot's flag 0 is 1. The
     * dying check makes repeated calls do nothing once dying.
     */
    public void die(byte cause) {
        if (!GameCanvas.invincible && !frozen && GameShop.slotData[GameShop.activeSlot][0] != 1 && !invulnerable) {
            // In alternate mode a cause of 1 costs one health point through hit instead of killing
            // outright.
            if (cause == 1 && altMode) {
                hit((byte) 1);
            } else if (currentState != stateDying) {
                GameShop.heroHealth = 0;
                effectActive = true;
                // Source -100 is needed to enter 17 from scope state 20. currentState 17 stops repeats.
                setState(stateDying, -100);
                exiting = true;
            }
            return;
        }
    }

    /**
     * Applies the same immunity checks as die. Alternate mode always loses exactly one point,
     * whatever the damage. Example: health 20 and hit(5) leaves 15; health 3 and hit(5) goes to
     * -2, is raised to 0 and triggers die(0).
     */
    public void hit(byte damage) {
        if (!GameCanvas.invincible && !frozen && GameShop.slotData[GameShop.activeSlot][0] != 1 && !invulnerable) {
            // The hit also cancels any attack and pending throw, so a held fire key must be
            // pressed again.
            if (altMode) {
                GameShop.heroHealth--;
            } else {
                GameShop.heroHealth -= damage;
            }
            attacking = false;
            throwPhase = 0;
            // A playing splash suppresses the hurt state. setState refuses it while dying or in
            // the scope state (20).
            if (!effectActive) {
                effectActive = true;
                setState(stateHit, 44);
            }
            // Health is clamped at 0 before die runs. die then skips the alternate-mode branch,
            // since its cause is 0.
            if (GameShop.heroHealth <= 0) {
                GameShop.heroHealth = 0;
                die((byte) 0);
            }
            return;
        }
    }

    /** Nudges the hero sideways when only one corner blocks the walking direction. */
    private void slideAroundCorners(int i) {
        // Runs only for sprite 0, before move in updateNormal. It adds ±1 to velocity along the
        // side axis so the hero slides past a lone blocking corner.
        if (i != 0) {
            return;
        }
        // Each probe sits 2 pixels diagonally outside a box corner; a nudge needs exactly one of
        // the four probes to be solid.
        if (currentState == stateWalk || currentState == stateConveyorWalk || currentState == stateDash) {
            boolean topLeft = hitsTopLeftCorner(0, (byte) 2);
            boolean bottomLeft = hitsBottomLeftCorner(0, (byte) 2);
            boolean topRight = hitsTopRightCorner(0, (byte) 2);
            boolean bottomRight = hitsBottomRightCorner(0, (byte) 2);
            // Walking up: a blocked top-left corner nudges right (+x) and a blocked top-right
            // corner nudges left.
            switch (facing) {
                case 0:
                    if (topLeft && !topRight && !bottomRight && !bottomLeft) {
                        setVelocity(0, (byte) (getVelX(0) + 1), (byte) getVelY(0));
                        break;
                    }
                    if (topRight && !topLeft && !bottomLeft && !bottomRight) {
                        setVelocity(0, (byte) (getVelX(0) - 1), (byte) getVelY(0));
                    }
                    break;
                // Walking down uses the bottom corners in the same way.
                case 1:
                    if (bottomLeft && !bottomRight && !topRight && !topLeft) {
                        setVelocity(0, (byte) (getVelX(0) + 1), (byte) getVelY(0));
                        break;
                    }
                    if (bottomRight && !bottomLeft && !topRight && !topLeft) {
                        setVelocity(0, (byte) (getVelX(0) - 1), (byte) getVelY(0));
                    }
                    break;
                // Walking left: a blocked top-left corner nudges down (+y) and a blocked
                // bottom-left corner nudges up.
                case 2:
                    if (topLeft && !bottomLeft && !topRight && !bottomRight) {
                        setVelocity(0, (byte) getVelX(0), (byte) (getVelY(0) + 1));
                        break;
                    }
                    if (bottomLeft && !topLeft && !topRight && !bottomRight) {
                        setVelocity(0, (byte) getVelX(0), (byte) (getVelY(0) - 1));
                    }
                    break;
                // Walking right uses the right-hand corners with the same up and down nudges.
                case 3:
                    if (topRight && !bottomRight && !topLeft && !bottomLeft) {
                        setVelocity(0, (byte) getVelX(0), (byte) (getVelY(0) + 1));
                        break;
                    }
                    if (bottomRight && !topRight && !topLeft && !bottomLeft) {
                        setVelocity(0, (byte) getVelX(0), (byte) (getVelY(0) - 1));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** Draws the reload indicator and moves reserve ammo into the clip when it completes. */
    private void drawReload(Graphics graphics) {
        // A switch requested by action 7 is carried out here on the next draw, before the reload
        // test below reads GameShop.currentWeapon.
        if (switchRequested) {
            // The flag is cleared after the switch, so one press causes exactly one switch.
            switchWeapon();
            switchRequested = false;
        }
        // && binds tighter than ||. The indicator shows in two cases. One is while reloading, with
        // reserve ammo and a clip that is not full. The other starts on its own whenever the clip
        // is empty and reserve remains.
        if (reloading && GameShop.weaponTable[GameShop.currentWeapon][1] > 0 && GameShop.weaponTable[GameShop.currentWeapon][0] != weaponStats[GameShop.currentWeapon][1]
                || GameShop.weaponTable[GameShop.currentWeapon][1] > 0 && GameShop.weaponTable[GameShop.currentWeapon][0] <= 0) {
            // Three concentric arcs are drawn above the hero's head, in screen space.
            graphics.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
            int screenX = getX(0) - TileMap.getViewX();
            int screenY = getY(0) - TileMap.getViewY();
            graphics.setColor(16776960);
            graphics.drawArc(screenX - 8, screenY - 43, 16, 16, 0, 360);
            graphics.setColor(65280);
            // The inner arc sweeps reloadTicks * 18 degrees, reaching a full 360 at 20 ticks, the
            // same count that completes the reload below.
            graphics.fillArc(screenX - 5, screenY - 40, 11, 11, 0, reloadTicks * 18);
            graphics.setColor(16777215);
            graphics.fillArc(screenX - 2, screenY - 37, 5, 5, 0, 360);
            // The reload pose is entered only from standing; a reload started while walking shows
            // the indicator without the pose.
            if (currentState == stateStand) {
                setState(stateReload, 2);
            }
            reloading = true;
            // Reload math, with clip size C = weaponStats[w][1], clip = ammo[w][0] and reserve =
            // ammo[w][1]. Weapon 0 has C = 30. An empty clip with 50 in reserve ends as clip 30,
            // reserve 20. An empty clip with 12 in reserve ends as clip 12, reserve 0.
            if (reloadTicks == 20) {
                if (GameShop.weaponTable[GameShop.currentWeapon][0] <= 0) {
                    // Example for an empty clip: 50 in reserve with clip size 30 takes the first
                    // branch and leaves 30 and 20.
                    if (GameShop.weaponTable[GameShop.currentWeapon][1] > weaponStats[GameShop.currentWeapon][1]) {
                        GameShop.weaponTable[GameShop.currentWeapon][1] -= weaponStats[GameShop.currentWeapon][1];
                        GameShop.weaponTable[GameShop.currentWeapon][0] = weaponStats[GameShop.currentWeapon][1];
                    } else {
                        GameShop.weaponTable[GameShop.currentWeapon][0] = GameShop.weaponTable[GameShop.currentWeapon][1];
                        GameShop.weaponTable[GameShop.currentWeapon][1] = 0;
                    }
                } else if (GameShop.weaponTable[GameShop.currentWeapon][1] > weaponStats[GameShop.currentWeapon][1] - GameShop.weaponTable[GameShop.currentWeapon][0]) {
                    GameShop.weaponTable[GameShop.currentWeapon][1] = (short) (GameShop.weaponTable[GameShop.currentWeapon][1]
                            - (weaponStats[GameShop.currentWeapon][1] - GameShop.weaponTable[GameShop.currentWeapon][0]));
                    GameShop.weaponTable[GameShop.currentWeapon][0] = weaponStats[GameShop.currentWeapon][1];
                } else {
                    GameShop.weaponTable[GameShop.currentWeapon][0] += GameShop.weaponTable[GameShop.currentWeapon][1];
                    GameShop.weaponTable[GameShop.currentWeapon][1] = 0;
                }
                // After completion the reload pose ends, the flag clears and game.refillIfOwned is
                // called with the current weapon.
                reloadTicks = 0;
                if (currentState == stateReload) {
                    setState(stateStand, 2);
                }
                reloading = false;
                game.refillIfOwned(GameShop.currentWeapon);
            }
            // The increment also runs right after a completed reload, so reloadTicks leaves that
            // draw at 1, not 0.
            reloadTicks++;
        }
    }

    /**
     * Normal-mode update for sprite 0. It handles the exit countdown, turns held directions into
     * walking, moves with corner sliding, then handles tiles, regeneration, the dash cooldown,
     * footsteps and invulnerability. keepInBounds runs last on both the normal and the scene path.
     */
    private void updateNormal(int i) {
        try {
            // During the exit countdown nothing else updates, so the hero neither moves nor
            // regenerates.
            if (exiting && !frozen) {
                exitTicks++;
                if (exitTicks == 50) {
                    game.fadeIn(false);
                }
                return;
            }
            if (trackedTarget != -1 && !GameShop.contains(game.activeTargets, trackedTarget)) {
                trackedTarget = -1;
            }
            // A held direction restarts walking even after something set the hero back to
            // standing.
            if (pressedDir > 0 && currentState == stateStand) {
                setState(stateWalk, 0);
            } else if (pressedDir > 0 && currentState == stateConveyor) {
                setState(stateConveyorWalk, 0);
            }
            // Sliding adjusts velocity before move, and keepInBounds runs after it, so a nudge is
            // applied and then corrected against walls in the same tick.
            slideAroundCorners(i);
            move(i);
            // During a scene or pause the hero stops unless the script is walking it; the gameplay
            // steps below are skipped.
            if (game.scriptLayer.sceneRunning || game.paused || game.sceneState == 101) {
                if (!game.scriptLayer.heroWalking) {
                    pressedDir = 0;
                    setState(stateStand, 0);
                }
                keepInBounds(i);
                return;
            }
            // The touched npc is forgotten once it is freed or no longer overlaps sprite 0.
            if (targetIndex != -1 && (game.npcLayer.isFree(targetIndex) || !GameShop.isColliding(this, 0, game.npcLayer, targetIndex))) {
                targetIndex = -1;
            }
            updateIdle();
            checkTile(i);
            // Regeneration pauses while a splash plays and resets its counter at full health, so
            // healing always starts a whole interval after the last change.
            if (GameShop.heroHealth < maxEnergy && !effectActive) {
                if (GameShop.slotData[GameShop.activeSlot][11] == 1 && regenInterval != 10) {
                    regenInterval = 10;
                }
                regenTicks++;
                if (regenTicks > regenInterval) {
                    GameShop.heroHealth++;
                    regenTicks = 0;
                }
            } else if (regenTicks != 0) {
                regenTicks = 0;
            }
            // The cooldown climbs back to 10 only while not dashing; a dash needs 10, that is 10
            // non-dash ticks after the last one.
            if (dashCooldown < 10 && currentState != stateDash) {
                dashCooldown++;
            }
            spawnFootsteps(i);
            if (invulnerable) {
                invulnerableTicks++;
                if (invulnerableTicks > 60) {
                    invulnerable = false;
                    invulnerableTicks = 0;
                }
            }
            keepInBounds(i);
        } catch (Exception e) {
            System.out.println("Hero Move Error");
        }
    }

    /** Update for the alternate mode: sprite 0 is steered freely, sprite 1 is the aimed turret. */
    private void updateFlying(int i) {
        // The whole update, including move, is skipped during a scene, a pause or sceneState 101.
        if (!game.scriptLayer.sceneRunning && !game.paused && game.sceneState != 101) {
            switch (i) {
                case 0:
                    // Falling below the bottom of the view starts the exit countdown.
                    if (getY(0) > TileMap.getViewY() + GameShop.screenHeight) {
                        exiting = true;
                    }
                    if (exiting && !frozen) {
                        if (exitTicks % 10 == 0) {
                            // Every 10 ticks a spark appears within ±9 pixels of the hero, since
                            // nextInt() % 10 lies in -9 to 9.
                            int sparkX = getX(0) + game.random.nextInt() % 10;
                            int sparkY = getY(0) + game.random.nextInt() % 10;
                            game.effectLayer.spawn(sparkX, sparkY, (short) 4, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0);
                        }
                        exitTicks++;
                        if (exitTicks == 50) {
                            game.fadeIn(false);
                        }
                        return;
                    }
                    // relX and relY are rebuilt when both are 0.
                    if (relX == 0 && relY == 0) {
                        relX = getX(0) - TileMap.getViewX();
                        relY = getY(0) - TileMap.getViewY();
                    }
                    // Horizontal speed is zeroed against solid tiles on the leading side and
                    // against the view's left and right edges.
                    if (velX > 0) {
                        if (hitsTopRight(0) || hitsRightMiddle(0) || hitsBottomRight(0)) {
                            velX = 0;
                        }
                        if (getX(0) + getLeftX(0) + getWidth(0) > TileMap.getViewX() + GameShop.screenWidth) {
                            velX = 0;
                        }
                    } else if (velX < 0) {
                        if (hitsTopLeft(0) || hitsLeftMiddle(0) || hitsBottomLeft(0)) {
                            velX = 0;
                        }
                        if (getX(0) + getLeftX(0) < TileMap.getViewX()) {
                            velX = 0;
                        }
                    }
                    // Downward speed stops at the view bottom or at a solid tile 4 pixels below
                    // either bottom corner (inset 4 pixels).
                    if (velY > 0) {
                        if (getY(0) + getOffsetY(0) + getHeight(0) > TileMap.getViewY() + GameShop.screenHeight) {
                            velY = 0;
                        }
                        if (isSolid(getX(i) + getLeftX(i) + 4, getY(i) + getOffsetY(i) + getHeight(i) + 4)
                                || isSolid(getX(i) + getLeftX(i) + getWidth(i) - 4, getY(i) + getOffsetY(i) + getHeight(i) + 4)) {
                            velY = 0;
                        }
                    } else if (velY < 0 && getY(0) + getOffsetY(0) < TileMap.getViewY()) {
                        velY = 0;
                    }
                    // At the top of the map the hero is forced upward at -4 every tick, overriding
                    // any key input.
                    if (TileMap.getViewY() <= 0) {
                        velY = (byte) (gravity << 1);
                    }
                    // A ceiling 8 pixels above either top corner, or any npc contact, forces speed
                    // 2 downward. The down key's speed 8 is left alone.
                    if ((isSolid(getX(i) + getLeftX(i) + getWidth(i) - 4, getY(i) + getOffsetY(i) - 8)
                            || isSolid(getX(i) + getLeftX(i) + 4, getY(i) + getOffsetY(i) - 8) || contactIndex != -1) && velY != 8) {
                        velY = (byte) GameShop.abs(gravity);
                    }
                    // The sprite's world position is rebuilt from the view origin plus the
                    // relative position, so view scrolling carries it along.
                    relX += velX;
                    relY += velY;
                    setPosition(0, TileMap.getViewX() + relX, TileMap.getViewY() + relY);
                    break;
                case 1:
                    {
                        // Sprite 1 frees itself once sprite 0 is gone.
                        if (isFree(0)) {
                            setFree(1, true);
                        }
                        // While exiting the turret shows the rest pose and returns before move.
                        if (exiting) {
                            setFlipped(1, false);
                            setAnimation(1, 4, 0);
                            return;
                        }
                        // The turret fires on its own every 3rd frame (frames 0, 3, 6 and so on)
                        // in any direction from 0 to 4. Animations 9, 8 and 7 are horizontal,
                        // diagonal and up, mirrored for the left side.
                        int fireInterval = 3;
                        switch (turretDir) {
                            case 0:
                                if (getAnimId(1) != 9 || !isFlipped(1)) {
                                    setFlipped(1, true);
                                    setAnimation(1, 9, 0);
                                }
                                if (actionTicks % fireInterval == 0) {
                                    game.bulletLayer.spawn(getX(1) - 17, getY(1) - 60, (short) 1, (byte) 3, (byte) 0, false, "",
                                            (byte) -shotSpeed, (byte) 0);
                                }
                                break;
                            case 1:
                                if (getAnimId(1) != 8 || !isFlipped(1)) {
                                    setFlipped(1, true);
                                    setAnimation(1, 8, 0);
                                }
                                if (actionTicks % fireInterval == 0) {
                                    game.bulletLayer.spawn(getX(1) - 11, getY(1) - 66, (short) 1, (byte) 3, (byte) 0, false, "",
                                            (byte) -shotSpeed, (byte) -shotSpeed);
                                }
                                break;
                            case 2:
                                if (getAnimId(1) != 7 || isFlipped(1)) {
                                    setFlipped(1, false);
                                    setAnimation(1, 7, 0);
                                }
                                if (actionTicks % fireInterval == 0) {
                                    // Straight up travels at -(shotSpeed - gravity) = -(12 + 2) =
                                    // -14, faster than the other directions.
                                    game.bulletLayer.spawn(getX(1), getY(1) - 70, (short) 1, (byte) 3, (byte) 0, false, "",
                                            (byte) 0, (byte) -(shotSpeed - gravity));
                                }
                                break;
                            case 3:
                                if (getAnimId(1) != 8 || isFlipped(1)) {
                                    setFlipped(1, false);
                                    setAnimation(1, 8, 0);
                                }
                                if (actionTicks % fireInterval == 0) {
                                    game.bulletLayer.spawn(getX(1) + 11, getY(1) - 66, (short) 1, (byte) 3, (byte) 0, false, "", shotSpeed,
                                            (byte) -shotSpeed);
                                }
                                break;
                            case 4:
                                if (getAnimId(1) != 9 || isFlipped(1)) {
                                    setFlipped(1, false);
                                    setAnimation(1, 9, 0);
                                }
                                if (actionTicks % fireInterval == 0) {
                                    game.bulletLayer.spawn(getX(1) + 17, getY(1) - 60, (short) 1, (byte) 3, (byte) 0, false, "", shotSpeed,
                                            (byte) 0);
                                }
                                break;
                            case 5:
                                // Direction 5 only shows the rest pose; it never spawns a bullet.
                                if (getAnimId(1) != 4) {
                                    setFlipped(1, false);
                                    setAnimation(1, 4, 0);
                                }
                                break;
                            default:
                                break;
                        }
                        actionTicks++;
                        // The turret sits 1 pixel right and 30 below sprite 0, and sinks 1 more
                        // pixel on image frames 3, 5 and 7.
                        int bob = 0;
                        if (getImageIndex(0) == 3 || getImageIndex(0) == 5 || getImageIndex(0) == 7) {
                            bob = 1;
                        }
                        setPosition(1, getX(0) + 1, getY(0) + 30 + bob);
                        break;
                    }
                default:
                    break;
            }
            // Any other sprite index is only moved.
            move(i);
            return;
        }
    }

    /** Maps an angle in degrees to one of 16 direction sectors. */
    public byte angleToSector(int angle) {
        // Sectors are about 22 degrees wide, and sector k is centred on (k + 1) × 22.5 degrees.
        // Example: 90 gives 3 and 180 gives 7. Sector 15 covers 348 to 359, 0 to 11, and every
        // value outside 0 to 359.
        if (angle >= 12 && angle < 34) {
            return 0;
        }
        if (angle >= 34 && angle < 56) {
            return 1;
        }
        if (angle >= 56 && angle < 78) {
            return 2;
        }
        if (angle >= 78 && angle < 102) {
            return 3;
        }
        if (angle >= 102 && angle < 124) {
            return 4;
        }
        if (angle >= 124 && angle < 146) {
            return 5;
        }
        if (angle >= 146 && angle < 168) {
            return 6;
        }
        if (angle >= 168 && angle < 192) {
            return 7;
        }
        if (angle >= 192 && angle < 214) {
            return 8;
        }
        if (angle >= 214 && angle < 236) {
            return 9;
        }
        if (angle >= 236 && angle < 258) {
            return 10;
        }
        if (angle >= 258 && angle < 282) {
            return 11;
        }
        if (angle >= 282 && angle < 304) {
            return 12;
        }
        if (angle >= 304 && angle < 326) {
            return 13;
        }
        if (angle >= 326 && angle < 348) {
            return 14;
        }
        // Negative facing codes also fall through to 15.
        return 15;
    }

    /** Maps an angle, or a negative facing code, to one of 8 directions. */
    public byte angleToOctant(int angle) {
        // Eight sectors with 90 up, 180 left and 270 down, matching the facing codes -1 (up), -3
        // (left) and -2 (down).
        if (angle > 25 && angle < 75) {
            return 0;
        }
        if (angle > 75 && angle < 115 || angle == -1) {
            return 1;
        }
        if (angle > 115 && angle < 155) {
            return 2;
        }
        if (angle > 155 && angle < 205 || angle == -3) {
            return 3;
        }
        if (angle > 205 && angle < 245) {
            return 4;
        }
        if (angle > 245 && angle < 295 || angle == -2) {
            return 5;
        }
        if (angle > 295 && angle < 335) {
            return 6;
        }
        // Right-facing angles (335 to 25) and code -4 end here; the bounds are strict, so an exact
        // 75, 115, 155, 205, 245, 295 or 335 also falls to 7.
        return 7;
    }

    /** Turns the hero towards the angle and returns the muzzle position. */
    public int[] aimAt(int angle) {
        // Chooses the pose and muzzle offset from the same sectors as angleToOctant and mirrors
        // the left half. Example: angle 90 uses animation 16 and muzzle (5, -28), so a hero at
        // (100, 200) fires from (105, 172).
        int unusedX = 0;
        int unusedY = 0;
        // The flip is cleared first and set again only for the left-side sectors, so the previous
        // flip never carries over.
        setFlipped(0, false);
        int muzzleX;
        int muzzleY;
        if (angle > 25 && angle < 75) {
            if (getAnimId(0) != 15) {
                setAnimation(0, 15, 0);
            }
            muzzleX = 11;
            muzzleY = -25;
        } else if (angle > 75 && angle < 115 || angle == -1) {
            if (getAnimId(0) != 16) {
                setAnimation(0, 16, 0);
            }
            muzzleX = 5;
            muzzleY = -28;
        } else if (angle > 115 && angle < 155) {
            setFlipped(0, true);
            if (getAnimId(0) != 15) {
                setAnimation(0, 15, 0);
            }
            muzzleX = -11;
            muzzleY = -25;
        } else if (angle > 155 && angle < 205 || angle == -3) {
            setFlipped(0, true);
            if (getAnimId(0) != 14) {
                setAnimation(0, 14, 0);
            }
            muzzleX = -15;
            muzzleY = -17;
        } else if (angle > 205 && angle < 245) {
            setFlipped(0, true);
            if (getAnimId(0) != 13) {
                setAnimation(0, 13, 0);
            }
            muzzleX = -10;
            muzzleY = -5;
        } else if (angle > 245 && angle < 295 || angle == -2) {
            if (getAnimId(0) != 12) {
                setAnimation(0, 12, 0);
            }
            muzzleX = 0;
            muzzleY = -3;
        } else if (angle > 295 && angle < 335) {
            if (getAnimId(0) != 13) {
                setAnimation(0, 13, 0);
            }
            muzzleX = 10;
            muzzleY = -5;
        } else {
            if (getAnimId(0) != 14) {
                setAnimation(0, 14, 0);
            }
            muzzleX = 15;
            muzzleY = -17;
        }
        // Written directly, so the attack state is set even where setState would refuse it.
        currentState = stateAttack;
        return new int[]{getX(0) + muzzleX, getY(0) + muzzleY};
    }

    public void tick(int i) {
        // Leaving the level removes sprite 0 once and skips that update.
        if (leavingLevel && !isFree(0) && i == 0) {
            setFree(0, true);
            return;
        }
        // Normal mode updates only sprite 0 and ignores other indices; alternate mode passes every
        // index on.
        if (altMode) {
            updateFlying(i);
        } else if (i == 0) {
            updateNormal(i);
        }
    }

    /**
     * Drops footstep marks while walking on sprite 0, one every 5th frame.
     */
    private void spawnFootsteps(int i) {
        // No footsteps on saved levels 4 to 9 or 17 to 22.
        if (GameShop.savedLevel >= 4 && GameShop.savedLevel <= 9 || GameShop.savedLevel >= 17 && GameShop.savedLevel <= 22) {
            return;
        }
        // Any other state or index resets the toggle, so each walk starts on the same first frame.
        if (currentState != stateConveyorWalk && currentState != stateWalk || i != 0) {
            footstepFrame = 0;
            return;
        }
        if (game.frameCounter % 5 != 0) {
            return;
        }
        // On every 5th frame footstepFrame toggles 0/1. Facing 0 uses effect frames 3/4, facing 1
        // uses 7/8, and facings 2 and 3 use 5/6, with 2 mirrored.
        footstepFrame = (byte) ((footstepFrame + 1) % 2);
        switch (facing) {
            case 0:
                game.effectLayer.spawn(getX(0), getY(0), (short) 5, (byte) (footstepFrame + 3), (byte) 0, false, "", (byte) 0, (byte) 0);
                break;
            case 1:
                game.effectLayer.spawn(getX(0), getY(0), (short) 5, (byte) (footstepFrame + 7), (byte) 0, false, "", (byte) 0, (byte) 0);
                break;
            case 2:
                game.effectLayer.spawn(getX(0), getY(0), (short) 5, (byte) (footstepFrame + 5), (byte) 0, true, "", (byte) 0, (byte) 0);
                break;
            case 3:
                game.effectLayer.spawn(getX(0), getY(0), (short) 5, (byte) (footstepFrame + 5), (byte) 0, false, "", (byte) 0, (byte) 0);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the facing and records tapDir so a later release can tell whether it ended this walk.
     * On a conveyor the conveyor walk state is kept.
     */
    private void walk(byte facing, byte tapDir) {
        this.facing = facing;
        if (currentState != stateConveyor && currentState != stateConveyorWalk) {
            setState(stateWalk, 0);
        } else {
            setState(stateConveyorWalk, 0);
        }
        this.tapDir = tapDir;
    }

    /** Handles an action code; positive codes are presses, negative codes releases. */
    private void handleKey(byte key) {
        // The absolute value selects the action and the sign tells press from release: -3 is the
        // release of left.
        int action = GameShop.abs(key);
        long unusedTime = 0L;
        switch (action) {
            case 1:
                if (key > 0) {
                    walk((byte) 0, (byte) 0);
                    // a quick second tap of the same direction starts a dash
                    if (System.currentTimeMillis() - lastTapTime <= 200L && key == this.lastTapKey && dashCooldown >= 10) {
                        facing = 0;
                        setState(stateDash, 0);
                        dashCooldown = 0;
                    }
                    attacking = false;
                    pressedDir = 1;
                    break;
                }
                // A release stops the hero only if it matches the last walk press. Example: press
                // left, press right, release left, and the hero keeps walking right.
                if (tapDir == 0 && currentState != stateDash && !attacking) {
                    if (currentState != stateConveyor && currentState != stateConveyorWalk) {
                        setState(stateStand, 1);
                    } else {
                        setState(stateConveyor, 1);
                    }
                }
                // The held direction clears only when this key was the one being held.
                if (pressedDir == 1) {
                    pressedDir = 0;
                }
                break;
            case 2:
                if (key > 0) {
                    walk((byte) 1, (byte) 1);
                    if (System.currentTimeMillis() - lastTapTime <= 200L && key == this.lastTapKey && dashCooldown >= 10) {
                        facing = 1;
                        setState(stateDash, 0);
                        dashCooldown = 0;
                    }
                    attacking = false;
                    pressedDir = 2;
                    break;
                }
                if (tapDir == 1 && currentState != stateDash && !attacking) {
                    if (currentState != stateConveyor && currentState != stateConveyorWalk) {
                        setState(stateStand, 1);
                    } else {
                        setState(stateConveyor, 1);
                    }
                }
                if (pressedDir == 2) {
                    pressedDir = 0;
                }
                break;
            case 3:
                if (key > 0) {
                    walk((byte) 2, (byte) 2);
                    if (System.currentTimeMillis() - lastTapTime <= 200L && key == this.lastTapKey && dashCooldown >= 10) {
                        facing = 2;
                        setState(stateDash, 0);
                        dashCooldown = 0;
                    }
                    attacking = false;
                    pressedDir = 3;
                    break;
                }
                if (tapDir == 2 && currentState != stateDash && !attacking) {
                    if (currentState != stateConveyor && currentState != stateConveyorWalk) {
                        setState(stateStand, 1);
                    } else {
                        setState(stateConveyor, 1);
                    }
                }
                if (pressedDir == 3) {
                    pressedDir = 0;
                }
                break;
            case 4:
                if (key > 0) {
                    walk((byte) 3, (byte) 3);
                    if (System.currentTimeMillis() - lastTapTime <= 200L && key == this.lastTapKey && dashCooldown >= 10) {
                        facing = 3;
                        setState(stateDash, 0);
                        dashCooldown = 0;
                    }
                    attacking = false;
                    pressedDir = 4;
                    break;
                }
                if (tapDir == 3 && currentState != stateDash && !attacking) {
                    if (currentState != stateConveyor && currentState != stateConveyorWalk) {
                        setState(stateStand, 1);
                    } else {
                        setState(stateConveyor, 1);
                    }
                }
                if (pressedDir == 4) {
                    pressedDir = 0;
                }
                break;
            case 5:
                if (key > 0) {
                    // Touching an npc and not attacking turns fire into the use action.
                    if (targetIndex != -1 && !attacking) {
                        setState(stateUse, 0);
                    } else {
                        // Weapon 4 with ammo: the first press aims, and a second press while
                        // aiming and locked requests the throw through throwPhase 1.
                        if (GameShop.currentWeapon == 4 && GameShop.weaponTable[GameShop.currentWeapon][0] > 0) {
                            if (currentState == stateAim && attacking && lockedTarget != -1) {
                                throwPhase = 1;
                            } else {
                                setState(stateAim, 0);
                            }
                        }
                        // Set even with an empty clip; draw then ends the attack on its next
                        // frame.
                        attacking = true;
                    }
                    pressedDir = 0;
                    break;
                }
                // Releasing fire stops weapons 0 to 2 at once. Weapons 3 and 4 keep attacking
                // until their throw code ends it.
                if (GameShop.currentWeapon != 0 && GameShop.currentWeapon != 1 && GameShop.currentWeapon != 2) {
                    break;
                }
                attacking = false;
                setState(stateStand, 1);
                break;
            case 6:
                // Reload starts only with reserve rounds and a clip that is not full; drawReload
                // carries it out.
                if (key > 0 && GameShop.weaponTable[GameShop.currentWeapon][1] > 0 && GameShop.weaponTable[GameShop.currentWeapon][0] != weaponStats[GameShop.currentWeapon][1]) {
                    reloading = true;
                    attacking = false;
                }
                break;
            case 7:
                // The switch is deferred to the next draw, and the shot counter resets so the new
                // weapon fires at once.
                if (key > 0) {
                    actionTicks = 0;
                    switchRequested = true;
                    attacking = false;
                }
                break;
            case 9:
                // Dashes in the current facing, subject to the same cooldown as a double tap.
                if (key > 0 && dashCooldown >= 10) {
                    setState(stateDash, 0);
                    dashCooldown = 0;
                    attacking = false;
                }
                break;
            // While attacking with weapon 4, up and left presses write 2 to attackPhase and down
            // and right presses write 1.
            case 14:
                if (key > 0) {
                    game.hero.attackPhase = 2;
                }
                break;
            case 15:
                if (key > 0) {
                    game.hero.attackPhase = 1;
                }
                break;
            case 16:
                if (key > 0) {
                    game.hero.attackPhase = 2;
                }
                break;
            case 17:
                if (key > 0) {
                    game.hero.attackPhase = 1;
                }
                break;
            // Flying moves: up at 4, down at 8, left and right at 4. Each press sets tapDir so
            // only the matching release stops the hero.
            case 18:
                if (key > 0) {
                    if (getAnimId(0) != 1) {
                        setAnimation(0, 1, 0);
                    }
                    velY = -4;
                    velX = 0;
                    tapDir = 0;
                    break;
                }
                // A release stops only when it matches the last flying direction.
                if (tapDir == 0) {
                    velY = 0;
                    velX = 0;
                }
                break;
            case 19:
                if (key > 0) {
                    if (getAnimId(0) != 1) {
                        setAnimation(0, 1, 0);
                    }
                    velY = 8;
                    velX = 0;
                    tapDir = 1;
                    break;
                }
                if (tapDir == 1) {
                    velY = 0;
                    velX = 0;
                }
                break;
            case 20:
                if (key > 0) {
                    if (getAnimId(0) != 3) {
                        setAnimation(0, 3, 0);
                    }
                    velY = 0;
                    velX = -4;
                    tapDir = 2;
                    break;
                }
                if (tapDir == 2) {
                    velY = 0;
                    velX = 0;
                    if (getAnimId(0) != 1) {
                        setAnimation(0, 1, 0);
                    }
                }
                break;
            case 21:
                if (key > 0) {
                    if (getAnimId(0) != 2) {
                        setAnimation(0, 2, 0);
                    }
                    velY = 0;
                    velX = 4;
                    tapDir = 3;
                    break;
                }
                if (tapDir == 3) {
                    velY = 0;
                    velX = 0;
                    if (getAnimId(0) != 1) {
                        setAnimation(0, 1, 0);
                    }
                }
                break;
            case 22:
                // Each press steps the sweep. Starting from 2: 3, 4, then 3 with the direction
                // reversed, 2, 1, 0, then 1 forward again.
                if (key > 0) {
                    // sweep the turret back and forth
                    if (!turretSweepBack) {
                        turretDir++;
                        if (turretDir > 4) {
                            turretDir = 3;
                            turretSweepBack = true;
                        }
                        break;
                    }
                    turretDir--;
                    if (turretDir < 0) {
                        turretDir = 1;
                        turretSweepBack = false;
                    }
                }
                break;
            case 23:
                // Single steps down or up, clamped to the firing range 0 to 4.
                if (key > 0) {
                    turretDir--;
                    if (turretDir < 0) {
                        turretDir = 0;
                    }
                }
                break;
            case 24:
                if (key > 0) {
                    turretDir++;
                    if (turretDir > 4) {
                        turretDir = 4;
                    }
                }
                break;
            // Unhandled codes, including 8 that keyPressed sends for key 49 in normal mode, return
            // before the key and time are recorded, so they cannot affect the double-tap test.
            default:
                return;
        }
        // Recorded after the switch, so the dash test above still compares against the previous
        // press.
        if (key > 0) {
            this.lastTapKey = key;
        } else {
            lastReleaseKey = key;
        }
        // Stamped on both presses and releases.
        lastTapTime = System.currentTimeMillis();
        int unusedIndex = 0;
    }

    /**
     * Maps a key to an action code and hands it to handleKey. Each direction and fire accepts two
     * values: the numeric key code (50, 56, 52, 54, 53 for 2, 8, 4, 6, 5) or the matching MIDP
     * game-action value (UP 1, DOWN 6, LEFT 2, RIGHT 5, FIRE 8).
     */
    public void keyPressed(int keyCode) {
        int key = keyCode;
        // In normal mode a direction key walks only when not attacking. While attacking, it
        // becomes an aiming code (14 to 17) for weapon 4 and is ignored for other weapons.
        if (key != 50 && key != 1) {
            if (key != 56 && key != 6) {
                if (key != 52 && key != 2) {
                    if (key != 54 && key != 5) {
                        if (key != 53 && key != 8) {
                            // Keys 7 and 9 (reload and switch) work only in normal mode. Keys 1
                            // and 3 step the turret in alternate mode, and in normal mode 3
                            // dashes.
                            if (key == 55) {
                                if (!altMode) {
                                    lastKey = 6;
                                    handleKey((byte) 6);
                                }
                            } else if (key == 57) {
                                if (!altMode) {
                                    lastKey = 7;
                                    handleKey((byte) 7);
                                }
                            } else if (key == 49) {
                                if (altMode) {
                                    lastKey = 23;
                                    handleKey((byte) 23);
                                } else {
                                    lastKey = 8;
                                    handleKey((byte) 8);
                                }
                            } else if (key == 51) {
                                if (altMode) {
                                    lastKey = 24;
                                    handleKey((byte) 24);
                                } else {
                                    lastKey = 9;
                                    handleKey((byte) 9);
                                }
                            }
                        } else if (altMode) {
                            lastKey = 22;
                            handleKey((byte) 22);
                        } else {
                            lastKey = 5;
                            handleKey((byte) 5);
                        }
                    } else if (altMode) {
                        lastKey = 21;
                        handleKey((byte) 21);
                    } else if (!attacking) {
                        lastKey = 4;
                        handleKey((byte) 4);
                    } else if (GameShop.currentWeapon == 4) {
                        lastKey = 17;
                        handleKey((byte) 17);
                    }
                } else if (altMode) {
                    lastKey = 20;
                    handleKey((byte) 20);
                } else if (!attacking) {
                    lastKey = 3;
                    handleKey((byte) 3);
                } else if (GameShop.currentWeapon == 4) {
                    lastKey = 16;
                    handleKey((byte) 16);
                }
            } else if (altMode) {
                lastKey = 19;
                handleKey((byte) 19);
            } else if (!attacking) {
                lastKey = 2;
                handleKey((byte) 2);
            } else if (GameShop.currentWeapon == 4) {
                lastKey = 15;
                handleKey((byte) 15);
            }
        } else if (altMode) {
            lastKey = 18;
            handleKey((byte) 18);
        } else if (!attacking) {
            lastKey = 1;
            handleKey((byte) 1);
        } else if (GameShop.currentWeapon == 4) {
            lastKey = 14;
            handleKey((byte) 14);
        }
    }

    /**
     * Sends the negative codes for direction and fire releases only, under the same mode and
     * attacking rules as keyPressed. Releasing keys 7, 9, 1 and 3 does nothing.
     */
    public void keyReleased(int keyCode) {
        int key = keyCode;
        if (key != 50 && key != 1) {
            if (key != 56 && key != 6) {
                if (key != 52 && key != 2) {
                    if (key != 54 && key != 5) {
                        if (key == 53 || key == 8) {
                            if (altMode) {
                                lastKey = -22;
                                handleKey((byte) -22);
                            } else {
                                lastKey = -5;
                                handleKey((byte) -5);
                            }
                        }
                    } else if (altMode) {
                        lastKey = -21;
                        handleKey((byte) -21);
                    } else if (!attacking) {
                        lastKey = -4;
                        handleKey((byte) -4);
                    } else if (GameShop.currentWeapon == 4) {
                        lastKey = -17;
                        handleKey((byte) -17);
                    }
                } else if (altMode) {
                    lastKey = -20;
                    handleKey((byte) -20);
                } else if (!attacking) {
                    lastKey = -3;
                    handleKey((byte) -3);
                } else if (GameShop.currentWeapon == 4) {
                    lastKey = -16;
                    handleKey((byte) -16);
                }
            } else if (altMode) {
                lastKey = -19;
                handleKey((byte) -19);
            } else if (!attacking) {
                lastKey = -2;
                handleKey((byte) -2);
            } else if (GameShop.currentWeapon == 4) {
                lastKey = -15;
                handleKey((byte) -15);
            }
        } else if (altMode) {
            lastKey = -18;
            handleKey((byte) -18);
        } else if (!attacking) {
            lastKey = -1;
            handleKey((byte) -1);
        } else if (GameShop.currentWeapon == 4) {
            lastKey = -14;
            handleKey((byte) -14);
        }
    }

    /** Keeps the sprite inside the view and pushes it out of solid tiles; true if it was pushed. */
    private boolean keepInBounds(int i) {
        // A motionless sprite is left exactly where it is, even if it overlaps the view edge or a
        // wall.
        if (getVelX(i) == 0 && getVelY(i) == 0) {
            return false;
        }
        // The box is first pulled back inside the view on each axis, with the box offset taken
        // into account.
        if (getX(i) + getLeftX(i) < TileMap.getViewX()) {
            setPosition(i, TileMap.getViewX() + GameShop.abs(getLeftX(i)), getY(i));
        } else if (getX(i) + getLeftX(i) + getWidth(i) > TileMap.getViewX() + GameShop.screenWidth) {
            setPosition(i, TileMap.getViewX() + GameShop.screenWidth - getWidth(i) + GameShop.abs(getLeftX(i)), getY(i));
        }
        if (getY(i) + getOffsetY(i) < TileMap.getViewY()) {
            setPosition(i, getX(i), TileMap.getViewY() + GameShop.abs(getOffsetY(i)));
        } else if (getY(i) + getOffsetY(i) + getHeight(i) > TileMap.getViewY() + GameShop.screenHeight) {
            setPosition(i, getX(i), TileMap.getViewY() + GameShop.screenHeight - getHeight(i) + GameShop.abs(getOffsetY(i)));
        }
        int unusedX = 0;
        int unusedY = 0;
        int velocityX = getVelX(i);
        int velocityY = getVelY(i);
        // Vertical contact is checked before horizontal and each fix returns at once, so one tick
        // corrects at most one axis against tiles.
        if (velocityY > 0) {
            if (hitsBottomRight(i) || hitsBottomLeft(i) || hitsBottomMiddle(i)) {
                // The bottom edge snaps to 1 pixel above the tile it entered. Example with
                // 16-pixel tiles: a bottom at 100 lies in tile 6, which starts at 96, so the
                // bottom moves to 95.
                int edge = TileMap.tileToPixelY((short) TileMap.pixelToTileY(getY(i) + getOffsetY(i) + getHeight(i))) - 1;
                setPosition(i, getX(i), edge - (getHeight(i) + getOffsetY(i)));
                return true;
            }
        } else if (velocityY < 0 && (hitsTopLeft(i) || hitsTopRight(i) || hitsTopMiddle(i))) {
            // The top edge snaps to 1 pixel below the blocking tile. Example with 16-pixel tiles:
            // a top at 37 lies in tile 2, tile 3 starts at 48, so the top moves to 49.
            int edge = TileMap.tileToPixelY((short) (TileMap.pixelToTileY(getY(i) + getOffsetY(i)) + 1)) + 1;
            setPosition(i, getX(i), edge - getOffsetY(i));
            return true;
        }
        // The same snapping on x: the right edge goes to 1 pixel before the tile entered, the left
        // edge 1 pixel past the tile it overlaps.
        if (velocityX > 0) {
            if (hitsTopRight(i) || hitsBottomRight(i) || hitsRightMiddle(i)) {
                setPosition(i, TileMap.tileToPixelX((short) TileMap.pixelToTileX(getX(i) + getLeftX(i) + getWidth(i))) - 1
                        - (getWidth(i) + getLeftX(i)), getY(i));
                return true;
            }
        } else if (velocityX < 0 && (hitsTopLeft(i) || hitsBottomLeft(i) || hitsLeftMiddle(i))) {
            setPosition(i, TileMap.tileToPixelX((short) (TileMap.pixelToTileX(getX(i) + getLeftX(i)) + 1)) + 1 - getLeftX(i), getY(i));
            return true;
        }
        return false;
    }

    /**
     * Each probe tests one point of sprite i's box, its corners or edge midpoints, against
     * isSolid.
     */
    private boolean hitsTopLeft(int i) {
        return isSolid(getX(i) + getLeftX(i), getY(i) + getOffsetY(i));
    }

    /**
     * The Corner variants test a point margin pixels diagonally outside the corner, so they sense
     * walls before the box touches them.
     */
    private boolean hitsTopLeftCorner(int i, byte margin) {
        return isSolid(getX(i) + getLeftX(i) - margin, getY(i) + getOffsetY(i) - margin);
    }

    private boolean hitsLeftMiddle(int i) {
        return isSolid(getX(i) + getLeftX(i), getY(i) + getOffsetY(i) + (getHeight(i) >> 1));
    }

    private boolean hitsBottomLeft(int i) {
        return isSolid(getX(i) + getLeftX(i), getY(i) + getOffsetY(i) + getHeight(i));
    }

    private boolean hitsBottomLeftCorner(int i, byte margin) {
        return isSolid(getX(i) + getLeftX(i) - margin, getY(i) + getOffsetY(i) + getHeight(i) + margin);
    }

    private boolean hitsTopRight(int i) {
        return isSolid(getX(i) + getLeftX(i) + getWidth(i), getY(i) + getOffsetY(i));
    }

    private boolean hitsTopRightCorner(int i, byte margin) {
        return isSolid(getX(i) + getLeftX(i) + getWidth(i) + margin, getY(i) + getOffsetY(i) - margin);
    }

    private boolean hitsRightMiddle(int i) {
        return isSolid(getX(i) + getLeftX(i) + getWidth(i), getY(i) + getOffsetY(i) + (getHeight(i) >> 1));
    }

    private boolean hitsBottomRight(int i) {
        return isSolid(getX(i) + getLeftX(i) + getWidth(i), getY(i) + getOffsetY(i) + getHeight(i));
    }

    private boolean hitsBottomRightCorner(int i, byte margin) {
        return isSolid(getX(i) + getLeftX(i) + getWidth(i) + margin, getY(i) + getOffsetY(i) + getHeight(i) + margin);
    }

    private boolean hitsTopMiddle(int i) {
        return isSolid(getX(i) + getLeftX(i) + (getWidth(i) >> 1), getY(i) + getOffsetY(i));
    }

    private boolean hitsBottomMiddle(int i) {
        return isSolid(getX(i) + getLeftX(i) + (getWidth(i) >> 1), getY(i) + getOffsetY(i) + getHeight(i));
    }

    /** Tiles 1 and 3 block movement. */
    private boolean isSolid(int x, int y) {
        // Attribute 3, which isBreakableTile also reports, blocks movement like 1.
        if (TileMap.getAttribute(x, y) != 1 && TileMap.getAttribute(x, y) != 3) {
            return false;
        }
        return true;
    }

    private boolean isWaterTile(int x, int y) {
        if (TileMap.getAttribute(x, y) == 2) {
            return true;
        }
        return false;
    }

    private boolean isBreakableTile(int x, int y) {
        if (TileMap.getAttribute(x, y) == 3) {
            return true;
        }
        return false;
    }

    private boolean isHazardTile(int x, int y) {
        if (TileMap.getAttribute(x, y) == 4) {
            return true;
        }
        return false;
    }

    /**
     * Each touch test checks a 1×1 rectangle at a corner of sprite 0's box against the other
     * actor's sprite at index.
     */
    public boolean touchesTopLeft(Actor other, int index) {
        return GameShop.overlapsRectSprite(getX(0) + getLeftX(0), getY(0) + getOffsetY(0), 1, 1, other, index);
    }

    public boolean touchesBottomLeft(Actor other, int index) {
        return GameShop.overlapsRectSprite(getX(0) + getLeftX(0), getY(0) + getOffsetY(0) + getHeight(0), 1, 1, other, index);
    }

    public boolean touchesTopRight(Actor other, int index) {
        return GameShop.overlapsRectSprite(getX(0) + getLeftX(0) + getWidth(0), getY(0) + getOffsetY(0), 1, 1, other, index);
    }

    public boolean touchesBottomRight(Actor other, int index) {
        return GameShop.overlapsRectSprite(getX(0) + getLeftX(0) + getWidth(0), getY(0) + getOffsetY(0) + getHeight(0), 1, 1, other, index);
    }

    /** Plays the idle animation after the hero stands still for a while. */
    public void updateIdle() {
        // The stand animations (0 to 2) and the idle animation (55) force the stand state, even if
        // currentState said otherwise, without going through setState.
        switch (getAnimId(0)) {
            case 0:
            case 1:
            case 2:
            case 55:
                currentState = stateStand;
                break;
            default:
                break;
        }
        // After 81 standing ticks in a row the idle animation plays unflipped. Once it runs, the
        // count starts again but does not restart it.
        if (currentState == stateStand) {
            idleTicks++;
            if (idleTicks > 80 && getAnimId(0) != 55) {
                setFlipped(0, false);
                setAnimation(0, 55, 0);
                idleTicks = 0;
            }
        } else {
            idleTicks = 0;
        }
    }

    /** Switches state and animation; a source of -100 overrides the dying and scope states. */
    public void setState(byte state, int source) {
        // Four guards apply. Dying (17) and scope (20) can only be left with source -100. A locked
        // sprite accepts only 17. Alternate mode ignores state changes entirely.
        if (currentState == stateDying && source != -100 || currentState == stateScope && source != -100 || hasPendingAnim(0) && state != stateDying || altMode) {
            return;
        }
        // Facing offsets are 1 for up, 0 for down and 2 for both sides, with left flipped.
        // Example: walking left plays animation 3 + 2 = 5 mirrored, walking right plays 5
        // unmirrored.
        int facingOffset = 0;
        switch (facing) {
            case 0:
                setFlipped(0, false);
                facingOffset = 1;
                break;
            case 1:
                setFlipped(0, false);
                facingOffset = 0;
                break;
            case 2:
                setFlipped(0, true);
                facingOffset = 2;
                break;
            case 3:
                setFlipped(0, false);
                facingOffset = 2;
                break;
            default:
                break;
        }
        // Most states restart their animation only when it changes. Aim and throw always restart
        // theirs, so a second aim or throw plays from the start.
        switch (state) {
            case stateStand:
                if (getAnimId(0) != 0 + facingOffset) {
                    setAnimation(0, 0 + facingOffset, 0);
                }
                currentState = stateStand;
                break;
            case stateWalk:
                if (getAnimId(0) != 3 + facingOffset) {
                    setAnimation(0, 3 + facingOffset, 0);
                }
                currentState = stateWalk;
                break;
            case stateAttack:
                if (getAnimId(0) != 49 + facingOffset) {
                    setAnimation(0, 49 + facingOffset, 0);
                }
                currentState = stateAttack;
                break;
            case stateHit:
                if (getAnimId(0) != 17 + facingOffset) {
                    setAnimation(0, 17 + facingOffset, 0);
                }
                currentState = stateHit;
                break;
            case stateConveyor:
                if (getAnimId(0) != 9 + facingOffset) {
                    setAnimation(0, 9 + facingOffset, 0);
                }
                currentState = stateConveyor;
                break;
            case stateDying:
                if (getAnimId(0) != 20 + facingOffset) {
                    setAnimation(0, 20 + facingOffset, 0);
                }
                currentState = stateDying;
                break;
            case stateReload:
                if (getAnimId(0) != 40 + facingOffset) {
                    setAnimation(0, 40 + facingOffset, 0);
                }
                currentState = stateReload;
                break;
            case stateScope:
                if (getAnimId(0) != 43 + facingOffset) {
                    setAnimation(0, 43 + facingOffset, 0);
                }
                currentState = stateScope;
                break;
            case stateAim:
                setAnimation(0, 29 + facingOffset, 0);
                currentState = stateAim;
                break;
            case stateThrow:
                setAnimation(0, 32 + facingOffset, 0);
                currentState = stateThrow;
                break;
            case stateUse:
                if (getAnimId(0) != 26 + facingOffset) {
                    setAnimation(0, 26 + facingOffset, 0);
                }
                currentState = stateUse;
                break;
            case stateConveyorWalk:
                if (getAnimId(0) != 6 + facingOffset) {
                    setAnimation(0, 6 + facingOffset, 0);
                }
                currentState = stateConveyorWalk;
                break;
            case stateDash:
                if (getAnimId(0) != 23 + facingOffset) {
                    setAnimation(0, 23 + facingOffset, 0);
                }
                currentState = stateDash;
                break;
            // States with no case here, such as stateDie or stateSpin, only update the flip and
            // leave currentState unchanged.
            default:
                break;
        }
    }
	
}
