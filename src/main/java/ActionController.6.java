import javax.microedition.lcdui.Graphics;
import app.resource.Actor;
import app.resource.TileMap;

public class ActionController extends Actor {
  
    GameCanvas world;

    static final byte KIND_IDLE = 0;

    static final byte STATE_HURT = 14;

    static final byte KIND_CHARGE = 18;

    static final byte KIND_PATROL = 21;

    static final byte STATE_NONE = 0;

    static final byte STATE_ATTACK = 5;

    static final byte STATE_DEAD = 6;

    static final byte KIND_SEEK = 19;

    static final byte STATE_HIT = 20;

    static final byte STATE_RETURN = 26;

    static final byte STATE_CHARGE = 32;

    static final byte FRIGHT_TICKS = 37;

    static final byte STATE_GUARD = 40;

    public void update(int i) {

        // While a script, the boss intro or scene 101 runs, every entity except the script's actor
        // is reset to mode 0 and loses its turn.
        if (world.scriptLayer.scriptBusy == true || world.bossIntro == true || world.sceneState == 101) {

            if (world.scriptLayer.scriptActor != i) {

                setMode(i, (byte) 0, (byte) 0);

            }

            endTurn(i);

        } else {

            try {

                switch (getMode()) {

                    case 0:
                        // Each mode catches its own exceptions, so one failing entity does not
                        // stop the update loop.
                        try {
                            act(i);
                        } catch (Exception e) {
                            System.out.println("MoveBack Error UID = " + getUid(i));
                        }
                        break;

                    case 1:

                        try {

                            updateByType(i);

                        } catch (Exception e) {

                            System.out.println("MoveNpc Error UID = " + getUid(i));

                        }

                        break;

                    case 4:

                        try {

                            think(i);

                        } catch (Exception e) {

                            System.out.println("MoveProp Error Index = " + i + " ID = " + getId(i) + " Type = " + getType(i));

                            // A prop whose logic throws is removed, so it cannot fail again every
                            // frame.
                            removeEntity(i, true);

                        }

                        break;

                    case 6:

                        switch (getId(i)) {

                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 19:
                            case 20:
                                short[] stats = getStats(i);
                                if (stats[2] == 0) {
                                    // updateDirection returns early once stats[2] is 1, so it must
                                    // run before stats[2] is set. Swapping the two lines would
                                    // leave the unit facing its last direction.
                                    updateDirection(i);
                                    setAction(i, (byte) 10, 0);
                                    // stats[2] works as a once-only latch, so the dying pose is
                                    // set and killCount rises a single time however long the
                                    // entity stays in mode 6.
                                    stats[2] = 1;
                                    world.killCount++;
                                }
                                break;

                        }

                        endTurn(i);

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

    public void act2(int i) {

        switch (getMode()) {

            case 0:

                if (!canAct(i)) {

                    return;

                }

                pickUp(i);

                break;

            case 1:

                if (!canAct(i)) {

                    return;

                }

                useAbility(i);

                break;

            case 4:

                interactTile(i);

                break;

            case 6:

                onAction(i);

                break;

            case 7:

                checkStop(i);

                break;

        }

    }

    private void checkStop(int i) {

        switch (getId(i)) {

            case 4:
                removeEntity(i, true);
                break;

        }

    }

    private void interactTile(int i) {

        switch (getId(i)) {

            case 4:
                removeEntity(i, true);
                break;

            case 5:
                removeEntity(i, true);
                break;

            case 38:

                if (getSubState(i) == 2) {

                    // Fields 0, 1 and 3 of the target slot are cleared before the entity that owns
                    // it is removed. Field 2 is left as it is.
                    world.targets[getTargetIndex(i)][0] = 0;
                    world.targets[getTargetIndex(i)][1] = 0;

                    world.targets[getTargetIndex(i)][3] = 0;

                    removeEntity(i, true);

                }

                break;

            case 40:

                if (getSubState(i) == 1) {

                    removeEntity(i, true);

                }

                break;

        }

    }

    private void onAction(int i) {

        switch (getId(i)) {

            case 5:
                removeEntity(i, true);
                break;

        }

    }

    private void useAbility(int i) {

        short[] stats = getStats(i);

        switch (getId(i)) {

            case 10:
            case 11:
            case 12:
            case 13:

                if (stats[3] == 10) {

                    stats[0] = -1;

                    world.propLayer.spawn(getX(i), getY(i), getId(i), getType(i), (byte) 0, false, "", (byte) stats[6], (byte) 0);

                    removeEntity(i, true);

                }

                break;

            case 14:

                if (stats[3] == 10) {

                    world.effectLayer.spawn(getX(i), getY(i), (short) 4, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0);

                    if (GameShop.isColliding(this, i, world.hero, 0)) {

                        world.hero.takeDamage((byte) 10);

                    }

                    removeEntity(i, true);

                    world.triggerShake();

                    // Only the variant-100 child decrements counter 17 of the entity at
                    // getTargetIndex, so each group lowers it at most once.
                    if (getDirection(i) == 100) {

                        getStats(getTargetIndex(i))[17]--;

                    }

                }

                break;

            case 31:

                if (getSubState(i) == 1) {

                    removeEntity(i, true);

                }

                break;

            case 33:

                if (getSubState(i) == 1) {

                    removeEntity(i, true);

                }

                break;

        }

    }

    private void pickUp(int i) {

        switch (getId(i)) {

            case 6:

                // stats[2] == 0 means the item is not armed. It is neither triggered nor removed.
                if (getStats(i)[2] == 0) {

                    return;

                }

                world.effectLayer.spawn(getX(i), getY(i), (short) 4, (byte) 1, (byte) 0, false, "", (byte) 0, (byte) 0);

                if (GameShop.isColliding(this, i, world.hero, 0)) {

                    world.hero.takeDamage((byte) 8);

                }

                removeEntity(i, true);

                world.triggerShake();

                break;

            case 26:

                if (getSubState(i) == 3) {

                    setTileState(i, 0, 0);

                }

                break;

        }

    }

    private void sendEvent(int i, int target, byte type) {

        // Events are spawned only while the sound flag is on.
        if (GameShop.soundEnabled == true) {

            spawn(i, target, (short) 5, type, (byte) 0, false, "", (byte) 0, (byte) 0);

        }

    }

    private int[] directionOffset(byte variant, int i) {

        int dx = 0, dy = 0;

        // Variants 100 to 104 shift 6 px along the facing. 101 and 104 add 3 px to one side, 103
        // adds 3 px to the other side, and 102 adds 6 px. For example, 102 facing up gives (-6,
        // -6). Unknown variants or facings give (0, 0).
        switch (variant) {

            case 100:
                switch (getDirection(i)) {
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

            case 101:
                switch (getDirection(i)) {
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

            case 102:
                switch (getDirection(i)) {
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

            case 103:
                switch (getDirection(i)) {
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

            case 104:
                switch (getDirection(i)) {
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

        return new int[]{
            dx, dy
        };
    }

    private void updateDirection(int i) {
        // Once stats[2] is 1 the facing is frozen. On a tie (dx == dy) the vertical axis wins. The
        // facing codes are 0 up, 1 down, 2 left, 3 right.
        short[] stats = getStats(i);
        if (stats[2] == 1) {
            return;
        }
        int dx = GameShop.abs(world.hero.getX(0) - getX(i));
        int dy = GameShop.abs(world.hero.getY(0) - getY(i));
        if (dx > dy) {
            if (world.hero.getX(0) > getX(i)) {
                stats[6] = 3; // right
            } else {
                stats[6] = 2; // left
            }
        } else {
            if (world.hero.getY(0) > getY(i)) {
                stats[6] = 1; // down
            } else {
                stats[6] = 0; // up
            }
        }
    }

    private void rollAttack(int i) {
        short[] stats = getStats(i);
        // An attack is rolled only while stats[5] is 3, stats[27] is clear, stats[3] is not 11 and
        // stats[18] has not passed stats[20] - 10.
        if (stats[18] > stats[20] - 10 || stats[3] == 11 || stats[5] != 3 || stats[27] != 0) {
            return;
        }
        // nextInt() may be negative, but % 30 == 0 still holds for about one value in 30. The
        // attack fires only when the tile attribute in stats[7] pairs with the facing: 13 up, 12
        // down, 11 left, 10 right.
        if (world.random.nextInt() % 30 == 0 && stats[27] == 0) {
            if (stats[7] == 13 && stats[6] == 0) {
                stats[5] = 3;
                stats[16] = 0;
                setAction(i, (byte) 11, 1);
                // stats[27] latches the attack so the roll cannot repeat. The shown code never
                // clears it.
                stats[27] = 1;
            } else if (stats[7] == 12 && stats[6] == 1) {
                stats[5] = 3;
                stats[16] = 0;
                setAction(i, (byte) 11, 1);
                stats[27] = 1;
            } else if (stats[7] == 11 && stats[6] == 2) {
                stats[5] = 3;
                stats[16] = 0;
                setAction(i, (byte) 11, 1);
                stats[27] = 1;
            } else if (stats[7] == 10 && stats[6] == 3) {
                stats[5] = 3;
                stats[16] = 0;
                setAction(i, (byte) 11, 1);
                stats[27] = 1;
            }
        }
    }

    private void drawAttackPhase(Graphics g, int i) {
        short[] stats = getStats(i);
        // stats[9] keeps the unit in this summon branch until substate 13 on tile 35 resets it.
        // The beam below runs only after an attack latch is set.
        if ((stats[27] == 0 && stats[28] == 0 && stats[29] == 0 && stats[3] != 8) || stats[9] == 1) {

            if (stats[9] == 0) {

                setAction(i, (byte) 21, 0);

                if (getSubState(i) == 12 && getTile(i) == 38) {

                    // Three id 14 children are placed 40 px below, left and right, with variants
                    // 100 to 102. The spawner index goes as a byte, so it is carried unchanged
                    // only for indices up to 127.
                    world.npcLayer.spawn(getX(i), getY(i) + 40, (short) 14, (byte) 0, (byte) 100, false, "", (byte) 0, (byte) i);

                    world.npcLayer.spawn(getX(i) - 40, getY(i), (short) 14, (byte) 0, (byte) 101, false, "", (byte) 0, (byte) i);

                    world.npcLayer.spawn(getX(i) + 40, getY(i), (short) 14, (byte) 0, (byte) 102, false, "", (byte) 0, (byte) i);

                    stats[9] = 1;

                    setAction(i, (byte) 22, 0);

                    world.effectLayer.spawn(getX(i), getY(i) + 40, (short) 5, (byte) 9, (byte) 100, false, "", (byte) 0, (byte) 0);

                    world.effectLayer.spawn(getX(i) - 40, getY(i), (short) 5, (byte) 9, (byte) 101, false, "", (byte) 0, (byte) 0);

                    world.effectLayer.spawn(getX(i) + 40, getY(i), (short) 5, (byte) 9, (byte) 102, false, "", (byte) 0, (byte) 0);

                }

            }

            if (getSubState(i) == 13 && getTile(i) == 35) {
                setAction(i, (byte) 0, 0);
                stats[9] = 0;
                stats[5] = 3;
                stats[16] = 0;
            }
            return;
        }
        updateDirection(i);
        setAction(i, (byte) 8, 3);
        g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
        int[] pos = getPosition(i);
        // The colour alternates every frame, so the beam flashes.
        if (world.frameCounter % 2 == 0) {
            g.setColor(0xDE1A1A);
        } else {
            g.setColor(0xFFFFFF);
        }
        int x = 0, y = 0, width = 0, height = 0;
        // The beam is 2 px thick and screenHeight long on both axes. Substate 9 runs down from the
        // unit, 10 runs up, 11 runs right, or left when flipped. Any other substate draws an empty
        // rectangle.
        switch (getSubState(i)) {

           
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
        if (world.hero.currentState != 25) {
            // Beam coordinates are on screen, so the view offset is added back for a world-space
            // hit test. Hero state 25 takes no damage. An overlap costs 2 per frame.
            if (GameShop.rectsOverlap(x + TileMap.getViewX(), y + TileMap.getViewY(), width, height, world.hero.getX(0) + world.hero.offsetX, world.hero.getY(0) + world.hero.offsetY, world.hero.sizeW, world.hero.sizeH)) {
                world.hero.takeDamage((byte) 2);
            }
        }
        stats[16]++;
        // The beam lasts 21 frames (stats[16] from 0 to 20) before the unit returns to state 3.
        if (stats[16] > 20) {
            stats[5] = 3;
            stats[16] = 0;
            stats[9] = 0;
        }
    }

    private void drawChase(Graphics g, int i) {
        if (getId(i) == 19) {
            drawAttackPhase(g, i);
            return;
        }
        short[] stats = getStats(i);

        // During cooldown (stats[17] == 2) stats[18] counts 6 frames, then the unit goes back to
        // state 3. stats[18] was zeroed when the cooldown began.
        if (stats[17] == 2) {
            stats[18]++;
            if (stats[18] > 5) {
                stats[5] = 3;
            }
            return;
        }
        // Aim point in screen coordinates: right of the hero's body and above its top offset.
        int attackX = world.hero.getX(0) + world.hero.getWidth(0) + (world.hero.getFrameWidth(0) >> 1) - TileMap.getViewX();
        int attackY = world.hero.getY(0) + world.hero.getTopOffset(0) - 10 - TileMap.getViewY();
        if (stats[19] == 0) {
            // nextInt() % 2 + 1 gives 0, 1 or 2. A 0 means no axis is chosen this frame and the
            // roll repeats next frame. stats[30] falls in -14..14.
            stats[19] = (short) GameShop.abs(world.random.nextInt() % 2 + 1);
            stats[30] = (short) (world.random.nextInt() % 15);
            stats[23] = 0;
            stats[24] = 0;
        }
        // stats[23] steps 1 per frame toward stats[30] and the target flips sign on arrival, so
        // the aim wobbles between -stats[30] and +stats[30] on the chosen axis. The wobble stops
        // in the last 10 frames before the shot.
        if (stats[19] == 1) {
            if (stats[18] < stats[20] - 10) {
                if (stats[30] > 0) {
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
        // Until stats[20] - 5 the reticle tracks the hero and its world position is recorded.
        // After that it stays at the recorded point, so the hero can step out of the shot.
        if (stats[18] < stats[20] - 5) {
            g.setClip(attackX - 9, attackY - 9, 19, 19);
            if (GameShop.soundEnabled) {
                // stats[24] selects one 19 px frame of the reticle strip. It advances every other
                // frame and wraps after 4.
                g.drawImage(world.gameImages[2], attackX - 9 - stats[24] * 19, attackY - 28, 0);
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
            if (GameShop.soundEnabled) {
                g.drawImage(world.gameImages[2], stats[21] - TileMap.getViewX() - 9 - stats[24] * 19, stats[22] - TileMap.getViewY() - 9, 0);
            } else {
                g.setColor(0xFF0000);
                g.drawArc(stats[21] - TileMap.getViewX() - 9, stats[22] - TileMap.getViewY() - 9, 19, 19, 0, 360);
            }
        }
        if (world.frameCounter % 2 == 0) {
            stats[24] = (short) ((stats[24] + 1) % 4);
        }
        updateDirection(i);
        stats[18]++;
        if (stats[18] >= stats[20]) {
            // When the shot is due and the hero is in state 11 or 24 on the tile code paired with
            // the unit's facing, the shot is dropped and cooldown starts. The pairing is 12 up, 13
            // down, 10 left, 11 right.
            if (stats[6] == 0 && world.hero.tileCode == 12 && (world.hero.currentState == 11 || world.hero.currentState == 24)) {
                stats[17] = 2;
                stats[18] = 0;
                stats[21] = 0;
                stats[22] = 0;
                return;
            }
            if (stats[6] == 1 && world.hero.tileCode == 13 && (world.hero.currentState == 11 || world.hero.currentState == 24)) {
                stats[17] = 2;
                stats[18] = 0;
                stats[21] = 0;
                stats[22] = 0;
                return;
            }
            if (stats[6] == 2 && world.hero.tileCode == 10 && (world.hero.currentState == 11 || world.hero.currentState == 24)) {
                stats[17] = 2;
                stats[18] = 0;
                stats[21] = 0;
                stats[22] = 0;
                return;
            }
            if (stats[6] == 3 && world.hero.tileCode == 11 && (world.hero.currentState == 11 || world.hero.currentState == 24)) {
                stats[17] = 2;
                stats[18] = 0;
                stats[21] = 0;
                stats[22] = 0;
                return;
            }
            setAction(i, (byte) 8, 3);
            stats[17] = 0;
            // stats[21], stats[22] hold the target in world coordinates
            if (world.hero.currentState != 25) {
                // A 5x5 world-space hit box at the recorded point. Id 11 deals 2 and id 13 deals
                // 6. Other ids deal nothing on a hit.
                if (GameShop.rectsOverlap(stats[21], stats[22], 5, 5, world.hero.getX(0) + world.hero.offsetX, world.hero.getY(0) + world.hero.offsetY, world.hero.sizeW, world.hero.sizeH)) {
                    if (getId(i) == 11) {
                        world.hero.takeDamage((byte) 2);
                    } else if (getId(i) == 13) {
                        world.hero.takeDamage((byte) 6);
                    }
                } else {
                    // abs(nextInt() % 2) picks effect 0 or 1 for a miss.
                    world.effectLayer.spawnEffect(stats[21], stats[22], (byte) GameShop.abs((world.random.nextInt() % 2)));
                }
            } else {
                world.effectLayer.spawnEffect(stats[21], stats[22], (byte) GameShop.abs((world.random.nextInt() % 2)));
            }
            stats[17] = 2;
            stats[18] = 0;
            stats[21] = 0;
            stats[22] = 0;
        } else {
            setAction(i, (byte) 20, 3);
            stats[17] = 1;
        }
        if (GameShop.soundEnabled) {
            g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
            g.drawImage(world.gameImages[5], getX(i) - TileMap.getViewX(), getY(i) + getHeight(i) - TileMap.getViewY() - 15, 0);
        }
    }

    private void drawCharge(Graphics g, int i) {
        short[] stats = getStats(i);
        updateDirection(i);
        setAction(i, (byte) 8, 3);
        // Id 12 fires a burst of five effects with variants 100 to 104 once. Jumping stats[16] to
        // 10 blocks a repeat and leaves 6 frames of charge.
        if (getId(i) == 12 && stats[16] < 10) {
            int pos[] = getPosition(i);
            for (int d = 0; d < 5; d++) {
                world.effectLayer.spawn(pos[0], pos[1], (short) 1, (byte) 0, (byte) 0, false, "", (byte) (100 + d), (byte) stats[6]);
            }
            stats[16] = 10;
        } else if (getId(i) == 20) {
            int pos[] = getPosition(i);
            if (stats[16] % 2 == 0) {
                world.effectLayer.spawn(pos[0], pos[1], (short) 1, (byte) 0, (byte) 1, false, "", (byte) 100, (byte) stats[6]);
            }
        } else {
            if (getId(i) != 12 && getId(i) != 20) {
                // Other ids spawn a trail every other frame once stats[16] reaches 10.
                if (stats[16] % 2 == 0 && stats[16] >= 10) {
                    int pos[] = getPosition(i);
                    world.effectLayer.spawn(pos[0], pos[1], (short) 1, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) i);
                }
            }
        }
        stats[16]++;
        // A charge lasts until stats[16] passes 15, 16 frames from zero, then the unit returns to
        // state 3.
        if (stats[16] > 15) {
            setAction(i, (byte) 0, 3);
            stats[16] = 0;
            stats[5] = 3;
        }
        if (GameShop.soundEnabled) {
            g.setClip(0, 0, GameShop.screenWidth, GameShop.screenHeight);
            g.drawImage(world.gameImages[5], getX(i) - TileMap.getViewX(), getY(i) + getHeight(i) - TileMap.getViewY() - 15, 0);
        }
    }

    private void drawUnit(Graphics g, int i) {
        short[] stats = getStats(i);
        // When i % 10 is 0 the modulo divides by zero and the empty catch lets the unit through,
        // so those indices run every frame. Other idle units are spread across frames, e.g. index
        // 13 runs every 3rd frame and index 21 every frame. Units in states 1 and 2 always run.
        try {
            if (world.frameCounter % (i % 10) != 0 && stats[5] != 1 && stats[5] != 2) {
                return;
            }
        } catch (Exception e) {
        }
        // The terrain attribute is refreshed, and an attack may be rolled, even for units that the
        // next guard turns away.
        updateTerrain(i);

        if (stats[5] != 3 || stats[3] == 10 || stats[3] == 9 || stats[2] == 3) {
            return;
        }
        // The hero is detected inside radius stats[1]. altMode makes detection unconditional.
        boolean drawCircle = GameShop.circlesOverlap(getX(i), getY(i), stats[1], world.hero.getX(0), world.hero.getY(0), 1);
        if (world.hero.altMode) {
            drawCircle = true;
        }
        if (getStats(i)[5] == 1) {
            drawCircle = true;
        }
        boolean canSeePlayer = true;
        updateDirection(i);
        if (drawCircle && canSeePlayer) {
            if (stats[5] == 0) {
                switch (getId(i)) {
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
            if (stats[5] == 1) {
                drawCharge(g, i);
            } else if (stats[5] == 2) {
                drawChase(g, i);
            }
        } else {
            if (stats[5] == 1 || stats[5] == 2) {
                stats[5] = 3;
            }
        }
    }

    private void updateTerrain(int i) {
        short[] stats = getStats(i);
        // stats[7] must be fresh before rollAttack reads it.
        stats[7] = (short) TileMap.getAttribute(getX(i), getY(i));
        rollAttack(i);
    }

}
