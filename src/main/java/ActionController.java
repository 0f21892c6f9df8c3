/*
 * Runs the per-frame behaviour, painting hooks and hit handling for the actors of one Actor layer.
 * Each actor keeps its state in the short array that getShapes returns, and a few zone fields are
 * shared by the whole controller. tick picks a handler from the layer's type code: act,
 * updateByType, think or thinkSecondary, plus corpse handling for type 6. While a script scene, a
 * boss intro or scene state 101 runs, tick instead only resets and moves actors. updateAll applies
 * one-time setup per slot, and paintExtra and drawKindOverlay run the per-kind logic that needs
 * the Graphics. onAnimationEnd frees or converts actors when an animation finishes, updateAction
 * turns a requested state into a per-kind animation recorded in slot 3, and moveByDirection,
 * planPath and chooseDirection walk actors around blocking tiles.
 */
import app.resource.Actor;
import app.resource.TileMap;
import javax.microedition.lcdui.Graphics;

/**
 * Every int index these methods take is a slot of the inherited Actor storage, and loops over
 * slots run from 0 to getCapacity. Other layers' slots are reached through the layers that game
 * holds: npcLayer, bulletLayer, effectLayer, bottomLayer and backLayer.
 */
public class ActionController extends Actor {
	/**
	 * Shared game context. The hero (slot 0 of game.hero), the other layers, the random source,
	 * the frame counter, the target table and the scene flags all come through it, so it must be
	 * set before any tick or paint call.
	 */
	GameCanvas game;
	static final byte PHASE_FIRST = 0;
	static final byte PHASE_SECOND = 1;
	static final byte ACTION_0 = 0;
	static final byte ACTION_1 = 1;
	static final byte ACTION_2 = 2;
	static final byte ACTION_3 = 3;
	static final byte ACTION_4 = 4;
	static final byte ACTION_5 = 5;
	static final byte ACTION_6 = 6;
	static final byte ACTION_7 = 7;
	static final byte ACTION_9 = 9;
	static final byte ACTION_12 = 12;
	static final byte ACTION_13 = 13;
	static final byte ACTION_14 = 14;
	static final byte ACTION_15 = 15;
	static final byte ACTION_16 = 16;
	static final byte ACTION_17 = 17;
	static final byte ACTION_18 = 18;
	static final byte ACTION_19 = 19;
	static final byte ACTION_20 = 20;
	static final byte ACTION_21 = 21;
	static final byte ACTION_22 = 22;
	static final byte ACTION_23 = 23;
	static final byte ACTION_24 = 24;
	static final byte ACTION_25 = 25;
	static final byte ACTION_26 = 26;
	static final byte ACTION_27 = 27;
	static final byte ACTION_28 = 28;
	static final byte ACTION_29 = 29;
	static final byte ACTION_30 = 30;
	static final byte STATE_0 = 0;
	static final byte STATE_1 = 1;
	static final byte STATE_2 = 2;
	static final byte STATE_3 = 3;
	static final byte LIMIT_20 = 20;
	static final byte LIMIT_1 = 1;
	static final byte LIMIT_30 = 30;
	static final byte KIND_4 = 4;
	static final byte KIND_5 = 5;
	static final byte KIND_2 = 2;
	static final byte KIND_3 = 3;
	static final byte KIND_6 = 6;
	static final byte KIND_7 = 7;
	static final byte KIND_9 = 9;
	static final byte KIND_10 = 10;
	static final byte KIND_11 = 11;
	static final byte KIND_12 = 12;
	static final byte KIND_13 = 13;
	static final byte KIND_14 = 14;
	static final byte KIND_19 = 19;
	static final byte KIND_20 = 20;
	static final byte KIND_15 = 15;
	static final byte KIND_16 = 16;
	static final byte KIND_23 = 23;
	static final byte KIND_21 = 21;
	static final byte KIND_24 = 24;
	static final byte KIND_26 = 26;
	static final byte KIND_27 = 27;
	static final byte KIND_29 = 29;
	static final byte KIND_18 = 18;
	static final byte KIND_32 = 32;
	static final byte KIND_31 = 31;
	static final byte KIND_33 = 33;
	static final byte KIND_34 = 34;
	static final byte KIND_35 = 35;
	static final byte KIND_36 = 36;
	static final byte KIND_37 = 37;
	static final byte KIND_38 = 38;
	static final byte KIND_40 = 40;
	static final byte KIND_111 = 111;
	int counter = 0;
	int timer = 0;
	int delay = 0;
	int offsetX = 0;
	int offsetY = 0;
	int limit = 0;
	int step = 0;
	int total = 0;
	byte flag = 0;
	static final byte MODE_0 = 0;
	static final byte MODE_1 = 1;
	static final byte MODE_8 = 8;
	static final byte MODE_9 = 9;
	static final byte MODE_10 = 10;
	static final byte MODE_11 = 11;
	static final byte MODE_20 = 20;
	static final byte MODE_21 = 21;
	static final byte MODE_22 = 22;
	static final byte MODE_6 = 6;

	/**
	 * flag goes straight to the Actor constructor. game is kept for every handler below.
	 */
	public ActionController(boolean flag, GameCanvas game)
	{
		super(flag);
		this.game = game;
	}

	// remembers the spawn position and sets health (slot 0, copied to slot 15), range and damage
	public void setupEntity(int idx, int hp, int radius, int damage) {
		// The array is the actor's own persistent state, so each write below survives across ticks
		// and is read later by the paint and update handlers.
		short[] memory = getShapes(idx);
		// Slots 25 and 26 keep the spawn point. updateByType calls setupByKind again on every tick
		// while both read zero, and kind 14 walks back to this point when it leaves the view.
		memory[25] = (short) getX(idx);
		memory[26] = (short) getY(idx);
		// Slot 15 is the maximum that drawHealthBar and drawBossBar divide by, so it must be
		// non-zero before either bar is drawn for this actor.
		memory[0] = (short) hp;
		memory[15] = memory[0];
		// Slot 1 is the detection radius. drawUnit tests the hero against a circle of this size,
		// while steerTowardTarget and the kind-14 chase use twice the value.
		memory[1] = (short) radius;
		// Slot 6 is the facing that updateDirection maintains: 0 up, 1 down, 2 left, 3 right. The
		// actor starts facing down, which selects the stance used by the per-kind state tables.
		memory[6] = 1;
		// Although passed as damage, slot 20 is read by drawAimedShot as the length of an aim in
		// ticks. With 30, the marker tracks the hero while the aim counter is below 25, holds its
		// stored point from 26, and the shot resolves when the counter reaches 30.
		memory[20] = (short) damage;
		// Slot 24 is the axis switch of moveByDirection: 0 walks X first, 1 walks Y, 2 follows a
		// detour. Starting at 1 means the first approach runs on the Y axis. drawAimedShot reuses
		// the same slot as its marker frame.
		memory[24] = 1;
		// Puts the actor in state 0 so that slot 3 and the standing animation agree with the
		// facing just set.
		updateAction(idx, (byte) 0, 0);
	}

	/**
	 * Initial values for actors of layer type 1. updateAll runs it once per slot, and updateByType
	 * calls it again while the spawn slots 25 and 26 are both zero. The kind switch below sets
	 * health, range and links per kind.
	 */
	private void setupByKind(int idx) {
		short[] memory = getShapes(idx);
		// Layer 100 frees the slot at once. The parent links and kind setup below still run for
		// the freed slot.
		if (getLayer(idx) == 100)
			setFree(idx, true);
		// Params 100, 101 and 102 register this actor as a child in slot 27, 28 or 29 of the actor
		// whose index is this one's priority. updateByType's kind-19 branch later clears those
		// slots or sends the children to state 10.
		if (getParam(idx) == 100)
			getShapes(getPriority(idx))[27] = (short) idx;
		else if (getParam(idx) == 101)
			getShapes(getPriority(idx))[28] = (short) idx;
		else if (getParam(idx) == 102)
			getShapes(getPriority(idx))[29] = (short) idx;
		// Kinds 10 to 14, 19 and 20 share setupEntity. Their arguments differ only in health,
		// detection radius and the slot-20 aim length.
		switch (getKind(idx)) {
		case 10:
			// Example: kind 10 starts with 100 health, a 120 px detection circle and an aim that
			// resolves after 30 ticks of drawAimedShot.
			setupEntity(idx, 100, 120, 30);
			break;
		case 11:
			setupEntity(idx, 100, 150, 20);
			break;
		case 12:
			setupEntity(idx, 200, 120, 30);
			break;
		case 13:
			setupEntity(idx, 100, 200, 15);
			break;
		case 14:
			// Kind 14 gets 10 health, a 200 px radius and slot 20 set to 0. paintExtra runs only
			// its splash, collision and bar, never drawUnit, so the aim length is not read for it.
			setupEntity(idx, 10, 200, 0);
			break;
		case 15:
			// Sprite type 0 is the main body. It gets its spawn point, 2000 health mirrored into
			// the maximum and a downward facing, without going through setupEntity, so no radius
			// is set and no action change is made.
			if (getSpriteType(idx) == 0) {
				memory[25] = (short) getX(idx);
				memory[26] = (short) getY(idx);
				memory[0] = 2000;
				memory[15] = memory[0];
				memory[6] = 1;
			} else if (getSpriteType(idx) == 1) {
				// A part links to the first kind-15 body with sprite type 0 by scanning every
				// slot. If none exists, slot 27 keeps whatever it held, and the getX and getY
				// calls below read that index.
				for (int j = 0; j < getCapacity(); j++) {
					if (getKind(j) == 15 && getSpriteType(j) == 0) {
						memory[27] = (short) j;
						break;
					}
				}
				// Layer 1 is the mirrored part, placed 30 px left of the body and 60 px below it.
				// Slots 28 and 29 keep that offset so updateBehaviorState can pin the part to the
				// body each tick. Slots 21 and 22 start at fixed values that paintExtra later
				// reads as a world point.
				if (getLayer(idx) == 1)
				{
					setFlipped(idx, true);
					setPosition(idx, getX(memory[27]) - 30, getY(memory[27]) + 60);
					memory[28] = -30;
					memory[29] = 60;
					memory[21] = -35;
					memory[22] = -107;
				}
				else {
					// The other part uses the same offsets mirrored to the right. It is not
					// flipped.
					setPosition(idx, getX(memory[27]) + 30, getY(memory[27]) + 60);
					memory[28] = 30;
					memory[29] = 60;
					memory[21] = 35;
					memory[22] = -107;
				}
			}
			break;
		// Kind 16 starts like the kind-15 body: spawn point, 2000 health with the same maximum,
		// facing down. drawBossBar later divides by the value in slot 15.
		case 16:
			memory[25] = (short) getX(idx);
			memory[26] = (short) getY(idx);
			memory[0] = 2000;
			memory[15] = memory[0];
			memory[6] = 1;
			break;
		case 19:
			setupEntity(idx, 200, 120, 30);
			break;
		case 20:
			setupEntity(idx, 400, 120, 30);
			break;
		// Kind 26 only needs its trigger radius. paintExtra and act test the hero against a circle
		// of 100 px around it.
		case 26:
			memory[1] = 100;
			break;
		// Kind 29 gets 50 health with a matching maximum, which drawHealthBar needs once its hit
		// timer runs.
		case 29:
			memory[0] = 50;
			memory[15] = memory[0];
			break;
		// Kind 31 gets 100 health and no maximum. paintExtra only checks whether the value has
		// fallen to zero, and draws no bar for this kind.
		case 31:
			memory[0] = 100;
			break;
		case 33:
			memory[0] = 200;
			// Group 0 means no partner. Otherwise memory[2] holds the first other index in the
			// same group, and it is freed when this one's health runs out; -1 means none.
			memory[2] = -1;
			// The scan keeps the first match. With three actors in one group, each one points at
			// the lowest index among the others.
			if (getLayer(idx) != 0) {
				for (int j = 0; j < getCapacity(); j++) {
					if (getLayer(idx) == getLayer(j) && j != idx) {
						memory[2] = (short) j;
						break;
					}
				}
			}
			break;
		// Kind 37 gets 5000 health mirrored into the maximum that drawBossBar divides by. Slots
		// 25, 26, 28 and 29 end this case at -1.
		case 37:
		{
			memory[25] = (short) getX(idx);
			memory[26] = (short) getY(idx);
			memory[0] = 5000;
			memory[15] = memory[0];
			memory[25] = -1;
			memory[26] = -1;
			memory[28] = -1;
			memory[29] = -1;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Initial values for actors of layer type 0, run once per slot by updateAll. Only kinds 3, 23,
	 * 26 and 27 get values; every other kind is left as spawned.
	 */
	private void setupSecondary(int idx) {
		short[] memory = getShapes(idx);
		switch (getKind(idx)) {
		// Kind 3 only receives 200 health.
		case 3:
			memory[0] = 200;
			break;
		// Kind 23 is lifted 20 px and starts in animation 1 with 10 health. act switches it to
		// animation 0 once hits bring that health to zero, and after that a touch from the hero
		// starts a level load.
		case 23:
			setPosition(idx, getX(idx), getY(idx) - 20);
			setAnimation(idx, 1, 0);
			memory[0] = 10;
			break;
		// Same 100 px trigger radius that act reads for kind 26 in this layer.
		case 26:
			memory[1] = 100;
			break;
		// Kind-27 actors pair up by equal priority. The layer-1 member is mirrored and does not
		// scan; its slot 12 is filled when its partner's scan writes getShapes(j)[12].
		case 27:
			if (getLayer(idx) == 1) {
				setFlipped(idx, true);
			} else {
				// Each match overwrites both links, so the last matching index wins.
				for (int j = 0; j < getCapacity(); j++) {
					if (j != idx && getKind(j) == 27 && getPriority(idx) == getPriority(j)) {
						memory[12] = (short) j;
						getShapes(j)[12] = (short) idx;
					}
				}
			}
			// Both members start in animation 1, the state in which drawKindOverlay draws the beam
			// between them.
			setAnimation(idx, 1, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * One-time setup for every slot of this layer. The layer-wide type code decides which table
	 * applies: 0 uses setupSecondary, 1 uses setupByKind, and any other code only clears the flip
	 * flags.
	 */
	public void updateAll() {
		for (int i = 0; i < getCapacity(); i++) {
			// The flip is cleared before setup because both setup methods may flip the actor
			// again. Running it afterwards would undo the mirrored parts.
			setFlipped(i, false);
			switch (getTypeCode()) {
			case 0:
				setupSecondary(i);
				break;
			case 1:
				setupByKind(i);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Per-kind overlay drawn during painting for kinds 21, 27 and 35. Besides drawing, it writes
	 * shared hero and game fields (targetIndex, trackedTarget) and applies beam damage, so it has
	 * to run every frame for those kinds.
	 */
	public void drawKindOverlay(Graphics g, int i) {
		short[] memory = getShapes(i);
		switch (getKind(i))
		{
			case 21: {
				// Kind 21 marks itself as game.targetIndex and draws its indicator while the hero
				// overlaps it, its slot 2 is 0 and the hero is not in state 10. Otherwise it
				// clears targetIndex only when that field still names this actor.
				if (GameShop.overlapsTile(game.hero, 0, this, i) && memory[2] == 0 && game.hero.currentState != 10) {
					game.targetIndex = i;
					int height = 15;
					int frameOffset = 0;
					int bob = 0;
					// Every fifth frame the top icon is cut 15 px further down the sheet, 3 px
					// shorter and 3 px lower, giving a two-frame blink from one image.
					if (game.frameCounter % 5 == 0) {
						height = 12;
						frameOffset = 15;
						bob = 3;
					}
					// The icon is centred on the actor using half the image width and sits 60 px
					// above its origin. Both values are converted to screen space by subtracting
					// the view origin.
					int left = getX(i) - TileMap.getViewX() - (game.gameImages[13].getWidth() >> 1);
					int top = getY(i) - TileMap.getViewY() - 60;
					g.setClip(left, top + bob, 17, height);
					g.drawImage(game.gameImages[13], left, top + bob - frameOffset, 0);
					// The arrow is a 12x7 cut taken 27 px down the same image, 45 px above the
					// actor. It bobs 1 px on odd frames.
					int arrowX = getX(i) - TileMap.getViewX() - 6;
					int arrowY = getY(i) - TileMap.getViewY() - 45 + game.frameCounter % 2;
					g.setClip(arrowX, arrowY, 12, 7);
					g.drawImage(game.gameImages[13], arrowX, arrowY - 27, 0);
				} else if (game.targetIndex == i) {
					game.targetIndex = -1;
				}
				break;
			}
			case 27: {
				// The layer-1 member draws through its partner while backLayer reports the
				// partner's slot as occupied, so the pair's timing and beam come from one actor.
				int id = i;
				if (getLayer(i) == 1 && !game.backLayer.isFree(memory[12]))
					id = memory[12];
				// Only the non-layer-1 member in animation 0 or 1 goes on. A layer-1 actor whose
				// partner is free returns here, because id stays its own index.
				if (getAnimId(id) == 2 || getLayer(id) == 1) return;
				// Animation 1 means the beam is on. A 4 px tall white bar with blue edges runs
				// from 21 px right of this actor to 21 px left of its partner, 17 px above their
				// origins.
				if (getAnimId(id) == 1)
				{
					g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
					int x = getX(id) + 21 - TileMap.getViewX();
					int y = getY(id) - 17 - TileMap.getViewY();
					// Example: with the actor at x 100 and its partner at x 300 and the view at 0,
					// x is 121 and the width is 279 - 121 = 158 px.
					int width = getX(getShapes(id)[12]) - 21 - TileMap.getViewX() - x;
					int height = 4;
					g.setColor(0xffffff);
					g.fillRect(x, y, width, height);
					g.setColor(0x6d89ec);
					g.drawLine(x, y, x + width, y);
					g.drawLine(x, y + height, x + width, y + height);
					// The bar is moved back into world space by adding the view origin before it
					// is tested against the hero's world box. A touch hits the hero with code 2
					// every frame it lasts.
					if (GameShop.rectsOverlap(x + TileMap.getViewX(), y + TileMap.getViewY(), width, height,
							game.hero.getX(0) + game.hero.offsetX, game.hero.getY(0) + game.hero.offsetY,
							game.hero.sizeW, game.hero.sizeH))
					{
						game.hero.hit((byte) 2);
					}
				}
				// Slot 16 counts frames. The toggle period is the actor's layer value: a layer of
				// 40 switches the beam on or off after 41 counts, and both members switch
				// animation together.
				getShapes(id)[16]++;
				if (getShapes(id)[16] > getLayer(id))
				{
					if (getAnimId(id) == 1)
					{
						setAnimation(id, 0, 0);
						setAnimation(getShapes(id)[12], 0, 0);
					}
					else if (getAnimId(id) == 0)
					{
						setAnimation(id, 1, 0);
						setAnimation(getShapes(id)[12], 1, 0);
					}
					getShapes(id)[16] = 0;
				}
				break;
			}
			case 35:
			{
				// A hit from checkHeroHit with only the dart flag set, or layer 1, switches the
				// ring on and restarts its 150-count timer. The aim point and kind-1 shots of
				// other sprite types also register, because checkHeroHit tests those without the
				// dart flag.
				if (checkHeroHit(i, (byte) 1, false, false, false, true) || getLayer(i) == 1)
				{
					memory[2] = 1;
					memory[16] = 0;
					if (getAnimId(i) != 1)
					{
						setAnimation(i, 1, 0);
					}
				}
				if (memory[2] == 1)
				{
					int xPos = getX(i);
					int yPos = getY(i) - 25;
					int width = 200;
					// The ring diameter in slot 20 grows by 20 per frame and wraps to 0 once it
					// passes 200, so it cycles through 11 sizes: 0, 20, ..., 200.
					memory[20] += 20;
					if (memory[20] > width)
						memory[20] = 0;
					g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
					g.setColor(0xff0000);
					g.drawArc(xPos - TileMap.getViewX() - (memory[20] >> 1), yPos - TileMap.getViewY() - (memory[20] >> 1),
							memory[20], memory[20], 0, 360);
					memory[16]++;

					// The ring stays on for 151 frames after its last trigger. A layer-1 actor
					// retriggers it every frame above, so for that actor it never goes off.
					if (memory[16] > 150)
					{
						memory[2] = 0;
						memory[16] = 0;
					}

					// While the ring is on, a hero within 100 px of the point 25 px above the
					// actor becomes trackedTarget. The kind-34 chaser in updateByType reads that
					// field and retreats while it is set.
					if (GameShop.circlesOverlap(xPos, yPos, (width >> 1), game.hero.getX(0), game.hero.getY(0), 1))
					{
						game.hero.trackedTarget = i;
					}
					else
					{
						if (game.hero.trackedTarget == i)
						{
							game.hero.trackedTarget = -1;
						}
					}
				}
				else
				{
					// With the ring off, the animation returns to 0 and the hero is released only
					// if this actor holds trackedTarget, so another ring's hold is not cleared.
					if (getAnimId(i) == 1)
					{
						setAnimation(i, 0, 0);
					}
					if (game.hero.trackedTarget == i)
					{
						game.hero.trackedTarget = -1;
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Per-kind drawing and combat during painting for layer type 1. For the soldier kinds it also
	 * runs the AI in drawUnit, so these actors only think while they are being painted.
	 */
	public void paintExtra(Graphics g, int i) {
		short[] memory = getShapes(i);
		switch (getKind(i))
		{
			case 10:
			case 11:
			case 12:
			case 13:
			case 20:
				// Health -1 is set by checkDefeat and endNpcAnim when the actor is defeated, so
				// nothing more is drawn or checked for it.
				if (memory[0] == -1)
				{
					return;
				}
				// Order matters: the splash and targeting come first, then the unit AI (which may
				// set the facing and action), then contact damage, and the bar last so it is drawn
				// on top.
				drawEffect(g, i);
				drawUnit(g, i);
				checkTargetCollision(i);
				drawHealthBar(g, i);
				break;
			// Kind 14 has no unit AI here. Its chasing runs in updateByType, and this only handles
			// splash, contact hits and the bar.
			case 14: {
				drawEffect(g, i);
				checkTargetCollision(i);
				drawHealthBar(g, i);
				break;
			}
			case 15: {
				// The body draws its effects and takes hits from every source in group 0, which
				// also sets its splash and hit-timer slots.
				if (getSpriteType(i) == 0) {
					drawEffect(g, i);
					checkHeroHit(i, (byte) 0, true, true, true, true);
					// The beam shows in pattern 2, phase 1 of updateBehaviorState (the wait before
					// animation 5), while animation 4 is displayed. updateBehaviorState resets
					// slot 16 to 0 when that phase ends, so each beam grows from nothing.
					if (memory[5] == 2 && memory[2] == 1 && getAnimId(i) == 4) {
						// Slot 20 is the phase-1 tick counter. The beam is drawn and lengthened
						// only on even counts, growing 30 px per drawn frame.
						if (memory[20] % 2 == 0) {
							g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
							int screenX = getX(i) - TileMap.getViewX();
							int screenY = getY(i) - TileMap.getViewY();
							memory[16] += 30;
							g.setColor(0xffffff);
							g.fillRect(screenX - 4, screenY - 35, 10, memory[16]);
							g.setColor(0xbadcff);
							g.fillRect(screenX - 3, screenY - 36, 1, memory[16]);
							g.fillRect(screenX + 4, screenY - 36, 1, memory[16]);
						}
						// The length is capped at the screen height. It is capped after drawing,
						// so one frame can draw past the cap before it applies.
						if (memory[16] > GameShop.screenHeight) {
							memory[16] = (short) GameShop.screenHeight;
						}
						// Damage uses a 12 px wide box starting 4 px left of and 36 px above the
						// origin, down to the current length. It hits with code 2 on every frame
						// of overlap, including frames where nothing is drawn.
						if (GameShop.overlapsRectSprite(getX(i) - 4, getY(i) - 36, 12, memory[16], game.hero, 0)) {
							game.hero.hit((byte) 2);
						}
					}
					break;
				}
				// A part draws its body's boss bar, using the body index in slot 27. Both parts do
				// so, so the bar is drawn once per visible part.
				if (isVisible(i)) {
					drawBossBar(g, memory[27]);
				}
				// Slot 2 = 1 is the sweep phase of updateBehaviorState's part logic. Three
				// markers, 25 px apart vertically, show the world points in slots 21 and 22 where
				// the sweep tests for hits.
				if (memory[2] == 1) {
					g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
					int spacing = 25;
					int left = memory[21] - TileMap.getViewX() - 9;
					int top = memory[22] - TileMap.getViewY() - 9;
					// With effects enabled the markers are 19x19 cells of gameImages[2], stepped
					// by slot 24. Otherwise red circles of the same size are drawn.
					if (GameShop.effectsEnabled) {
						g.setClip(left, top, 19, 19);
						g.drawImage(game.gameImages[2], left - memory[24] * 19, top, 0);
						g.setClip(left, top - spacing, 19, 19);
						g.drawImage(game.gameImages[2], left - memory[24] * 19, top - spacing, 0);
						g.setClip(left, top + spacing, 19, 19);
						g.drawImage(game.gameImages[2], left - memory[24] * 19, top + spacing, 0);
						// The marker frame advances on even frames and wraps through 0 to 3.
						if (game.frameCounter % 2 == 0) {
							memory[24] = (short) ((memory[24] + 1) % 4);
						}
					} else {
						g.setColor(0xff0000);
						g.drawArc(left, top, 19, 19, 0, 360);
						g.drawArc(left, top - spacing, 19, 19, 0, 360);
						g.drawArc(left, top + spacing, 19, 19, 0, 360);
					}
				}
				break;
			}
			// Kind 16 takes group-0 hits and shows its own boss bar. Its movement runs in
			// updateState.
			case 16: {
				drawEffect(g, i);
				checkHeroHit(i, (byte) 0, true, true, true, true);
				drawBossBar(g, i);
				break;
			}
			// Kind 19 follows the same paint path as kinds 10 to 13; drawUnit sends it to
			// drawAttackPhase rather than the aimed shot.
			case 19: {
				if (memory[0] == -1)
				{
					return;
				}
				drawEffect(g, i);
				drawUnit(g, i);
				checkTargetCollision(i);
				drawHealthBar(g, i);
				break;
			}
			case 26: {
				// Animation 2 is the hit reaction set at the end of this case. While it plays, the
				// actor neither reacts nor takes further hits.
				if (getAnimId(i) == 2) {
					return;
				}
				// Slot 5 is the sub-pattern and only runs while the hero is inside the slot-1
				// circle.
				if (GameShop.circlesOverlap(getX(i), getY(i), memory[1], game.hero.getX(0), game.hero.getY(0), 1)) {
					switch (memory[5]) {
					case 0:
						// abs(nextInt() % 2) is 0 or 1, so the pick is 1 or 2 with even odds.
						memory[5] = (short) (GameShop.abs(game.random.nextInt() % 2) + 1);
						break;
					case 1:
						// Pattern 1 runs for 31 counts of slot 16. It shows animation 1 on the
						// counts where a shot leaves and animation 0 on the others.
						if (getAnimId(i) != 1) {
							setAnimation(i, 1, 0);
						}
						// Shots leave at counts 0, 4, 8 and 12, four per pattern. Each is a kind-1
						// effect with sprite type 3 and layer 0, which think flies straight at the
						// hero.
						if (memory[16] % 4 == 0 && memory[16] <= 12) {
							game.effectLayer.spawn(getX(i), getY(i) - 10, (short) 1, (byte) 3, (byte) 0, false, "", (byte) 0, (byte) 0);
						} else if (getAnimId(i) != 0) {
							setAnimation(i, 0, 0);
						}
						memory[16]++;
						if (memory[16] > 30) {
							memory[16] = 0;
							memory[5] = 0;
						}
						break;
					// Pattern 2 uses slot 9 as its phase: 0 marks target points, 1 launches drops,
					// 2 waits.
					case 2:
						switch (memory[9]) {
						case 0: {
							int spread = 50;
							byte placed = 0;
							// The count of drops is 3 to 5: abs of a remainder mod 3 is 0 to 2,
							// plus 3. Slot 0 holds the count, even though checkHeroHit lowers slot
							// 0 on hits.
							memory[0] = (short) (GameShop.abs(game.random.nextInt() % 3) + 3);
							for (int j = 0; j < game.targets.length; j++) {
								// A target row is free while both coordinates are 0. Rows are
								// zeroed again by the drops in think and by endEffectAnim once a
								// landing ends.
								if (game.targets[j][0] == 0 && game.targets[j][1] == 0) {
									// nextInt() % 50 lies in -49..49, so each point falls within
									// 49 px of the hero on each axis.
									game.targets[j][0] = (short) (game.hero.getX(0) + game.random.nextInt() % spread);
									game.targets[j][1] = (short) (game.hero.getY(0) + game.random.nextInt() % spread);
									placed++;
									if (placed >= memory[0]) {
										break;
									}
								}
							}
							// The fill loop stops at the count or at the end of the table, so
							// fewer rows are filled when the table is short of free rows.
							memory[9] = 1;
							break;
						}
						case 1:
							// A drop leaves only when the animation is not 3, and setting 3 here
							// blocks the next drop until the animation changes. Each drop carries
							// the current count as its layer, which think uses as the target row
							// index.
							if (getAnimId(i) != 3) {
								setAnimation(i, 3, 0);
								game.effectLayer.spawn(getX(i), getY(i) - 10, (short) 1, (byte) 2, (byte) 0, false, "", (byte) memory[16], (byte) 0);
								memory[16]++;
							}
							// Once as many drops have left as slot 0 asked for, the pattern moves
							// to its wait.
							if (memory[16] >= memory[0]) {
								memory[9] = 2;
								memory[16] = 0;
							}
							break;
						case 2:
							// The wait lasts 51 counts. It then clears the pattern, its phase and
							// the drop count so the next pick starts fresh.
							memory[16]++;
							if (memory[16] > 50) {
								memory[16] = 0;
								memory[5] = 0;
								memory[9] = 0;
								memory[0] = 0;
							}
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
				} else if (getAnimId(i) != 0 || memory[5] != 0) {
					setAnimation(i, 0, 0);
					memory[16] = 0;
					memory[5] = 0;
					memory[9] = 0;
					memory[0] = 0;
				}
				drawEffect(g, i);
				// Hits come from blasts and slams, not from the gun or dart. Group 1 leaves the
				// splash and hit-timer slots alone and only lowers slot 0.
				if (checkHeroHit(i, (byte) 1, false, true, true, false)) {
					setAnimation(i, 2, 0);
					game.triggerShake();
				}
				break;
			}
			case 29: {
				// Kind 29 acts only with sprite type 0 and an animation other than 0. Setting
				// animation 0 below therefore ends all handling after the blast.
				if (getAnimId(i) != 0 && getSpriteType(i) == 0) {
					drawEffect(g, i);
					if (checkHeroHit(i, (byte) 1, true, true, true, true))
						setAnimation(i, 2, 0);
					// At zero health the barrel switches to animation 0, spawns a kind-4 explosion
					// effect and arms the blast for this frame through slot 2.
					if (memory[0] <= 0) {
						setAnimation(i, 0, 0);
						game.effectLayer.spawn(getX(i), getY(i), (short) 4, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0);
						memory[2] = 1;
					}
					// The blast runs once, since slot 2 then becomes 2 and the animation check
					// above stops later frames.
					if (memory[2] == 1) {
						for (int j = 0; j < game.npcLayer.getCapacity(); j++) {
							// Every npc-layer actor with positive health overlapping the barrel
							// loses 150. The barrel's own splash and hit timer start, and it loses
							// 150 itself at most once, guarded by its hit timer.
							if (game.npcLayer.getShapes(j)[0] > 0 && GameShop.overlapsTile(this, i, game.npcLayer, j)) {
								game.npcLayer.getShapes(j)[0] -= 150;
								if (memory[12] == 0)
									memory[12] = 1;
								if (memory[14] == 0) {
									memory[0] -= 150;
									memory[14] = 1;
									updateAction(i, (byte) 9, 1);
								}
							}
						}
						memory[2] = 2;
						if (GameShop.overlapsTile(this, i, game.hero, 0)) {
							game.hero.hit((byte) 10);
						}
						// The hero takes code 10 only if it overlaps the barrel, but the shake
						// always follows the blast.
						game.triggerShake();
					}
					drawHealthBar(g, i);
					break;
				}
				return;
			}
			case 31: {
				// The hero's contact uses a 1 px strip along the top of its box, at the hero's
				// width. contactIndex is set while that strip touches this actor in animation 0
				// and cleared only when it still names this actor.
				if (getAnimId(i) == 0 && GameShop.overlapsRectSprite(game.hero.getX(0) + game.hero.offsetX, game.hero.getY(0) + game.hero.offsetY, game.hero.sizeW, 1, this, i))
				{
					game.hero.contactIndex = i;
				}
				else {
					if (game.hero.contactIndex == i)
						game.hero.contactIndex = -1;
				}
				// All four sources are enabled, in group 1. The return value is ignored; only the
				// health check below decides the break.
				checkHeroHit(i, (byte) 1, true, true, true, true);
				// At zero health the actor switches to animation 1, and endNpcAnim frees it when
				// that animation ends.
				if (memory[0] <= 0 && getAnimId(i) == 0)
				{
					setAnimation(i, 1, 0);
				}
				break;
			}
			case 33: {
				if (getAnimId(i) == 0 && GameShop.overlapsRectSprite(game.hero.getX(0) + game.hero.offsetX, game.hero.getY(0) + game.hero.offsetY, game.hero.sizeW, 1, this, i))
				{
					game.hero.contactIndex = i;
				}
				else {
					if (game.hero.contactIndex == i)
						game.hero.contactIndex = -1;
				}
				checkHeroHit(i, (byte) 1, true, true, true, true);
				if (memory[0] <= 0 && getAnimId(i) == 0)
				{
					setAnimation(i, 1, 0);
					// This frees the partner found during setup.
					if (memory[2] != -1)
						setFree(memory[2], true);
				}
				break;
			}
			case 37: {
				// The boss takes group-0 hits and shows its bar before the slam rings are tested.
				drawEffect(g, i);
				checkHeroHit(i, (byte) 0, true, true, true, true);
				drawBossBar(g, i);
				// Animation 10 at image 23 is the same frame on which updateAttack shakes the
				// screen and scatters its effects. The ring is centred 34 px left and 43 px below
				// the boss.
				if (getAnimId(i) == 10 && getImageIndex(i) == 23)
				{
					g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
					g.setColor(0xffff00);
					int ringX = getX(i) - 34;
					int ringY = getY(i) + 43;
					int ringSize = 150;
					g.drawArc(ringX - (ringSize >> 1) - TileMap.getViewX(), ringY - (ringSize >> 1) - TileMap.getViewY(), ringSize, ringSize, 0, 360);
					// circlesOverlap is given radius 75, half of the 150 px drawn size, and the
					// hero is hit with code 3 each frame it stays inside.
					if (GameShop.circlesOverlap(ringX, ringY, (ringSize >> 1), game.hero.getX(0), game.hero.getY(0), 1))
					{
						game.hero.hit((byte) 3);
					}
					// This break ends the case, so on a left-slam frame the right-slam test below
					// is not reached.
					break;
				}
				// Mirror of the left slam: animation 11 at image 29, with the ring 34 px to the
				// right.
				if (getAnimId(i) == 11 && getImageIndex(i) == 29)
				{
					g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
					g.setColor(0xffff00);
					int ringX = getX(i) + 34;
					int ringY = getY(i) + 43;
					int ringSize = 150;
					g.drawArc(ringX - (ringSize >> 1) - TileMap.getViewX(), ringY - (ringSize >> 1) - TileMap.getViewY(), ringSize, ringSize, 0, 360);
					if (GameShop.circlesOverlap(ringX, ringY, (ringSize >> 1), game.hero.getX(0), game.hero.getY(0), 1))
					{
						game.hero.hit((byte) 3);
					}
				}
				break;
			}
			default:
				break;
		}
	}


/**
 * 动作角色控制器：负责动作节奏、寻路移动和角色状态机。
 */


   // 战斗和行为状态
   static final byte SLOT_HIT_TIMER = 14; // slot of the hit timer
   static final byte STATE_FLEE = 15; // 逃跑
   static final byte STATE_PATROL = 4; // 巡逻
   static final byte SLOT_MODE = 5; // slot of the behaviour mode
   /**
    * Value 10 in slot 3 marks an actor on its way out. updateAction ignores every later request,
    * the kind-14 branch of updateByType returns early, and endNpcAnim removes the actor once its
    * animation ends.
    */
   static final byte STATE_REMOVE = 10;
   static final byte STATE_DEATH = 15; // 死亡
   static final byte STATE_WAIT = 11; // 等待
   static final byte SLOT_TICKS = 16; // slot of the tick counter
   static final byte STATE_RETREAT = 24; // 后撤

   // 敌人/脚本种类与触发事件
   static final byte KIND_PATROL = 21; // 巡逻
   static final byte EVENT_TOUCH = 34; // 碰触
   static final byte EVENT_PRESS = 35; // 按压
   static final byte GROUP_ZONE_SPAWN = 111; // group of the actors a zone spawns

   // 计时和移动速度
   static final byte MOVE_SPEED = 8; // 移动速度
   /**
    * Set by setupLevel and lowered by checkDefeat for each defeated actor of group 111.
    * updateChase frees the zone sprite once it reaches zero or less.
    */
   int zoneEnemiesLeft = 0; // zone actors still to defeat
   /**
    * One spawn point for the whole controller, so only one zone can be active at a time.
    * setupLevel overwrites it when a zone sprite is touched.
    */
   int spawnX = 0; // spawn point of the zone
   int spawnY = 0; // spawn point of the zone

   /**
    * Draws a small 15x3 bar over the actor only while its hit timer in slot 14 runs and its health
    * is positive. The bar therefore flashes up after a hit and disappears again.
    */
   private void drawHealthBar(Graphics g, int actorIdx) {
      short[] actorState = getShapes(actorIdx);
      short barWidth = 15;
      short barHeight = 3;
      // Centred on the box: the left offset plus half the width gives the centre, then half the
      // bar (7 px after the shift) is subtracted. The bar sits 25 px above the box top.
      int barX = getX(actorIdx) + getLeftX(actorIdx) - TileMap.getViewX() + (getWidth(actorIdx) >> 1) - (barWidth >> 1);
      int barY = getY(actorIdx) + getOffsetY(actorIdx) - TileMap.getViewY() - 25;

      if (actorState[14] != 0 && actorState[0] > 0) {
         // Scaling by 1000 first keeps precision in integer maths. 40 health of 100 gives 40000 /
         // 100 = 400, times 15 = 6000, over 1000 = 6 px filled.
         int hpFill = actorState[0] * 1000 / actorState[15] * barWidth / 1000;
         g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
         g.setColor(0, 0, 0);
         g.fillRect(barX, barY, barWidth, barHeight);
         g.setColor(145, 195, 39);
         g.fillRect(barX, barY, hpFill, barHeight);
         g.setColor(255, 255, 255);
         g.drawRect(barX, barY, barWidth, barHeight);
      }
   }

   /**
    * Draws the wide boss bar at the bottom of the screen on every call, without the hit-timer
    * condition of drawHealthBar.
    */
   private void drawBossBar(Graphics g, int actorIdx) {
      int barWidth = 150;
      short barHeight = 3;
      short[] actorState = getShapes(actorIdx);
      // Example: 1000 of 2000 health gives 1000000 / 2000 = 500, times 150 = 75000, over 1000 = 75
      // px. Even 5000 * 1000 stays well inside an int.
      int hpFill = actorState[0] * 1000 / actorState[15] * barWidth / 1000;
      g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
      g.setColor(0, 0, 0);
      // Subtraction binds tighter than the shift, so this is (screenWidth - 150) / 2. On a 240 px
      // screen the bar starts at x 45.
      g.fillRect(GameShop.screenWidth - barWidth >> 1, GameShop.screenHeight - 20, barWidth, barHeight);
      // 16711680 is 0xFF0000, so the fill is pure red.
      g.setColor(16711680);
      g.fillRect(GameShop.screenWidth - barWidth >> 1, GameShop.screenHeight - 20, hpFill, barHeight);
      g.setColor(255, 255, 255);
      g.drawRect(GameShop.screenWidth - barWidth >> 1, GameShop.screenHeight - 20, barWidth, barHeight);
   }

   /**
    * Phase 0 of the slot-2 cycle used by kinds 10 to 13, 19 and 20: wait, then start steering with
    * every per-attack slot cleared.
    */
   private void expireCooldown(int actorIdx) {
      short[] actorState = getShapes(actorIdx);
      actorState[23]++;
      // Slot 23 must pass 20, so the wait is 21 ticks. steerTowardTarget and updateRetreat set
      // slot 23 back to 0 whenever they return to phase 0.
      if (actorState[23] > 20) {
         // The clears that follow reset the attack mode (5), tick and aim counters (16, 17, 18),
         // aim offset and stored target (21, 22), the rollAttack latch (27), the aim axis and sway
         // (19, 30) and the move switch or marker frame (24).
         actorState[2] = 1;
         updateAction(actorIdx, (byte) 0, 0);
         actorState[5] = 0;
         actorState[16] = 0;
         actorState[17] = 0;
         actorState[18] = 0;
         actorState[21] = 0;
         actorState[22] = 0;
         actorState[27] = 0;
         actorState[19] = 0;
         actorState[30] = 0;
         actorState[23] = 0;
         actorState[24] = 0;
      }
   }

   /**
    * Phase 1. Direction 1 closes on the hero only inside a circle of twice actorState[1], stopping
    * within 50 px on both axes. Direction GROUP_ZONE_SPAWN heads for the hero's lastHitId actor and
    * stops within 10 px. Both return to phase 0 with the counter at zero so the cooldown starts
    * over.
    */
   private void steerTowardTarget(int actorIdx) {
      short[] actorState = getShapes(actorIdx);
      if (getLayer(actorIdx) == 1) {
         // Example: a detection radius of 120 gives a 240 px chase circle. Outside it the actor
         // stands still in phase 1 until the hero comes near.
         if (GameShop.circlesOverlap(getX(actorIdx), getY(actorIdx), actorState[1] << 1, game.hero.getX(0), game.hero.getY(0), 1)) {
            moveByDirection(actorIdx, game.hero.getX(0), game.hero.getY(0), (byte) 0);
            // Within 50 px on both axes the actor stops and returns to phase 0, which starts a
            // fresh 21-tick cooldown.
            if (GameShop.abs(getX(actorIdx) - game.hero.getX(0)) < 50 && GameShop.abs(getY(actorIdx) - game.hero.getY(0)) < 50) {
               actorState[2] = 0;
               actorState[23] = 0;
               updateAction(actorIdx, (byte) 0, 0);
            }
         }
      } else if (getLayer(actorIdx) == GROUP_ZONE_SPAWN) {
         // Zone actors walk to the zone sprite stored in hero.lastHitId. Within 10 px on both axes
         // they stop and fall back to phase 0.
         if (GameShop.abs(getX(actorIdx) - getX(game.hero.lastHitId)) < 10 && GameShop.abs(getY(actorIdx) - getY(game.hero.lastHitId)) < 10) {
            updateAction(actorIdx, (byte) 0, 0);
            actorState[2] = 0;
            actorState[23] = 0;
         } else {
            moveByDirection(actorIdx, getX(game.hero.lastHitId), getY(game.hero.lastHitId), (byte) 0);
         }
      }
   }

   /**
    * Phase 2, the engagement set by drawUnit. Once the attack has finished (mode 3), it waits 21
    * ticks and returns to phase 0. An actor that has left the view is pushed into mode 3 so the
    * same wait applies.
    */
   private void updateRetreat(int actorIdx) {
      short[] actorState = getShapes(actorIdx);
      if (actorState[5] == 3) {
         actorState[16]++;
         // Any state other than 0 or 11 is forced back to 0 during the wait. State 11, started by
         // rollAttack, is allowed to finish.
         if (actorState[3] != 0 && actorState[3] != 11) {
            updateAction(actorIdx, (byte) 0, 0);
         }
         if (actorState[16] > 20) {
            actorState[2] = 0;
            actorState[23] = 0;
            updateAction(actorIdx, (byte) 0, 0);
         }
      } else if (!isVisible(actorIdx)) {
         // The counter restarts so the full 21-tick wait runs after the actor leaves the view.
         actorState[5] = 3;
         actorState[16] = 0;
      }
   }

   /**
    * Phase 3, entered through chooseTurn. The next update returns to phase 0 with the cooldown
    * counter cleared.
    */
   private void resetFlags(int actorIdx) {
      short[] actorState = getShapes(actorIdx);
      actorState[2] = 0;
      actorState[23] = 0;
   }

   /**
    * Per-tick AI for layer type 1, routed by kind. Kinds 10 to 13, 19 and 20 share the slot-2
    * phase machine: 0 cooldown, 1 steer, 2 engage, 3 reset.
    */
   private void updateByType(int actorIdx) {
      // Kinds 14 and 19 run on out of view, as their cases expect: they walk back and send their parts away.
      if (!isVisible(actorIdx) && getKind(actorIdx) != 14 && getKind(actorIdx) != 19) {
         return;
      }

      short[] actorState = getShapes(actorIdx);
      switch (getKind(actorIdx)) {
         // Kind 7 is the zone sprite: it wanders, then follows the hero and releases the zone's
         // actors.
         case 7:
            updateChase(actorIdx);
            break;
         case 10:
         case 11:
         case 12:
         case 13:
         case 20:
            // Both spawn slots reading zero means setup has not run yet, so it runs here before
            // anything reads the slots.
            if (actorState[25] == 0 && actorState[26] == 0) {
               setupByKind(actorIdx);
            }
            // The defeat check comes first, so a defeated actor is freed before it can push the
            // hero or move.
            checkDefeat(actorIdx);
            // An idle actor out of view does nothing else. In phases 1 to 3 the actor keeps moving
            // even off screen.
            if (actorState[2] == 0 && !isVisible(actorIdx)) {
               return;
            }
            // When the hero overlaps the actor, the hero is pushed back along its own velocity and
            // the actor's velocity toward the hero is stopped.
            if (GameShop.overlapsTile(this, actorIdx, game.hero, 0)) {
               pushBackHero(actorIdx);
            }
            // Moves by the velocity the state animations and handlers set. The tile alignment that
            // follows undoes any step into a blocking tile.
            move(actorIdx);
            // Tile alignment is applied only while the actor is moving.
            if (getVelX(actorIdx) != 0 || getVelY(actorIdx) != 0) {
               alignToTiles(actorIdx);
            }
            // Phase dispatch: 0 cooldown, 1 steer, 2 engagement wait, 3 reset. Any other value
            // leaves the actor in place.
            switch (actorState[2]) {
               case 0:
                  expireCooldown(actorIdx);
                  break;
               case 1:
                  steerTowardTarget(actorIdx);
                  break;
               case 2:
                  updateRetreat(actorIdx);
                  break;
               case 3:
                  resetFlags(actorIdx);
                  break;
            }
            break;
         case 14:
            // Kind 14 runs even out of view, as the early visibility exit of this method allows.
            if (actorState[25] == 0 && actorState[26] == 0) {
               setupByKind(actorIdx);
            }
            // Once action 10 (STATE_REMOVE) is set, nothing else runs for this
            // actor.
            if (actorState[3] == STATE_REMOVE) {
               return;
            }
            // Out of view it walks back to its spawn point and stands once within 10 px. In view
            // it chases the hero while within twice its detection radius.
            if (!isVisible(actorIdx)) {
               if (GameShop.abs(getX(actorIdx) - actorState[25]) < 10 && GameShop.abs(getY(actorIdx) - actorState[26]) < 10) {
                  if (actorState[3] != 0) {
                     updateAction(actorIdx, (byte) 0, 0);
                  }
               } else {
                  moveByDirection(actorIdx, actorState[25], actorState[26], (byte) 0);
               }
            } else if (GameShop.circlesOverlap(getX(actorIdx), getY(actorIdx), actorState[1] << 1, game.hero.getX(0), game.hero.getY(0), 1)) {
               // Chases the hero's current position, with the per-index approach side added by
               // moveByDirection (zero here, since speed 0 is passed).
               moveByDirection(actorIdx, game.hero.getX(0), game.hero.getY(0), (byte) 0);
            }
            // A child with priority 100 that drifts out of view is sent to removal. endNpcAnim
            // then explodes it and lowers slot 17 of the actor whose index is its layer.
            if (getPriority(actorIdx) == 100 && !isVisible(actorIdx)) {
               updateAction(actorIdx, (byte) 10, 0);
            }
            // Touching the hero or losing all health also starts removal. The explosion and the
            // hero hit of code 10 happen in endNpcAnim.
            if (GameShop.overlapsTile(this, actorIdx, game.hero, 0) || actorState[0] <= 0) {
               updateAction(actorIdx, (byte) 10, 0);
            }
            // Moves and realigns every tick, whether or not the actor has a velocity.
            move(actorIdx);
            alignToTiles(actorIdx);
            break;
         // Kind 37 runs the boss patterns of updateAttack.
         case 37:
            updateAttack(actorIdx);
            break;
         case 19:
            // Kind 19 is set up like the soldiers and owns up to three kind-14 children in slots
            // 27 to 29, which drawAttackPhase spawns.
            if (actorState[25] == 0 && actorState[26] == 0) {
               setupByKind(actorIdx);
            }
            // A child slot is cleared once that actor has been freed while still carrying the
            // matching param, so a dead child is not sent state 10 later.
            if (actorState[27] != 0 && getParam(actorState[27]) == 100 && isFree(actorState[27])) {
               actorState[27] = 0;
            }
            if (actorState[28] != 0 && getParam(actorState[28]) == 101 && isFree(actorState[28])) {
               actorState[28] = 0;
            }
            if (actorState[29] != 0 && getParam(actorState[29]) == 102 && isFree(actorState[29])) {
               actorState[29] = 0;
            }
            // When the boss leaves the view, every child it still tracks is sent to removal and
            // the slots are emptied. drawAttackPhase can then summon a new set.
            if (!isVisible(actorIdx) && (actorState[27] != 0 || actorState[28] != 0 || actorState[29] != 0)) {
               if (actorState[27] != 0) {
                  updateAction(actorState[27], (byte) 10, 0);
                  actorState[27] = 0;
               }
               if (actorState[28] != 0) {
                  updateAction(actorState[28], (byte) 10, 0);
                  actorState[28] = 0;
               }
               if (actorState[29] != 0) {
                  updateAction(actorState[29], (byte) 10, 0);
                  actorState[29] = 0;
               }
            }
            // From here kind 19 runs the same defeat, contact, movement and phase steps as kinds
            // 10 to 13.
            checkDefeat(actorIdx);
            if (actorState[2] == 0 && !isVisible(actorIdx)) {
               return;
            }
            if (GameShop.overlapsTile(this, actorIdx, game.hero, 0)) {
               pushBackHero(actorIdx);
            }
            move(actorIdx);
            if (getVelX(actorIdx) != 0 || getVelY(actorIdx) != 0) {
               alignToTiles(actorIdx);
            }
            switch (actorState[2]) {
               case 0:
                  expireCooldown(actorIdx);
                  break;
               case 1:
                  steerTowardTarget(actorIdx);
                  break;
               case 2:
                  updateRetreat(actorIdx);
                  break;
               case 3:
                  resetFlags(actorIdx);
                  break;
            }
            break;
         // Kind 15 is the multi-part boss: the body and its parts are told apart by sprite type.
         case 15:
            updateBehaviorState(actorIdx);
            break;
         // Kind 16 is the charging boss of updateState.
         case 16:
            updateState(actorIdx);
            break;
         // Kind 34 parks 50 px outside one corner of the view, chosen by its layer: 1 top-left, 2
         // top-right, 3 bottom-left, 4 bottom-right. Phase 0 also teleports it there once.
         case 34:
            if (actorState[2] == 0) {
               switch (getLayer(actorIdx)) {
                  case 1:
                     setPosition(actorIdx, TileMap.getViewX() - 50, TileMap.getViewY() - 50);
                     actorState[25] = (short) (TileMap.getViewX() - 50);
                     actorState[26] = (short) (TileMap.getViewY() - 50);
                     break;
                  case 2:
                     setPosition(actorIdx, TileMap.getViewX() + GameShop.screenWidth + 50, TileMap.getViewY() - 50);
                     actorState[25] = (short) (TileMap.getViewX() + GameShop.screenWidth + 50);
                     actorState[26] = (short) (TileMap.getViewY() - 50);
                     break;
                  case 3:
                     setPosition(actorIdx, TileMap.getViewX() - 50, TileMap.getViewY() + GameShop.screenHeight + 50);
                     actorState[25] = (short) (TileMap.getViewX() - 50);
                     actorState[26] = (short) (TileMap.getViewY() + GameShop.screenHeight + 50);
                     break;
                  case 4:
                     setPosition(actorIdx, TileMap.getViewX() + GameShop.screenWidth + 50, TileMap.getViewY() + GameShop.screenHeight + 50);
                     actorState[25] = (short) (TileMap.getViewX() + GameShop.screenWidth + 50);
                     actorState[26] = (short) (TileMap.getViewY() + GameShop.screenHeight + 50);
                     break;
               }
               actorState[2] = 1;
            } else if (actorState[2] == 1) {
               switch (getLayer(actorIdx)) {
                  case 1:
                     actorState[25] = (short) (TileMap.getViewX() - 50);
                     actorState[26] = (short) (TileMap.getViewY() - 50);
                     break;
                  case 2:
                     actorState[25] = (short) (TileMap.getViewX() + GameShop.screenWidth + 50);
                     actorState[26] = (short) (TileMap.getViewY() - 50);
                     break;
                  case 3:
                     actorState[25] = (short) (TileMap.getViewX() - 50);
                     actorState[26] = (short) (TileMap.getViewY() + GameShop.screenHeight + 50);
                     break;
                  case 4:
                     actorState[25] = (short) (TileMap.getViewX() + GameShop.screenWidth + 50);
                     actorState[26] = (short) (TileMap.getViewY() + GameShop.screenHeight + 50);
                     break;
               }
            }
            // By default the actor heads for its corner. While no kind-35 ring holds the hero
            // (trackedTarget -1), it chases the hero instead.
            int chaseTargetX = actorState[25];
            int chaseTargetY = actorState[26];
            if (game.hero.trackedTarget == -1) {
               chaseTargetX = game.hero.getX(0);
               chaseTargetY = game.hero.getY(0);
               // Contact is tested on every tenth count of slot 16, so a touching chaser hits at
               // most once per 10 ticks. The counter only runs while the chaser is hunting.
               if (actorState[16] % 10 == 0 && GameShop.overlapsTile(this, actorIdx, game.hero, 0)) {
                  game.hero.hit((byte) 1);
               }
               actorState[16]++;
            }
            int stepX = 0;
            int stepY = 0;
            // The step is a fixed 6 px per axis by sign alone and is never zero. At the target the
            // chaser therefore oscillates 6 px either way.
            if (chaseTargetX > getX(actorIdx)) {
               stepX = 6;
            } else {
               stepX = -6;
            }
            if (chaseTargetY > getY(actorIdx)) {
               stepY = 6;
            } else {
               stepY = -6;
            }
            setVelocity(actorIdx, (byte) stepX, (byte) stepY);
            move(actorIdx);
            break;
      }
   }

   /**
    * Boss kind 15. Sprite type 0 is the body and picks patterns 1 to 4 in slot 5, with slot 2 as
    * the phase inside a pattern. Sprite type 1 is a part pinned to the body that runs the sweep of
    * pattern 1 and ends it.
    */
   private void updateBehaviorState(int actorIdx) {
      short[] actorState = getShapes(actorIdx);
      switch (getSpriteType(actorIdx)) {
         case 0:
            // Slot 12 acts as a start gate: the body idles for 11 counts of slot 13 first. A
            // group-0 hit from checkHeroHit sets slot 12 early, which skips the rest of the wait.
            // drawEffect never shows a splash for kind 15, so slot 12 is free for this use.
            if (actorState[12] == 0) {
               actorState[13]++;
               if (actorState[13] > 10) {
                  actorState[13] = 0;
                  actorState[12] = 1;
               }
               return;
            }
            // The hit timer runs for six ticks and then clears, which re-arms the a[14] == 0 guard
            // in checkHeroHit for the next hit reaction.
            if (actorState[14] != 0) {
               actorState[14]++;
               if (actorState[14] > 5) {
                  actorState[14] = 0;
               }
            }
            // abs(nextInt() % 4) + 1 is 1 to 4, each with equal odds.
            if (actorState[5] == 0) {
               actorState[5] = (short) (GameShop.abs(game.random.nextInt() % 4) + 1);
            } else if (actorState[5] != 1) {
               // Pattern 2: phase 0 switches to animation 3, phase 1 waits 51 ticks while
               // paintExtra may draw the beam, and phase 2 waits until the animation id reads 0
               // before ending the pattern.
               if (actorState[5] == 2) {
                  switch (actorState[2]) {
                     case 0:
                        setAnimation(actorIdx, 3, 0);
                        actorState[2] = 1;
                        break;
                     case 1:
                        actorState[20]++;
                        // The beam counter in slot 16 is zeroed here, so the next pattern-2 beam
                        // in paintExtra starts at length 0.
                        if (actorState[20] > 50) {
                           setAnimation(actorIdx, 5, 0);
                           actorState[20] = 0;
                           actorState[16] = 0;
                           actorState[2] = 2;
                        }
                        break;
                     case 2:
                        if (getAnimId(actorIdx) == 0) {
                           actorState[2] = 0;
                           actorState[5] = 0;
                        }
                        break;
                  }
               } else if (actorState[5] == 3) {
                  // Pattern 3 picks 1 to 3 in phase 0: a left shot, a right shot or both. Each
                  // shot variant sets animation 6, 7 or 8 once and then enters the 51-tick wait of
                  // phase 4.
                  switch (actorState[2]) {
                     case 0:
                        actorState[2] = (short) (GameShop.abs(game.random.nextInt() % 3) + 1);
                        break;
                     case 1:
                        if (getAnimId(actorIdx) != 6) {
                           setAnimation(actorIdx, 6, 0);
                           // The spawn is a kind-1 effect with sprite type 1 and priority 101,
                           // which think treats as a homing shot. Layer 1 makes it mirrored. It
                           // starts 25 px to the side and 57 px above the body.
                           game.effectLayer.spawn(getX(actorIdx) - 25, getY(actorIdx) - 57, (short) 1, (byte) 1, (byte) 0, true, "", (byte) 1, (byte) 101);
                           actorState[2] = 4;
                        }
                        break;
                     case 2:
                        if (getAnimId(actorIdx) != 7) {
                           setAnimation(actorIdx, 7, 0);
                           game.effectLayer.spawn(getX(actorIdx) + 25, getY(actorIdx) - 57, (short) 1, (byte) 1, (byte) 0, false, "", (byte) 0, (byte) 101);
                           actorState[2] = 4;
                        }
                        break;
                     case 3:
                        if (getAnimId(actorIdx) != 8) {
                           setAnimation(actorIdx, 8, 0);
                           game.effectLayer.spawn(getX(actorIdx) - 25, getY(actorIdx) - 57, (short) 1, (byte) 1, (byte) 0, true, "", (byte) 1, (byte) 101);
                           game.effectLayer.spawn(getX(actorIdx) + 25, getY(actorIdx) - 57, (short) 1, (byte) 1, (byte) 0, false, "", (byte) 0, (byte) 101);
                           actorState[2] = 4;
                        }
                        break;
                     case 4:
                        actorState[16]++;
                        if (actorState[16] > 50) {
                           actorState[2] = 0;
                           actorState[16] = 0;
                           actorState[5] = 0;
                        }
                        break;
                  }
               } else if (actorState[5] == 4) {
                  // Pattern 4: phase 0 holds animation 1 until the hero lines up with the body
                  // within 10 px on either axis. Phase 1 holds animation 2 until the hero is
                  // within 50 px on both axes or touching, then the pattern ends.
                  switch (actorState[2]) {
                     case 0:
                        if (getAnimId(actorIdx) != 1) {
                           setAnimation(actorIdx, 1, 0);
                        }
                        if (heroAlignedX(actorIdx) || heroAlignedY(actorIdx)) {
                           setAnimation(actorIdx, 2, 0);
                           actorState[2] = 1;
                        }
                        break;
                     case 1:
                        if (isTargetClose(actorIdx) || isTargetAdjacent(actorIdx)) {
                           setAnimation(actorIdx, 0, 0);
                           actorState[2] = 0;
                           actorState[5] = 0;
                        }
                        break;
                  }
                  // The screen shakes and overlap hits with code 10 apply on every tick of pattern
                  // 4, whatever its phase.
                  if (!game.shaking) {
                     game.triggerShake();
                  }
                  if (GameShop.overlapsTile(game.hero, 0, this, actorIdx)) {
                     game.hero.hit((byte) 10);
                  }
               } else if (actorState[5] == 5) {
                  // Pattern 5 is the death sequence: an explosion 20 px around and 60 px above the
                  // body every 10 ticks for 51 ticks, then pattern 6 with animation 9.
                  if (actorState[16] % 10 == 0) {
                     int effectX = getX(actorIdx) + game.random.nextInt() % 20;
                     int effectY = getY(actorIdx) + game.random.nextInt() % 20 - 60;
                     game.effectLayer.spawn(effectX, effectY, (short) 4, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0);
                     game.triggerShake();
                  }
                  actorState[16]++;
                  if (actorState[16] > 50) {
                     actorState[5] = 6;
                     actorState[16] = 0;
                     setAnimation(actorIdx, 9, 0);
                  }
               } else if (actorState[5] == 6) {
                  // Pattern 6 checks entry 13 of both save slots. While both are 0, the scene
                  // state is set to 50 with menu page 5 and cursor row 13 on each tick, and
                  // nothing below runs.
                  if (GameShop.slotData[0][13] == 0 && GameShop.slotData[1][13] == 0) {
                     game.sceneState = 50;
                     game.menuPage = 5;
                     game.cursorRow = 13;
                     return;
                  }
                  // Otherwise the script focus is dropped and, after 51 ticks, stage 17 and level
                  // 14 are stored and loading starts. The fading check keeps a load already under
                  // way from being started again.
                  game.scriptLayer.focusIndex = -1;
                  actorState[16]++;
                  if (actorState[16] > 50) {
                     actorState[16] = 0;
                     if (!game.fading) {
                        GameShop.savedStage = 17;
                        GameShop.savedLevel = 14;
                        game.fadeIn(true);
                        game.beginLoading((byte) 16, (byte) 2);
                     }
                  }
               }
            }

            // Pattern 4 applies its own overlap damage above, so pushBackHero is skipped for it.
            if (actorState[5] != 4) {
               pushBackHero(actorIdx);
            }
            // Health at zero while the hero is not already leaving starts pattern 5 once. The hero
            // is frozen and the script layer's focus moves to the body. The exclusion of patterns
            // 5 and 6 stops the sequence from restarting each tick.
            if (!game.hero.exiting && actorState[0] <= 0 && actorState[5] != 5 && actorState[5] != 6) {
               game.hero.frozen = true;
               game.scriptLayer.focusIndex = actorIdx;
               actorState[5] = 5;
               actorState[16] = 0;
               setAnimation(actorIdx, 0, 0);
            }
            break;
         case 1:
         {
            // Part behaviour. The body's index comes from slot 27, linked in setupByKind.
            short parentIdx = actorState[27];
            short[] parentState = getShapes(parentIdx);
            // When the body reaches pattern 6 the part frees itself, so it disappears before the
            // level load.
            if (parentState[5] == 6) {
               setFree(actorIdx, true);
               return;
            }

            int sweepOffset = 60;
            // Re-pinned to the body each tick at the offset that setupByKind stored in slots 28
            // and 29.
            setPosition(actorIdx, getX(parentIdx) + actorState[28], getY(parentIdx) + actorState[29]);
            // Outside pattern 1 the part rests: its sweep point, phase and counter are cleared so
            // the next sweep starts from phase 0.
            if (parentState[5] != 1) {
               actorState[21] = 0;
               actorState[22] = 0;
               actorState[2] = 0;
               actorState[16] = 0;
               setAnimation(actorIdx, 0, 0);
            } else {
               if (parentState[5] == 1) {
                  // Phase 0 fixes the sweep start from the hero's position at that moment. The
                  // layer-1 part starts 60 px left and 20 px up, the other 60 px right at the
                  // hero's height.
                  if (actorState[2] == 0) {
                     if (getLayer(actorIdx) == 1) {
                        actorState[21] = (short) (game.hero.getX(0) - sweepOffset);
                        actorState[22] = (short) (game.hero.getY(0) - 20);
                     } else {
                        actorState[21] = (short) (game.hero.getX(0) + sweepOffset);
                        actorState[22] = (short) game.hero.getY(0);
                     }
                     actorState[2] = 1;
                  } else if (actorState[2] == 1) {
                     // Phase 1 moves the sweep point 2 px per tick toward and past the hero's old
                     // position.
                     if (getAnimId(actorIdx) != 3) {
                        setAnimation(actorIdx, 3, 0);
                     }

                     if (getLayer(actorIdx) == 1) {
                        actorState[21] += 2;
                     } else {
                        actorState[21] -= 2;
                     }
                     // Slot 16 grows by 2 per tick, so the every-10 test below fires every fifth
                     // tick.
                     actorState[16] += 2;

                     if (actorState[16] % 10 == 0) {
                        // Three 5x5 probes, at the sweep point and 25 px above and below it, match
                        // the three markers in paintExtra. Each probe hits the hero with code 2
                        // unless the hero is dashing; a miss leaves a hit effect at the probe
                        // instead.
                        if (game.hero.currentState != game.hero.stateDash && GameShop.rectsOverlap(actorState[21], actorState[22], 5, 5, game.hero.getX(0) + game.hero.offsetX,
                              game.hero.getY(0) + game.hero.offsetY, game.hero.sizeW, game.hero.sizeH)) {
                           game.hero.hit((byte) 2);
                        } else {
                           game.effectLayer.spawnHitEffect(actorState[21], actorState[22], (byte) GameShop.abs(game.random.nextInt() % 2));
                        }

                        int rayOffset = 25;
                        if (game.hero.currentState != game.hero.stateDash && GameShop.rectsOverlap(actorState[21], actorState[22] - rayOffset, 5, 5, game.hero.getX(0) + game.hero.offsetX,
                              game.hero.getY(0) + game.hero.offsetY, game.hero.sizeW, game.hero.sizeH)) {
                           game.hero.hit((byte) 2);
                        } else {
                           game.effectLayer.spawnHitEffect(actorState[21], actorState[22] - rayOffset, (byte) GameShop.abs(game.random.nextInt() % 2));
                        }

                        if (game.hero.currentState != game.hero.stateDash && GameShop.rectsOverlap(actorState[21], actorState[22] + rayOffset, 5, 5, game.hero.getX(0) + game.hero.offsetX,
                              game.hero.getY(0) + game.hero.offsetY, game.hero.sizeW, game.hero.sizeH)) {
                           game.hero.hit((byte) 2);
                        } else {
                           game.effectLayer.spawnHitEffect(actorState[21], actorState[22] + rayOffset, (byte) GameShop.abs(game.random.nextInt() % 2));
                        }
                     }

                     // The sweep ends once slot 16 passes 120, after 61 ticks and 122 px. Example:
                     // the layer-1 part runs from hero x - 60 to hero x + 62. Clearing the body's
                     // pattern also makes the other part reset on its next tick.
                     if (actorState[16] > sweepOffset << 1) {
                        getShapes(parentIdx)[5] = 0;
                     }
                  }
               }
            }
            break;
         }
      }
      // Runs for both sprite types, so pinned parts and the body all apply their velocities.
      move(actorIdx);
   }



/**
 * Drives several sprite behaviours; per-sprite data lives in the short array from getShapes(id),
 * while the fields below are one set for the whole controller.
 */

	// constants

	/**
	 * SLOT_TICKS, SLOT_HIT_TIMER and SLOT_MODE are indices into the per-sprite states array;
	 * MODE_DYING is stored as a value in it.
	 */
	
	final static byte					STATE_CHARGE			= 32;
		
	final static byte					STATE_ALERT				= 30;
	
	final static byte					KIND_GUARD				= 9;

	/**
	 * Both updateState and updateAttack write this into SLOT_MODE when health runs out. Neither
	 * mode switch has a branch for 10, so only the death counter in slot 23 advances until it
	 * passes 20 and the next mode is set.
	 */
	final static byte					MODE_DYING			= 10;
	

	


	// number of zone actors left to spawn
	int spawnsLeft							= 0;

	// region set for the current zone
	int minX								= 0;
	int minY								= 0;
	int maxX								= 0;
	int maxY								= 0;
	
	/**
	 * Kind that updateChase passes to spawn. setupLevel sets it to 10 in every zone it lists.
	 */
	byte spawnKind							= 0;

	
	/**
	 * One tick of the charging and spawning behaviour: idle picks a mode, each mode counts its own
	 * ticks in SLOT_TICKS and returns to idle.
	 */
	private void updateState  ( int id )
	{
		short states[] = getShapes(id);
		
		// The hit timer runs six ticks and then clears, re-arming checkHeroHit's hit reaction.
		if ( states[SLOT_HIT_TIMER] != 0 )
		{
			states[SLOT_HIT_TIMER] ++;
			
			if ( states[SLOT_HIT_TIMER] > 5 )
				states[SLOT_HIT_TIMER] = 0;
		}
		
		// idle state, pick the next action after a while
		if ( states[SLOT_MODE] == 0 )
		{
			// Idle for 21 ticks before choosing the next mode.
			states[SLOT_TICKS] ++;
			
			if ( states[SLOT_TICKS] > 20 )
			{
				// result is 0 to 9: 0 to 7 gives the charge (mode 1), 8 the spawn (mode 2) and 9
				// the pause (mode 5). The charge therefore comes up 8 times in 10.
				byte result = (byte)GameShop.abs(game.random.nextInt() % 10);
				if ( result >= 0 && result <= 7 )
					states[SLOT_MODE] = 1;
				
				else if ( result > 7 && result <= 8 )
					states[SLOT_MODE] = 2;
				
				else
				{
					states[SLOT_MODE] = 5;
				}
				
				// Slot 4 latches the opening choice. The first decision after spawning is always
				// the pause of mode 5, whatever was rolled.
				if ( states[4] == 0 )
				{
					states[SLOT_MODE] = 5;
					states[4]   = 1;
				}
				
				states[SLOT_TICKS]	 = 0;
				
			}
		}
		else
		{
			if ( states[SLOT_MODE] == 1 )
			{
				// Phase 0 aims once: speed 6 toward a point 12 px above the hero's origin, stored
				// in slots 21 and 22. The charge keeps that line even if the hero moves.
				if ( states[2] == 0 )
				{
					// angle towards the hero
					int angle = FixedMath.angleBetween(getX(id), getY(id), game.hero.getX(0), game.hero.getY(0) - 12);

					// calculate moving offset
					int[] offset = FixedMath.angleOffset(angle, 6);
					
					// store speed
					states[21] = (short) offset[0];
					states[22] = (short) offset[1];
					
					// moving started
					states[2] = 1;
					
					// compute movement direction
					if ( angle < 40 || angle >= 310 ) 
						states[6] = 3;
					
					else if ( angle >= 130 && angle < 220 )
						states[6] = 2;
					
					else if ( angle >= 40 && angle < 130 )
						states[6] = 0;
					
					else if ( angle >= 220 && angle < 310 )
						states[6] = 1;
					
					// Angles are bucketed into 90° sectors centred on 0, 90, 180 and 270, giving
					// the facings 3, 0, 2 and 1 that updateDirection also uses. The same sectors
					// choose the run animation, mirrored for facing 2. hasPendingAnim guards each
					// switch.
					if ( angle >= 40 && angle < 130 )
					{
						setFlipped(id, false);
						
						if ( !hasPendingAnim(id) )
							setAnimation(id, 4, 0);
					}
					
					else if ( angle >= 130 && angle < 220 )
					{
						setFlipped(id, true);
						
						if ( !hasPendingAnim(id) )
							setAnimation(id, 5, 0);
					}
						
					else if ( angle >= 220 && angle < 310 )
					{
						setFlipped(id, false);
						
						if ( !hasPendingAnim(id) )
							setAnimation(id, 3, 0);
					}
					
					else
					{
						setFlipped(id, false);
						
						if ( !hasPendingAnim(id) )
							setAnimation(id, 5, 0);
					}
				}
				else if ( states[2] == 1 )
					{
						// SLOT_TICKS was reset before this mode began, so the first 20 ticks hold
						// still before moving.
						states[SLOT_TICKS]  ++;
						
						// wait before moving
						if ( states[SLOT_TICKS] < 20 )
							setVelocity(id, (byte) 0, (byte) 0);
						
						// moving part of the attack
						else setPosition(id, getX(id) + states[21], getY(id) + states[22]);
						
						// when one speed component is zero, nudge the sprite
						// depending on which corners are blocked
						if ( states[21] == 0 || states[22] == 0 )
						{
							// The corner nudges apply only when one speed component is zero, that
							// is a straight charge along an axis. A lone blocked corner ahead then
							// slides the sprite 1 px sideways around it.
							boolean topLeft     = blockedTopLeft(id);
							boolean bottomLeft  = blockedBottomLeft(id);
							boolean topRight    = blockedTopRight(id);
							boolean bottomRight = blockedBottomRight(id);
							
							switch ( states[6] )
							{
								// Example: charging up (facing 0) with only the top-left corner
								// blocked, the sprite moves 1 px right. With only top-right
								// blocked it moves 1 px left. Any other mix leaves it in place.
								case 0:
								{
									if ( topLeft == true && topRight == false && bottomRight == false && bottomLeft == false )
										setPosition(id, getX(id) + 1, getY(id));
										
									else if ( topRight == true && topLeft == false && bottomLeft == false && bottomRight == false )
										setPosition(id, getX(id) - 1, getY(id));
								}
								break;
								
								case 1:
								{
									if ( bottomLeft == true && bottomRight == false && topRight == false && topLeft == false )
										setPosition(id, getX(id) + 1, getY(id));
									
									else if ( bottomRight == true && bottomLeft == false && topRight == false && topLeft == false )
										setPosition(id, getX(id) - 1, getY(id));
								}
								break;
								
								case 2:
								{
									if ( topLeft == true && bottomLeft == false && topRight == false && bottomRight == false )
										setPosition(id, getX(id), getY(id) + 1);
										
									else if ( bottomLeft == true && topLeft == false && topRight == false && bottomRight == false )
										setPosition(id, getX(id), getY(id) - 1);
								}
								break;
								
								case 3:
								{
									if ( topRight == true && bottomRight == false && topLeft == false && bottomLeft == false )
										setPosition(id, getX(id), getY(id) + 1);
										
									else if ( bottomRight == true && topRight == false && topLeft == false && bottomLeft == false )
										setPosition(id, getX(id), getY(id) - 1);
								}
								break;
							}
						}
						
						// check for wall collision
						if ( states[6] == 0 && hitsTopEdge(id) )
						{
							// Only the edge ahead of the charge ends it. The impact animation is
							// 10 for up, 9 for down and 11 for either side, and phase 2 then waits
							// for a standing animation.
							if ( !hasPendingAnim(id) )
								setAnimation(id, 10, 0);
							
							states[2] = 2;
						}
						
						else if ( states[6] == 1 && hitsBottomEdge(id) )
						{
							if ( !hasPendingAnim(id) )
								setAnimation(id, 9, 0);
							
							states[2] = 2;
						}
						
						else if ( states[6] == 2 && hitsLeftEdge(id) )
						{
							if ( !hasPendingAnim(id) )
								setAnimation(id, 11, 0);
							
							states[2] = 2;
						}
						
						else if ( states[6] == 3 && hitsRightEdge(id) )
						{
							if ( !hasPendingAnim(id) )
								setAnimation(id, 11, 0);
							
							states[2] = 2;
						}
						
						// snap the sprite next to the tile it hit
						if ( hitsTopEdge   (id) ) setPosition(id, getX(id), TileMap.tileToPixelY((short) (TileMap.pixelToTileY(getY(id) + getOffsetY(id)) + 1)) + 1 - getOffsetY(id));
						// The snaps run for all four edges whatever the direction. Each places the
						// box 1 px clear of the tile row or column it entered, as in alignToTiles,
						// so the sprite never rests inside a wall.
						if ( hitsBottomEdge(id) ) setPosition(id, getX(id), TileMap.tileToPixelY((short) TileMap.pixelToTileY(getY(id) + getOffsetY(id) + getHeight(id))) - 1 - (getHeight(id) + getOffsetY(id)));
						if ( hitsLeftEdge  (id) ) setPosition(id, TileMap.tileToPixelX((short) (TileMap.pixelToTileX(getX(id) + getLeftX(id)) + 1)) + 1 - getLeftX(id), getY(id));
						if ( hitsRightEdge (id) ) setPosition(id, TileMap.tileToPixelX((short) TileMap.pixelToTileX(getX(id) + getLeftX(id) + getWidth(id))) - 1 - (getWidth(id) + getLeftX(id)),  getY(id));
						
						// Shakes on every charge tick while no shake is running, so the screen
						// shakes for the whole charge.
						if ( game.shaking == false ) game.triggerShake();
					}
					else if ( states[2] == 2 && (getAnimId(id) == 0 || getAnimId(id) == 1 || getAnimId(id) == 2 ) )
					{
						// Animations 0 to 2 are the standing poses that applyKind16State picks for
						// state 0. The charge ends once one of them is showing after the impact.
						states[2] = 0;
						states[SLOT_MODE] = 0;
						states[SLOT_TICKS] = 0;
					}
				
				// Touching the sprite at any point of the charge hits the hero with code 6, every
				// tick of overlap.
				if ( GameShop.overlapsTile(this, id, game.hero, 0) ) game.hero.hit((byte)6);
			}
			// spawn
			else if ( states[SLOT_MODE] == 2 )
			{
				// Mode 2: mark 3 to 5 target rows near the hero, drop that many shells one per 10
				// ticks, then wait 51 ticks.
				switch ( states[2] )
				{
					// pick target points around the hero
					case 0:
					{
						int distance = 50;
						
						// number of points picked
						byte placed = 0;
						
						// Slot 27 holds the drop count here, 3 to 5.
						states[27] = (short) (GameShop.abs(game.random.nextInt() % 3) + 3);
						
						for ( int i = 0; i < game.targets.length; i ++ )
						{
							// A row counts as free while both coordinates are 0. The drops in
							// think zero it again when they land or fall off screen.
							if ( game.targets[i][0] == 0 && game.targets[i][1] == 0 )
							{
								game.targets[i][0] = (short)(game.hero.getX(0) + game.random.nextInt() % distance);
								game.targets[i][1] = (short)(game.hero.getY(0) + game.random.nextInt() % distance);
								
								placed ++;
								
								if ( placed >= states[27] ) break;
							}
						}
						
						// The sprite turns to face the hero before the spawn, with the facing
						// mapped to animation 1 (up), 0 (down) or 2 (sides, flipped for left).
						updateDirection(id);
						setFlipped(id, false);
						
						// animation depends on the direction
						switch ( states[6] )
						{
							case 0: setAnimation(id, 1, 0); break;
							case 1: setAnimation(id, 0, 0); break;
							case 2: setFlipped(id, true); setAnimation(id, 2, 0); break;
							case 3: setAnimation(id, 2, 0); break;
						}
						
						states[2] = 1;
					}
					break;
					
					// spawn bits
					case 1:
					{
						// Drops leave on counts 10, 20, 30 and so on. Each one's layer is its
						// number from slot 20, which think uses as the target row.
						states[SLOT_TICKS] ++;
						
						if ( states[SLOT_TICKS] % 10 == 0 )
						{
							game.effectLayer.spawn(getX(id), getY(id) - 40, (short)1, (byte)2, (byte)0, false, "", (byte)states[20], (byte)0);
							states[20] ++;
						}
						
						// Once the count is reached, the counters are cleared and the wait phase
						// starts.
						if ( states[20] >= states[27] )
						{
							states[2] = 2;
							states[SLOT_TICKS] = 0;
							states[20] = 0;
						}
					}
					break;
					
					// wait for a while
					case 2:
					{
						// After 51 ticks the sprite returns to idle with the drop count cleared.
						states[SLOT_TICKS]++;
						
						if ( states[SLOT_TICKS] > 50 )
						{
							states[SLOT_TICKS] = 0;
							states[SLOT_MODE] = 0;
							states[2] = 0;
							states[27] = 0;
						}
					}
					break;
				}
			}
			else if ( states[SLOT_MODE] == 3 )
			{
				if ( states[2] == 0 )
				{
					// Modes 3 and 4 queue their end script once, latched by slot 2. updateState's
					// mode switch has no exit from them.
					game.scriptLayer.runner.addScriptByName("dead");
					states[2] = 1;
				}
			}
			else if ( states[SLOT_MODE] == 4 )
			{
				if ( states[2] == 0 )
				{
					game.scriptLayer.runner.addScriptByName("dead1");
					states[2] = 1;
				}
			}
			else if ( states[SLOT_MODE] == 5 )
			{
				// Mode 5 is a 31-tick pause facing the hero in its standing pose. It is also where
				// the death sequence lands.
				states[SLOT_TICKS] ++;
				
				updateDirection(id);
				updateAction(id, (byte) 0, 0);
				
				if ( states[SLOT_TICKS] > 30 )
				{
					states[SLOT_MODE] = 0;
					states[SLOT_TICKS] = 0;
					states[2] = 0;
					
					// If health is gone when the pause ends, the end script mode is chosen: mode 3
					// on saved level 9, mode 4 elsewhere.
					if ( states[0] <= 0 )
					{
						if ( GameShop.savedLevel == 9 )
						{
							states[SLOT_MODE] = 3;
						}
						else
						{
							states[SLOT_MODE] = 4;
						}
					}
				}
			}
		}
		
		// death start effect
		if ( game.hero.exiting == false && states[0] <= 0 )
		{
			// Death flow: health at zero sets MODE_DYING for 21 ticks, then the pause of mode 5,
			// then script mode 3 or 4. Modes 5, 3 and 4 are excluded so the flow is not restarted,
			// and the hero stays frozen throughout.
			if ( states[SLOT_MODE] != 5 && states[SLOT_MODE] != 3 && states[SLOT_MODE] != 4 )
			{
				game.hero.frozen = true;

				states[SLOT_MODE] = MODE_DYING;
				states[23] ++;
				
				if ( states[23] > 20 )
				{
					states[SLOT_TICKS]  = 0;
					states[SLOT_MODE] = 5;
				}
			}
		}
		
		// Charge (mode 1) moves the sprite itself and mode 3 plays a sequence, so the hero push-back is
		// skipped for both.
		if ( states[SLOT_MODE] != 1 && states[SLOT_MODE] != 3 ) 
			pushBackHero(id);
			
		// Applies whatever velocity was set. It is zero during the wind-up and untouched
		// otherwise.
		move(id);

		// update graph.
		if ( states[SLOT_MODE] != 3 ) 
			updateVisible(id);

	}
	
	/**
	 * Boss kind 37. The idle state picks mode 1 (shell drops), 2 (child summon) or 3 (ground slam)
	 * every 21 ticks. Modes 4 and 5 form the death sequence, ending in a level load.
	 */
	private void updateAttack  ( int id )
	{
		short states[] = getShapes(id);
		
		// idle state
		if ( states[SLOT_MODE] == 0 )
		{
			states[SLOT_TICKS] ++;
			
			if ( states[SLOT_TICKS] > 20 )
			{
				states[SLOT_TICKS] = 0;
				// abs(nextInt() % 3) + 1 gives 1 to 3 with equal odds.
				states[SLOT_MODE] = (short) (GameShop.abs(game.random.nextInt() % 3) + 1); 
			}
		}
		else if ( states[SLOT_MODE] == 1 )
		{
			if ( states[2] == 0 )
			{
				// Mode 1 marks 3 to 5 target rows near the hero, as the other drop patterns do,
				// and counts them in slot 27.
				setAnimation(id, 7, 0);
				
				int distance = 50;
				
				// number of points picked
				byte placed = 0;
				
				states[27] = (short) (GameShop.abs(game.random.nextInt() % 3) + 3);
				
				for ( int i = 0; i < game.targets.length; i ++ )
				{
					if ( game.targets[i][0] == 0 && game.targets[i][1] == 0 )
					{
						game.targets[i][0] = (short)(game.hero.getX(0) + game.random.nextInt() % distance);
						game.targets[i][1] = (short)(game.hero.getY(0) + game.random.nextInt() % distance);
						
						placed ++;
						
						if ( placed >= states[27] ) break;
					}
				}
				
				states[2] = 1;
			}
			else if ( states[2] == 1 )
				{
					// Drops only start once animation 9 is showing. They then leave every 10 ticks
					// as kind-38 effects whose layer is their number, the row index think uses.
					if ( getAnimId(id) == 9 )
					{
						states[SLOT_TICKS] ++;
						
						if ( states[SLOT_TICKS] % 10 == 0 )
						{
							game.effectLayer.spawn(getX(id), getY(id) - 60, (short)38, (byte)0, (byte)0, false, "", (byte)states[20], (byte)0);
							states[20] ++;
						}
						
						// When all drops have left, the counters clear and the 51-tick wait
						// follows, ending in animation 6.
						if ( states[20] >= states[27] )
						{
							states[2] = 2;
							states[SLOT_TICKS] = 0;
							states[20] = 0;
						}
					}
				}
				else if ( states[2] == 2 )
					{
						states[SLOT_TICKS]++;
						
						if ( states[SLOT_TICKS] > 50 )
						{
							states[SLOT_TICKS] = 0;
							states[SLOT_MODE] = 0;
							states[2] = 0;
							states[27] = 0;
							
							setAnimation(id, 6, 0);
						}
					}
		}
		else if ( states[SLOT_MODE] == 2 )
			{
				// Mode 2 waits 51 ticks in animation 6 before summoning. A non-zero slot 17 means
				// children from the last summon still live, which aborts the mode straight back to
				// idle.
				int waitTicks = 50;
				
				switch ( states[2] )
				{
					case 0:
					{
						states[SLOT_TICKS]++;
						
						if ( states[SLOT_TICKS] > waitTicks )
						{
							setAnimation(id, 8, 0);
							states[2] = 1;
							states[SLOT_TICKS] = 0;
						}
						
						if ( states[17] != 0 )
						{
							states[SLOT_TICKS] = 0;
							states[2] = 0;
							states[SLOT_MODE] = 0;
							
							setAnimation(id, 6, 0);
						}
					}
					break;
					
					case 1:
					{
						// Slot 17 counts the four children about to spawn. endNpcAnim lowers it by
						// one for each child that blows up, so the next summon is blocked until
						// all four are gone.
						states[17] = 4;
						
						// Each child is kind 14 with this boss's index as its layer and priority
						// 100. The index is cast to a byte, so it must be below 128 for the
						// count-down to reach the right slot.
						game.npcLayer.spawn(getX(id) - 40, getY(id) + 50, (short)14, (byte)0, (byte)0, false, "", (byte)id, (byte)100);
						game.npcLayer.spawn(getX(id) - 80, getY(id) + 50, (short)14, (byte)0, (byte)0, false, "", (byte)id, (byte)100);
						
						game.npcLayer.spawn(getX(id) + 40, getY(id) + 50, (short)14, (byte)0, (byte)0, false, "", (byte)id, (byte)100);
						game.npcLayer.spawn(getX(id) + 80, getY(id) + 50, (short)14, (byte)0, (byte)0, false, "", (byte)id, (byte)100);
						
						// Kind-5 effects mark the same four points, 40 and 80 px to each side and
						// 50 px below.
						game.effectLayer.spawn(getX(id) - 40, getY(id) + 50, (short)5, (byte)9, (byte)0, false, "", (byte)0, (byte)0);
						game.effectLayer.spawn(getX(id) - 80, getY(id) + 50, (short)5, (byte)9, (byte)0, false, "", (byte)0, (byte)0);
						
						game.effectLayer.spawn(getX(id) + 40, getY(id) + 50, (short)5, (byte)9, (byte)0, false, "", (byte)0, (byte)0);
						game.effectLayer.spawn(getX(id) + 80, getY(id) + 50, (short)5, (byte)9, (byte)0, false, "", (byte)0, (byte)0);
						
						states[2] = 2;
					}
					break;
					
					case 2:
					{
						// After another 51 ticks the boss returns to idle in animation 6.
						states[SLOT_TICKS]++;
						
						if ( states[SLOT_TICKS] > waitTicks )
						{
							states[SLOT_TICKS] = 0;
							states[2] = 0;
							states[SLOT_MODE] = 0;
							
							setAnimation(id, 6, 0);
						}
					}
					break;
				}
			}
		else if ( states[SLOT_MODE] == 3 )
		{
			switch ( states[2] )
			{
				case 0:
					// Mode 3 chooses the left slam (animation 10) or the right slam (animation 11)
					// with even odds.
					states[2] = (short) (GameShop.abs(game.random.nextInt() % 2) + 1);
					break;
				
				case 1:
				{
					if ( getAnimId(id) != 10 ) setAnimation(id, 10, 0);
					
					// The shake fires on image 23, the same frame on which paintExtra draws the
					// damaging ring.
					if ( getImageIndex(id) == 23 ) game.triggerShake();
					
					states[SLOT_TICKS]++;
					
					if ( states[SLOT_TICKS] > 50 )
					{
						states[2] = 3;
						states[SLOT_TICKS] = 0;
					}
					
					// On that frame, five kind-40 effects scatter within 49 px of the hero, once
					// per slam, latched by slot 9. think makes them damage the hero in their
					// animation 1.
					if ( getAnimId(id) == 10 && getImageIndex(id) == 23 && states[9]  == 0 )
					{
						game.effectLayer.spawn(game.hero.getX(0) + game.random.nextInt() % 50, game.hero.getY(0) + game.random.nextInt() % 50, (short)40, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
						game.effectLayer.spawn(game.hero.getX(0) + game.random.nextInt() % 50, game.hero.getY(0) + game.random.nextInt() % 50, (short)40, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
						game.effectLayer.spawn(game.hero.getX(0) + game.random.nextInt() % 50, game.hero.getY(0) + game.random.nextInt() % 50, (short)40, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
						game.effectLayer.spawn(game.hero.getX(0) + game.random.nextInt() % 50, game.hero.getY(0) + game.random.nextInt() % 50, (short)40, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
						game.effectLayer.spawn(game.hero.getX(0) + game.random.nextInt() % 50, game.hero.getY(0) + game.random.nextInt() % 50, (short)40, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
						
						// Slot 9 blocks repeats while the impact frame is held. Phase 3 clears it
						// for the next slam.
						states[9] = 1;
					}
				}
				break;
				
				case 2:
				{
					if ( getAnimId(id) != 11 ) setAnimation(id, 11, 0);
					
					if ( getImageIndex(id) == 29 ) game.triggerShake();
					
					states[SLOT_TICKS]++;
					
					if ( states[SLOT_TICKS] > 50 )
					{
						states[2] = 3;
						states[SLOT_TICKS] = 0;
					}
					
					if ( getAnimId(id) == 11 && getImageIndex(id) == 29 && states[9]  == 0 )
					{
						game.effectLayer.spawn(game.hero.getX(0) + game.random.nextInt() % 50, game.hero.getY(0) + game.random.nextInt() % 50, (short)40, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
						game.effectLayer.spawn(game.hero.getX(0) + game.random.nextInt() % 50, game.hero.getY(0) + game.random.nextInt() % 50, (short)40, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
						game.effectLayer.spawn(game.hero.getX(0) + game.random.nextInt() % 50, game.hero.getY(0) + game.random.nextInt() % 50, (short)40, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
						game.effectLayer.spawn(game.hero.getX(0) + game.random.nextInt() % 50, game.hero.getY(0) + game.random.nextInt() % 50, (short)40, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
						game.effectLayer.spawn(game.hero.getX(0) + game.random.nextInt() % 50, game.hero.getY(0) + game.random.nextInt() % 50, (short)40, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
						
						states[9] = 1;
					}
				}
				break;
				
				case 3:
				{
					// Phase 3 is entered after 51 ticks of either slam. It resets the mode, phase
					// and spawn latch and returns to animation 6.
					states[SLOT_TICKS] = 0;
					states[2] = 0;
					states[SLOT_MODE] = 0;
					
					states[9] = 0;
					
					setAnimation(id, 6, 0);
				}
				break;
			}
		}
		else if ( states[SLOT_MODE] == 4 )
			{
				// Mode 4 death: animation 8 between ticks 11 and 49, animation 5 after 50. Ticks
				// 10 and 50 keep the current animation.
				if ( states[SLOT_TICKS] > 10 && states[SLOT_TICKS] < 50 )
				{
					if ( getAnimId(id) != 8 ) setAnimation(id, 8, 0);
				}
				else if ( states[SLOT_TICKS] > 50 )
				{
					if ( getAnimId(id) != 5 ) setAnimation(id, 5, 0);
				}

				// Checked before the increment, so tick 0 also bursts; effectY lands 21..59 px above
				// the sprite.
				if ( states[SLOT_TICKS] % 10 == 0 )
				{
					int effectX = getX(id) + game.random.nextInt() % 20;
					int effectY = getY(id) + game.random.nextInt() % 20 - 40;
					
					game.effectLayer.spawn(effectX, effectY, (short)4, (byte)0, (byte)0, false, "", (byte)0, (byte)0);
					game.triggerShake();
				}
				
				states[SLOT_TICKS] ++;
				
				// After 101 ticks the boss moves to mode 5 with animation 12.
				if ( states[SLOT_TICKS] > 100 )
				{
					states[SLOT_MODE] = 5;
					states[SLOT_TICKS] = 0;

					setAnimation(id, 12, 0);
				}
			}
			else if ( states[SLOT_MODE] == 5 )
				{
					// Mode 5 drops the script focus and, after 51 ticks, stores stage 17 and level
					// 22 and starts loading, unless a fade is already running.
					game.scriptLayer.focusIndex = -1;
					
					states[SLOT_TICKS] ++;
					
					if ( states[SLOT_TICKS] > 50 )
					{
						states[SLOT_TICKS] = 0;
						
						if ( game.fading == false )
						{
							GameShop.savedStage = 17;
							GameShop.savedLevel = 22;
							
							game.fadeIn  (true);
							game.beginLoading((byte)16,  (byte)2);
						}
					}
				}
			
		// death start effect
		if ( game.hero.exiting == false && states[0] <= 0 )
		{
			// Health at zero outside modes 4 and 5 holds the boss in MODE_DYING for 21 ticks. The
			// hero is frozen and the script layer's focus stays on the boss.
			if ( states[SLOT_MODE] != 4 && states[SLOT_MODE] != 5 )
			{
				game.hero.frozen = true;

				states[SLOT_MODE] = MODE_DYING;
				states[23] ++;
				
				game.scriptLayer.focusIndex = id;
				
				if ( states[23] > 20 )
				{
					states[SLOT_MODE] = 4;
					states[SLOT_TICKS] = 0;

					// Queues the "dead2" script once, as mode 4 begins.
					game.scriptLayer.runner.addScriptByName("dead2");
				}
			}
		}
		
		// update graph.
		move(id);
	}

	/**
	 * Phase 0 wanders until the hero touches the sprite; phase 1 follows the hero and spawns the
	 * zone's actors.
	 */
	private void updateChase  ( int id )
	{
		// Another zone sprite of the same layer already holds the zone through hero.lastHitId, so
		// this one is freed rather than starting a second spawn run.
		if ( game.hero.lastHitId != -1 && game.hero.lastHitId != id && getLayer(game.hero.lastHitId) == getLayer(id) )
		{
			setFree(id, true);
		}
		else 
		{
			short states[] = getShapes(id);
			
			int stepX = 0;
			int stepY = 0;
			
			if ( states[2] == 0 )
			{
				// Phase 0 wanders: tile attributes 6 to 9 under the sprite set its speed in slots
				// 0 and 1 (4 px up, down, left or right). Other tiles keep the previous speed.
				setDirectionByTile(id, (byte) -1);

				setVelocity(id, (byte)states[0], (byte)states[1]);
				
				// A touch is tested with a 1x1 box at the hero's origin. It claims the zone for
				// this sprite and loads the zone values.
				if ( GameShop.overlapsRectSprite(game.hero.getX(0), game.hero.getY(0), 1, 1, this, id) )
				{
					// set up the zone for the current level
					game.hero.lastHitId = id;
					states[2] = 1;
					
					setupLevel(id);
				}
			}
			else if ( states[2] == 1 )
			{
				stepX = 0;
				stepY = 0;
				
				int x = getX(id);
				// The follow uses the sprite's vertical centre, not its origin, against the hero's
				// origin.
				int y = getY(id) + getOffsetY(id) + (getHeight(id) >> 1);
				
				// A 2 px dead zone on each axis stops jitter. Example: 5 px to the right of the
				// hero gives -2, while 2 px away gives 0.
				if ( GameShop.abs(x - game.hero.getX(0)) > 2 )
				{
					if ( x > game.hero.getX(0) )
					{
						stepX = -2;
					}
					else if ( x < game.hero.getX(0) )
					{
						stepX = 2;
					}
				}
				
				if ( GameShop.abs(y - game.hero.getY(0)) > 2 )
				{
					if ( y > game.hero.getY(0) )
					{
						stepY = -2;
					}
					else if ( y < game.hero.getY(0) )
					{
						stepY = 2;
					}
				}
				
				// The velocity is rebuilt each tick, so the follow stops as soon as the hero is
				// within 2 px on both axes.
				setVelocity(id, (byte)stepX, (byte)stepY);
				
				// there are more zone actors to spawn
				if ( spawnsLeft > 0 )
				{
					// Counter 0 spawns at once, then one every 50 ticks; the counter stops
					// moving once spawnsLeft reaches zero.
					if ( states[23] % 50 == 0 )
					{
						// spawnX and spawnY are the zone's spawn point and spawnKind the kind
						// spawned; setupLevel sets them per zone.
						this.spawn(spawnX, spawnY, spawnKind, (byte)0, (byte)0, false, "", GROUP_ZONE_SPAWN, (byte)0);
						
						spawnsLeft --;
					}
					
					states[23] ++;
				}
				
				// setupLevel is what sets zoneEnemiesLeft above zero; a level or zone it does not
				// list leaves it as it was.
				if ( zoneEnemiesLeft <= 0 ) setFree(id, true);
			}
			
			// Both phases end by moving with the velocity just set.
			move(id);
		}
	}
	
	/**
	 * Loads the spawn point, count and zone bounds for the current level and this sprite's zone.
	 */
	private void setupLevel ( int id )
	{
		// Only saved levels 4 and 5, zones 1 and 2 (the sprite's layer), are listed. On any other
		// combination the shared zone fields keep their previous values.
		switch ( GameShop.savedLevel )
		{
			case 4:
			{
				// Each zone gives five actors of kind 10 and a spawn point in world pixels.
				switch ( getLayer(id) )
				{
					case 1:
					{
						zoneEnemiesLeft = 5;
						// Five spawns per zone, matching zoneEnemiesLeft.
						spawnsLeft = zoneEnemiesLeft;
						
						spawnX = 165;
						spawnY = 100;
						spawnKind = 10;
						
						minX = 0;
						minY = 0;
						// The bounds are pixel values from 16 px multiples: 26 * 16 = 416 and 23 *
						// 16 = 368.
						maxX = 26 * 16;
						maxY = 23 * 16;
					}
					break;
					
					case 2:
					{
						zoneEnemiesLeft = 5;
						spawnsLeft = zoneEnemiesLeft;
						
						spawnX = 695;
						spawnY = 100;
						spawnKind = 10;
						
						minX = 26 * 16;
						minY = 0;
						// 2 * (16 * 15) is 480, so zone 2 spans x 416 to 480.
						maxX = 2 * (16 * 15);
						maxY = 23 * 16;
					}
					break;
				}
			}
			break;
			
			case 5:
			{
				switch ( getLayer(id) )
				{
					case 1:
					{
						zoneEnemiesLeft = 5;
						spawnsLeft = zoneEnemiesLeft;
						
						// Level 5 zones spawn at x 50: zone 1 at y 570 and zone 2 at y 250.
						spawnX = 50;
						spawnY = 570;
						spawnKind = 10;
						
						minX = 0;
						minY = 25 * 16;
						maxX = 380;
						maxY = 300;
					}
					break;
					
					case 2:
					{
						zoneEnemiesLeft = 5;
						spawnsLeft = zoneEnemiesLeft;
						
						spawnX = 50;
						spawnY = 250;
						spawnKind = 10;
						
						minX = 0;
						minY = 5 * 16;
						maxX = 380;
						maxY = 320;
					}
					break;
				}
			}
			break;
		}
	}




    /* ---------- state / kind / event codes ---------- */
    static final byte KIND_WANDER = 6;


    static final byte STATE_RETURN = 26;


    /**
     * Per-frame logic for one actor, chosen by its kind.
     */
    private void act(int id) {
        // The visibility update runs even on frames where the actor is not visible.
        updateVisible(id);
        if (!isVisible(id)) {
            return;
        }
        switch (getKind(id)) {
            // Kind 26 repeats paintExtra's pattern logic for layer type 0, where endBackAnim
            // resets animation 3 to 0 when it ends. That reset is what allows the next drop below.
            case KIND_26: {
                // Step 2 is the hit animation set below. While it plays, this state skips
                // contact handling and the hit check.
                if (getAnimId(id) == 2) break;

                short[] d = getShapes(id);
                // Slot 1 is the 100 px trigger radius from setupSecondary. Slot 5 is the
                // sub-pattern.
                if (GameShop.circlesOverlap(getX(id), getY(id), d[1], game.hero.getX(0), game.hero.getY(0), 1)) {

                    switch (d[5]) { // sub_state
                        case 0: // 0 — random pick branch
                            // The pick is 1 or 2 with even odds.
                            d[5] = (short) ((GameShop.abs(game.random.nextInt() % 2) + 1));
                            break;

                        case 1: {
                            // Pattern 1 fires straight shots at counts 0, 4, 8 and 12 and returns
                            // to pattern selection after 31 counts.
                            if (getAnimId(id) != 1)
                                setAnimation(id, 1, 0);

                            if (((d[16] % 4) == 0) && d[16] <= 12) {
                                game.effectLayer.spawn(getX(id), (getY(id) - 10), (short) 1, (byte) 3, (byte) 0, false, "", (byte) 0, (byte) 0);
                            } else {
                                if (getAnimId(id) != 0)
                                    setAnimation(id, 0, 0);
                            }
                            d[16]++;
                            if (d[16] > 30) {
                                d[16] = 0;
                                d[5] = 0;
                            }
                            break;
                        }

                        case 2: {
                            // Pattern 2 phases: 0 marks 3 to 5 target rows, 1 launches one drop
                            // per animation-3 cycle, 2 waits 51 counts.
                            switch (d[9]) {
                                case 0: {
                                    int spread = 50;
                                    byte placed = 0;
                                    // Slot 0 holds the drop count for this pattern.
                                    d[0] = (short) ((GameShop.abs(game.random.nextInt() % 3) + 3));
                                    for (int i = 0; i < game.targets.length; i++) {
                                        // A row is free while both coordinates are 0. Points fall
                                        // within 49 px of the hero on each axis.
                                        if (game.targets[i][0] == 0 && game.targets[i][1] == 0) {
                                            game.targets[i][0] = (short) (game.hero.getX(0) + game.random.nextInt() % spread);
                                            game.targets[i][1] = (short) (game.hero.getY(0) + game.random.nextInt() % spread);
                                            if ((++placed) >= d[0]) {
                                                break;
                                            }
                                        }
                                    }
                                    d[9] = 1;
                                    break;
                                }

                                case 1: {
                                    // setAnimation(3) blocks the next drop until endBackAnim
                                    // returns the animation to 0, giving one drop per animation
                                    // cycle.
                                    if (getAnimId(id) != 3) {
                                        setAnimation(id, 3, 0);
                                        game.effectLayer.spawn(getX(id), (getY(id) - 10), (short) 1, (byte) 2, (byte) 0, false, "", (byte) d[16], (byte) 0);
                                        d[16]++;
                                    }
                                    // Once the requested number of drops has left, the pattern
                                    // moves to its wait.
                                    if (d[16] >= d[0]) {
                                        d[9] = 2;
                                        d[16] = 0;
                                    }
                                    break;
                                }

                                case 2: {
                                    // After the wait every pattern slot is cleared.
                                    d[16]++;
                                    if (d[16] > 50) {
                                        d[16] = 0;
                                        d[5] = 0;
                                        d[9] = 0;
                                        d[0] = 0;
                                    }

                                }
                            }
                            break;
                        }
                    }

                } else {
                    // Leaving the circle resets once. The guard stops the reset from repeating
                    // every frame.
                    if (getAnimId(id) != 0 || d[5] != 0) {
                        setAnimation(id, 0, 0);
                        d[16] = 0;
                        d[5] = 0;
                        d[9] = 0;
                        d[0] = 0;
                    }
                }

                // The hit check runs every frame, whether or not the hero is touching.
                if (checkHeroHit(id, (byte) 1, false, true, true, false)) {
                    setAnimation(id, 2, 0);
                    game.triggerShake();
                }
                break;
            }
            case 6:
                // Kind 6 is armed by the hero's touch. Slot 2 latches it, and endBackAnim explodes
                // it when animation 1 ends.
                if (getShapes(id)[2] == 0 && GameShop.overlapsTile(this, id, game.hero, 0)) {
                    setAnimation(id, 1, 0);
                    getShapes(id)[2] = 1;
                }
                break;

            case 23: {
                // Kind 23 only takes slam hits, plus the aim point and kind-1 shots that
                // checkHeroHit always tests.
                checkHeroHit(id, (byte) 1, false, false, true, false);
                // Broken down to zero health, it switches to animation 0 with a shake. From then
                // on a touch loads stage 17, level 4.
                if (getAnimId(id) == 1 && getShapes(id)[0] <= 0) {
                    setAnimation(id, 0, 0);
                    game.triggerShake();
                } else if (getAnimId(id) == 0 && GameShop.overlapsTile(this, id, game.hero, 0) && !game.fading) {
                    // The fading check keeps a repeat touch from starting a second load.
                    // hero.leavingLevel is raised at the same time.
                    GameShop.savedStage = 17; //转场
                    GameShop.savedLevel = 4;
                    game.fadeIn(true);
                    game.beginLoading((byte) 16, (byte) 11);
                    game.hero.leavingLevel = true;
                }
                break;
            }
            case KIND_24:
                // In mode 4 the text is pushed once. setName("") empties it, so the length check
                // blocks any repeat. Stage 0 shows the text at once; stage 1 waits for an overlap.
                if (getSpriteType(id) == 4) {
                    if (getLayer(id) == 0 && getName(id).length() != 0) {
                        game.scriptLayer.runner.addScriptByName(getName(id));
                        setName("", id);
                        game.hero.setState(game.hero.stateStand, 0);
                    } else if (getLayer(id) == 1 && getName(id).length() != 0 && GameShop.overlapsTile(this, id, game.hero, 0)) {
                        game.scriptLayer.runner.addScriptByName(getName(id));
                        setName("", id);
                        game.hero.setState(game.hero.stateStand, 0);
                    }
                } else if (GameShop.overlapsTile(this, id, game.hero, 0) && getSpriteType(id) != 4 && !game.fading) {
                    // On level 23 the exit is gated on entry 12 of both save slots. While both are
                    // 0, the scene state is set to 50 with menu page 5 and cursor row 12 instead
                    // of loading.
                    if (GameShop.slotData[0][12] == 0 && GameShop.slotData[1][12] == 0 && GameShop.savedLevel == 23) {
                        game.sceneState = 50;
                        game.menuPage = 5;
                        game.cursorRow = 12;
                        return;
                    }
                    // The destination is read from the actor: its layer becomes the saved stage
                    // and its priority the saved level.
                    GameShop.savedStage = getLayer(id);
                    GameShop.savedLevel = getPriority(id);
                    game.fadeIn(true);
                    game.beginLoading((byte) 16, (byte) 3);
                    game.hero.leavingLevel = true;
                }
                break;
            case 32:
                // Kind 32 goes off on the hero's touch: a hit of code 10, an explosion, removal
                // and a shake.
                if (GameShop.overlapsTile(game.hero, 0, this, id)) {
                    game.hero.hit((byte) 10);
                    game.effectLayer.spawn(getX(id), getY(id), (short) 4, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0);
                    setFree(id, true);
                    game.triggerShake();
                }
                break;
            case 36:
                // Kind 36 is picked up on touch. It switches the game into aim mode, which
                // checkHeroHit reads through game.aimX and game.aimY.
                if (GameShop.overlapsTile(this, id, game.hero, 0)) {
                    setFree(id, true);
                    game.aimMode = true;
                    // scopeActor receives this actor's index.
                    game.scopeActor = id;
                }
                break;
        }

    }

    /**
     * Writes the heading into d[0] (x) and d[1] (y) from the actor's level and the hero's facing or
     * path step. The move flag is only ever set here, never cleared. Levels outside -14..-10,
     * -4..-1 and 0..15, or a facing outside 0..3, leave data and animation untouched.
     */
    private void setHeading(int index) {
        short[] d = getShapes(index);

        // Priorities -14 to -10 fan around the hero's facing at 6 px forward: -10 straight, -11
        // and -12 with a 2 px sideways component, -13 and -14 with 4 px. thinkSecondary gives
        // these five no jitter and a 9-tick life.
        switch (getPriority(index)) {
            case -14:
                switch (game.hero.facing) {
                    case 0:
                        setFlipped(index, true);
                        setAnimation(index, 1, 0);
                        d[0] = -4;
                        d[1] = -6;
                        break;
                    case 1:
                        setAnimation(index, 7, 0);
                        d[0] = 4;
                        d[1] = 6;
                        break;
                    case 2:
                        setFlipped(index, true);
                        setAnimation(index, 5, 0);
                        d[0] = -6;
                        d[1] = 4;
                        break;
                    case 3:
                        setAnimation(index, 3, 0);
                        d[0] = 6;
                        d[1] = -4;
                        break;
                }
                break;

            case -13:
                switch (game.hero.facing) {
                    case 0:
                        setAnimation(index, 1, 0);
                        d[0] = 4;
                        d[1] = -6;
                        break;
                    case 1:
                        setFlipped(index, true);
                        setAnimation(index, 7, 0);
                        d[0] = -4;
                        d[1] = 6;
                        break;
                    case 2:
                        setFlipped(index, true);
                        setAnimation(index, 3, 0);
                        d[0] = -6;
                        d[1] = -4;
                        break;
                    case 3:
                        setAnimation(index, 5, 0);
                        d[0] = 6;
                        d[1] = 4;
                        break;
                }
                break;

            case -12:
                switch (game.hero.facing) {
                    case 0:
                        setFlipped(index, true);
                        setAnimation(index, 1, 0);
                        d[0] = -2;
                        d[1] = -6;
                        break;
                    case 1:
                        setAnimation(index, 7, 0);
                        d[0] = 2;
                        d[1] = 6;
                        break;
                    case 2:
                        setFlipped(index, true);
                        setAnimation(index, 5, 0);
                        d[0] = -6;
                        d[1] = 2;
                        break;
                    case 3:
                        setAnimation(index, 3, 0);
                        d[0] = 6;
                        d[1] = -2;
                        break;
                }
                break;

            case -11:
                switch (game.hero.facing) {
                    case 0:
                        setAnimation(index, 1, 0);
                        d[0] = 2;
                        d[1] = -6;
                        break;
                    case 1:
                        setFlipped(index, true);
                        setAnimation(index, 7, 0);
                        d[0] = -2;
                        d[1] = 6;
                        break;
                    case 2:
                        setFlipped(index, true);
                        setAnimation(index, 3, 0);
                        d[0] = -6;
                        d[1] = -2;
                        break;
                    case 3:
                        setAnimation(index, 5, 0);
                        d[0] = 6;
                        d[1] = 2;
                        break;
                }
                break;

            case -10:
                switch (game.hero.facing) {
                    case 0:
                        setAnimation(index, 0, 0);
                        d[0] = 0;
                        d[1] = -6;
                        break;
                    case 1:
                        setAnimation(index, 8, 0);
                        d[0] = 0;
                        d[1] = 6;
                        break;
                    case 2:
                        setFlipped(index, true);
                        setAnimation(index, 4, 0);
                        d[0] = -6;
                        d[1] = 0;
                        break;
                    case 3:
                        setAnimation(index, 4, 0);
                        d[0] = 6;
                        d[1] = 0;
                        break;
                }
                break;

            // Priorities -4 to -1 ignore the facing: -4 right, -3 left (mirrored), -2 down, -1 up,
            // each at 6 px.
            case -4:
                setAnimation(index, 4, 0);
                d[0] = 6;
                d[1] = 0;
                break;

            case -3:
                setFlipped(index, true);
                setAnimation(index, 4, 0);
                d[0] = -6;
                d[1] = 0;
                break;

            case -2:
                setAnimation(index, 8, 0);
                d[0] = 0;
                d[1] = 6;
                break;

            case -1:
                setAnimation(index, 0, 0);
                d[0] = 0;
                d[1] = -6;
                break;

            // follow the hero's path step
            case 0:
                // For priorities 0 to 15 only the animation and flip change: 4 to 10 are mirrored.
                // The speed is taken from the hero's pathSteps in every case.
                setAnimation(index, 3, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;

            case 1:
                setAnimation(index, 2, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;

            case 2:
                setAnimation(index, 1, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;

            case 3:
                setAnimation(index, 0, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;

            case 4:
                setFlipped(index, true);
                setAnimation(index, 1, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;

            case 5:
                setFlipped(index, true);
                setAnimation(index, 2, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;

            case 6:
                setFlipped(index, true);
                setAnimation(index, 3, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;

            case 7:
                setFlipped(index, true);
                setAnimation(index, 4, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;

            case 8:
                setFlipped(index, true);
                setAnimation(index, 5, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;

            case 9:
                setFlipped(index, true);
                setAnimation(index, 6, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;

            case 10:
                setFlipped(index, true);
                setAnimation(index, 7, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;

            case 11:
                setAnimation(index, 8, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;

            case 12:
                setAnimation(index, 7, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;

            case 13:
                setAnimation(index, 6, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;

            case 14:
                setAnimation(index, 5, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;

            case 15:
                setAnimation(index, 4, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;
        }
    }


    /**
     * True while any part of the actor's box is on screen. Example: a box 20 px wide at screen x
     * -19 still counts (1 > 0); at -20 it does not.
     */
    public boolean isInBounds(int index) {
        int screenX = TileMap.toScreenX((getX(index) + getLeftX(index)));
        int screenY = TileMap.toScreenY((getY(index) + getOffsetY(index)));
        byte w = getWidth(index);
        byte h = getHeight(index);
        // The far edges use <=, so a box starting exactly at screenWidth or screenHeight still
        // counts as on screen.
        return ((screenX + w)) > 0 && (screenX <= GameShop.screenWidth) && ((screenY + h)) > 0 && (screenY <= GameShop.screenHeight);
    }




    static final byte KIND_IDLE = 0;
    static final byte KIND_CHARGE = 18;
    static final byte KIND_SEEK = 19;
    static final byte FRIGHT_TICKS = 37;

    /**
     * Per-frame update of the actors in this layer, dispatched by their kind
     * and mode.
     */
    private void think(int idx) {
        short[] a = getShapes(idx);
        switch (getKind(idx)) {
            case 1: {
                // Kind 1 splits by sprite type: 0 and 3 straight shots, 1 homing shots, 2 drops.
                if (getSpriteType(idx) == 0 || getSpriteType(idx) == 3) {
                    // ---- Straight shot: heading aimed at the hero or taken from the index ----
                    if (a[2] == 0) {
                        int[] off = null;
                        // Layer below 100 aims at a point 12 px above the hero at 6 px per tick.
                        // Layer 100 and up takes a fixed heading from directionOffset, with the
                        // priority as the facing.
                        if (getLayer(idx) < 100)
                            off = FixedMath.angleOffset(FixedMath.angleBetween(getX(idx), getY(idx), game.hero.getX(0),
                                    game.hero.getY(0) - 12), 6);
                        else
                            off = directionOffset(getLayer(idx), idx);
                        // The heading is computed once, latched by slot 2, so a straight shot
                        // keeps its line.
                        if (off != null) {
                            a[0] = (short) off[0];
                            a[1] = (short) off[1];
                        }
                        a[2] = 1;
                    }
                    // Param 1 curls the shot: every 10th frame the smaller speed component drifts
                    // by 1, down for even indices and up for odd ones. Example: (1, 6) on an even
                    // index becomes (0, 6), then (-1, 6).
                    if (getParam(idx) == 1) {
                        if (GameShop.abs(a[0]) < GameShop.abs(a[1])) {
                            if (game.frameCounter % 10 == 0) {
                                if (idx % 2 == 0)
                                    a[0]--;
                                else
                                    a[0]++;
                            }
                        } else if (GameShop.abs(a[1]) < GameShop.abs(a[0])) {
                            if (game.frameCounter % 10 == 0) {
                                if (idx % 2 == 0)
                                    a[1]--;
                                else
                                    a[1]++;
                            }
                        }
                    }
                    setVelocity(idx, (byte) a[0], (byte) a[1]);
                    a[16]++;
                    // Only every third index checks isHazardTile, and only after 10 ticks, so roughly
                    // a third of shots can burst early.
                    if (idx % 3 == 0 && a[16] > 10) {
                        if (isHazardTile(getX(idx), getY(idx))) {
                            setFree(idx, true);
                            game.effectLayer.spawnHitEffect(getX(idx), getY(idx),
                                    (byte) GameShop.abs(game.random.nextInt() % 2));
                        }
                    }
                    // Checks run every third count of slot 16. A shot can therefore pass up to two
                    // frames into a wall or the hero before it reacts.
                    if (a[16] % 3 == 0) {
                        if (isInBounds(idx) && !isSolidTile(getX(idx), getY(idx))) {
                            // The hero's full box is tested. A dashing hero is not hit, and the
                            // shot flies on.
                            if (GameShop.overlapsRectSprite(game.hero.getX(0) + game.hero.offsetX,
                                    game.hero.getY(0) + game.hero.offsetY, game.hero.sizeW, game.hero.sizeH, this,
                                    idx)) {
                                if (game.hero.currentState != game.hero.stateDash) {
                                    // Some hero tiles only get hit from one side unless the hero is in state 11 or 24.
                                    switch (game.hero.tileCode) {
                                        // On tile 10 in a conveyor state, shots moving left pass
                                        // the hero and every other shot hits. Tiles 11, 12 and 13
                                        // do the same for shots moving right, up and down.
                                        case 10:
                                            if (getVelX(idx) >= 0
                                                    || (game.hero.currentState != game.hero.stateConveyor
                                                            && game.hero.currentState != game.hero.stateConveyorWalk)) {
                                                game.hero.hit((byte) 2);
                                                setFree(idx, true);
                                            }
                                            break;
                                        case 11:
                                            if (getVelX(idx) <= 0
                                                    || (game.hero.currentState != game.hero.stateConveyor
                                                            && game.hero.currentState != game.hero.stateConveyorWalk)) {
                                                game.hero.hit((byte) 2);
                                                setFree(idx, true);
                                            }
                                            break;
                                        case 12:
                                            if (getVelY(idx) >= 0
                                                    || (game.hero.currentState != game.hero.stateConveyor
                                                            && game.hero.currentState != game.hero.stateConveyorWalk)) {
                                                game.hero.hit((byte) 2);
                                                setFree(idx, true);
                                            }
                                            break;
                                        case 13:
                                            if (getVelY(idx) <= 0
                                                    || (game.hero.currentState != game.hero.stateConveyor
                                                            && game.hero.currentState != game.hero.stateConveyorWalk)) {
                                                game.hero.hit((byte) 2);
                                                setFree(idx, true);
                                            }
                                            break;
                                        default:
                                            game.hero.hit((byte) 2);
                                            setFree(idx, true);
                                            break;
                                    }
                                }
                            }
                        } else {
                            // Reached when the shot is no longer active or isSolidTile reports
                            // true. Both end it with debris.
                            setFree(idx, true);
                            game.effectLayer.spawnHitEffect(getX(idx), getY(idx),
                                    (byte) GameShop.abs(game.random.nextInt() % 2));
                        }
                    }
                } else if (getSpriteType(idx) == 1) {
                    // ---- Homing shot: turns toward the hero, then flies straight ----
                    if (getPriority(idx) == 101) {
                        // Homing shot phases: 0 sets up animation 5 (mirrored for layer 1), 1
                        // waits 6 ticks, 2 re-aims at 4 px per tick for 21 ticks, 3 flies
                        // straight.
                        if (a[2] == 0) {
                            if (getLayer(idx) == 1)
                                setFlipped(idx, true);
                            setAnimation(idx, 5, 0);
                            a[2] = 1;
                        } else if (a[2] == 1) {
                            a[16]++;
                            if (a[16] > 5) {
                                a[16] = 0;
                                a[2] = 2;
                            }
                        } else if (a[2] == 2) {
                            // Slot 16 was zeroed on entering phase 2, so re-aiming happens at
                            // counts 0, 5, 10, 15 and 20.
                            if (a[16] % 5 == 0) {
                                int angle = FixedMath.angleBetween(getX(idx), getY(idx), game.hero.getX(0),
                                        game.hero.getY(0) - 12);
                                int[] off = FixedMath.angleOffset(angle, 4);
                                a[21] = (short) off[0];
                                a[22] = (short) off[1];
                                // Eight sprite choices by angle: 30° bands around the diagonals
                                // and 60° bands around the axes, with the left half mirrored.
                                if (angle >= 30 && angle < 60) {
                                    setFlipped(idx, false);
                                    setAnimation(idx, 4, 0);
                                } else if (angle >= 60 && angle < 120) {
                                    setFlipped(idx, false);
                                    setAnimation(idx, 2, 0);
                                } else if (angle >= 120 && angle < 150) {
                                    setFlipped(idx, true);
                                    setAnimation(idx, 4, 0);
                                } else if (angle >= 150 && angle < 210) {
                                    setFlipped(idx, true);
                                    setAnimation(idx, 1, 0);
                                } else if (angle >= 210 && angle < 240) {
                                    setFlipped(idx, true);
                                    setAnimation(idx, 5, 0);
                                } else if (angle >= 240 && angle < 300) {
                                    setFlipped(idx, false);
                                    setAnimation(idx, 3, 0);
                                } else if (angle >= 300 && angle < 330) {
                                    setFlipped(idx, false);
                                    setAnimation(idx, 5, 0);
                                } else {
                                    setFlipped(idx, false);
                                    setAnimation(idx, 1, 0);
                                }
                            }
                            a[16]++;
                            setVelocity(idx, (byte) a[21], (byte) a[22]);
                            // After 21 ticks the heading freezes, so a dodging hero can outrun the
                            // shot.
                            if (a[16] > 20)
                                a[2] = 3;
                        } else if (a[2] == 3) {
                            setVelocity(idx, (byte) a[21], (byte) a[22]);
                        }
                        // A non-dashing hero touching the shot takes a hit of code 2, and the shot
                        // explodes and is removed.
                        if (GameShop.overlapsRectSprite(game.hero.getX(0) + game.hero.offsetX,
                                game.hero.getY(0) + game.hero.offsetY, game.hero.sizeW, game.hero.sizeH, this, idx)) {
                            if (game.hero.currentState != game.hero.stateDash) {
                                game.hero.hit((byte) 2);
                                game.effectLayer.spawn(getX(idx), getY(idx), (short) 4, (byte) 0, (byte) 0, false, "",
                                        (byte) 0, (byte) 0);
                                game.triggerShake();
                                setFree(idx, true);
                            }
                        }
                    }
                    // A shot of any priority bursts with a shake once it leaves the view or
                    // reaches a solid tile.
                    if (!isInBounds(idx) || isSolidTile(getX(idx), getY(idx))) {
                        setFree(idx, true);
                        game.effectLayer.spawn(getX(idx), getY(idx), (short) 4, (byte) 0, (byte) 0, false, "", (byte) 0,
                                (byte) 0);
                        game.triggerShake();
                    }
                } else if (getSpriteType(idx) == 2) {
                    // ---- Rise off the top of the view, then fall onto the marked target ----
                    if (getPriority(idx) == 0) {
                        // Drop of priority 0: rise at 8 px per tick, reposition above its target
                        // row once past the view top, then fall at 8 px per tick.
                        int speed = 8;
                        int size = 30;
                        if (a[2] == 0) {
                            if (getAnimId(idx) != 6)
                                setAnimation(idx, 6, 0);
                            setVelocity(idx, (byte) 0, (byte) -speed);
                            // The row is chosen by the drop's layer. It jumps to the row's x, and
                            // column 3 marks the row as in flight until a landing or exit zeroes
                            // it.
                            if (getY(idx) < TileMap.getViewY()) {
                                setAnimation(idx, 7, 0);
                                a[2] = 1;
                                setPosition(idx, game.targets[getLayer(idx)][0], getY(idx));
                                game.targets[getLayer(idx)][3] = 1;
                            }
                        } else if (a[2] == 1) {
                            // Landing means overlapping a 30x30 box centred on the row's point.
                            // The hero is hit with code 10 if inside the 60x60 box around it.
                            setVelocity(idx, (byte) 0, (byte) speed);
                            if (GameShop.overlapsRectSprite(game.targets[getLayer(idx)][0] - (size >> 1),
                                    game.targets[getLayer(idx)][1] - (size >> 1), size, size, this, idx)) {
                                setFree(idx, true);
                                game.effectLayer.spawn(getX(idx), getY(idx), (short) 4, (byte) 1, (byte) 0, false, "",
                                        (byte) 0, (byte) 0);
                                game.triggerShake();
                                if (GameShop.overlapsRectSprite(game.targets[getLayer(idx)][0] - size,
                                        game.targets[getLayer(idx)][1] - size, size << 1, size << 1, game.hero, 0)) {
                                    game.hero.hit((byte) 10);
                                }
                                game.targets[getLayer(idx)][0] = 0;
                                game.targets[getLayer(idx)][1] = 0;
                                game.targets[getLayer(idx)][3] = 0;
                            }
                            // A drop that falls past the view bottom also frees its row, so a
                            // missed landing does not leave the row in use.
                            if (getY(idx) > TileMap.getViewY() + GameShop.screenHeight) {
                                setFree(idx, true);
                                game.targets[getLayer(idx)][0] = 0;
                                game.targets[getLayer(idx)][1] = 0;
                                game.targets[getLayer(idx)][3] = 0;
                            }
                        }
                    } else if (getPriority(idx) == 1) {
                        // Drop until touching the focus actor, then flag it and remove this one.
                        if (a[2] == 0) {
                            // Drop of priority 1 falls straight at 8 px per tick until it overlaps
                            // the actor at game.focusIndex. It then sets that actor's slot 2 to 1,
                            // which kind 17 reads to advance the cutscene.
                            setAnimation(idx, 7, 0);
                            a[2] = 1;
                        }
                        setVelocity(idx, (byte) 0, (byte) 8);
                        if (GameShop.overlapsTile(this, idx, this, game.focusIndex)) {
                            getShapes(game.focusIndex)[2] = 1;
                            game.effectLayer.spawn(getX(idx), getY(idx), (short) 4, (byte) 0, (byte) 0, false, "",
                                    (byte) 0, (byte) 0);
                            setFree(idx, true);
                            game.triggerShake();
                        }
                    }
                }
                break;
            }
            case 17: {
                // Kind 17 only acts with sprite type 2. It claims game.focusIndex while that field
                // is -1, so the priority-1 drop above has a target.
                if (getSpriteType(idx) != 2)
                    break;
                if (game.focusIndex == -1) {
                    game.focusIndex = (byte) idx;
                }
                // Cutscene step 1 slides the actor right 1 px per tick until its right edge
                // reaches the view's left edge, then sets step 2 and stops.
                if (game.cutsceneStep == 1) {
                    setVelocity(idx, (byte) 1, (byte) 0);
                    if (getX(idx) + getWidth(idx) >= TileMap.getViewX()) {
                        game.cutsceneStep = 2;
                        setVelocity(idx, (byte) 0, (byte) 0);
                    }
                } else if (game.cutsceneStep == 6) {
                    // In step 6 it stands for 21 counts, then drifts left. An explosion and a
                    // shake come every 10 counts until it leaves the view and is freed.
                    if (a[16] > 20) {
                        setVelocity(idx, (byte) -1, (byte) 0);
                    }
                    if (a[16] % 10 == 0) {
                        game.effectLayer.spawn(getX(idx) + game.random.nextInt() % 20,
                                getY(idx) + game.random.nextInt() % 20 - 30, (short) 4, (byte) 0, (byte) 0,
                                false, "", (byte) 0, (byte) 0);
                        game.triggerShake();
                    }
                    a[16]++;
                    if (!isInBounds(idx))
                        setFree(idx, true);
                }
                // The drop's hit (slot 2 = 1) moves step 5 on to step 6.
                if (a[2] == 1) {
                    if (game.cutsceneStep == 5) {
                        game.cutsceneStep = 6;
                    }
                }
                break;
            }
            case 38: {
                // Kind 38 rises and falls like the priority-0 drop, but lands into animation 2
                // rather than vanishing. endEffectAnim frees it and clears the row when that
                // animation ends.
                int speed = 8;
                int size = 30;
                if (a[2] == 0) {
                    if (getAnimId(idx) != 1)
                        setAnimation(idx, 1, 0);
                    setVelocity(idx, (byte) 0, (byte) -speed);
                    if (getY(idx) < TileMap.getViewY()) {
                        setAnimation(idx, 0, 0);
                        a[2] = 1;
                        setPosition(idx, game.targets[getLayer(idx)][0], getY(idx));
                        game.targets[getLayer(idx)][3] = 1;
                    }
                } else if (a[2] == 1) {
                    // Falls only while the animation is not 2. The landing below sets animation 2.
                    if (getAnimId(idx) != 2)
                        setVelocity(idx, (byte) 0, (byte) speed);
                    // While still overlapping the landing box, it shakes and tests the hero on
                    // every frame until it is freed.
                    if (GameShop.overlapsRectSprite(game.targets[getLayer(idx)][0] - (size >> 1),
                            game.targets[getLayer(idx)][1] - (size >> 1), size, size, this, idx)) {
                        if (getAnimId(idx) != 2)
                            setAnimation(idx, 2, 0);
                        game.triggerShake();
                        if (GameShop.overlapsRectSprite(game.targets[getLayer(idx)][0] - size,
                                game.targets[getLayer(idx)][1] - size, size << 1, size << 1, game.hero, 0)) {
                            game.hero.hit((byte) 10);
                        }
                        game.targets[getLayer(idx)][0] = 0;
                        game.targets[getLayer(idx)][1] = 0;
                        game.targets[getLayer(idx)][3] = 0;
                    }
                    if (getY(idx) > TileMap.getViewY() + GameShop.screenHeight) {
                        setFree(idx, true);
                        game.targets[getLayer(idx)][0] = 0;
                        game.targets[getLayer(idx)][1] = 0;
                        game.targets[getLayer(idx)][3] = 0;
                    }
                }
                break;
            }
            case 40: {
                // Kind 40 hurts the hero with code 6 only during animation 1, and endEffectAnim
                // frees it when that animation ends.
                if (getAnimId(idx) == 1) {
                    if (GameShop.overlapsTile(this, idx, game.hero, 0)) {
                        game.hero.hit((byte) 6);
                    }
                }
                break;
            }
            default:
                break;
        }
        // Every kind moves by its velocity here, including actors freed above in this call.
        move(idx);
    }

    /**
     * Checks this actor against the aim point, the hero's attack box and the
     * live shots of the bullet layer. On a hit lowers the actor's counter in
     * slot 0, marks it as hit when targetGroup is 0 and returns true.
     */
    private boolean checkHeroHit(int idx, byte targetGroup, boolean enableGun, boolean enableHit, boolean enableSlam,
            boolean enableDart) {
        short[] a = getShapes(idx);
        // The aim point has priority and ignores all four enable flags. It costs 300 health per
        // frame the point overlaps while the fire button is held.
        if (game.aimMode && game.aimHeld && GameShop.overlapsRect(this, idx, game.aimX, game.aimY, 1, 1)) {
            if (targetGroup == 0) {
                if (a[12] == 0)
                    a[12] = 1;
                if (a[14] == 0) {
                    a[14] = 1;
                    updateAction(idx, (byte) 9, 1);
                }
            }
            // Group 1 skips the splash and hit-timer slots and only loses health.
            a[0] -= 300;
            return true;
        } else if (GameShop.currentWeapon == 2 && enableDart
                && GameShop.overlapsRect(this, idx, game.hero.beamX, game.hero.beamY, game.hero.beamW, game.hero.beamH)) {
            if (targetGroup == 0) {
                // A group-0 actor in state 11 is immune to the dart beam. Because this branch
                // still matches, the bullet loop is skipped and the call returns false.
                if (a[3] != 11) {
                    if (a[12] == 0)
                        a[12] = 1;
                    if (a[14] == 0) {
                        a[14] = 1;
                        updateAction(idx, (byte) 9, 1);
                    }
                    // Dart and gun damage both come from the hero's weaponStats row for currentWeapon.
                    a[0] -= game.hero.weaponStats[GameShop.currentWeapon][0];
                    return true;
                }
            } else {
                // Dart and gun damage both read column 0 of the hero's weaponStats row for the
                // current weapon.
                a[0] -= game.hero.weaponStats[GameShop.currentWeapon][0];
                return true;
            }
        } else {
            // Only the first bullet that scores counts, because each hit returns at once.
            for (int i = 0; i < game.bulletLayer.getCapacity(); i++) {
                if (!(game.bulletLayer.isFree(i))) {
                    // A group-0 actor in state 11 reacts only to kind-4 blasts, not to shots or
                    // gun rounds.
                    if (targetGroup != 0 || a[3] != 11 || game.bulletLayer.getKind(i) == 4) {
                        switch (game.bulletLayer.getKind(i)) {
                            case 1:
                                // With slams enabled, a kind-1 bullet of sprite type 1 does no
                                // direct damage. It turns into a kind-4 blast with layer 1, which
                                // the slam blast case below then applies.
                                if (enableSlam && game.bulletLayer.getSpriteType(i) == 1) {
                                    if (GameShop.isColliding(this, idx, game.bulletLayer, i)) {
                                        game.bulletLayer
                                                .spawn(game.bulletLayer.getX(i), game.bulletLayer.getY(i), (short) 4,
                                                        (byte) 0, (byte) 0, false, "", (byte) 1, (byte) 0);
                                        game.triggerShake();
                                        game.bulletLayer.setFree(i, true);
                                        if (targetGroup == 0) {
                                            if (a[12] == 0)
                                                a[12] = 1;
                                            if (a[14] == 0) {
                                                a[14] = 1;
                                                updateAction(idx, (byte) 9, 1);
                                            }
                                            return true;
                                        }
                                        return true;
                                    }
                                } else if (GameShop.isColliding(this, idx, game.bulletLayer, i)) {
                                    game.effectLayer.spawnHitEffect(game.bulletLayer.getX(i), game.bulletLayer.getY(i),
                                            (byte) GameShop.abs(game.random.nextInt() % 2));
                                    a[0] -= 60;
                                    game.bulletLayer.setFree(i, true);
                                    if (targetGroup == 0) {
                                        if (a[12] == 0)
                                            a[12] = 1;
                                        if (a[14] == 0) {
                                            a[14] = 1;
                                            updateAction(idx, (byte) 9, 1);
                                        }
                                        return true;
                                    }
                                    return true;
                                }
                                break;
                            case 4:
                                // Layer-0 blasts count when hits are enabled and layer-1 blasts
                                // when slams are; either costs 30 within a 30 px radius.
                                if (enableHit && game.bulletLayer.getLayer(i) == 0)
                                    if (GameShop.circlesOverlap(game.bulletLayer.getX(i), game.bulletLayer.getY(i), 30,
                                            getX(idx), getY(idx), 5)) {
                                        // The blast is not consumed here, so it can take 30 again
                                        // on every call while the two overlap.
                                        a[0] -= 30;
                                        if (targetGroup == 0) {
                                            if (a[12] == 0)
                                                a[12] = 1;
                                            if (a[14] == 0) {
                                                a[14] = 1;
                                                updateAction(idx, (byte) 9, 1);
                                            }
                                            return true;
                                        }
                                        return true;
                                    }
                                if (enableSlam && game.bulletLayer.getLayer(i) == 1
                                        && GameShop.circlesOverlap(game.bulletLayer.getX(i), game.bulletLayer.getY(i), 30,
                                                getX(idx), getY(idx), 5)) {
                                    a[0] -= 30;
                                    if (targetGroup == 0) {
                                        if (a[12] == 0)
                                            a[12] = 1;
                                        if (a[14] == 0) {
                                            a[14] = 1;
                                            updateAction(idx, (byte) 9, 1);
                                        }
                                        return true;
                                    }
                                    return true;
                                }
                                break;
                            // Kind-30 gun rounds deal the current weapon's damage and are
                            // consumed.
                            case 30:
                                if (enableGun && GameShop.isColliding(this, idx, game.bulletLayer, i)) {
                                    a[0] -= game.hero.weaponStats[GameShop.currentWeapon][0];
                                    game.effectLayer.spawnHitEffect(game.bulletLayer.getX(i), game.bulletLayer.getY(i),
                                            (byte) GameShop.abs(game.random.nextInt() % 2));
                                    game.bulletLayer.setFree(i, true);
                                    if (targetGroup == 0) {
                                        if (a[12] == 0)
                                            a[12] = 1;
                                        if (a[14] == 0) {
                                            a[14] = 1;
                                            updateAction(idx, (byte) 9, 1);
                                        }
                                        return true;
                                    }
                                    return true;
                                }
                                break;
                        }
                    }
                }
            }
        }
        // Reached when nothing scored this call.
        return false;
    }

    /**
     * Per-frame update of moving shots and timed blasts; removes the actor as
     * soon as it is no longer active.
     */
    private void thinkSecondary(int idx) {
        // An actor off screen is freed at once, without being moved.
        if (!(isInBounds(idx))) {
            setFree(idx, true);
        } else {
            short[] a = getShapes(idx);
            switch (getKind(idx)) {
                case 1:
                    switch (getSpriteType(idx)) {
                        case 1:
                            // The sprite is chosen once from param 0 to 7, with params 2, 3 and 4
                            // mirrored.
                            if (a[2] == 0) {
                                // Pick the sprite matching the heading.
                                switch ((byte) getParam(idx)) {
                                    case 0:
                                        setAnimation(idx, 4, 0);
                                        break;
                                    case 1:
                                        setAnimation(idx, 2, 0);
                                        break;
                                    case 2:
                                        setFlipped(idx, true);
                                        setAnimation(idx, 4, 0);
                                        break;
                                    case 3:
                                        setFlipped(idx, true);
                                        setAnimation(idx, 1, 0);
                                        break;
                                    case 4:
                                        setFlipped(idx, true);
                                        setAnimation(idx, 5, 0);
                                        break;
                                    case 5:
                                        setAnimation(idx, 3, 0);
                                        break;
                                    case 6:
                                        setAnimation(idx, 5, 0);
                                        break;
                                    case 7:
                                        setAnimation(idx, 1, 0);
                                        break;
                                }
                                a[2] = 1;
                            }
                            // The shot's layer and priority bytes serve as its X and Y speed.
                            setVelocity(idx, getLayer(idx), getPriority(idx));
                            if (!isInBounds(idx)) {
                                setFree(idx, true);
                                move(idx);
                                return;
                            }
                            // A solid tile turns the shot into a kind-4 blast with layer 1 at its
                            // position, which checkHeroHit's blast case reads as a slam.
                            if (isSolidTile(getX(idx), getY(idx))) {
                                spawn(getX(idx), getY(idx), (short) 4, (byte) 0, (byte) 0, false, "", (byte) 1,
                                        (byte) 0);
                                setFree(idx, true);
                                game.triggerShake();
                                move(idx);
                                return;
                            }
                            move(idx);
                            return;
                        case 3:
                            // Sprite type 3 flies the same way but just vanishes off screen, with
                            // no wall check.
                            setVelocity(idx, getLayer(idx), getPriority(idx));
                            if (!isInBounds(idx)) {
                                setFree(idx, true);
                            }
                            move(idx);
                            return;
                    }
                    move(idx);
                    return;
                case 18: {
                    // Kind 18 is a fuse. The param is its length in ticks, and slot 1 gets a sixth
                    // of it as the step between animation changes.
                    setVelocity(idx, getLayer(idx), getPriority(idx));
                    a[1] = (short) (byte) (getParam(idx) / 6);
                    // Example: param 60 gives a step of 10. Animation 2 shows below 10, 1 from 11
                    // to 29, 0 from 31 to 39, 1 from 41 to 49 and 2 above 50. On the exact
                    // boundaries the animation stays as it was.
                    if (a[16] < a[1]) {
                        if (getAnimId(idx) != 2)
                            setAnimation(idx, 2, 0);
                    } else if (a[16] > a[1] && a[16] < a[1] * 3) {
                        if (getAnimId(idx) != 1)
                            setAnimation(idx, 1, 0);
                    } else if (a[16] > a[1] * 3 && a[16] < a[1] * 4) {
                        if (getAnimId(idx) != 0)
                            setAnimation(idx, 0, 0);
                    } else if (a[16] > a[1] * 4 && a[16] < a[1] * 5) {
                        if (getAnimId(idx) != 1)
                            setAnimation(idx, 1, 0);
                    } else if (a[16] > a[1] * 5) {
                        if (getAnimId(idx) != 2)
                            setAnimation(idx, 2, 0);
                    }
                    a[16]++;
                    // After param + 1 ticks it explodes into a kind-4 blast with layer 0 in the
                    // bullet layer, which damages through checkHeroHit's hit case.
                    if (a[16] > getParam(idx)) {
                        game.bulletLayer.spawn(getX(idx), getY(idx), (short) 4, (byte) 1, (byte) 0, false, "",
                                (byte) 0, (byte) 0);
                        setFree(idx, true);
                        game.triggerShake();
                    }
                    break;
                }
                case 30: {
                    // Kind 30 with layer 100 is the steered shot that moveTo spawns. Its priority
                    // is the heading code for setHeading.
                    if (getLayer(idx) == 100) {
                        if (a[2] == 0) {
                            a[2] = 1;
                            // The heading is set once on the first frame. a[0] and a[1] are then
                            // read as the base heading.
                            setHeading(idx);
                        }
                        // The jitter is ±1 on the smaller speed component every fifth frame, by
                        // index parity, giving a slight waver. Example: heading (6, 0) on an odd
                        // index becomes (6, 1) on those frames.
                        int jitterX = 0, jitterY = 0;
                        if (getPriority(idx) == -10 || getPriority(idx) == -11 || getPriority(idx) == -12
                                || getPriority(idx) == -13 || getPriority(idx) == -14) {
                            jitterX = 0;
                            jitterY = 0;
                        } else if (GameShop.abs(a[0]) < GameShop.abs(a[1])) {
                            if (game.frameCounter % 5 == 0) {
                                if (idx % 2 == 0)
                                    jitterX = -1;
                                else
                                    jitterX = 1;
                            }
                        } else if (GameShop.abs(a[1]) < GameShop.abs(a[0])) {
                            if (game.frameCounter % 5 == 0) {
                                if (idx % 2 == 0)
                                    jitterY = -1;
                                else
                                    jitterY = 1;
                            }
                        }
                        // The base heading in slots 0 and 1 is never changed. The jitter only
                        // applies for the frame.
                        setVelocity(idx, (byte) (a[0] + jitterX), (byte) (a[1] + jitterY));
                        if (!(isInBounds(idx))) {
                            setFree(idx, true);
                        } else {
                            // A solid tile ends the shot with a kind-5 effect of a random type.
                            if (isSolidTile(getX(idx), getY(idx))) {
                                game.effectLayer.spawn(getX(idx), getY(idx), (short) 5,
                                        (byte) GameShop.abs(game.random.nextInt() % 2), (byte) 0, false, "",
                                        (byte) 0, (byte) 0);
                                setFree(idx, true);
                            }
                        }
                        // The fanned priorities -14 to -10 live 9 ticks and then burst.
                        if (getPriority(idx) == -10 || getPriority(idx) == -11 || getPriority(idx) == -12
                                || getPriority(idx) == -13 || getPriority(idx) == -14) {
                            a[16]++;
                            if (a[16] > 8) {
                                game.effectLayer.spawn(getX(idx), getY(idx), (short) 5,
                                        (byte) GameShop.abs(game.random.nextInt() % 2), (byte) 0, false, "",
                                        (byte) 0, (byte) 0);
                                setFree(idx, true);
                            }
                        }
                    }
                    break;
                }
            }
            move(idx);
        }
    }



  





    static final byte STATE_NONE = 0;


    static final byte STATE_DEAD = 6;


    static final byte STATE_HIT = 20;




    static final byte STATE_GUARD = 40;

    /**
     * Per-frame entry for one actor of this layer. Any exception is caught and printed, so a
     * failing actor does not stop the rest of the frame.
     */
    public void tick(int i) {

        // While a script scene, the boss intro or scene state 101 runs, actors only keep moving,
        // and every actor except the script's pending one is put back into state 0.
        if (game.scriptLayer.sceneRunning == true || game.bossIntro == true || game.sceneState == 101) {

            if (game.scriptLayer.pendingIndex != i) {

                updateAction(i, (byte) 0, 0);

            }

            move(i);

        } else {

            // Each handler has its own catch that prints the actor's id. The outer catch covers
            // the type-6 and type-7 branches.
            try {

                switch (getTypeCode()) {

                    case 0:
                        try {
                            act(i);
                        } catch (Exception e) {
                            System.out.println("MoveBack Error UID = " + getSpriteId(i));
                        }
                        break;

                    case 1:

                        try {

                            updateByType(i);

                        } catch (Exception e) {

                            System.out.println("MoveNpc Error UID = " + getSpriteId(i));

                        }

                        break;

                    // Type 4 is handled by think. A failing actor there is also freed, so it does
                    // not throw again next frame.
                    case 4:

                        try {

                            think(i);

                        } catch (Exception e) {

                            // The message prints the index, kind and sprite type to identify the
                            // failing actor.
                            System.out.println("MoveProp Error Index = " + i + " ID = " + getKind(i) + " Type = " + getSpriteType(i));

                            setFree(i, true);

                        }

                        break;

                    // Type 6 actors of the soldier kinds face the hero, play state 10 once, latch
                    // slot 2 and add one to the kill count. Every type-6 actor moves.
                    case 6:

                        switch (getKind(i)) {

                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 19:
                            case 20:
                                short[] stats = getShapes(i);
                                // Slot 2 ensures the kill is counted only once per actor.
                                if (stats[2] == 0) {
                                    updateDirection(i);
                                    updateAction(i, (byte) 10, 0);
                                    stats[2] = 1;
                                    game.killCount++;
                                }
                                break;

                        }

                        move(i);

                        break;

                    case 7:

                        thinkSecondary(i);

                        break;

                }

            } catch (Exception e) {

                System.out.println("move error");

            }

        }

    }

    /**
     * Called when an actor's animation ends. Types 0 and 1 skip actors out of view, so off-screen
     * actors are not converted or freed by this path.
     */
    public void onAnimationEnd(int i) {

        switch (getTypeCode()) {

            case 0:

                if (!isVisible(i)) {

                    return;

                }

                endBackAnim(i);

                break;

            case 1:

                if (!isVisible(i)) {

                    return;

                }

                endNpcAnim(i);

                break;

            case 4:

                endEffectAnim(i);

                break;

            case 6:

                endBottomAnim(i);

                break;

            case 7:

                endBulletAnim(i);

                break;

        }

    }

    /**
     * Kind 4 in type 7 is freed when its animation ends.
     */
    private void endBulletAnim(int i) {

        switch (getKind(i)) {

            case 4:
                setFree(i, true);
                break;

        }

    }

    /**
     * Effects of kinds 4 and 5 are freed when their animation ends. Kinds 38 and 40 are freed only
     * at the end of their landing or active animation.
     */
    private void endEffectAnim(int i) {

        switch (getKind(i)) {

            case 4:
                setFree(i, true);
                break;

            case 5:
                setFree(i, true);
                break;

            case 38:

                // A kind-38 landing ends with its target row cleared, freeing the row for the next
                // drop pattern.
                if (getAnimId(i) == 2) {

                    game.targets[getLayer(i)][0] = 0;
                    game.targets[getLayer(i)][1] = 0;

                    game.targets[getLayer(i)][3] = 0;

                    setFree(i, true);

                }

                break;

            case 40:

                // Kind 40 is freed after its damaging animation 1. Think applies contact damage
                // only during that animation.
                if (getAnimId(i) == 1) {

                    setFree(i, true);

                }

                break;

        }

    }

    /**
     * Kind 5 in type 6 is freed when its animation ends.
     */
    private void endBottomAnim(int i) {

        switch (getKind(i)) {

            case 5:
                setFree(i, true);
                break;

        }

    }

    /**
     * Removal of layer type 1 actors, run once their state-10 animation ends.
     */
    private void endNpcAnim(int i) {

        short[] stats = getShapes(i);

        switch (getKind(i)) {

            case 10:
            case 11:
            case 12:
            case 13:

                // Soldiers in state 10 set health to -1 so paintExtra skips them, leave a corpse
                // of their kind in the bottom layer with their facing as its layer, and free their
                // slot.
                if (stats[3] == STATE_REMOVE) {

                    stats[0] = -1;

                    game.bottomLayer.spawn(getX(i), getY(i), getKind(i), getSpriteType(i), (byte) 0, false, "", (byte) stats[6], (byte) 0);

                    setFree(i, true);

                }

                break;

            case 14:

                // A kind-14 child in state 10 explodes. It hits the hero with code 10 if the two
                // collide and shakes the screen.
                if (stats[3] == STATE_REMOVE) {

                    game.effectLayer.spawn(getX(i), getY(i), (short) 4, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0);

                    if (GameShop.isColliding(this, i, game.hero, 0)) {

                        game.hero.hit((byte) 10);

                    }

                    setFree(i, true);

                    game.triggerShake();

                    // Only the variant-100 child decrements counter 17 of the entity at
                    // getLayer, so each group lowers it at most once.
                    if (getPriority(i) == 100) {

                        getShapes(getLayer(i))[17]--;

                    }

                }

                break;

            // Kinds 31 and 33 are freed once their break animation 1 ends.
            case 31:

                if (getAnimId(i) == 1) {

                    setFree(i, true);

                }

                break;

            case 33:

                if (getAnimId(i) == 1) {

                    setFree(i, true);

                }

                break;

        }

    }

    /**
     * Removal of layer type 0 actors after their animations end.
     */
    private void endBackAnim(int i) {

        switch (getKind(i)) {

            case 6:

                // Kind 6 only explodes once armed by the hero's touch in act. Before that, the end
                // of an animation does nothing.
                if (getShapes(i)[2] == 0) {

                    return;

                }

                // The explosion hits the hero with code 8 if the two collide. The actor is then
                // freed and the screen shakes.
                game.effectLayer.spawn(getX(i), getY(i), (short) 4, (byte) 1, (byte) 0, false, "", (byte) 0, (byte) 0);

                if (GameShop.isColliding(this, i, game.hero, 0)) {

                    game.hero.hit((byte) 8);

                }

                setFree(i, true);

                game.triggerShake();

                break;

            // Ending animation 3 returns kind 26 to animation 0. act waits for that before it
            // launches the next drop.
            case 26:

                if (getAnimId(i) == 3) {

                    setAnimation(i, 0, 0);

                }

                break;

        }

    }

    /**
     * Spawns a kind-5 effect in this layer with type as the sprite type; while effectsEnabled is
     * false no spawn happens.
     */
    private void spawnHitEffect(int x, int y, byte type) {

        // Hit effects are spawned only while the sound flag is on.
        if (GameShop.effectsEnabled == true) {

            spawn(x, y, (short) 5, type, (byte) 0, false, "", (byte) 0, (byte) 0);

        }

    }

    /**
     * Heading table for the fixed-direction shots of think. The variant is the shot's layer (100
     * to 104) and the priority is the facing: 0 up, 1 down, 2 left, 3 right. Variants or facings
     * outside these give (0, 0).
     */
    private int[] directionOffset(byte variant, int i) {

        int dx = 0, dy = 0;

        switch (variant) {

            // Variant 100 flies straight at 6 px per tick.
            case 100:
                switch (getPriority(i)) {
                    case 0:
                        dy = -6;
                        break;
                    case 1:
                        dy = 6;
                        break;
                    case 2:
                        dx = -6;
                        break;
                    case 3:
                        dx = 6;
                        break;
                }
                break;

            // Variant 101 adds a 3 px sideways component, turned with the facing: up gives (-3,
            // -6), down (3, 6).
            case 101:
                switch (getPriority(i)) {
                    case 0:
                        dy = -6;
                        dx = -3;
                        break;
                    case 1:
                        dy = 6;
                        dx = 3;
                        break;
                    case 2:
                        dx = -6;
                        dy = 3;
                        break;
                    case 3:
                        dx = 6;
                        dy = -3;
                        break;
                }
                break;

            // Variant 102 is a full diagonal. Example: priority 2 (left) gives (-6, 6).
            case 102:
                switch (getPriority(i)) {
                    case 0:
                        dy = -6;
                        dx = -6;
                        break;
                    case 1:
                        dy = 6;
                        dx = 6;
                        break;
                    case 2:
                        dx = -6;
                        dy = 6;
                        break;
                    case 3:
                        dx = 6;
                        dy = -6;
                        break;
                }
                break;

            // Variant 103 skews 3 px the other way from 101.
            case 103:
                switch (getPriority(i)) {
                    case 0:
                        dy = -6;
                        dx = 3;
                        break;
                    case 1:
                        dy = 6;
                        dx = -3;
                        break;
                    case 2:
                        dx = -6;
                        dy = -3;
                        break;
                    case 3:
                        dx = 6;
                        dy = 3;
                        break;
                }
                break;

            // Variant 104 uses the same offsets as 101.
            case 104:
                switch (getPriority(i)) {
                    case 0:
                        dy = -6;
                        dx = -3;
                        break;
                    case 1:
                        dy = 6;
                        dx = 3;
                        break;
                    case 2:
                        dx = -6;
                        dy = 3;
                        break;
                    case 3:
                        dx = 6;
                        dy = -3;
                        break;
                }
                break;

        }

        // A fresh array is returned on each call, so callers may keep it.
        return new int[]{
            dx, dy
        };
    }

    /**
     * Sets slot 6 to face the hero along the longer axis. It does nothing while slot 2 is 1, so a
     * steering actor keeps its facing.
     */
    private void updateDirection(int i) {
        short[] stats = getShapes(i);
        if (stats[2] == 1) {
            return;
        }
        int dx = GameShop.abs(game.hero.getX(0) - getX(i));
        int dy = GameShop.abs(game.hero.getY(0) - getY(i));
        // A tie goes to the vertical axis. Example: 30 px apart on both axes gives up or down.
        if (dx > dy) {
            if (game.hero.getX(0) > getX(i)) {
                stats[6] = 3; // right
            } else {
                stats[6] = 2; // left
            }
        } else {
            if (game.hero.getY(0) > getY(i)) {
                stats[6] = 1; // down
            } else {
                stats[6] = 0; // up
            }
        }
    }

    /**
     * A random extra attack for soldiers that have finished their attack. It only runs in mode 3,
     * out of state 11, with the slot-27 latch clear and the aim counter at least 10 below the aim
     * length.
     */
    private void rollAttack(int i) {
        short[] stats = getShapes(i);
        if (stats[18] > stats[20] - 10 || stats[3] == 11 || stats[5] != 3 || stats[27] != 0) {
            return;
        }
        // nextInt() % 30 is zero about once in 30 draws, so the roll fires rarely.
        if (game.random.nextInt() % 30 == 0 && stats[27] == 0) {
            // The terrain attribute in slot 7 must match the facing: 13 with up, 12 with down, 11
            // with left, 10 with right. The roll restarts the mode-3 counter and plays state 11.
            if (stats[7] == 13 && stats[6] == 0) {
                stats[5] = 3;
                stats[16] = 0;
                updateAction(i, (byte) 11, 1);
                // stats[27] latches the attack so the roll cannot repeat until expireCooldown
                // clears it.
                stats[27] = 1;
            } else if (stats[7] == 12 && stats[6] == 1) {
                stats[5] = 3;
                stats[16] = 0;
                updateAction(i, (byte) 11, 1);
                stats[27] = 1;
            } else if (stats[7] == 11 && stats[6] == 2) {
                stats[5] = 3;
                stats[16] = 0;
                updateAction(i, (byte) 11, 1);
                stats[27] = 1;
            } else if (stats[7] == 10 && stats[6] == 3) {
                stats[5] = 3;
                stats[16] = 0;
                updateAction(i, (byte) 11, 1);
                stats[27] = 1;
            }
        }
    }

    /**
     * Kind 19's attack. With no children alive (and not in state 8), or with a summon under way
     * (slot 9 = 1), it summons three kind-14 children. Otherwise it fires a flashing laser along
     * its facing for 21 ticks.
     */
    private void drawAttackPhase(Graphics g, int i) {
        short[] stats = getShapes(i);
        if ((stats[27] == 0 && stats[28] == 0 && stats[29] == 0 && stats[3] != 8) || stats[9] == 1) {

            if (stats[9] == 0) {

                // State 21 plays the summon animation. The children appear on its image 38.
                updateAction(i, (byte) 21, 0);

                if (getAnimId(i) == 12 && getImageIndex(i) == 38) {

                    // The children are placed below, left and right at 40 px, carrying 100, 101
                    // and 102 together with the boss index. setupByKind links them into slots 27
                    // to 29 of the boss.
                    game.npcLayer.spawn(getX(i), getY(i) + 40, (short) 14, (byte) 0, (byte) 100, false, "", (byte) 0, (byte) i);

                    game.npcLayer.spawn(getX(i) - 40, getY(i), (short) 14, (byte) 0, (byte) 101, false, "", (byte) 0, (byte) i);

                    game.npcLayer.spawn(getX(i) + 40, getY(i), (short) 14, (byte) 0, (byte) 102, false, "", (byte) 0, (byte) i);

                    stats[9] = 1;

                    updateAction(i, (byte) 22, 0);

                    game.effectLayer.spawn(getX(i), getY(i) + 40, (short) 5, (byte) 9, (byte) 100, false, "", (byte) 0, (byte) 0);

                    game.effectLayer.spawn(getX(i) - 40, getY(i), (short) 5, (byte) 9, (byte) 101, false, "", (byte) 0, (byte) 0);

                    game.effectLayer.spawn(getX(i) + 40, getY(i), (short) 5, (byte) 9, (byte) 102, false, "", (byte) 0, (byte) 0);

                }

            }

            // The summon ends when state 22's animation reaches image 35. The boss then goes to
            // state 0 and mode 3, so the usual engagement wait follows.
            if (getAnimId(i) == 13 && getImageIndex(i) == 35) {
                updateAction(i, (byte) 0, 0);
                stats[9] = 0;
                stats[5] = 3;
                stats[16] = 0;
            }
            return;
        }
        // Laser: the boss faces the hero and plays state 8. stepOffset gives the muzzle point for
        // that animation.
        updateDirection(i);
        updateAction(i, (byte) 8, 3);
        g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
        int[] pos = stepOffset(i);
        // The beam alternates red and white every frame.
        if (game.frameCounter % 2 == 0) {
            g.setColor(0xDE1A1A);
        } else {
            g.setColor(0xFFFFFF);
        }
        int x = 0, y = 0, width = 0, height = 0;
        switch (getAnimId(i)) {

           
            // Animation 9 (facing down) draws a 2 px beam from the muzzle down one screen height.
            // Animation 10 draws it upward from the muzzle.
            case 9:
                x = pos[0] - TileMap.getViewX();
                y = pos[1] - TileMap.getViewY();
                width = 2;
                height = GameShop.screenHeight;
                break;
            case 10:
                x = pos[0] - TileMap.getViewX();
                y = pos[1] - TileMap.getViewY() - GameShop.screenHeight;
                width = 2;
                height = GameShop.screenHeight;
                break;
            // Animation 11 is the side pose. The beam runs screenHeight long to the left when
            // flipped, otherwise to the right.
            case 11:
                if (isFlipped(i)) {
                    x = pos[0] - TileMap.getViewX() - GameShop.screenHeight;
                    y = pos[1] - TileMap.getViewY();
                    width = GameShop.screenHeight;
                    height = 2;
                } else {
                    x = pos[0] - TileMap.getViewX();
                    y = pos[1] - TileMap.getViewY();
                    width = GameShop.screenHeight;
                    height = 2;
                }
                break;
        }

        g.fillRect(x, y, width, height);
        // A dashing hero passes the beam. Otherwise any overlap with the world-space beam hits
        // with code 2, every frame.
        if (game.hero.currentState != game.hero.stateDash) {
            if (GameShop.rectsOverlap(x + TileMap.getViewX(), y + TileMap.getViewY(), width, height, game.hero.getX(0) + game.hero.offsetX, game.hero.getY(0) + game.hero.offsetY, game.hero.sizeW, game.hero.sizeH)) {
                game.hero.hit((byte) 2);
            }
        }
        // After 21 ticks the laser ends in mode 3 with slot 9 cleared.
        stats[16]++;
        if (stats[16] > 20) {
            stats[5] = 3;
            stats[16] = 0;
            stats[9] = 0;
        }
    }

    /**
     * Aimed attack for kinds 11 and 13; kind 19 is sent to drawAttackPhase. Slot 18 counts the aim
     * up to the length in slot 20, slot 17 is 1 while aiming and 2 after firing, and slots 21 and
     * 22 hold the locked world point.
     */
    private void drawAimedShot(Graphics g, int i) {
        if (getKind(i) == 19) {
            drawAttackPhase(g, i);
            return;
        }
        short[] stats = getShapes(i);

        // After firing, six more ticks pass before the attack is marked finished (mode 3).
        if (stats[17] == 2) {
            stats[18]++;
            if (stats[18] > 5) {
                stats[5] = 3;
            }
            return;
        }
        // Aim point in screen coordinates: the middle of the hero's box, 10 px above its top.
        int attackX = game.hero.getX(0) + game.hero.getLeftX(0) + (game.hero.getWidth(0) >> 1) - TileMap.getViewX();
        int attackY = game.hero.getY(0) + game.hero.getOffsetY(0) - 10 - TileMap.getViewY();
        // Slot 19 picks the sway axis once per aim: 1 horizontal, 2 vertical. Slot 30 is the sway
        // half-width, and slot 23 the current offset.
        if (stats[19] == 0) {
            // abs(nextInt() % 2 + 1) is 0, 1 or 2. A 0 leaves the axis unset, so the roll repeats
            // on the next tick and no sway applies that tick.
            stats[19] = (short) GameShop.abs(game.random.nextInt() % 2 + 1);
            // The half-width is -14 to 14. A value of 0 never passes either test below, so the
            // marker stays still.
            stats[30] = (short) (game.random.nextInt() % 15);
            stats[23] = 0;
            stats[24] = 0;
        }
        if (stats[19] == 1) {
            if (stats[18] < stats[20] - 10) {
                if (stats[30] > 0) {
                    // The attackX terms cancel, so this compares slot 30 with slot 23. Example:
                    // with a half-width of 5, the offset climbs 0 to 5, the sign flips, and it
                    // falls back to -5.
                    if (attackX + stats[30] > attackX + stats[23]) {
                        stats[23]++;
                    } else {
                        stats[30] = (short) -stats[30];
                    }
                } else {
                    if (attackX + stats[30] < attackX + stats[23]) {
                        stats[23]--;
                    } else {
                        stats[30] = (short) -stats[30];
                    }
                }
            }
            // Sway stops 10 ticks before the aim resolves, but the last offset still applies.
            attackX += stats[23];
        } else if (stats[19] == 2) {
            if (stats[18] < stats[20] - 10) {
                if (stats[30] > 0) {
                    if (attackY + stats[30] > attackY + stats[23]) {
                        stats[23]++;
                    } else {
                        stats[30] = (short) -stats[30];
                    }
                } else {
                    if (attackY + stats[30] < attackY + stats[23]) {
                        stats[23]--;
                    } else {
                        stats[30] = (short) -stats[30];
                    }
                }
            }
            attackY += stats[23];
        }
        // Until 5 ticks before firing, the marker follows the hero and its world point is saved.
        // After that it stays on the saved point so the hero can step away. At exactly 5 ticks
        // before, neither branch draws.
        if (stats[18] < stats[20] - 5) {
            g.setClip(attackX - 9, attackY - 9, 19, 19);
            if (GameShop.effectsEnabled) {
                g.drawImage(game.gameImages[2], attackX - 9 - stats[24] * 19, attackY - 28, 0);
            } else {
                g.setColor(0xFF0000);
                g.drawArc(attackX - 9, attackY - 9, 19, 19, 0, 360);
            }
            // store the target in world coordinates
            stats[21] = (short) (attackX + TileMap.getViewX());
            stats[22] = (short) (attackY + TileMap.getViewY());
        } else if (stats[18] > stats[20] - 5) {
            // ensure we draw at the stored absolute coords, clipped to screen
            g.setClip(stats[21] - TileMap.getViewX() - 9, stats[22] - TileMap.getViewY() - 9, 19, 19);
            if (GameShop.effectsEnabled) {
                g.drawImage(game.gameImages[2], stats[21] - TileMap.getViewX() - 9 - stats[24] * 19, stats[22] - TileMap.getViewY() - 9, 0);
            } else {
                g.setColor(0xFF0000);
                g.drawArc(stats[21] - TileMap.getViewX() - 9, stats[22] - TileMap.getViewY() - 9, 19, 19, 0, 360);
            }
        }
        // The marker frame advances on even frames through 0 to 3.
        if (game.frameCounter % 2 == 0) {
            stats[24] = (short) ((stats[24] + 1) % 4);
        }
        // The facing keeps tracking the hero while aiming, which the conveyor checks below rely
        // on.
        updateDirection(i);
        stats[18]++;
        // When the aim runs out, the shot resolves against the saved point.
        if (stats[18] >= stats[20]) {
            // A hero on a conveyor tile in a conveyor state is immune when the actor's facing
            // matches the tile: up with 12, down with 13, left with 10, right with 11. Nothing is
            // drawn or hit, and the cooldown starts.
            if (stats[6] == 0 && game.hero.tileCode == 12 && (game.hero.currentState == game.hero.stateConveyor || game.hero.currentState == game.hero.stateConveyorWalk)) {
                stats[17] = 2;
                stats[18] = 0;
                stats[21] = 0;
                stats[22] = 0;
                return;
            }
            if (stats[6] == 1 && game.hero.tileCode == 13 && (game.hero.currentState == game.hero.stateConveyor || game.hero.currentState == game.hero.stateConveyorWalk)) {
                stats[17] = 2;
                stats[18] = 0;
                stats[21] = 0;
                stats[22] = 0;
                return;
            }
            if (stats[6] == 2 && game.hero.tileCode == 10 && (game.hero.currentState == game.hero.stateConveyor || game.hero.currentState == game.hero.stateConveyorWalk)) {
                stats[17] = 2;
                stats[18] = 0;
                stats[21] = 0;
                stats[22] = 0;
                return;
            }
            if (stats[6] == 3 && game.hero.tileCode == 11 && (game.hero.currentState == game.hero.stateConveyor || game.hero.currentState == game.hero.stateConveyorWalk)) {
                stats[17] = 2;
                stats[18] = 0;
                stats[21] = 0;
                stats[22] = 0;
                return;
            }
            // The fire pose is shown and the shot tests a 5x5 box at the saved point. Kind 11 hits
            // with code 2 and kind 13 with code 6. Other kinds reaching here deal nothing, and a
            // miss leaves a hit effect.
            updateAction(i, (byte) 8, 3);
            stats[17] = 0;
            // stats[21], stats[22] hold the target in world coordinates
            if (game.hero.currentState != game.hero.stateDash) {
                if (GameShop.rectsOverlap(stats[21], stats[22], 5, 5, game.hero.getX(0) + game.hero.offsetX, game.hero.getY(0) + game.hero.offsetY, game.hero.sizeW, game.hero.sizeH)) {
                    if (getKind(i) == 11) {
                        game.hero.hit((byte) 2);
                    } else if (getKind(i) == 13) {
                        game.hero.hit((byte) 6);
                    }
                } else {
                    game.effectLayer.spawnHitEffect(stats[21], stats[22], (byte) GameShop.abs((game.random.nextInt() % 2)));
                }
            } else {
                game.effectLayer.spawnHitEffect(stats[21], stats[22], (byte) GameShop.abs((game.random.nextInt() % 2)));
            }
            // After the shot the counters reset and slot 17 = 2 starts the six-tick cooldown
            // above.
            stats[17] = 2;
            stats[18] = 0;
            stats[21] = 0;
            stats[22] = 0;
        } else {
            // While aiming, state 20 plays the aiming pose.
            updateAction(i, (byte) 20, 3);
            stats[17] = 1;
        }
        // gameImages[5] is drawn at the actor's x, 15 px above the bottom of its box, only while
        // effects are enabled.
        if (GameShop.effectsEnabled) {
            g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
            g.drawImage(game.gameImages[5], getX(i) - TileMap.getViewX(), getY(i) + getHeight(i) - TileMap.getViewY() - 15, 0);
        }
    }

    /**
     * Charge attack for kinds 10, 12 and 20. It plays state 8 toward the hero, fires from
     * stepOffset's muzzle and ends after 16 ticks into mode 3.
     */
    private void drawCharge(Graphics g, int i) {
        short[] stats = getShapes(i);
        updateDirection(i);
        updateAction(i, (byte) 8, 3);
        // Kind 12 fires a burst once: five shots at layers 100 to 104, so think gives each a
        // different directionOffset variant along the facing. Slot 16 then jumps to 10.
        if (getKind(i) == 12 && stats[16] < 10) {
            int pos[] = stepOffset(i);
            for (int d = 0; d < 5; d++) {
                game.effectLayer.spawn(pos[0], pos[1], (short) 1, (byte) 0, (byte) 0, false, "", (byte) (100 + d), (byte) stats[6]);
            }
            stats[16] = 10;
        } else if (getKind(i) == 20) {
            int pos[] = stepOffset(i);
            if (stats[16] % 2 == 0) {
                game.effectLayer.spawn(pos[0], pos[1], (short) 1, (byte) 0, (byte) 1, false, "", (byte) 100, (byte) stats[6]);
            }
        } else {
            if (getKind(i) != 12 && getKind(i) != 20) {
                // Other kinds, kind 10 here, fire shots aimed at the hero (layer 0) on ticks 10,
                // 12 and 14, three shots per charge.
                if (stats[16] % 2 == 0 && stats[16] >= 10) {
                    int pos[] = stepOffset(i);
                    game.effectLayer.spawn(pos[0], pos[1], (short) 1, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) i);
                }
            }
        }
        // Past 15 ticks the charge stops in state 0 and marks the attack finished.
        stats[16]++;
        if (stats[16] > 15) {
            updateAction(i, (byte) 0, 3);
            stats[16] = 0;
            stats[5] = 3;
        }
        if (GameShop.effectsEnabled) {
            g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
            g.drawImage(game.gameImages[5], getX(i) - TileMap.getViewX(), getY(i) + getHeight(i) - TileMap.getViewY() - 15, 0);
        }
    }

    /**
     * Soldier AI, run from paintExtra. It engages when the hero enters the detection circle, picks
     * a charge (mode 1) or an aimed shot (mode 2) by kind, and marks the attack finished (mode 3)
     * when the hero leaves.
     */
    private void drawUnit(Graphics g, int i) {
        short[] stats = getShapes(i);
        try {
            // Unless charging or aiming, the AI runs only on frames divisible by the index's last
            // digit. Example: index 13 runs every third frame. For indices ending in 0 the modulo
            // throws, and the empty catch lets those run every frame.
            if (game.frameCounter % (i % 10) != 0 && stats[5] != 1 && stats[5] != 2) {
                return;
            }
        } catch (Exception e) {
        }
        // Terrain and the attack roll come before the exit below, so rollAttack still gets its
        // chance in mode 3.
        updateTerrain(i);

        // No decisions in mode 3, in the removal or hurt states, or in the reset phase.
        if (stats[5] == 3 || stats[3] == 10 || stats[3] == 9 || stats[2] == 3) {
            return;
        }
        // The hero counts as detected inside the circle, always in the hero's altMode, and for the
        // rest of a charge once it has begun.
        boolean heroDetected = GameShop.circlesOverlap(getX(i), getY(i), stats[1], game.hero.getX(0), game.hero.getY(0), 1);
        if (game.hero.altMode) {
            heroDetected = true;
        }
        if (getShapes(i)[5] == 1) {
            heroDetected = true;
        }
        boolean canSeePlayer = true;
        updateDirection(i);
        if (heroDetected && canSeePlayer) {
            // The first sighting picks the attack by kind and sets phase 2, so updateRetreat
            // governs the wait after the attack.
            if (stats[5] == 0) {
                switch (getKind(i)) {
                    case 10:
                    case 12:
                    case 20:
                        stats[5] = 1;
                        stats[2] = 2;
                        break;

                    case 11:
                    case 13:
                    case 19:
                        stats[5] = 2;
                        stats[2] = 2;
                        break;
                }
            }
            // Once chosen, the attack runs every frame while the hero stays detected.
            if (stats[5] == 1) {
                drawCharge(g, i);
            } else if (stats[5] == 2) {
                drawAimedShot(g, i);
            }
        } else {
            // Losing the hero mid-attack ends it as finished, which starts the retreat wait.
            if (stats[5] == 1 || stats[5] == 2) {
                stats[5] = 3;
            }
        }
    }

    private void updateTerrain(int i) {
        short[] stats = getShapes(i);
        // Slot 7 holds the tile attribute under the actor's origin. rollAttack compares it with
        // the facing.
        stats[7] = TileMap.getAttribute(getX(i), getY(i));
        rollAttack(i);
    }




  // Phase and action codes
  static final byte STATE_CHASE = 2;
  static final byte PHASE_RESET = 3;
  static final byte ACTION_HURT = 9;

  
  // Randomly switches the actor to state 3 and picks a new value for slot 27 from its direction
  private void chooseTurn(int index)
  {
    short[] data = getShapes(index);
    // Fires on an even random draw, with health at or below half of slot 15, and only if not
    // already in the reset phase. Example: slot 15 = 100 allows the switch at 50 or less.
    if ( game.random.nextInt() % 2 == 0 && data[0] <= data[15] >> 1 && data[2] != PHASE_RESET) {
      data[2] = PHASE_RESET;
      data[23] = 0;
    
      // Each test draws a fresh number, so all three can miss. Slot 27 then keeps its value. A
      // non-zero result blocks rollAttack until expireCooldown clears it.
      switch ( data[6] ) {
        case 0:
          // Example for facing 0: the first test succeeds with about one chance in three and gives
          // 0. Failing that, the second gives 1, and the third gives 2.
          if (GameShop.abs(game.random.nextInt() % 3) == 0) {
            data[27] = 0;
          } else if (GameShop.abs(game.random.nextInt() % 3) == 1) {
            data[27] = 1;
          } else if (GameShop.abs(game.random.nextInt() % 3) == 2) {
            data[27] = 2;
          }

          break;
        case 1:
          if (GameShop.abs(game.random.nextInt() % 3) == 0) {
            data[27] = 0;
          } else if (GameShop.abs(game.random.nextInt() % 3) == 1) {
            data[27] = 1;
          } else if (GameShop.abs(game.random.nextInt() % 3) == 2) {
            data[27] = 3;
          }

          break;
        case 2:
          if (GameShop.abs(game.random.nextInt() % 3) == 0) {
            data[27] = 2;
          } else if (GameShop.abs(game.random.nextInt() % 3) == 1) {
            data[27] = 3;
          } else if (GameShop.abs(game.random.nextInt() % 3) == 2) {
            data[27] = 0;
          }

          break;
        case 3:
          if (GameShop.abs(game.random.nextInt() % 3) == 0) {
            data[27] = 2;
          } else if (GameShop.abs(game.random.nextInt() % 3) == 1) {
            data[27] = 3;
          } else if (GameShop.abs(game.random.nextInt() % 3) == 2) {
            data[27] = 1;
          }

          break;
      }
    }
  }

  // Handles a defeated actor and advances the hit timer kept in slot 14
  private void checkDefeat(int index)
  {
    short[] data = getShapes(index);
    
    // Health used up and not in the hurt action
    if (data[0] <= 0 && data[3] != ACTION_HURT) {
      data[0] = -1;
      // The corpse in the bottom layer carries the facing from slot 6, and tick's type-6 branch
      // then plays its death once.
      game.bottomLayer.spawn(getX(index), getY(index), getKind(index), getSpriteType(index), (byte)0, false, "", (byte)data[6], (byte)0);
      // Counts down once per defeated actor with code 111 while the hero holds a zone. At
      // zero or below, the zone is released.
      if (game.hero.lastHitId != -1 && getLayer(index)  ==  GROUP_ZONE_SPAWN) {
        zoneEnemiesLeft--;
        if (zoneEnemiesLeft <= 0)
          game.hero.lastHitId = -1;
      }
      
      setFree(index, true);
    }
    // Hit timer: the hurt state ends at count 5 with a return to state 0 (the third argument is
    // not read by updateAction). The timer clears after 10 counts, so a new hit reaction is
    // possible 11 ticks after the last.
    if (data[14] != 0) {
      data[14]++;
      if (data[14] == 5) {
        updateAction(index, (byte)0, STATE_CHASE);
        // A turn or reset is only rolled while the hero is not frozen.
        if (! game.hero.frozen) {
          chooseTurn(index);
        }
      }
      if (data[14] > 10)
        data[14] = 0;
    }
  }

  // Checks whether the hero touches the actor; while the hero is in state 23 the actor takes damage
  private void checkTargetCollision(int index)
  {
    short[] data = getShapes(index);
    // An actor in the hurt action neither collides nor takes hits, because checkHeroHit below is skipped too.
    if (data[3]  ==  ACTION_HURT)
      return;

    // The hero's touch sets hero.targetIndex. In the use state, it costs 35 health once per hit
    // timer and starts the hurt state.
    if (GameShop.isColliding(game.hero, 0, this, index) ) {
      game.hero.targetIndex = (short)index;
      if (game.hero.currentState  ==  game.hero.stateUse) {
        if (data[12] == 0)
          data[12] = 1;
        
        if (data[14] == 0) {
          data[0] -= 35;
          data[14] = 1;
          updateAction(index, (byte)9, 1);
        }
      }
    } else if (game.hero.targetIndex == index) {
      // The hero's target is cleared when it was this actor, or when the stored actor has been
      // freed.
      game.hero.targetIndex = -1;
    } else if (game.hero.targetIndex != -1 && isFree(game.hero.targetIndex) ) {
      game.hero.targetIndex = -1;
    }

    checkHeroHit(index, (byte)0, true, true, true, true);
  }

  /**
   * Spawns a kind-30 shot in this layer. A group of 100 makes thinkSecondary steer it with
   * direction as the heading code that setHeading reads.
   */
  public void moveTo(int x, int y, int group, int direction)
  {
    // group and direction are cast to byte, so values outside -128..127 wrap; for example, 200 becomes
    // -56.
    spawn(x, y, (short)30, (byte)0, (byte)0, false, "", (byte)group, (byte)direction);
  }

  // Returns true when the actor lies behind the hero's facing or is in the given state;
  // clears the hero's target if it was this actor
  private boolean isTargetInvalid(int index, byte state)
  {
    short[] data = getShapes(index);
    // Each facing defines behind: facing 0 (up) with the actor below the hero, 1 with it above, 2
    // with it right, 3 with it left. Being in the given state also disqualifies the actor in every
    // branch.
    if ((game.hero.facing == 0 && getY(index) > game.hero.getY(0) ) ||(data[3] == state) ) {
      // An invalid actor that held the lock releases it, resetting the stored distances to -1 so
      // the next candidate wins outright.
      if (index == game.hero.lockedTarget) {
        game.hero.lockedX = -1;
        game.hero.lockedY = -1;
        game.hero.lockedTarget = -1;
      }
      return true;
    } else if ((game.hero.facing == 1 && getY(index) < game.hero.getY(0) ) ||(data[3] == state) ) {
      if (index == game.hero.lockedTarget) {
        game.hero.lockedX = -1;
        game.hero.lockedY = -1;
        game.hero.lockedTarget = -1;
      }
       return true;
    } else if ((game.hero.facing == 2 && getX(index) > game.hero.getX(0) ) ||(data[3] == state) ) {
      if (index == game.hero.lockedTarget) {
        game.hero.lockedX = -1;
        game.hero.lockedY = -1;
        game.hero.lockedTarget = -1;
      }
       return true;
    } else if ((game.hero.facing == 3 && getX(index) < game.hero.getX(0) ) ||(data[3] == state) ) {
      if (index == game.hero.lockedTarget) {
        game.hero.lockedX = -1;
        game.hero.lockedY = -1;
        game.hero.lockedTarget = -1;
      }
       return true;
    }
    
    return false;
  }

  // The hero's target becomes this actor when it is closer than the current best
  private void updateNearestTarget(int index)
  {
    int dx = GameShop.abs(game.hero.getX(0)-getX(index));
    int dy = GameShop.abs(game.hero.getY(0)-getY(index));
    
    // -1 on both stored distances means no candidate yet. Otherwise the smaller sum of axis
    // distances wins. Example: 30 + 40 = 70 replaces a stored 50 + 40 = 90.
    if (game.hero.lockedX == -1 && game.hero.lockedY == -1) {
      game.hero.lockedX = dx;
      game.hero.lockedY = dy;
      game.hero.lockedTarget = index;
    } else if (dx + dy < game.hero.lockedX + game.hero.lockedY) {
      game.hero.lockedX = dx;
      game.hero.lockedY = dy;
      game.hero.lockedTarget = index;
    }
  }
  
  // Considers the actor as a target when it lies within the angle range of the hero's facing
  private void checkNearbyTarget(Graphics g, int index)
  {
    // Weapon 0 targeting: a 40° cone along the facing, with actors in state 11 excluded.
    if (isTargetInvalid(index, (byte)11) )
      return;

    // While hero.actionPending is set, the cone is skipped and any valid actor competes on
    // distance alone.
    if (! game.hero.actionPending) {
      // Both points are lifted 15 px before the angle is taken, comparing roughly mid-body
      // positions.
      int angle = FixedMath.angleBetween(game.hero.getX(0), game.hero.getY(0)-15, getX(index), getY(index)-15);
      
      switch ( game.hero.facing ) {
        case 0:
          // Strict bounds: facing 0 accepts angles 71 to 109. Facing 3 wraps through 0, accepting
          // 341 to 360 and 0 to 19.
          if (angle <= 70 ||  angle >= 110)
            return;
            break;
        case 1:
          if (angle <= 250 ||  angle >= 290)
            return;
            break;
        case 2:
          if (angle <= 160 ||  angle >= 200)
            return;
            break;
        case 3:
            if (!((angle > 340 && angle <= 360) || (angle >= 0 && angle <20)))
                return;
            break;
      }
    }
    
    updateNearestTarget(index);
  }

  // Like checkNearbyTarget, but only for actors within 180 pixels of the hero
  private void checkTargetInRange(int index)
  {
    if (isTargetInvalid(index, (byte)11) )
      return;

    // Weapon 3 targeting adds a 180 px range to the same cone.
    if (! GameShop.circlesOverlap(game.hero.getX(0), game.hero.getY(0), 180, getX(index), getY(index), 1) )
      return;

    int angle = FixedMath.angleBetween(game.hero.getX(0), game.hero.getY(0)-15, getX(index), getY(index)-15);
    switch ( game.hero.facing ) {
      case 0:
        if (angle <= 70 ||  angle >= 110)
          return;
        break;
      case 1:
        if (angle <= 250 ||  angle >= 290)
          return;
        break;
      case 2:
        if (angle <= 160 ||  angle >= 200)
          return;
        break;
      case 3:
        if (!((angle > 340 && angle <= 360) || (angle >= 0 && angle <20)))
          return;
        break;
    }
    
    updateNearestTarget(index);
  }

  // Cycles the hero's target among actors within 120 pixels and draws the marker on the current one
  private void drawTargetMarker(Graphics g, int index)
  {
    // Weapon 4 targeting: (byte) 255 is -1, so only the facing rule applies. Valid actors within
    // 120 px become candidates.
    if (isTargetInvalid(index, (byte)255) )
      return;

    if (! GameShop.circlesOverlap(game.hero.getX(0), game.hero.getY(0), 120, getX(index), getY(index), 1) )
      return;

    // The lowest and highest candidate indices are remembered for wrap-around.
    if (index > game.hero.maxTargetIndex)
      game.hero.maxTargetIndex = index;
    
    if (index < game.hero.minTargetIndex)
      game.hero.minTargetIndex = index;
    
    if (game.hero.lockedTarget == -1)
      game.hero.lockedTarget = index;
    
    // Scan mode 1 moves to the next index, scan mode 2 to the previous one
    if (game.hero.attackPhase == 1) {
      // Scan mode 1 moves to the next higher candidate index checked after the current lock, and
      // wraps to the lowest when the lock is the highest.
      if (game.hero.lockedOn &&(index > game.hero.lockedTarget) ) {
        game.hero.lockedTarget = index;
        game.hero.attackPhase = 0;
        game.hero.lockedOn = false;
    } else if (index == game.hero.lockedTarget) {
        if (game.hero.lockedTarget == game.hero.maxTargetIndex) {
          game.hero.lockedTarget = game.hero.minTargetIndex;
          game.hero.attackPhase = 0;
          game.hero.lockedOn = false;
        } else {
          game.hero.lockedOn = true;
    }
      }
    } else if (game.hero.attackPhase == 2) {
      // Scan mode 2 moves to the previous candidate seen before the lock, and wraps to the highest
      // when the lock is the lowest.
      if (index == game.hero.lockedTarget) {
        if (game.hero.lockedTarget == game.hero.minTargetIndex) {
          game.hero.attackPhase = 0;
          game.hero.lockedTarget =    game.hero.maxTargetIndex;
    } else {
          game.hero.attackPhase = 0;
          game.hero.lockedTarget =    game.hero.prevTargetIndex;
    }
      }
      // Every candidate updates prevTargetIndex, so it always holds the last one checked.
      game.hero.prevTargetIndex = index;
    }if (game.hero.lockedTarget == index) {
      int centerX = getX(index) + getLeftX(index)+ (getWidth(index) >> 1) - TileMap.getViewX();// Screen position of the actor's center
      int centerY = getY(index) + getOffsetY(index)+ (getHeight(index) >> 1) - TileMap.getViewY();
      
      g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
      g.setClip(centerX-9, centerY-9, 19, 19);
      // The marker is a 19x19 cell of gameImages[2], centred on the actor's box and stepped by the
      // hero's spinFrame.
      g.drawImage( game.gameImages[2], (centerX-9) - (game.hero.spinFrame *19), (centerY-9), 0);
    }
  }

  // Runs the targeting checks and draws the actor's hit effect animation
  private void drawEffect(Graphics g, int index)
  {
    // Off-screen actors get neither targeting nor a splash.
    if (!isInBounds(index))
      return;
    
    // Targeting runs only while the hero attacks, with the method picked by the current weapon.
    // Weapons 1 and 2 have none here.
    if ( game.hero.attacking ) {
      switch ( GameShop.currentWeapon ) {
        case 0:
          checkNearbyTarget(g, index);
          break;
        case 3:
          checkTargetInRange(index);
          break;
        case 4:
          drawTargetMarker(g, index);
          break;
      }
    }
    
    short[] data = getShapes(index);
    // Slot 12 non-zero requests a splash. Kinds 14 and 15 never show one, which frees slot 12 for
    // other uses in kind 15.
    if (data[12] == 0 || getKind(index) == 15 || getKind(index) ==  14)
      return;

    if (GameShop.effectsEnabled) {
      g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
      int splashX = 0;
      int splashY = 0;
      
      // Pick one of the two effect animations at random
      if (data[12] == 1) {
        // A request of 1 becomes 2 or 3 at random, choosing which frame table and image play.
        data[12] = (short) (GameShop.abs(game.random.nextInt() % 2) + 2);
      }
          
      if (data[12] == 2) {
        // Frame data: 0,1 = source x/y, 2,3 = width/height, 4,5 = draw offset
        splashX = getX(index) - TileMap.getViewX() + game.splashFramesA[data[13]][4];
        splashY = getY(index) - TileMap.getViewY() + game.splashFramesA[data[13]][5];
        g.setClip(splashX, splashY, game.splashFramesA[data[13]][2], game.splashFramesA[data[13]][3]);

        g.drawImage( game.gameImages[0], splashX - game.splashFramesA[data[13]][0], splashY - game.splashFramesA[data[13]][1], 0);
        
        // Slot 13 steps one frame per paint, and both slots return to 0 after the last row. A
        // table of four rows plays over four paints.
        data[13]++;
        
        if(data[13] > game.splashFramesA.length - 1) {
          data[13] = 0;
          data[12] = 0;
        }
      } else if (data[12] == 3) {
        splashX = getX(index) - TileMap.getViewX() + game.splashFramesB[data[13]][4];
        splashY = getY(index) - TileMap.getViewY() + game.splashFramesB[data[13]][5];
        g.setClip(splashX, splashY, game.splashFramesB[data[13]][2], game.splashFramesB[data[13]][3]);

        g.drawImage( game.gameImages[1], splashX - game.splashFramesB[data[13]][0], splashY - game.splashFramesB[data[13]][1], 0);
        data[13]++;
        
        if(data[13] > game.splashFramesB.length - 1) {
          data[13] = 0;
          data[12] = 0;
        }
      }
    }
  }

  // Tile attributes 6-9 set either the velocity (state -1) or the direction
  private void setDirectionByTile(int index, byte state)
  {  

    // Tile attributes 6 to 9 mean up, down, left and right at 4 px. Other attributes leave the
    // slots unchanged.
    byte speed = 4;
    short[] data = getShapes(index);
    // With state -1 the speed goes into slots 0 and 1. Any other state sets only the facing in
    // slot 6.
    switch ( TileMap.getAttribute(getX(index), getY(index) ) ) {
      case 6:
        if (state  ==  -1) {
          data[0] = 0;
          data[1] = (short) -speed;
        } else {
          data[6] = 0;
        }

        break;
      case 7:
        if (state  ==  -1) {
          data[0] = 0;
          data[1] = (short)speed;
        } else {
          data[6] = 1;
        }

        break;
      case 8:
        if (state  ==  -1) {
          data[0] = (short) -speed;
          data[1] = 0;
        } else {
          data[6] = 2;
        }

        break;
      case 9:
        if (state  ==  -1) {
          data[0] = (short)speed;
          data[1] = 0;
        } else {
          data[6] = 3;
        }

        break;
    }
  }

  /**
   * Walks an actor to a target: it probes the four sides, may plan a detour, picks a facing in
   * slot 6 and plays the walk state 1. The velocity itself comes from elsewhere; this only sets
   * facing and state.
   */
  public void moveByDirection(int index, int targetX, int targetY, byte speed)
  {
    // Each actor approaches the target from its own side, chosen by index
    switch ( index % 8 ) {
      case 0:
        targetX -= speed;
        targetY -= speed;
        break;
      case 1:
        targetY -= speed;
        break;
      case 2:
        targetX += speed;
        targetY -= speed;
        break;
      case 3:
        targetX += speed;
        break;
      case 4:
        targetX += speed;
        targetY += speed;
        break;
      case 5:
        targetY += speed;
        break;
      case 6:
        targetX -= speed;
        targetY += speed;
        break;
      case 7:
        targetX -= speed;
        break;
    }

    // Within 5 px on both axes the actor is considered there and returns to state 0.
    if (GameShop.abs(getX(index) - targetX) < 5 && GameShop.abs(getY(index) - targetY) < 5) {
      updateAction(index, (byte)0, 0);
      return;
    }

    boolean canUp = true;
    boolean canDown = true;
    boolean canLeft = true;
    boolean canRight = true;
    // Each side is probed at three points (both ends and the middle of the hit box edge), 4 px
    // outside it.
    if(isBlockedAt(getX(index) + getHitX(index) - 4, getY(index) + getHitOffsetY(index))
        ||isBlockedAt(getX(index) + getHitX(index) - 4, getY(index) + getHitOffsetY(index) + getHitHeight(index))
        ||isBlockedAt(getX(index) + getHitX(index) - 4, getY(index) + getHitOffsetY(index) + (getHitHeight(index) >> 1))) {  
      canLeft = false;
    }

    if(isBlockedAt(getX(index) + getHitX(index) + getHitWidth(index) + 4, getY(index) + getHitOffsetY(index))
        ||isBlockedAt(getX(index) + getHitX(index) + getHitWidth(index) + 4, getY(index) + getHitOffsetY(index) + getHitHeight(index))
        ||isBlockedAt(getX(index) + getHitX(index) + getHitWidth(index) + 4, getY(index) + getHitOffsetY(index) + (getHitHeight(index) >> 1))) {  
      canRight = false;
    }

    if (isBlockedAt(getX(index) + getHitX(index), getY(index) + getHitOffsetY(index) - 4)
      ||isBlockedAt(getX(index) + getHitX(index) + getHitWidth(index), getY(index) + getHitOffsetY(index) - 4)
      ||isBlockedAt(getX(index) + getHitX(index) + (getHitWidth(index) >> 1), getY(index) + getHitOffsetY(index) - 4)) {
      canUp = false;
    }
    
    if (isBlockedAt(getX(index) + getHitX(index), getY(index) + getHitOffsetY(index) + getHitHeight(index) + 4)
      ||isBlockedAt(getX(index) + getHitX(index) + getHitWidth(index), getY(index) + getHitOffsetY(index) + getHitHeight(index) + 4)
      ||isBlockedAt(getX(index) + getHitX(index) + (getHitWidth(index)>> 1), getY(index) + getHitOffsetY(index) + getHitHeight(index) + 4)) {
      canDown = false;
    }
    
    // Fully boxed in, the actor keeps its current facing and state.
    if (! canUp && ! canDown && ! canLeft && ! canRight)
      return;
    
    // planPath may switch slot 24 to the detour mode before the switch below reads it.
    planPath(index, targetX, targetY, canUp, canDown, canLeft, canRight);
    
    short[] data = getShapes(index);
    switch ( data[24] ) {
      case 0:
        // Mode 0 walks X first and switches to Y once within 5 px.
        if (getX(index) > targetX && canLeft)
          data[6] = 2;
        else if (getX(index) < targetX && canRight)
          data[6] = 3;
        
        chooseDirection(index, targetX, targetY, canUp, canDown, canLeft, canRight);
        
        if (GameShop.abs(getX(index) - targetX) < 5)
          data[24] = 1;// MoveSwitch = MoveY
        break;
      case 1:
        // Mode 1 walks Y and returns to X once within 5 px.
        if (getY(index) > targetY && canUp)
          data[6] = 0;
        else if (getY(index) < targetY && canDown)
          data[6] = 1;
        
        chooseDirection(index, targetX, targetY, canUp, canDown, canLeft, canRight);
        
        if (GameShop.abs(getY(index) - targetY) < 5)
          data[24] = 0;
        break;
      case 2:
        // Mode 2 follows the detour point in slots 28 and 29. Slot 23 counts its steps; the same
        // slot is the cooldown counter of expireCooldown.
        data[23]++;
    
      if (GameShop.abs(getX(index) - data[28]) < 10 && GameShop.abs(getY(index) - data[29]) < 10) {
          // Detour point reached
          data[24] = 0;
          data[4] = 0;
          return;
        } else {
          // Target no longer matches the detour point on either axis: drop the detour
          if (targetX != data[28] && targetY != data[29]) {
            data[23] = 0;
            data[24] = 0;
            data[4] = 0;
            return;
          }
          
          // Give up on the detour after 1000 steps
          if (data[23] > 1000) {
            data[23] = 0;
            data[24] = 0;
            data[4] = 0;
            return;
          }if (data[4] == 1) {
            // Detour stage 1 walks X to the point and stage 2 walks Y. Each switches to the other
            // within 2 px.
            if (getX(index) > data[28] && canLeft)
              data[6] = 2;
            else if (getX(index) < data[28] && canRight)
              data[6] = 3;
            
            if (GameShop.abs(getX(index) - data[28]) < 2) {
              data[4] = 2;
            }
          } else if (data[4] == 2) {
            if (getY(index) > data[29] && canUp)
              data[6] = 0;
            else if (getY(index) < data[29] && canDown)
              data[6] = 1;
          
            if (GameShop.abs(getY(index) - data[29]) < 2) {
              data[4] = 1;
            }
          }
          
          // Blocked facings are corrected against the detour point, not the real target.
          chooseDirection(index, data[28], data[29], canUp, canDown, canLeft, canRight);
        }
        break;
      default:
        data[24] = 0;
        break;
    }
    
    // Walking state 1 is set on every call that gets this far.
    updateAction(index, (byte)1, 0);
  }

  // When blocked on both sides facing the target, sets a detour point in slots 28/29
  private void planPath(int index, int targetX, int targetY, boolean canUp, boolean canDown, boolean canLeft, boolean canRight)
  {
    try {
      // Keep the target inside the map
      int clampedX = ( targetX >= TileMap.getMapPixelWidth() ) ? TileMap.getMapPixelWidth() - 32 : targetX;
      // Targets are kept in the map: at or past an edge they are pulled 32 px inside. Example: x
      // -5 becomes 27.
      clampedX = ( clampedX <= 0 ) ? clampedX + 32 : clampedX;
      int clampedY = ( targetY >= TileMap.getMapPixelHeight() ) ? TileMap.getMapPixelHeight() - 32 : targetY;
      clampedY = ( clampedY <= 0 ) ? clampedY + 32 : clampedY;

      short[] data = getShapes(index);
      // A detour is planned only when the target lies diagonally and both sides facing it are
      // blocked, with no detour under way (slot 4 is 0).
      if ( clampedX > getX(index) && clampedY < getY(index) && ! canUp &&! canRight && data[4]  ==  0 ) { 
        // The vertical leg is tried first: the same x at the target's y, if that tile is open and
        // more than 10 px away. Otherwise the horizontal leg is tried. If both fail, nothing is
        // planned.
        if ( ! isBlockedAt(getX(index), clampedY) && GameShop.abs(clampedY - getY(index)) > 10 ) {
          data[28] = (short) getX(index);
          data[29] = (short) clampedY;
          data[4] = 1;// MovePath, TempXY
          data[24] = 2;// MoveSwitch
        } else {
          if ( ! isBlockedAt(clampedX, getY(index)) && GameShop.abs(clampedX - getX(index)) > 10 ) {
            data[28] = (short) clampedX;
            data[29] = (short) getY(index);
            data[4] = 2;
            data[24] = 2;
          }
        }
      } else if ( clampedX < getX(index) && clampedY < getY(index) && ! canUp &&! canLeft && data[4]  ==  0 ) {
        if ( ! isBlockedAt(getX(index), clampedY) && GameShop.abs(clampedY - getY(index)) > 10 ) {
          data[28] = (short) getX(index);
          data[29] = (short) clampedY;
          data[4] = 1;
          data[24] = 2;
        } else {
          if ( ! isBlockedAt(clampedX, getY(index)) && GameShop.abs(clampedX - getX(index)) > 10 ) {
            data[28] = (short) clampedX;
            data[29] = (short) getY(index);
            data[4] = 2;
            data[24] = 2;
          }
        }
      } else if ( clampedX < getX(index) && clampedY > getY(index) && ! canDown &&! canLeft && data[4]  ==  0 ) {
      if ( ! isBlockedAt(getX(index), clampedY) && GameShop.abs(clampedY - getY(index)) > 10 ) {
          data[28] = (short) getX(index);
          data[29] = (short) clampedY;
          data[4] = 1;
          data[24] = 2;
        } else {
          if ( ! isBlockedAt(clampedX, getY(index)) && GameShop.abs(clampedX - getX(index)) > 10 ) {
            data[28] = (short) clampedX;
            data[29] = (short) getY(index);
            data[4] = 2;
            data[24] = 2;
          }
        }
      } else if ( clampedX > getX(index) && clampedY > getY(index) && ! canDown &&! canRight && data[4]  ==  0 ) {
        if ( ! isBlockedAt(getX(index), clampedY) && GameShop.abs(clampedY - getY(index)) > 10 ) {
          data[28] = (short) getX(index);
          data[29] = (short) clampedY;
          data[4] = 1;
          data[24] = 2;
        } else {
          if ( ! isBlockedAt(clampedX, getY(index)) && GameShop.abs(clampedX - getX(index)) > 10 ) {
            data[28] = (short) clampedX;
            data[29] = (short) getY(index);
            data[4] = 2;
            data[24] = 2;
          }
        }
      }
    } catch (Exception e) {
      System.out.println("MovePathSwitch Error Index:"+index);
    }
  }

  // Turns the actor when its current direction is blocked
  private void chooseDirection(int index, int targetX, int targetY, boolean canUp, boolean canDown, boolean canLeft, boolean canRight)
  {    
    // Changes the facing only when the current one is blocked. It prefers the other axis toward
    // the target, then the only open side. If both or neither side is open with no preference, the
    // facing stays.
    short[] data = getShapes(index);
    if ( data[6]  ==  0  && ! canUp  ) {
      if (getX(index) > targetX && canLeft) { // Left
        data[6] = 2;
      } else if (getX(index) < targetX && canRight) { // Right
        data[6] = 3;
      } else if (canLeft &&! canRight) {
        data[6] = 2;
      } else if (! canLeft && canRight) {
        data[6] = 3;
      }
    } else if (data[6]  ==  1  && ! canDown  ) {
      if (getX(index) > targetX && canLeft) { // Left
        data[6] = 2;
      } else if (getX(index) < targetX && canRight) { // Right
        data[6] = 3;
      } else if (canLeft &&! canRight) {
        data[6] = 2;
      } else if (! canLeft && canRight) {
        data[6] = 3;
      }
    } else if (data[6]  ==  2  && ! canLeft  ) {
      if (getY(index) > targetY && canUp) { // Up
        data[6] = 0;
      } else if (getY(index) < targetY && canDown) { // Down
        data[6] = 1;
      } else if (canUp &&! canDown) {
        data[6] = 0;
      } else if (! canUp && canDown) {
        data[6] = 1;
      }
    } else if (data[6]  ==  3  && ! canRight  ) {
      if (getY(index) > targetY && canUp) { // Up
        data[6] = 0;
      } else if (getY(index) < targetY && canDown) { // Down
        data[6] = 1;
      } else if (canUp &&! canDown) {
        data[6] = 0;
      } else if (! canUp && canDown) {
        data[6] = 1;
      }
    }
  }


// Per-kind state handlers, the attack steering, the hero collision handling and the
// tile-corner checks that keep actors aligned to the map.





	final static byte STATE_STUN = 9;





	/**
	 * Muzzle point for the attack poses. The animation ids handled match those updateAction picks
	 * for state 8: kind 10 uses 14 to 18, kind 11 uses 3 to 7, kinds 12 and 19 use 9 to 11, and
	 * kind 20 uses 6 to 8.
	 */
	private int[] stepOffset(int index) {
		int posX = getX(index);
		int posY = getY(index);
		switch (getKind(index)) {
		case 10: {
			switch (getAnimId(index)) {
			case 14: {
				posX += 4;
				posY -= 27;
				break;
			}
			// Side poses mirror the X offset when flipped. Example: kind 10 animation 15 puts the
			// muzzle 11 px ahead and 24 px up.
			case 15: {
				if (isFlipped(index)) {
					posX -= 11;
					posY -= 24;
				} else {
					posX += 11;
					posY -= 24;
				}
				break;
			}
			case 16: {
				if (isFlipped(index)) {
					posX -= 14;
					posY -= 16;
				} else {
					posX += 14;
					posY -= 16;
				}
				break;
			}
			case 17: {
				if (isFlipped(index)) {
					posX -= 10;
					posY -= 7;
				} else {
					posX += 10;
					posY -= 7;
				}
				break;
			}
			case 18: {
				posX -= 3;
				posY -= 3;

				break;
			}
			default:
				break;
			}
			break;
		}
		case 11: {
			switch (getAnimId(index)) {
			case 3: {
				posX += 5;
				posY -= 29;
				break;
			}
			case 4: {
				if (isFlipped(index)) {
					posX -= 11;
					posY -= 24;
				} else {
					posX += 11;
					posY -= 24;
				}
				break;
			}
			case 5: {
				if (isFlipped(index)) {
					posX -= 14;
					posY -= 19;
				} else {
					posX += 14;
					posY -= 19;
				}
				break;
			}
			case 6: {
				if (isFlipped(index)) {
					posX -= 10;
					posY -= 7;
				} else {
					posX += 10;
					posY -= 7;
				}
				break;
			}
			case 7: {
				posX -= 3;
				posY -= 3;
				break;
			}
			default:
				break;
			}
			break;
		}
		case 12: {
			switch (getAnimId(index)) {
			case 9: {
				posX -= 1;
				posY += 0;
				break;
			}
			case 10: {
				posX += 5;
				posY -= 33;

				break;
			}
			case 11: {
				if (isFlipped(index)) {
					posX -= 19;
					posY -= 13;
				} else {
					posX += 19;
					posY -= 13;
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		case 19: {
			switch (getAnimId(index)) {
			case 9: {
				posX -= 7;
				posY += 6;
				break;
			}
			case 10: {
				posX += 3;
				posY -= 37;

				break;
			}
			case 11: {
				if (isFlipped(index)) {
					posX -= 28;
					posY -= 21;
				} else {
					posX += 28;
					posY -= 21;
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		case 20: {
			switch (getAnimId(index)) {
			case 6: {
				posX += 11;
				posY += 15;

				break;

			}
			case 7: {
				posX -= 6;
				posY -= 38;
				break;
			}
			case 8: {
				if (isFlipped(index)) {
					posX -= 27;
					posY -= 8;
				} else {
					posX += 27;
					posY -= 8;
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
		return new int[] { posX, posY };
	}

	/**
	 * Picks one of five attack animations by where the target lies: straight up, straight down,
	 * sideways, or the upper or lower diagonal. Left-side cases are flipped. The caller has
	 * already set the flip from the facing.
	 */
	private void steerAttack(int idx, byte upDir, byte downDir,
			byte sideDir, byte diagA, byte diagB) {
		short[] intelligence = getShapes(idx);
		try {
			int selfX = getX(idx);
			int selfY = getY(idx) + getOffsetY(idx);
			int targetX = 0;
			int targetY = 0;
			int dy=0;
			int dx=0;

			// In mode 2 the target is the stored aim point in slots 21 and 22. Otherwise it is the
			// hero.
			switch (intelligence[5]) {
			case 2:
				targetY = intelligence[22];
				targetX = intelligence[21];
				break;

			default:
				targetY = game.hero.getY(0);
				targetX = game.hero.getX(0);
				break;
			}

			// Half of each axis distance is the threshold for a straight pose.
			dy = GameShop.abs(targetY - selfY) >> 1;
			dx = GameShop.abs(targetX - selfX) >> 1;

			// Vertical when the horizontal gap is under half the vertical one. Example: 10 px
			// across and 40 px down gives 10 < 20, so the down pose.
			if (GameShop.abs(selfX - targetX) < dy) {
				if (selfY > targetY) {
					if (getAnimId(idx) != upDir)
						setAnimation(idx, upDir, 0);
				} else if (getAnimId(idx) != downDir) {
					setAnimation(idx, downDir, 0);
				}
			} else if (GameShop.abs(selfY - targetY) < dx) {
				// Sideways when the vertical gap is under half the horizontal one, flipped when
				// the target is to the left.
				if (selfX > targetX) {
					setFlipped(idx, true);
					if (getAnimId(idx) != sideDir)
						setAnimation(idx, sideDir,
								0);
				} else if (getAnimId(idx) != sideDir) {
					setAnimation(idx, sideDir, 0);
				}
			} else if ((selfX > targetX) && (selfY > targetY)) {
				setFlipped(idx, true);
				if (getAnimId(idx) != diagA)
					setAnimation(idx, diagA, 0);
			} else if ((selfX < targetX) && (selfY > targetY)) {
				if (getAnimId(idx) != diagA)
					setAnimation(idx, diagA, 0);
			} else if ((selfX > targetX) && (selfY < targetY)) {
				setFlipped(idx, true);
				if (getAnimId(idx) != diagB)
					setAnimation(idx, diagB, 0);
			} else if ((selfX < targetX) && (selfY < targetY)) {
				if (getAnimId(idx) != diagB)
					setAnimation(idx, diagB,0);
			}
		} catch (Exception e) {
			System.out.println("NpcAttackDirection error " + idx);
		}
	}

	// brain[3] holds the current state; each kind maps a new state to its own animation.
	public void updateAction(int idx, byte newState, int targetIdx) {
		// The third argument is not read here. Kinds without a table keep slot 3 as it is.
		short[] brain = getShapes(idx);
		// Once removal starts, every further request is ignored, so the death animation cannot be
		// interrupted.
		if (brain[3] == STATE_REMOVE) {
			return;
		}
		switch (getKind(idx)) {
		case 10:
			applyKind10State(idx, newState);
			break;
		case 11:
			applyKind11State(idx, newState);
			break;
		case 12:
			applyKind12State(idx, newState);
			break;
		case 13:
			applyKind13State(idx, newState);
			break;
		case 14:
			applyKind14State(idx, newState);
			break;
		case 16:
			applyKind16State(idx, newState);
			break;
		case 19:
			applyKind19State(idx, newState);
			break;
		case 20:
			applyKind20State(idx, newState);
			break;
		}
	}

	/**
	 * Kind 16 states: 0 stands and 1 walks. The stance adds 0 down, 1 up, 2 sideways (flipped for
	 * left). Example: facing left, state 1 gives animation 5, mirrored. Other states leave slot 3
	 * unchanged.
	 */
	private void applyKind16State(int idx, byte newState) {
		short[] brain = getShapes(idx);
		int stance = 0;
		switch (brain[6]) {
		case 0:
			setFlipped(idx, false);
			stance = 1;
			break;
		case 1:
			setFlipped(idx, false);
			stance = 0;
			break;
		case 2:
			setFlipped(idx, true);
			stance = 2;
			break;
		case 3:
			setFlipped(idx, false);
			stance = 2;
			break;
		}
		switch (newState) {
		case 0: {
			int dir = 0;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 0;
			break;
		}
		case 1: {
			int dir = 3;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 1;
			break;
		}

		}
	}

	/**
	 * Kind 19 bases: 0 stand, 1 walk 3, 8 attack 9, 9 hurt 14, 10 removal 17, 20 aim 6, each plus
	 * the stance. The summon states 21 and 22 use animations 12 and 13 unflipped.
	 */
	private void applyKind19State(int idx, byte newState) {
		short[] brain = getShapes(idx);
		int stance = 0;
		switch (brain[6]) {
		case 0:
			setFlipped(idx, false);
			stance = 1;
			break;
		case 1:
			setFlipped(idx, false);
			stance = 0;
			break;
		case 2:
			setFlipped(idx, true);
			stance = 2;
			break;
		case 3:
			setFlipped(idx, false);
			stance = 2;
			break;
		}
		switch (newState) {
		case 0: {
			int dir = 0;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 0;
			break;
		}
		case 1: {
			int dir = 3;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 1;
			break;
		}
		case 8: {
			int dir = 9;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 8;
			break;

		}
		case 9: {
			int dir = 14;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 9;
			break;

		}
		case 10: {
			int dir = 17;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 10;
			break;
		}
		case 20: {
			int dir = 6;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 20;
			break;

		}
		case 21: {
			setFlipped(idx, false);
			int dir = 12;

			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 21;
			break;
		}

		case 22: {
			setFlipped(idx, false);
			int dir = 13;

			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 22;
			break;
		}

		}
	}

	/**
	 * Kind 20 bases: 0, 3, 6 (attack), 9 (hurt) and 12 (removal), plus the stance.
	 */
	private void applyKind20State(int idx, byte newState) {
		short[] brain = getShapes(idx);
		int stance = 0;
		switch (brain[6]) {
		case 0:
			setFlipped(idx, false);
			stance = 1;
			break;
		case 1:
			setFlipped(idx, false);
			stance = 0;
			break;
		case 2:
			setFlipped(idx, true);
			stance = 2;
			break;
		case 3:
			setFlipped(idx, false);
			stance = 2;
			break;
		}
		switch (newState) {
		case 0: {
			int dir = 0;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 0;
			break;
		}
		case 1: {
			int dir = 3;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 1;
			break;
		}
		case 8: {
			int dir = 6;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 8;
			break;

		}
		case 9: {
			int dir = 9;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 9;
			break;

		}
		case 10: {
			int dir = 12;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 10;
			break;

		}
		}
	}

	/**
	 * Kind 14 bases: 0 stand, 3 walk, 6 removal, plus the stance.
	 */
	private void applyKind14State(int idx, byte newState) {
		short[] brain = getShapes(idx);
		int stance = 0;
		switch (brain[6]) {
		case 0:
			setFlipped(idx, false);
			stance = 1;
			break;
		case 1:
			setFlipped(idx, false);
			stance = 0;
			break;
		case 2:
			setFlipped(idx, true);
			stance = 2;
			break;
		case 3:
			setFlipped(idx, false);
			stance = 2;
			break;
		}
		switch (newState) {
		case 0: {
			int dir = 0;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 0;
			break;
		}
		case 1: {
			int dir = 3;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 1;
			break;
		}

		case 10: {
			int dir = 6;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 10;
			break;
		}
		}
	}

	/**
	 * Kind 13 bases: 0 stand, 3 attack, 6 hurt, 9 removal. State 20 reuses the standing animation
	 * but records 20 in slot 3.
	 */
	private void applyKind13State(int idx, byte newState) {
		short[] brain = getShapes(idx);
		int stance = 0;
		switch (brain[6]) {
		case 0:
			setFlipped(idx, false);
			stance = 1;
			break;
		case 1:
			setFlipped(idx, false);
			stance = 0;
			break;
		case 2:
			setFlipped(idx, true);
			stance = 2;
			break;
		case 3:
			setFlipped(idx, false);
			stance = 2;
			break;
		}
		switch (newState) {

		case 0: {
			int dir = 0;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);
			}
			brain[3] = 0;
			break;
		}
		case 8: {
			int dir = 3;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);
			}
			brain[3] = 8;
			break;
		}

		case 9: {
			int dir = 6;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 9;
			break;
		}
		case 10: {
			int dir = 9;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);
			}
			brain[3] = 10;
			break;
		}
		case 20: {
			int dir = 0;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 20;
			break;
		}
		}
	}

	/**
	 * Kind 12 bases: 0 stand, 3 walk, 9 attack, 12 hurt, 15 removal, 6 aim, plus the stance.
	 */
	private void applyKind12State(int idx, byte newState) {
		short[] brain = getShapes(idx);
		int stance = 0;
		switch (brain[6]) {
		case 0:
			setFlipped(idx, false);
			stance = 1;
			break;
		case 1:
			setFlipped(idx, false);
			stance = 0;
			break;
		case 2:
			setFlipped(idx, true);
			stance = 2;
			break;
		case 3:
			setFlipped(idx, false);
			stance = 2;
			break;
		}
		switch (newState) {

		case 0: {
			int dir = 0;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);
			}
			brain[3] = 0;
			break;
		}

		case 1: {

			int dir = 3;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);
			}
			brain[3] = 1;
			break;
		}
		case 8: {
			int dir = 9;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 8;
			break;
		}
		case 9: {
			int dir = 12;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);
			}

			brain[3] = 9;
			break;
		}
		case 10: {
			int dir = 15;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 10;
			break;
		}

		case 20: {
			int dir = 6;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 20;
			break;
		}
		}
	}

	/**
	 * Kind 11 stances are 1 up, 0 down, 2 sideways, except in state 20 where up is -4 and sideways
	 * -2. The aim animation is then 8 up, 12 down, 10 sideways.
	 */
	private void applyKind11State(int idx, byte newState) {
		short[] brain = getShapes(idx);
		int stance = 0;
		switch (brain[6]) {
		case 0:
			setFlipped(idx, false);
			stance = (newState == 20) ? -4 : 1;
			break;
		case 1:
			setFlipped(idx, false);
			stance = 0;
			break;
		case 2:
			setFlipped(idx, true);
			stance = (newState == 20) ? -2 : 2;
			break;
		case 3:
			setFlipped(idx, false);
			stance = (newState == 20) ? -2 : 2;
			break;
		}
		switch (newState) {
		case 0: {
			int dir = 0;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);
			}
			brain[3] = 0;
			break;
		}
		case 1: {
			int dir = 16;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);
			}
			brain[3] = 1;
			break;
		}
		// The attack pose comes from steerAttack, which picks one of five animations by the
		// target's direction rather than the facing.
		case 8: {
			steerAttack(idx, (byte) 3,
					(byte) 7,
					(byte) 5, (byte) 4,
					(byte) 6);
			brain[3] = 8;
			break;
		}
		case 9: {

			int dir = 19;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);
			}
			brain[3] = 9;
			break;
		}
		case 10: {
			int dir = 22;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);
			}
			brain[3] = 10;
			break;
		}

		case 11: {
			int dir = 13;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 11;
			break;
		}

		case 20: {
			int dir = 12;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 20;
			break;
		}
		}
	}

	/**
	 * Kind 10 orders its stances differently: 2 up, 0 down, 1 sideways. In state 20 up is -4 and
	 * sideways -2, giving aim animations 9, 13 and 11.
	 */
	private void applyKind10State(int idx, byte newState) {
		short[] brain = getShapes(idx);
		int stance = 0;
		switch (brain[6]) {
		case 0:
			setFlipped(idx, false);
			stance = (newState == 20) ? -4 : 2;
			break;
		case 1:
			setFlipped(idx, false);
			stance = 0;
			break;
		case 2:
			setFlipped(idx, true);
			stance = (newState == 20) ? -2 : 1;
			break;
		case 3:
			setFlipped(idx, false);
			stance = (newState == 20) ? -2 : 1;
			break;
		}
		switch (newState) {

		case 0: {
			int dir = 0;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);
			}
			brain[3] = 0;
			break;
		}

		case 1: {
			int dir = 3;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);
			}
			brain[3] = 1;
			break;
		}
		// As for kind 11, the attack pose comes from steerAttack, here with animations 14 to 18.
		case 8: {
			steerAttack(idx, (byte) 14,
					(byte) 18,
					(byte) 16, (byte) 15,
					(byte) 17);
			brain[3] = 8;
			break;
		}

		case 9: {
			int dir = 19;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 9;
			break;
		}

		case 10: {
			int dir = 22;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 10;
			break;
		}

		// State 11, the rollAttack move, uses base 6 plus the stance.
		case 11: {
			int dir = 6;
			dir += stance;

			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}

			brain[3] = 11;
			break;
		}

		case 20: {
			int dir = 13;
			dir += stance;
			if (getAnimId(idx) != dir) {
				setAnimation(idx, dir, 0);

			}
			brain[3] = 20;
			break;
		}
		}
	}

	/**
	 * Handles contact between the hero and this actor. The hero's getVelY is undone on the Y axis
	 * and its getVelX on the X axis, matching alignToTiles, where the sign of getVelY drives the
	 * vertical correction. A moving hero that touches is pushed back by one step; a hero with zero
	 * velocity only stops the actor.
	 */
	private void pushBackHero(int idx) {
		// The hero's corner probes are tested against this actor's box. Moving down with a bottom
		// corner touching undoes the hero's last vertical step.
		if (game.hero.getVelY(0) > 0) {
			if (game.hero.touchesBottomRight(this, idx)
					|| game.hero.touchesBottomLeft(this,
							idx)) {

				game.hero.setPosition(0,
						game.hero.getX(0),
						game.hero.getY(0)
								- game.hero
										.getVelY(0));
				// The actor is stopped only when its own getVelY has the opposite sign to the
				// hero's. Values are cast to byte, so anything outside -128 to 127 wraps.
				if (getVelY(idx) < 0) {
					setVelocity(idx,
							(byte) getVelX(idx),
							(byte) 0);
				}
			}
		} else if (game.hero.getVelY(0) < 0) {
			if (game.hero.touchesTopLeft(this, idx)
					|| game.hero.touchesTopRight(this, idx)) {

				game.hero.setPosition(0,
						game.hero.getX(0),
						game.hero.getY(0)
								- game.hero
										.getVelY(0));

				if (getVelY(idx) > 0) {
					setVelocity(idx,
							(byte) getVelX(idx),
							(byte) 0);
				}
			}
		} else if (game.hero.getVelY(0) == 0) {
			// A hero standing still only stops the actor's vertical movement, and is not moved
			// itself.
			if (game.hero.touchesTopLeft(this, idx)
					|| game.hero.touchesTopRight(this, idx)
					|| game.hero.touchesBottomRight(this,
							idx)
					|| game.hero.touchesBottomLeft(this,
							idx)) {

				setVelocity(idx, (byte) getVelX(idx),
						(byte) 0);
			}

		}

		// The horizontal pass works the same way, on the hero's right corners when it moves right
		// and its left corners when it moves left.
		if (game.hero.getVelX(0) > 0) {
			if (game.hero.touchesTopRight(this, idx)
					|| game.hero.touchesBottomRight(this,
							idx)) {

				game.hero.setPosition(0,
						game.hero.getX(0)
								- game.hero
										.getVelX(0),
						game.hero.getY(0));
				if (getVelX(idx) < 0) {
					setVelocity(idx, (byte) 0,
							(byte) getVelY(idx));
				}
			}
		} else if (game.hero.getVelX(0) < 0) {
			if (game.hero.touchesTopLeft(this, idx)
					|| game.hero.touchesBottomLeft(this,
							idx)) {

				game.hero.setPosition(0,
						game.hero.getX(0)
								- game.hero
										.getVelX(0),
						game.hero.getY(0));

				if (getVelX(idx) > 0) {
					setVelocity(idx, (byte) 0,
							(byte) getVelY(idx));
				}
			}
		} else if (game.hero.getVelX(0) == 0) {
			if (game.hero.touchesTopLeft(this, idx)
					|| game.hero.touchesTopRight(this, idx)
					|| game.hero.touchesBottomRight(this,
							idx)
					|| game.hero.touchesBottomLeft(this,
							idx)) {

				setVelocity(idx, (byte) 0,
						(byte) getVelY(idx));
			}

		}
	}

	/**
	 * Moves the actor out of blocking tiles after a step. The sign of getVelY selects the bottom
	 * or top probes and corrects Y; the sign of getVelX selects the right or left probes and
	 * corrects X. Y is settled first, so the side probes see the corrected height.
	 */
	private void alignToTiles(int idx) {
		int offX = 0;
		int offY = 0;
		// The velocity that move just applied decides which probes are tested and which way the
		// box is corrected.
		int stepY = getVelY(idx);
		int stepX = getVelX(idx);
		if (stepY > 0) {
			if (hitsBottomRight(idx)
					|| hitsBottomLeft(idx)
					|| hitsBottomMiddle(idx)) {
				// pixelToTileY then tileToPixelY gives the top of the tile row the bottom edge
				// entered. The new bottom is 1 px above it.
				int top = TileMap.tileToPixelY((short) TileMap
						.pixelToTileY((getY(idx)
								+ getOffsetY(idx) + getHeight(idx))))

				;
				top--;
				setPosition(idx, getX(idx), top
						- (getHeight(idx) + getOffsetY(idx)));

			}
		} else if (stepY < 0) {
			if ((hitsTopLeft(idx)
					|| hitsTopRight(idx) || hitsTopMiddle(idx))) {

				// Moving up, the box top goes 1 px below the row its top edge is in.
				int top = TileMap.tileToPixelY((short) (TileMap
						.pixelToTileY((getY(idx) + getOffsetY(idx))) + 1))

				;
				top += 1;
				setPosition(idx, getX(idx), top
						- (getOffsetY(idx)));

			}
		}
		if (stepX > 0) {
			if (hitsTopRight(idx)
					|| hitsBottomRight(idx)
					|| hitsRightMiddle(idx)) {
				// Moving right, the right edge goes 1 px before the column it entered. Moving
				// left, the left edge goes 1 px into the next column to the right.
				setPosition(
						idx,
						TileMap.tileToPixelX((short) TileMap
								.pixelToTileX((getX(idx)
										+ getLeftX(idx) + getWidth(idx))))
								- 1
								- (getWidth(idx) + getLeftX(idx)),
						getY(idx));
			}
		} else if (stepX < 0) {
			if (hitsTopLeft(idx)
					|| hitsBottomLeft(idx)
					|| hitsLeftMiddle(idx)) {
				setPosition(
						idx,
						TileMap.tileToPixelX((short) (TileMap
								.pixelToTileX((getX(idx) + getLeftX(idx))) + 1))
								+ 1 - (getLeftX(idx)),
						getY(idx));
			}
		}
	}

	/**
	 * Probes for alignToTiles and the edge tests: corners and midpoints of the box, exactly on its
	 * edges.
	 */
	private boolean hitsTopLeft(int idx) {
		return isBlockedAt((getX(idx) + getLeftX(idx)),
				(getY(idx) + getOffsetY(idx)));
	}

	private boolean hitsLeftMiddle(int idx) {
		return isBlockedAt((getX(idx) + getLeftX(idx)),
				(getY(idx) + getOffsetY(idx) + (getHeight(idx) >> 1)));
	}

	private boolean hitsBottomLeft(int idx) {
		return isBlockedAt((getX(idx) + getLeftX(idx)),
				(getY(idx) + getOffsetY(idx) + getHeight(idx)));
	}

	private boolean hitsTopRight(int idx) {
		return isBlockedAt(
				(getX(idx) + getLeftX(idx) + getWidth(idx)),
				(getY(idx) + getOffsetY(idx)));
	}

	private boolean hitsRightMiddle(int idx) {
		return isBlockedAt(
				(getX(idx) + getLeftX(idx) + getWidth(idx)),
				(getY(idx) + getOffsetY(idx) + (getHeight(idx) >> 1)));
	}

	private boolean hitsBottomRight(int idx) {
		return isBlockedAt(
				(getX(idx) + getLeftX(idx) + getWidth(idx)),
				(getY(idx) + getOffsetY(idx) + getHeight(idx)));
	}

	private boolean hitsTopMiddle(int idx) {
		return isBlockedAt(
				(getX(idx) + getLeftX(idx) + (getWidth(idx) >> 1)),
				(getY(idx) + getOffsetY(idx)));
	}

	private boolean hitsBottomMiddle(int idx) {
		return isBlockedAt(
				(getX(idx) + getLeftX(idx) + (getWidth(idx) >> 1)),
				(getY(idx) + getOffsetY(idx) + getHeight(idx)));
	}

	/**
	 * Attribute 1 alone counts as solid for shots. Hazard attribute 3 is handled by isHazardTile.
	 */
	private boolean isSolidTile(int x, int y) {
		if (TileMap.getAttribute(x, y) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Walking treats attributes 1 and 3 as blocked.
	 */
	private boolean isBlockedAt(int x, int y) {
		try {
			if (TileMap.getAttribute(x, y) == 1
					|| TileMap.getAttribute(x, y) == 3) {
				return true;
			}
			return false;
		} catch (Exception e) {
			// A lookup that throws, for example off the map, counts as blocked, so actors do not
			// walk outside.
			return true;
		}
	}

	/**
	 * Attribute 3 is what ends every third straight shot early in think.
	 */
	private boolean isHazardTile(int x, int y) {
		if (TileMap.getAttribute(x, y) == 3) {
			return true;
		}
		return false;
	}


	// Edge tests of the kind-16 charge (updateState). Each ORs the three probes of one edge, the
	// groups alignToTiles uses, and each matches the snap that follows its call.
	private boolean hitsTopEdge(int idx) {
		return hitsTopLeft(idx) || hitsTopRight(idx) || hitsTopMiddle(idx);
	}

	private boolean hitsBottomEdge(int idx) {
		return hitsBottomLeft(idx) || hitsBottomRight(idx) || hitsBottomMiddle(idx);
	}

	private boolean hitsLeftEdge(int idx) {
		return hitsTopLeft(idx) || hitsBottomLeft(idx) || hitsLeftMiddle(idx);
	}

	private boolean hitsRightEdge(int idx) {
		return hitsTopRight(idx) || hitsBottomRight(idx) || hitsRightMiddle(idx);
	}

	// Corner probes 2 px outside the box, as in Hero's slide around corners: true means the corner
	// is blocked. updateState nudges the charge 1 px away when only one corner ahead is blocked.
	private boolean blockedTopLeft(int idx) {
		return isBlockedAt(getX(idx) + getLeftX(idx) - 2, getY(idx) + getOffsetY(idx) - 2);
	}

	private boolean blockedTopRight(int idx) {
		return isBlockedAt(getX(idx) + getLeftX(idx) + getWidth(idx) + 2, getY(idx) + getOffsetY(idx) - 2);
	}

	private boolean blockedBottomLeft(int idx) {
		return isBlockedAt(getX(idx) + getLeftX(idx) - 2, getY(idx) + getOffsetY(idx) + getHeight(idx) + 2);
	}

	private boolean blockedBottomRight(int idx) {
		return isBlockedAt(getX(idx) + getLeftX(idx) + getWidth(idx) + 2, getY(idx) + getOffsetY(idx) + getHeight(idx) + 2);
	}

	// Target tests of the kind-15 charge (pattern 4). It starts once the hero lines up with the
	// core within 10 px on either axis, and it stops once the hero is within 50 px on both axes or
	// touches the core.
	private boolean heroAlignedX(int idx) {
		return GameShop.abs(game.hero.getX(0) - getX(idx)) < 10;
	}

	private boolean heroAlignedY(int idx) {
		return GameShop.abs(game.hero.getY(0) - getY(idx)) < 10;
	}

	private boolean isTargetClose(int idx) {
		return GameShop.abs(getX(idx) - game.hero.getX(0)) < 50 && GameShop.abs(getY(idx) - game.hero.getY(0)) < 50;
	}

	private boolean isTargetAdjacent(int idx) {
		return GameShop.overlapsTile(this, idx, game.hero, 0);
	}
}
