import app.resource.Actor;
import app.resource.TileMap;
import javax.microedition.lcdui.Graphics;

public class ActionController extends Actor {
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

	public ActionController(boolean flag, GameCanvas game)
	{
		super(flag);
		this.game = game;
	}

	// remembers the spawn position and sets health (slot 0, copied to slot 15), range and damage
	public void setupEntity(int idx, int hp, int radius, int damage) {
		short[] memory = getStats(idx);
		memory[25] = (short) getX(idx);
		memory[26] = (short) getY(idx);
		memory[0] = (short) hp;
		memory[15] = memory[0];
		memory[1] = (short) radius;
		memory[6] = 1;
		memory[20] = (short) damage;
		memory[24] = 1;
		startAction(idx, (byte) 0, 0);
	}

	/**
	 * Phase-1 setup. Slots 100, 101 and 102 record this index in the parent's memory[27], [28] and
	 * [29], so the parent can find its parts.
	 */
	private void setupByKind(int idx) {
		short[] memory = getStats(idx);
		if (getGroup(idx) == 100)
			setActive(idx, true);
		if (getSlot(idx) == 100)
			getStats(getParent(idx))[27] = (short) idx;
		else if (getSlot(idx) == 101)
			getStats(getParent(idx))[28] = (short) idx;
		else if (getSlot(idx) == 102)
			getStats(getParent(idx))[29] = (short) idx;
		switch (getKind(idx)) {
		case 10:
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
			setupEntity(idx, 10, 200, 0);
			break;
		case 15:
			if (getMode(idx) == 0) {
				memory[25] = (short) getX(idx);
				memory[26] = (short) getY(idx);
				memory[0] = 2000;
				memory[15] = memory[0];
				memory[6] = 1;
			} else if (getMode(idx) == 1) {
				// Links to the first kind-15 entity in mode 0. If there is none, memory[27] keeps
				// its earlier value and the placement below uses that index.
				for (int j = 0; j < getCount(); j++) {
					if (getKind(j) == 15 && getMode(j) == 0) {
						memory[27] = (short) j;
						break;
					}
				}
				// Group 1 sits 30 left and 60 below the linked entity, and other groups sit 30
				// right. memory[28] and [29] keep that offset.
				if (getGroup(idx) == 1)
				{
					setSelected(idx, true);
					placeAt(idx, getX(memory[27]) - 30, getY(memory[27]) + 60);
					memory[28] = -30;
					memory[29] = 60;
					memory[21] = -35;
					memory[22] = -107;
				}
				else {
					placeAt(idx, getX(memory[27]) + 30, getY(memory[27]) + 60);
					memory[28] = 30;
					memory[29] = 60;
					memory[21] = 35;
					memory[22] = -107;
				}
			}
			break;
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
		case 26:
			memory[1] = 100;
			break;
		case 29:
			memory[0] = 50;
			memory[15] = memory[0];
			break;
		case 31:
			memory[0] = 100;
			break;
		case 33:
			memory[0] = 200;
			// Group 0 means no partner. Otherwise memory[2] holds the first other index in the
			// same group, and it is activated when this one's health runs out.
			if (getGroup(idx) != 0) {
				for (int j = 0; j < getCount(); j++) {
					if (getGroup(idx) == getGroup(j) && j != idx) {
						memory[2] = (short) j;
						break;
					}
				}
			}
			break;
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
	 * Phase-0 setup, run for every entity before the phase-1 pass.
	 */
	private void setupSecondary(int idx) {
		short[] memory = getStats(idx);
		switch (getKind(idx)) {
		case 3:
			memory[0] = 200;
			break;
		case 23:
			placeAt(idx, getX(idx), getY(idx) - 20);
			setState(idx, 1, 0);
			memory[0] = 10;
			break;
		case 26:
			memory[1] = 100;
			break;
		case 27:
			if (getGroup(idx) == 1) {
				setSelected(idx, true);
			} else {
				// Each match overwrites both links, so the last matching index wins. The loop also
				// matches idx itself.
				for (int j = 0; j < getCount(); j++) {
					if (getKind(j) == 27 && getParent(idx) == getParent(j)) {
						memory[12] = (short) j;
						getStats(j)[12] = (short) idx;
					}
				}
			}
			setState(idx, 1, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Selection is cleared for every entity, and setup may set it again.
	 */
	public void updateAll() {
		for (int i = 0; i < getCount(); i++) {
			setSelected(i, false);
			switch (getPhase()) {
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

	public void drawKindOverlay(Graphics g, int i) {
		short[] memory = getStats(i);
		switch (getKind(i))
		{
			case 21: {
				// targetIndex is cleared only when it still points here, so another entity's
				// prompt is not dropped.
				if (GameUtil.overlapsTile(game.hero, 0, this, i) && memory[2] == 0 && game.hero.status != 10) {
					game.targetIndex = i;
					int height = 15;
					int frameOffset = 0;
					int bob = 0;
					// On every fifth frame the icon rises 3 px and shows a shorter 12 px slice
					// taken 15 px higher in the sheet. This gives a blink.
					if (game.frameCounter % 5 == 0) {
						height = 12;
						frameOffset = 15;
						bob = 3;
					}
					int left = getX(i) - TileMap.getViewX() - (game.gameImages[13].getWidth() >> 1);
					int top = getY(i) - TileMap.getViewY() - 60;
					g.setClip(left, top + bob, 17, height);
					g.drawImage(game.gameImages[13], left, top + bob - frameOffset, 0);
					int arrowX = getX(i) - TileMap.getViewX() - 6;
					int arrowY = getY(i) - TileMap.getViewY() - 45 + game.frameCounter % 2;
					g.setClip(arrowX, arrowY, 12, 7);
					// The arrow slice sits 27 px down the same sheet, and it bobs 1 px on odd
					// frames.
					g.drawImage(game.gameImages[13], arrowX, arrowY - 27, 0);
				} else if (game.targetIndex == i) {
					game.targetIndex = -1;
				}
				break;
			}
			case 27: {
				int id = i;
				// A group-1 endpoint draws its partner's beam, unless that partner is hidden.
				if (getGroup(i) == 1 && !game.backLayer.isHidden(memory[12]))
					id = memory[12];
				// These returns also skip the toggle counter below, so a paused beam does not
				// advance.
				if (getState(id) == 2 || getGroup(id) == 1) return;
				if (getState(id) == 1)
				{
					g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
					int x = getX(id) + 21 - TileMap.getViewX();
					int y = getY(id) - 17 - TileMap.getViewY();
					// The beam spans from 21 px right of this end to 21 px left of the partner.
					// The width is negative when the partner lies to the left.
					int width = getX(getStats(id)[12]) - 21 - TileMap.getViewX() - x;
					int height = 4;
					g.setColor(0xffffff);
					g.fillRect(x, y, width, height);
					g.setColor(0x6d89ec);
					g.drawLine(x, y, x + width, y);
					g.drawLine(x, y + height, x + width, y + height);
					if (GameUtil.rectsOverlap(x + TileMap.getViewX(), y + TileMap.getViewY(), width, height,
							game.hero.getX(0) + game.hero.boxOffsetX, game.hero.getY(0) + game.hero.boxOffsetY,
							game.hero.boxWidth, game.hero.boxHeight))
					{
						game.hero.takeHit((byte) 2);
					}
				}
				getStats(id)[16]++;
				// The group number doubles as the on/off period. With group 40, both ends flip
				// every 41 frames.
				if (getStats(id)[16] > getGroup(id))
				{
					if (getState(id) == 1)
					{
						setState(id, 0, 0);
						setState(getStats(id)[12], 0, 0);
					}
					else if (getState(id) == 0)
					{
						setState(id, 1, 0);
						setState(getStats(id)[12], 1, 0);
					}
					getStats(id)[16] = 0;
				}
				break;
			}
			case 35:
			{
				// Group 1 retriggers every frame, so its field never times out.
				if (tryAttack(i, (byte) 1, false, false, false, true) || getGroup(i) == 1)
				{
					memory[2] = 1;
					memory[16] = 0;
					if (getState(i) != 1)
					{
						setState(i, 1, 0);
					}
				}
				if (memory[2] == 1)
				{
					int xPos = getX(i);
					int yPos = getY(i) - 25;
					int width = 200;
					// The ring diameter steps 0, 20 … 200 and then wraps to 0 on the step after
					// 200.
					memory[20] += 20;
					if (memory[20] > width)
						memory[20] = 0;
					g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
					g.setColor(0xff0000);
					g.drawArc(xPos - TileMap.getViewX() - (memory[20] >> 1), yPos - TileMap.getViewY() - (memory[20] >> 1),
							memory[20], memory[20], 0, 360);
					memory[16]++;

					// A triggered field lasts 151 frames unless it is retriggered.
					if (memory[16] > 150)
					{
						memory[2] = 0;
						memory[16] = 0;
					}

					// The hero counts as inside when its point lies within radius 100 of the field
					// centre, 25 px above the entity.
					boolean isTouching = GameUtil.circlesOverlap(xPos, yPos, (width >> 1), game.hero.getX(0), game.hero.getY(0), 1);
					if (isTouching)
					{
						game.hero.fieldIndex = i;
					}
					else
					{
						if (game.hero.fieldIndex == i)
						{
							game.hero.fieldIndex = -1;
						}
					}
				}
				else
				{
					if (getState(i) == 1)
					{
						setState(i, 0, 0);
					}
					if (game.hero.fieldIndex == i)
					{
						game.hero.fieldIndex = -1;
					}
				}
				break;
			}
			default:
				break;
		}
	}

	public void drawKind(Graphics g, int i) {
		short[] memory = getStats(i);
		switch (getKind(i))
		{
			case 10:
			case 11:
			case 12:
			case 13:
			case 20:
				// Health -1 marks a removed unit, so nothing is drawn or tested.
				if (memory[0] == -1)
				{
					return;
				}
				drawEffect(g, i);
				drawUnit(g, i);
				checkTargetCollision(i);
				drawHealthBar(g, i);
				break;
			case 14: {
				drawEffect(g, i);
				checkTargetCollision(i);
				drawHealthBar(g, i);
				break;
			}
			case 15: {
				if (getMode(i) == 0) {
					drawEffect(g, i);
					tryAttack(i, (byte) 0, true, true, true, true);
					if (memory[5] == 2 && memory[2] == 1 && getState(i) == 4) {
						if (memory[20] % 2 == 0) {
							g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
							int screenX = getX(i) - TileMap.getViewX();
							int screenY = getY(i) - TileMap.getViewY();
							// The beam grows 30 px on frames where memory[20] is even. The clamp
							// runs after drawing, so one frame may draw past the screen height.
							memory[16] += 30;
							g.setColor(0xffffff);
							g.fillRect(screenX - 4, screenY - 35, 10, memory[16]);
							g.setColor(0xbadcff);
							g.fillRect(screenX - 3, screenY - 36, 1, memory[16]);
							g.fillRect(screenX + 4, screenY - 36, 1, memory[16]);
						}
						if (memory[16] > GameUtil.screenHeight) {
							memory[16] = (short) GameUtil.screenHeight;
						}
						if (GameUtil.overlapsRectSprite(getX(i) - 4, getY(i) - 36, 12, memory[16], game.hero, 0)) {
							game.hero.takeHit((byte) 2);
						}
					}
					break;
				}
				// Modes other than 0 show the linked core's boss bar, not their own.
				if (isVisible(i)) {
					drawBossBar(g, memory[27]);
				}
				if (memory[2] == 1) {
					g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
					int spacing = 25;
					int left = memory[21] - TileMap.getViewX() - 9;
					int top = memory[22] - TileMap.getViewY() - 9;
					if (GameUtil.imagesEnabled) {
						g.setClip(left, top, 19, 19);
						g.drawImage(game.gameImages[2], left - memory[24] * 19, top, 0);
						g.setClip(left, top - spacing, 19, 19);
						g.drawImage(game.gameImages[2], left - memory[24] * 19, top - spacing, 0);
						g.setClip(left, top + spacing, 19, 19);
						g.drawImage(game.gameImages[2], left - memory[24] * 19, top + spacing, 0);
						if (game.frameCounter % 2 == 0) {
							// memory[24] cycles 0 to 3 on even frames and picks a 19 px column of
							// the sheet.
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
			case 16: {
				drawEffect(g, i);
				tryAttack(i, (byte) 0, true, true, true, true);
				drawBossBar(g, i);
				break;
			}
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
				if (getState(i) == 2) {
					return;
				}
				if (GameUtil.circlesOverlap(getX(i), getY(i), memory[1], game.hero.getX(0), game.hero.getY(0), 1)) {
					switch (memory[5]) {
					case 0:
						// This picks behaviour 1 or 2 at random. abs of nextInt() % 2 is 0 or 1.
						memory[5] = (short) (GameUtil.abs(game.random.nextInt() % 2) + 1);
						break;
					case 1:
						if (getState(i) != 1) {
							setState(i, 1, 0);
						}
						// Behaviour 1 spawns an effect at ticks 0, 4, 8 and 12. It then idles
						// until tick 31 and rerolls.
						if (memory[16] % 4 == 0 && memory[16] <= 12) {
							game.effectLayer.spawn(getX(i), getY(i) - 10, (short) 1, (byte) 3, (byte) 0, false, "", (byte) 0, (byte) 0);
						} else if (getState(i) != 0) {
							setState(i, 0, 0);
						}
						memory[16]++;
						if (memory[16] > 30) {
							memory[16] = 0;
							memory[5] = 0;
						}
						break;
					case 2:
						switch (memory[9]) {
						case 0: {
							int spread = 50;
							byte placed = 0;
							// memory[0] is reused here as the drop count, which is 3 to 5. It is
							// reset to 0 when the cycle ends.
							memory[0] = (short) (GameUtil.abs(game.random.nextInt() % 3) + 3);
							for (int j = 0; j < game.dropTargets.length; j++) {
								// A (0,0) entry counts as a free slot. When fewer slots are free,
								// fewer drops are placed.
								if (game.dropTargets[j][0] == 0 && game.dropTargets[j][1] == 0) {
									// Each offset from the hero is within ±49 px, because
									// nextInt() % 50 can be negative.
									game.dropTargets[j][0] = (short) (game.hero.getX(0) + game.random.nextInt() % spread);
									game.dropTargets[j][1] = (short) (game.hero.getY(0) + game.random.nextInt() % spread);
									placed++;
									if (placed >= memory[0]) {
										break;
									}
								}
							}
							memory[9] = 1;
							break;
						}
						case 1:
							if (getState(i) != 3) {
								setState(i, 3, 0);
								game.effectLayer.spawn(getX(i), getY(i) - 10, (short) 1, (byte) 2, (byte) 0, false, "", (byte) memory[16], (byte) 0);
								memory[16]++;
							}
							// The drop index passed to spawn counts up until the count is reached.
							// Then the entity waits 51 ticks and resets.
							if (memory[16] >= memory[0]) {
								memory[9] = 2;
								memory[16] = 0;
							}
							break;
						case 2:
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
				} else if (getState(i) != 0 || memory[5] != 0) {
					setState(i, 0, 0);
					memory[16] = 0;
					memory[5] = 0;
					memory[9] = 0;
					memory[0] = 0;
				}
				drawEffect(g, i);
				if (tryAttack(i, (byte) 1, false, true, true, false)) {
					// A successful hit sets state 2, which stops this entity at the top of the
					// case from then on.
					setState(i, 2, 0);
					game.triggerShake();
				}
				break;
			}
			case 29: {
				// Outside mode 0, or once state is 0, nothing is drawn. The frame that sets state
				// 0 still runs the blast below.
				if (getState(i) != 0 && getMode(i) == 0) {
					drawEffect(g, i);
					if (tryAttack(i, (byte) 1, true, true, true, true))
						setState(i, 2, 0);
					if (memory[0] <= 0) {
						setState(i, 0, 0);
						game.effectLayer.spawn(getX(i), getY(i), (short) 4, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0);
						memory[2] = 1;
					}
					// The blast runs for a single frame, because memory[2] moves to 2 afterwards.
					// Each living NPC it overlaps loses 150. memory[14] makes sure the entity
					// damages itself only once.
					if (memory[2] == 1) {
						for (int j = 0; j < game.npcLayer.getCount(); j++) {
							if (game.npcLayer.getStats(j)[0] > 0 && GameUtil.overlapsTile(this, i, game.npcLayer, j)) {
								game.npcLayer.getStats(j)[0] -= 150;
								if (memory[12] == 0)
									memory[12] = 1;
								if (memory[14] == 0) {
									memory[0] -= 150;
									memory[14] = 1;
									startAction(i, (byte) 9, 1);
								}
							}
						}
						memory[2] = 2;
						if (GameUtil.overlapsTile(this, i, game.hero, 0)) {
							game.hero.takeHit((byte) 10);
						}
						game.triggerShake();
					}
					drawHealthBar(g, i);
					break;
				}
				return;
			}
			case 31: {
				// Only a 1 px strip along the top of the hero's box is tested, so contact means
				// standing on the entity.
				if (getState(i) == 0 && GameUtil.overlapsRectSprite(game.hero.getX(0) + game.hero.boxOffsetX, game.hero.getY(0) + game.hero.boxOffsetY, game.hero.boxWidth, 1, this, i))
				{
					game.hero.contactIndex = i;
				}
				else {
					if (game.hero.contactIndex == i)
						game.hero.contactIndex = -1;
				}
				tryAttack(i, (byte) 1, true, true, true, true);
				if (memory[0] <= 0 && getState(i) == 0)
				{
					setState(i, 1, 0);
				}
				break;
			}
			case 33: {
				if (getState(i) == 0 && GameUtil.overlapsRectSprite(game.hero.getX(0) + game.hero.boxOffsetX, game.hero.getY(0) + game.hero.boxOffsetY, game.hero.boxWidth, 1, this, i))
				{
					game.hero.contactIndex = i;
				}
				else {
					if (game.hero.contactIndex == i)
						game.hero.contactIndex = -1;
				}
				tryAttack(i, (byte) 1, true, true, true, true);
				if (memory[0] <= 0 && getState(i) == 0)
				{
					setState(i, 1, 0);
					// This wakes the partner found during setup.
					setActive(memory[2], true);
				}
				break;
			}
			case 37: {
				drawEffect(g, i);
				tryAttack(i, (byte) 0, true, true, true, true);
				drawBossBar(g, i);
				if (getState(i) == 10 && getSubKind(i) == 23)
				{
					g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
					g.setColor(0xffff00);
					// Each attack ring has radius 75. It is centred 43 px below the entity and 34
					// px to the left for state 10, or to the right for state 11.
					int xVal = getX(i) - 34;
					int yVal = getY(i) + 43;
					int wid = 150;
					g.drawArc(xVal - (wid >> 1) - TileMap.getViewX(), yVal - (wid >> 1) - TileMap.getViewY(), wid, wid, 0, 360);
					if (GameUtil.circlesOverlap(xVal, yVal, (wid >> 1), game.hero.getX(0), game.hero.getY(0), 1))
					{
						game.hero.takeHit((byte) 3);
					}
					break;
				}
				if (getState(i) == 11 && getSubKind(i) == 29)
				{
					g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
					g.setColor(0xffff00);
					int xVal = getX(i) + 34;
					int yVal = getY(i) + 43;
					int wid = 150;
					g.drawArc(xVal - (wid >> 1) - TileMap.getViewX(), yVal - (wid >> 1) - TileMap.getViewY(), wid, wid, 0, 360);
					if (GameUtil.circlesOverlap(xVal, yVal, (wid >> 1), game.hero.getX(0), game.hero.getY(0), 1))
					{
						game.hero.takeHit((byte) 3);
					}
				}
				break;
			}
			default:
				break;
		}
	}
}
