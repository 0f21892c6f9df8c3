import app.resource.Actor;
import app.resource.TileMap;

// Per-kind state handlers, the attack steering, the hero collision handling and the
// tile-corner checks that keep actors aligned to the map.
public class ActionController extends Actor {

	GameCanvas world;

	final static byte STATE_HURT = 14;

	final static byte STATE_FLEE = 15;

	final static byte KIND_PATROL = 21;

	final static byte STATE_STUN = 9;

	final static byte STATE_SHOOT = 16;

	final static byte EVENT_TOUCH = 34;

	int pendingCount = 0;

	final static byte MOVE_SPEED = 8;

	/**
	 * Returns a point derived from the actor's position, shifted by a fixed amount for each kind
	 * and direction. When the actor is flipped, only the X shift changes sign. Example: kind 10,
	 * direction 15, not flipped, at (100, 200) gives (111, 176); flipped gives (89, 176). Kinds
	 * and directions not listed return the position unchanged. Every call allocates a new array.
	 */
	private int[] stepOffset(int index) {
		int posX = getX(index);
		int posY = getY(index);
		switch (getKind(index)) {
		case 10: {
			// Directions 14 to 18 here are the ones steerAttack can pick for kind 10, and
			// directions 3 to 7 under kind 11 are its picks for kind 11.
			switch (getDirection(index)) {
			case 14: {
				posX += 4;
				posY -= 27;
				break;
			}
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
			switch (getDirection(index)) {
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
			switch (getDirection(index)) {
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
			switch (getDirection(index)) {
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
			switch (getDirection(index)) {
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
	 * Turns the actor toward its target by picking one of five directions. The target is the point
	 * in intelligence[21] and [22] when intelligence[5] is 2, otherwise the hero. A straight
	 * direction wins when the distance on one axis is under half the distance on the other.
	 * Otherwise a diagonal is used: diagA when the target is above, diagB when it is below.
	 */
	private void steerAttack(int idx, byte upDir, byte downDir,
			byte sideDir, byte diagA, byte diagB) {
		short[] intelligence = getData(idx);
		try {
			int selfX = getX(idx);
			// Y includes the vertical box offset, so distances are measured from the top of the
			// collision box, the same point the top probes use.
			int selfY = (int) (getY(idx) + getOffsetY(idx));
			int targetX = 0;
			int targetY = 0;
			int dy=0;
			int dx=0;

			switch (intelligence[5]) {
			case 2:
				targetY = intelligence[22];
				targetX = intelligence[21];
				break;

			default:
				targetY = world.hero.getY(0);
				targetX = world.hero.getX(0);
				break;
			}

			// Example: self at (100, 100) and target at (110, 40) give dy 30. The horizontal gap
			// of 10 is below that, so upDir is chosen.
			dy = GameShop.abs(targetY - selfY) >> 1;
			dx = GameShop.abs(targetX - selfX) >> 1;

			// When the target sits exactly on the actor, every test fails and the direction is
			// left as it was.
			if (GameShop.abs(selfX - targetX) < dy) {
				if (selfY > targetY) {
					if (getDirection(idx) != upDir)
						setDirection(idx, upDir, 0);
				} else if (getDirection(idx) != downDir) {
					setDirection(idx, downDir, 0);
				}
			} else if (GameShop.abs(selfY - targetY) < dx) {
				if (selfX > targetX) {
					// The moving flag is only ever set here, and only when the target lies to the
					// left. It is never cleared in this method.
					setMoving(idx, true);
					if (getDirection(idx) != sideDir)
						setDirection(idx, sideDir,
								0);
				} else if (getDirection(idx) != sideDir) {
					setDirection(idx, sideDir, 0);
				}
			} else if ((selfX > targetX) && (selfY > targetY)) {
				setMoving(idx, true);
				if (getDirection(idx) != diagA)
					setDirection(idx, diagA, 0);
			} else if ((selfX < targetX) && (selfY > targetY)) {
				if (getDirection(idx) != diagA)
					setDirection(idx, diagA, 0);
			} else if ((selfX > targetX) && (selfY < targetY)) {
				setMoving(idx, true);
				if (getDirection(idx) != diagB)
					setDirection(idx, diagB, 0);
			} else if ((selfX < targetX) && (selfY < targetY)) {
				if (getDirection(idx) != diagB)
					setDirection(idx, diagB,0);
			}
		} catch (Exception e) {
			// Any exception, such as an index past the end of intelligence, is only logged and the
			// direction stays unchanged.
			System.out.println("NpcAttackDirection error " + idx);
		}
	}

	// brain[3] holds the current state; each kind maps a new state to its own animation.
	public void updateAction(int idx, byte newState, int targetIdx) {
		short[] brain = getData(idx);
		// State 10 locks the actor: once brain[3] holds 10, no later state is applied.
		if (brain[3] == 10) {
			return;
		}
		// Kinds with no case here ignore the request and keep their state and direction.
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
	 * Kinds 12 to 20 share one pattern: brain[6] gives a stance that is added to the state's base
	 * direction, and brain[3] records the state that was applied. A brain[6] outside 0 to 3 gives
	 * stance 0 and leaves the moving flag as it was. A state with no case changes nothing.
	 * Example: state 1 with brain[6] 0 picks direction 4.
	 */
	private void applyKind16State(int idx, byte newState) {
		short[] brain = getData(idx);
		int stance = 0;
		switch (brain[6]) {
		case 0:
			setMoving(idx, false);
			stance = 1;
			break;
		case 1:
			setMoving(idx, false);
			stance = 0;
			break;
		case 2:
			setMoving(idx, true);
			stance = 2;
			break;
		case 3:
			setMoving(idx, false);
			stance = 2;
			break;
		}
		switch (newState) {
		case 0: {
			int dir = 0;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 0;
			break;
		}
		case 1: {
			int dir = 3;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 1;
			break;
		}

		}
	}

	private void applyKind19State(int idx, byte newState) {
		short[] brain = getData(idx);
		int stance = 0;
		switch (brain[6]) {
		case 0:
			setMoving(idx, false);
			stance = 1;
			break;
		case 1:
			setMoving(idx, false);
			stance = 0;
			break;
		case 2:
			setMoving(idx, true);
			stance = 2;
			break;
		case 3:
			setMoving(idx, false);
			stance = 2;
			break;
		}
		switch (newState) {
		case 0: {
			int dir = 0;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 0;
			break;
		}
		case 1: {
			int dir = 3;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 1;
			break;
		}
		case 8: {
			int dir = 9;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 8;
			break;

		}
		case 9: {
			int dir = 14;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 8;
			break;

		}
		case 10: {
			int dir = 17;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 10;
			break;
		}
		case 20: {
			int dir = 6;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 20;
			break;

		}
		case 21: {
			// States 21 and 22 use a fixed direction with no stance, and they always clear the
			// moving flag.
			setMoving(idx, false);
			int dir = 12;

			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 21;
			break;
		}

		case 22: {
			setMoving(idx, false);
			int dir = 13;

			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 22;
			break;
		}

		}
	}

	private void applyKind20State(int idx, byte newState) {
		short[] brain = getData(idx);
		int stance = 0;
		switch (brain[6]) {
		case 0:
			setMoving(idx, false);
			stance = 1;
			break;
		case 1:
			setMoving(idx, false);
			stance = 0;
			break;
		case 2:
			setMoving(idx, true);
			stance = 2;
			break;
		case 3:
			setMoving(idx, false);
			stance = 2;
			break;
		}
		switch (newState) {
		case 0: {
			int dir = 0;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 0;
			break;
		}
		case 1: {
			int dir = 3;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 1;
			break;
		}
		case 8: {
			int dir = 6;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 8;
			break;

		}
		case 9: {
			int dir = 9;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 9;
			break;

		}
		case 10: {
			int dir = 12;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 10;
			break;

		}
		}
	}

	private void applyKind14State(int idx, byte newState) {
		short[] brain = getData(idx);
		int stance = 0;
		switch (brain[6]) {
		case 0:
			setMoving(idx, false);
			stance = 1;
			break;
		case 1:
			setMoving(idx, false);
			stance = 0;
			break;
		case 2:
			setMoving(idx, true);
			stance = 2;
			break;
		case 3:
			setMoving(idx, false);
			stance = 2;
			break;
		}
		switch (newState) {
		case 0: {
			int dir = 0;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 0;
			break;
		}
		case 1: {
			int dir = 3;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 1;
			break;
		}

		case 10: {
			int dir = 6;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 10;
			break;
		}
		}
	}

	private void applyKind13State(int idx, byte newState) {
		short[] brain = getData(idx);
		int stance = 0;
		switch (brain[6]) {
		case 0:
			setMoving(idx, false);
			stance = 1;
			break;
		case 1:
			setMoving(idx, false);
			stance = 0;
			break;
		case 2:
			setMoving(idx, true);
			stance = 2;
			break;
		case 3:
			setMoving(idx, false);
			stance = 2;
			break;
		}
		switch (newState) {

		case 0: {
			int dir = 0;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);
			}
			brain[3] = 0;
			break;
		}
		case 8: {
			int dir = 3;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);
			}
			brain[3] = 8;
			break;
		}

		case 9: {
			int dir = 6;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 9;
			break;
		}
		case 10: {
			int dir = 9;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);
			}
			brain[3] = 10;
			break;
		}
		case 20: {
			int dir = 0;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 20;
			break;
		}
		}
	}

	private void applyKind12State(int idx, byte newState) {
		short[] brain = getData(idx);
		int stance = 0;
		switch (brain[6]) {
		case 0:
			setMoving(idx, false);
			stance = 1;
			break;
		case 1:
			setMoving(idx, false);
			stance = 0;
			break;
		case 2:
			setMoving(idx, true);
			stance = 2;
			break;
		case 3:
			setMoving(idx, false);
			stance = 2;
			break;
		}
		switch (newState) {

		case 0: {
			int dir = 0;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);
			}
			brain[3] = 0;
			break;
		}

		case 1: {

			int dir = 3;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);
			}
			brain[3] = 1;
			break;
		}
		case 8: {
			int dir = 9;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 8;
			break;
		}
		case 9: {
			int dir = 12;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);
			}

			brain[3] = 9;
			break;
		}
		case 10: {
			int dir = 15;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 10;
			break;
		}

		case 20: {
			int dir = 6;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 20;
			break;
		}
		}
	}

	/**
	 * For state 20 this kind uses a negative stance: base 12 gives direction 8 for brain[6] 0, 10
	 * for brain[6] 2 or 3, and 12 for brain[6] 1. State 8 ignores the stance and steers toward the
	 * target through steerAttack, which can set the moving flag again.
	 */
	private void applyKind11State(int idx, byte newState) {
		short[] brain = getData(idx);
		int stance = 0;
		switch (brain[6]) {
		case 0:
			setMoving(idx, false);
			stance = (newState == 20) ? -4 : 1;
			break;
		case 1:
			setMoving(idx, false);
			stance = 0;
			break;
		case 2:
			setMoving(idx, true);
			stance = (newState == 20) ? -2 : 2;
			break;
		case 3:
			setMoving(idx, false);
			stance = (newState == 20) ? -2 : 2;
			break;
		}
		switch (newState) {
		case 0: {
			int dir = 0;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);
			}
			brain[3] = 0;
			break;
		}
		case 1: {
			int dir = 16;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);
			}
			brain[3] = 1;
			break;
		}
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
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);
			}
			brain[3] = 9;
			break;
		}
		case 10: {
			int dir = 22;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);
			}
			brain[3] = 10;
			break;
		}

		case 11: {
			int dir = 13;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 11;
			break;
		}

		case 20: {
			int dir = 12;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 20;
			break;
		}
		}
	}

	/**
	 * This kind follows kind 11, but its stance is 2 for brain[6] 0 and 1 for brain[6] 2 or 3. For
	 * state 20, base 13 gives 9, 11 or 13.
	 */
	private void applyKind10State(int idx, byte newState) {
		short[] brain = getData(idx);
		int stance = 0;
		switch (brain[6]) {
		case 0:
			setMoving(idx, false);
			stance = (newState == 20) ? -4 : 2;
			break;
		case 1:
			setMoving(idx, false);
			stance = 0;
			break;
		case 2:
			setMoving(idx, true);
			stance = (newState == 20) ? -2 : 1;
			break;
		case 3:
			setMoving(idx, false);
			stance = (newState == 20) ? -2 : 1;
			break;
		}
		switch (newState) {

		case 0: {
			int dir = 0;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);
			}
			brain[3] = 0;
			break;
		}

		case 1: {
			int dir = 3;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);
			}
			brain[3] = 1;
			break;
		}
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
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 9;
			break;
		}

		case 10: {
			int dir = 22;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 10;
			break;
		}

		case 11: {
			int dir = 6;
			dir += stance;

			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}

			brain[3] = 11;
			break;
		}

		case 20: {
			int dir = 13;
			dir += stance;
			if (getDirection(idx) != dir) {
				setDirection(idx, dir, 0);

			}
			brain[3] = 20;
			break;
		}
		}
	}

	/**
	 * Handles contact between the hero and this actor. The hero's getVelX is undone on the Y axis
	 * and its getVelY on the X axis, matching alignToTiles, where the sign of getVelX drives the
	 * vertical correction. A moving hero that touches is pushed back by one step; a hero with zero
	 * velocity only triggers the event.
	 */
	private void updateHeroChase(int idx) {
		if (world.hero.getVelX(0) > 0) {
			if (world.hero.isLeftOf(this, idx)
					|| world.hero.isRightOf(this,
							idx)) {

				// Subtracting the step puts the hero back where it was before the move that made
				// contact.
				world.hero.setPosition(0,
						world.hero.getX(0),
						world.hero.getY(0)
								- world.hero
										.getVelX(0));
				// The event is sent only when this actor's getVelX has the opposite sign to the
				// hero's. Values are cast to byte, so anything outside -128 to 127 wraps.
				if (getVelX(idx) < 0) {
					sendEvent(idx,
							(byte) getVelY(idx),
							(byte) 0);
				}
			}
		} else if (world.hero.getVelX(0) < 0) {
			if (world.hero.isAbove(this, idx)
					|| world.hero.isBelow(this, idx)) {

				world.hero.setPosition(0,
						world.hero.getX(0),
						world.hero.getY(0)
								- world.hero
										.getVelX(0));

				if (getVelX(idx) > 0) {
					sendEvent(idx,
							(byte) getVelY(idx),
							(byte) 0);
				}
			}
		} else if (world.hero.getVelX(0) == 0) {
			if (world.hero.isAbove(this, idx)
					|| world.hero.isBelow(this, idx)
					|| world.hero.isLeftOf(this,
							idx)
					|| world.hero.isRightOf(this,
							idx)) {

				sendEvent(idx, (byte) getVelY(idx),
						(byte) 0);
			}

		}

		// This axis is tested after the first, so a hero already pushed back on Y is checked again
		// at its new position.
		if (world.hero.getVelY(0) > 0) {
			if (world.hero.isBelow(this, idx)
					|| world.hero.isLeftOf(this,
							idx)) {

				world.hero.setPosition(0,
						world.hero.getX(0)
								- world.hero
										.getVelY(0),
						world.hero.getY(0));
				if (getVelY(idx) < 0) {
					sendEvent(idx, (byte) 0,
							(byte) getVelX(idx));
				}
			}
		} else if (world.hero.getVelY(0) < 0) {
			if (world.hero.isAbove(this, idx)
					|| world.hero.isRightOf(this,
							idx)) {

				world.hero.setPosition(0,
						world.hero.getX(0)
								- world.hero
										.getVelY(0),
						world.hero.getY(0));

				if (getVelY(idx) > 0) {
					sendEvent(idx, (byte) 0,
							(byte) getVelX(idx));
				}
			}
		} else if (world.hero.getVelY(0) == 0) {
			if (world.hero.isAbove(this, idx)
					|| world.hero.isBelow(this, idx)
					|| world.hero.isLeftOf(this,
							idx)
					|| world.hero.isRightOf(this,
							idx)) {

				sendEvent(idx, (byte) 0,
						(byte) getVelX(idx));
			}

		}
	}

	/**
	 * Moves the actor out of blocking tiles after a step. The sign of getVelX selects the bottom
	 * or top probes and corrects Y; the sign of getVelY selects the right or left probes and
	 * corrects X. Y is settled first, so the side probes see the corrected height.
	 */
	private void alignToTiles(int idx) {
		int offX = 0;
		int offY = 0;
		int colY = getVelY(idx);
		int colX = getVelX(idx);
		if (colX > 0) {
			if (hitsBottomRight(idx)
					|| hitsBottomLeft(idx)
					|| hitsBottomMiddle(idx)) {
				// The bottom edge ends one pixel above the row it reached: that row's first pixel,
				// minus 1, minus height and offset, gives the new Y.
				int top = TileMap.tileToPixelY((short) TileMap
						.pixelToTileY((getY(idx)
								+ getOffsetY(idx) + getHeight(idx))))

				;
				top--;
				setPosition(idx, getX(idx), top
						- (getHeight(idx) + getOffsetY(idx)));

			}
		} else if (colX < 0) {
			if ((hitsTopLeft(idx)
					|| hitsTopRight(idx) || hitsTopMiddle(idx))) {

				// The top edge ends one pixel past the first pixel of the row below the blocking
				// row.
				int top = TileMap.tileToPixelY((short) (TileMap
						.pixelToTileY((getY(idx) + getOffsetY(idx))) + 1))

				;
				top += 1;
				setPosition(idx, getX(idx), top
						- (getOffsetY(idx)));

			}
		}
		if (colY > 0) {
			if (hitsTopRight(idx)
					|| hitsBottomRight(idx)
					|| hitsRightMiddle(idx)) {
				// The right edge is placed one pixel before the first pixel of the column it
				// reached.
				setPosition(
						idx,
						TileMap.tileToPixelX((short) TileMap
								.pixelToTileX((getX(idx)
										+ getOffsetX(idx) + getWidth(idx))))
								- 1
								- (getWidth(idx) + getOffsetX(idx)),
						getY(idx));
			}
		} else if (colY < 0) {
			if (hitsTopLeft(idx)
					|| hitsBottomLeft(idx)
					|| hitsLeftMiddle(idx)) {
				// The left edge is placed one pixel past the first pixel of the next column.
				setPosition(
						idx,
						TileMap.tileToPixelX((short) (TileMap
								.pixelToTileX((getX(idx) + getOffsetX(idx))) + 1))
								+ 1 - (getOffsetX(idx)),
						getY(idx));
			}
		}
	}

	/**
	 * The eight probes sit on the corners and edge midpoints of the box that starts at (x +
	 * offsetX, y + offsetY) and spans width and height. Midpoints are found with a shift, so odd
	 * sizes round down: width 15 puts the middle probe 7 pixels in.
	 */
	private boolean hitsTopLeft(int idx) {
		return isBlockedAt((getX(idx) + getOffsetX(idx)),
				(getY(idx) + getOffsetY(idx)));
	}

	private boolean hitsLeftMiddle(int idx) {
		return isBlockedAt((getX(idx) + getOffsetX(idx)),
				(getY(idx) + getOffsetY(idx) + (getHeight(idx) >> 1)));
	}

	private boolean hitsBottomLeft(int idx) {
		return isBlockedAt((getX(idx) + getOffsetX(idx)),
				(getY(idx) + getOffsetY(idx) + getHeight(idx)));
	}

	private boolean hitsTopRight(int idx) {
		return isBlockedAt(
				(getX(idx) + getOffsetX(idx) + getWidth(idx)),
				(getY(idx) + getOffsetY(idx)));
	}

	private boolean hitsRightMiddle(int idx) {
		return isBlockedAt(
				(getX(idx) + getOffsetX(idx) + getWidth(idx)),
				(getY(idx) + getOffsetY(idx) + (getHeight(idx) >> 1)));
	}

	private boolean hitsBottomRight(int idx) {
		return isBlockedAt(
				(getX(idx) + getOffsetX(idx) + getWidth(idx)),
				(getY(idx) + getOffsetY(idx) + getHeight(idx)));
	}

	private boolean hitsTopMiddle(int idx) {
		return isBlockedAt(
				(getX(idx) + getOffsetX(idx) + (getWidth(idx) >> 1)),
				(getY(idx) + getOffsetY(idx)));
	}

	private boolean hitsBottomMiddle(int idx) {
		return isBlockedAt(
				(getX(idx) + getOffsetX(idx) + (getWidth(idx) >> 1)),
				(getY(idx) + getOffsetY(idx) + getHeight(idx)));
	}

	/**
	 * Only attribute 1 counts. Unlike isBlockedAt, exceptions from the lookup are not caught here.
	 */
	private boolean isSolidTile(int x, int y) {
		if (TileMap.getAttribute(x, y) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Attributes 1 and 3 both block. Any exception from the lookup is also treated as blocked.
	 */
	private boolean isBlockedAt(int x, int y) {
		try {
			if (TileMap.getAttribute(x, y) == 1
					|| TileMap.getAttribute(x, y) == 3) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Only attribute 3 counts, and exceptions from the lookup pass to the caller.
	 */
	private boolean isHazardTile(int x, int y) {
		if (TileMap.getAttribute(x, y) == 3) {
			return true;
		}
		return false;
	}

}
