import app.resource.Actor;
import app.resource.TileMap;

public class ActionController extends Actor {

    GameCanvas game;

    /* ---------- state / kind / event codes ---------- */
    static final byte KIND_PATROL = 21;
    static final byte EVENT_PRESS = 35;
    static final byte ACTION_TICK = 111;
    static final byte KIND_WANDER = 6;

    int counter = 0;

    static final byte STATE_WAIT = 11;
    static final byte STATE_CHASE2 = 10;
    static final byte STATE_RETREAT = 24;
    static final byte STATE_RETURN = 26;
    static final byte STATE_DEATH = 15;


    /**
     * Per-frame logic for one actor, chosen by its state.
     */
    private void act(int id) {
        // The state update runs even on frames where the actor is not ready to act.
        updateState(id);
        if (!isReady(id)) {
            return;
        }
        switch (getState(id)) {
            case STATE_RETURN: {
                // Step 2 is the attack animation set below. While it plays, this state skips
                // contact handling and does not try another attack.
                if (getStep(id) == 2) break;

                // d layout used here: d[1] is the contact radius, d[5] the sub-state, d[9] the
                // phase of branch 2, d[16] a frame counter and d[0] the target count.
                short[] d = getData(id);
                boolean touching = GameShop.circlesOverlap(getX(id), getY(id), d[1], game.hero.getX(0), game.hero.getY(0), 1);
                if (touching) {

                    switch (d[5]) { // sub_state
                        case 0: // 0 — random pick branch
                            // nextInt() % 2 can be negative, so abs() folds it to 0 or 1 and the
                            // +1 makes the roll 1 or 2. Sub-state 0 therefore lasts one touching
                            // frame only.
                            d[5] = (short) ((GameShop.abs(game.random.nextInt() % 2) + 1));
                            break;

                        case 1: {
                            if (getStep(id) != 1)
                                setAnimation(id, 1, 0);

                            // Effects spawn on counts 0, 4, 8 and 12. On every other count the
                            // animation drops back to step 0, and the top of this case raises it
                            // to step 1 again on the next frame.
                            if (((d[16] % 4) == 0) && d[16] <= 12) {
                                game.effectLayer.spawnEffect(getX(id), (getY(id) - 10), (short) 1, (byte) 3, (byte) 0, false, "", (byte) 0, (byte) 0);
                            } else {
                                if (getStep(id) != 0)
                                    setAnimation(id, 0, 0);
                            }
                            d[16]++;
                            // After 31 counts the counters clear and sub-state returns to 0, so
                            // the next touching frame rolls a new branch.
                            if (d[16] > 30) {
                                d[16] = 0;
                                d[5] = 0;
                            }
                            break;
                        }

                        case 2: {
                            switch (d[9]) {
                                case 0: {
                                    int spread = 50;
                                    byte placed = 0;
                                    // The target count is 3 to 5 (abs of -2..2, plus 3). d[0]
                                    // keeps this count even when fewer free slots are filled
                                    // below, so phase 1 still plays d[0] effects.
                                    d[0] = (short) ((GameShop.abs(game.random.nextInt() % 3) + 3));
                                    for (int i = 0; i < game.targets.length; i++) {
                                        // A slot counts as free only when both coordinates are 0.
                                        // A target placed exactly at (0,0) is later treated as
                                        // free again.
                                        if (game.targets[i][0] == 0 && game.targets[i][1] == 0) {
                                            // % spread gives -49..49, so each target lands within
                                            // 49 units of the hero on each axis.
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
                                    // An effect spawns only on frames where the step is not
                                    // already 3. d[16] is passed as its index, so the effects are
                                    // numbered 0 to d[0]-1.
                                    if (getStep(id) != 3) {
                                        setAnimation(id, 3, 0);
                                        game.effectLayer.spawnEffect(getX(id), (getY(id) - 10), (short) 1, (byte) 2, (byte) 0, false, "", (byte) d[16], (byte) 0);
                                        d[16]++;
                                    }
                                    if (d[16] >= d[0]) {
                                        d[9] = 2;
                                        d[16] = 0;
                                    }
                                    break;
                                }

                                case 2: {
                                    d[16]++;
                                    // This phase is a cool-down of 51 frames. All counters then
                                    // clear so the next touch starts again from the roll.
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
                    // Leaving the overlap resets every counter. The check keeps the reset from
                    // re-setting animation 0 on every frame out of range.
                    if (getStep(id) != 0 || d[5] != 0) {
                        setAnimation(id, 0, 0);
                        d[16] = 0;
                        d[5] = 0;
                        d[9] = 0;
                        d[0] = 0;
                    }
                }

                // The attack attempt runs every frame, whether or not the hero is touching.
                if (tryAttack(id, (byte) 1, false, true, true, false)) {
                    setAnimation(id, 2, 0);
                    game.triggerShake();
                }
                break;
            }
            case 6:
                // d[2] latches to 1, so animation 1 starts only on the first overlap.
                if (getData(id)[2] == 0 && GameShop.overlapsTile(this, id, game.hero, 0)) {
                    setAnimation(id, 1, 0);
                    getData(id)[2] = 1;
                }
                break;

            case 23: {
                tryAttack(id, (byte) 1, false, false, true, false);
                if (getStep(id) == 1 && getData(id)[0] <= 0) {
                    setAnimation(id, 0, 0);
                    game.triggerShake();
                } else if (getStep(id) == 0 && GameShop.overlapsTile(this, id, game.hero, 0) && !game.fading) {
                    // The destination is stored before the fade and loading start.
                    GameShop.savedStage = 17; //转场
                    GameShop.savedLevel = 4;
                    game.fadeIn(true);
                    game.beginLoading((byte) 16, (byte) 11);
                    game.hero.queuedAttack = true;
                }
                break;
            }
            case STATE_RETREAT:
                // In mode 4 the text is pushed once. showText("") empties it, so the length check
                // blocks any repeat. Stage 0 shows the text at once; stage 1 waits for an overlap.
                if (getMode(id) == 4) {
                    if (getStage(id) == 0 && getText(id).length() != 0) {
                        game.scriptLayer.reader.pushText(getText(id));
                        showText("", id);
                        game.hero.setState((byte) 0, 0);
                    } else if (getStage(id) == 1 && getText(id).length() != 0 && GameShop.overlapsTile(this, id, game.hero, 0)) {
                        game.scriptLayer.reader.pushText(getText(id));
                        showText("", id);
                        game.hero.setState((byte) 0, 0);
                    }
                } else if (GameShop.overlapsTile(this, id, game.hero, 0) && getMode(id) != 4 && !game.fading) {
                    // When both slots' field 12 is zero and the saved level is 23, a menu opens
                    // instead of a level load.
                    if (GameShop.slotData[0][12] == 0 && GameShop.slotData[1][12] == 0 && GameShop.savedLevel == 23) {
                        game.sceneState = 50;
                        game.menuPage = 5;
                        game.cursorRow = 12;
                        return;
                    }
                    // The actor's own stage and level are used as the destination.
                    GameShop.savedStage = getStage(id);
                    GameShop.savedLevel = getLevel(id);
                    game.fadeIn(true);
                    game.beginLoading((byte) 16, (byte) 3);
                    game.hero.queuedAttack = true;
                }
                break;
            case 32:
                // The argument order is reversed from the other overlap tests: the hero's tile is
                // tested against this actor.
                if (GameShop.overlapsTile(game.hero, 0, this, id)) {
                    game.hero.takeDamage((byte) 10);
                    game.effectLayer.spawnEffect(getX(id), getY(id), (short) 4, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0);
                    // Marking the actor done after the hit keeps the 10 damage from landing again
                    // on later frames.
                    markDone(id, true);
                    game.triggerShake();
                }
                break;
            case 36:
                if (GameShop.overlapsTile(this, id, game.hero, 0)) {
                    markDone(id, true);
                    game.aimMode = true;
                    // tickCounter receives this actor's index.
                    game.tickCounter = id;
                }
                break;
        }

    }

    /**
     * Writes velocity into d[0] (x) and d[1] (y) from the actor's level and the hero's facing or
     * path step. The move flag is only ever set here, never cleared. Levels outside -14..-10,
     * -4..-1 and 0..15, or a facing outside 0..3, leave data and animation untouched.
     */
    private void setVelocity(int index) {
        short[] d = getData(index);

        switch (getLevel(index)) {
            // For negative levels the major axis moves at 6 and the minor axis at 4, 2 or 0. The
            // move flag is set exactly when d[0] is negative.
            case -14:
                switch (game.hero.facing) {
                    case 0:
                        setMoveFlag(index, true);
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
                        setMoveFlag(index, true);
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
                        setMoveFlag(index, true);
                        setAnimation(index, 7, 0);
                        d[0] = -4;
                        d[1] = 6;
                        break;
                    case 2:
                        setMoveFlag(index, true);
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
                        setMoveFlag(index, true);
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
                        setMoveFlag(index, true);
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
                        setMoveFlag(index, true);
                        setAnimation(index, 7, 0);
                        d[0] = -2;
                        d[1] = 6;
                        break;
                    case 2:
                        setMoveFlag(index, true);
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
                        setMoveFlag(index, true);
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

            case -4:
                setAnimation(index, 4, 0);
                d[0] = 6;
                d[1] = 0;
                break;

            case -3:
                setMoveFlag(index, true);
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
                setMoveFlag(index, true);
                setAnimation(index, 1, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;

            case 5:
                setMoveFlag(index, true);
                setAnimation(index, 2, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;

            case 6:
                setMoveFlag(index, true);
                setAnimation(index, 3, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;

            case 7:
                setMoveFlag(index, true);
                setAnimation(index, 4, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;

            case 8:
                setMoveFlag(index, true);
                setAnimation(index, 5, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;

            case 9:
                setMoveFlag(index, true);
                setAnimation(index, 6, 0);
                d[0] = (short) game.hero.pathSteps[0];
                d[1] = (short) game.hero.pathSteps[1];
                break;

            case 10:
                setMoveFlag(index, true);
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
     * True if any part of the actor's box overlaps the screen. The right and bottom screen edges
     * count as inside. Example: with w = 20, screenX = -20 is out (edge sum 0) and screenX = -19
     * is in.
     */
    public boolean isInBounds(int index) {
        // Position plus offset gives the box corner before it is converted to screen space.
        int screenX = TileMap.toScreenX((getX(index) + getOffsetX(index)));
        int screenY = TileMap.toScreenY((getY(index) + getOffsetY(index)));
        byte w = getWidth(index);
        byte h = getHeight(index);
        return ((screenX + w)) > 0 && (screenX <= GameShop.screenWidth) && ((screenY + h)) > 0 && (screenY <= GameShop.screenHeight);
    }


}
