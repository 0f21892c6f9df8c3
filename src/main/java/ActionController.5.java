import app.resource.Actor;
import app.resource.TileMap;

/**
 * Actor layer whose update logic is picked by kind and mode. The meaning of each per-actor var
 * slot depends on that pair.
 */
public class ActionController extends Actor {
    GameCanvas game;
    static final byte KIND_IDLE = 0;
    static final byte KIND_CHARGE = 18;
    static final byte KIND_PATROL = 21;
    static final byte KIND_GUARD = 9;
    static final byte KIND_SEEK = 19;
    static final byte FRIGHT_TICKS = 37;
    static final byte ACTION_TICK = 111;
    static final byte KIND_WANDER = 6;

    /**
     * Per-frame update of the actors in this layer, dispatched by their kind
     * and mode.
     */
    private void think(int idx) {
        // a[2] is the stage counter in most branches and a[16] the tick counter.
        short[] a = getVars(idx);
        switch (getKind(idx)) {
            case 1: {
                if (getMode(idx) == 0 || getMode(idx) == 3) {
                    // ---- Straight shot: heading aimed at the hero or taken from the index ----
                    if (a[2] == 0) {
                        int[] off = null;
                        // Indexes below 100 aim at a point 12 units above the hero's y. Higher
                        // indexes take a fixed direction from the index.
                        if (getIndex(idx) < 100)
                            off = FixedMath.angleOffset(FixedMath.angleBetween(getX(idx), getY(idx), game.hero.getX(0),
                                    game.hero.getY(0) - 12), 6);
                        else
                            off = directionOffset(getIndex(idx), idx);
                        if (off != null) {
                            a[0] = (short) off[0];
                            a[1] = (short) off[1];
                        }
                        // The latch is set even when no offset came back, so the heading is worked
                        // out only once and a null result keeps whatever a[0] and a[1] already
                        // held.
                        a[2] = 1;
                    }
                    // Range 1 makes the smaller heading component drift by one every 10 frames.
                    // Even indexes drift down and odd ones up, so paired shots spread apart.
                    // Example: heading (2,5) becomes (1,5) or (3,5) ten frames later. Equal
                    // magnitudes never drift.
                    if (getRange(idx) == 1) {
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
                    // The byte cast wraps any component outside -128..127.
                    applyVelocity(idx, (byte) a[0], (byte) a[1]);
                    a[16]++;
                    // Only every third index checks isClearAt, and only after 10 ticks, so roughly
                    // a third of shots can burst early.
                    if (idx % 3 == 0 && a[16] > 10) {
                        if (isClearAt(getX(idx), getY(idx))) {
                            deactivate(idx, true);
                            game.effectLayer.spawnDebris(getX(idx), getY(idx),
                                    (byte) GameShop.abs(game.random.nextInt() % 2));
                        }
                    }
                    // Hero contact is tested only when a[16] is a multiple of 3. A fast shot can
                    // cross a thin hero box between two tests.
                    if (a[16] % 3 == 0) {
                        if (isActive(idx) && !isVisibleAt(getX(idx), getY(idx))) {
                            if (GameShop.overlapsRectSprite(game.hero.getX(0) + game.hero.offsetX,
                                    game.hero.getY(0) + game.hero.offsetY, game.hero.sizeW, game.hero.sizeH, this,
                                    idx)) {
                                // A hero in state 25 is never hit by these shots.
                                if (game.hero.currentState != 25) {
                                    // Some hero tiles only get hit from one side unless the hero is in state 11 or 24.
                                    switch (game.hero.tileCode) {
                                        // Blocked only when the shot moves left (dx < 0) while the
                                        // hero is in state 11 or 24. A blocked shot is not
                                        // deactivated and keeps flying.
                                        case 10:
                                            if (getDx(idx) >= 0
                                                    || (game.hero.currentState != 11
                                                            && game.hero.currentState != 24)) {
                                                game.hero.takeDamage((byte) 2);
                                                deactivate(idx, true);
                                            }
                                            break;
                                        // Blocked only when the shot moves right (dx > 0) while
                                        // the hero is in state 11 or 24.
                                        case 11:
                                            if (getDx(idx) <= 0
                                                    || (game.hero.currentState != 11
                                                            && game.hero.currentState != 24)) {
                                                game.hero.takeDamage((byte) 2);
                                                deactivate(idx, true);
                                            }
                                            break;
                                        // Blocked only when the shot moves up (dy < 0) while the
                                        // hero is in state 11 or 24.
                                        case 12:
                                            if (getDy(idx) >= 0
                                                    || (game.hero.currentState != 11
                                                            && game.hero.currentState != 24)) {
                                                game.hero.takeDamage((byte) 2);
                                                deactivate(idx, true);
                                            }
                                            break;
                                        // Blocked only when the shot moves down (dy > 0) while the
                                        // hero is in state 11 or 24.
                                        case 13:
                                            if (getDy(idx) <= 0
                                                    || (game.hero.currentState != 11
                                                            && game.hero.currentState != 24)) {
                                                game.hero.takeDamage((byte) 2);
                                                deactivate(idx, true);
                                            }
                                            break;
                                        default:
                                            game.hero.takeDamage((byte) 2);
                                            deactivate(idx, true);
                                            break;
                                    }
                                }
                            }
                        } else {
                            // Reached when the shot is no longer active or isVisibleAt reports
                            // true. Both end it with debris.
                            deactivate(idx, true);
                            game.effectLayer.spawnDebris(getX(idx), getY(idx),
                                    (byte) GameShop.abs(game.random.nextInt() % 2));
                        }
                    }
                } else if (getMode(idx) == 1) {
                    // ---- Homing shot: turns toward the hero, then flies straight ----
                    if (getParam(idx) == 101) {
                        if (a[2] == 0) {
                            if (getIndex(idx) == 1)
                                setFlip(idx, true);
                            setAnimation(idx, 5, 0);
                            a[2] = 1;
                        } else if (a[2] == 1) {
                            a[16]++;
                            // a[16] counts 1 to 6 here. It then resets to 0, so the first homing
                            // frame re-aims at once.
                            if (a[16] > 5) {
                                a[16] = 0;
                                a[2] = 2;
                            }
                        } else if (a[2] == 2) {
                            // Re-aims on a[16] = 0, 5, 10, 15 and 20, at speed 4. After that the
                            // last heading is kept for good in stage 3.
                            if (a[16] % 5 == 0) {
                                int angle = FixedMath.angleBetween(getX(idx), getY(idx), game.hero.getX(0),
                                        game.hero.getY(0) - 12);
                                int[] off = FixedMath.angleOffset(angle, 4);
                                a[21] = (short) off[0];
                                a[22] = (short) off[1];
                                // The sprite is picked from 30- and 60-wide angle bands. Anything
                                // below 30 or from 330 up falls to the last branch.
                                if (angle >= 30 && angle < 60) {
                                    setFlip(idx, false);
                                    setAnimation(idx, 4, 0);
                                } else if (angle >= 60 && angle < 120) {
                                    setFlip(idx, false);
                                    setAnimation(idx, 2, 0);
                                } else if (angle >= 120 && angle < 150) {
                                    setFlip(idx, true);
                                    setAnimation(idx, 4, 0);
                                } else if (angle >= 150 && angle < 210) {
                                    setFlip(idx, true);
                                    setAnimation(idx, 1, 0);
                                } else if (angle >= 210 && angle < 240) {
                                    setFlip(idx, true);
                                    setAnimation(idx, 5, 0);
                                } else if (angle >= 240 && angle < 300) {
                                    setFlip(idx, false);
                                    setAnimation(idx, 3, 0);
                                } else if (angle >= 300 && angle < 330) {
                                    setFlip(idx, false);
                                    setAnimation(idx, 5, 0);
                                } else {
                                    setFlip(idx, false);
                                    setAnimation(idx, 1, 0);
                                }
                            }
                            a[16]++;
                            applyVelocity(idx, (byte) a[21], (byte) a[22]);
                            if (a[16] > 20)
                                a[2] = 3;
                        } else if (a[2] == 3) {
                            applyVelocity(idx, (byte) a[21], (byte) a[22]);
                        }
                        // This contact test runs in every stage, including the wind-up frames. A
                        // hero in state 25 is never hit.
                        if (GameShop.overlapsRectSprite(game.hero.getX(0) + game.hero.offsetX,
                                game.hero.getY(0) + game.hero.offsetY, game.hero.sizeW, game.hero.sizeH, this, idx)) {
                            if (game.hero.currentState != 25) {
                                game.hero.takeDamage((byte) 2);
                                game.effectLayer.spawn(getX(idx), getY(idx), (short) 4, (byte) 0, (byte) 0, false, "",
                                        (byte) 0, (byte) 0);
                                game.triggerShake();
                                deactivate(idx, true);
                            }
                        }
                    }
                    // This also covers mode-1 shots whose param is not 101.
                    if (!isActive(idx) || isVisibleAt(getX(idx), getY(idx))) {
                        deactivate(idx, true);
                        game.effectLayer.spawn(getX(idx), getY(idx), (short) 4, (byte) 0, (byte) 0, false, "", (byte) 0,
                                (byte) 0);
                        game.triggerShake();
                    }
                } else if (getMode(idx) == 2) {
                    // ---- Rise off the top of the view, then fall onto the marked target ----
                    if (getParam(idx) == 0) {
                        int speed = 8;
                        int size = 30;
                        if (a[2] == 0) {
                            if (getDirection(idx) != 6)
                                setAnimation(idx, 6, 0);
                            applyVelocity(idx, (byte) 0, (byte) -speed);
                            if (getY(idx) < TileMap.getViewY()) {
                                setAnimation(idx, 7, 0);
                                a[2] = 1;
                                sendEvent(idx, game.targets[getIndex(idx)][0], getY(idx));
                                // Target flag 3 stays 1 while the drop is in flight. Every exit
                                // below clears x, y and the flag so the target row is left free.
                                game.targets[getIndex(idx)][3] = 1;
                            }
                        } else if (a[2] == 1) {
                            applyVelocity(idx, (byte) 0, (byte) speed);
                            // With size 30 the landing box spans target-15 to target+15 on both
                            // axes. The hero damage box below is twice as wide, target-30 to
                            // target+30.
                            if (GameShop.overlapsRectSprite(game.targets[getIndex(idx)][0] - (size >> 1),
                                    game.targets[getIndex(idx)][1] - (size >> 1), size, size, this, idx)) {
                                deactivate(idx, true);
                                game.effectLayer.spawn(getX(idx), getY(idx), (short) 4, (byte) 1, (byte) 0, false, "",
                                        (byte) 0, (byte) 0);
                                game.triggerShake();
                                if (GameShop.overlapsRectSprite(game.targets[getIndex(idx)][0] - size,
                                        game.targets[getIndex(idx)][1] - size, size << 1, size << 1, game.hero, 0)) {
                                    game.hero.takeDamage((byte) 10);
                                }
                                game.targets[getIndex(idx)][0] = 0;
                                game.targets[getIndex(idx)][1] = 0;
                                game.targets[getIndex(idx)][3] = 0;
                            }
                            // Falling past the bottom of the view also frees the target row, so a
                            // missed landing never leaves it claimed.
                            if (getY(idx) > TileMap.getViewY() + GameShop.screenHeight) {
                                deactivate(idx, true);
                                game.targets[getIndex(idx)][0] = 0;
                                game.targets[getIndex(idx)][1] = 0;
                                game.targets[getIndex(idx)][3] = 0;
                            }
                        }
                    } else if (getParam(idx) == 1) {
                        // Drop until touching the focus actor, then flag it and remove this one.
                        if (a[2] == 0) {
                            setAnimation(idx, 7, 0);
                            a[2] = 1;
                        }
                        applyVelocity(idx, (byte) 0, (byte) 8);
                        if (GameShop.overlapsTile(this, idx, this, game.focusIndex)) {
                            getVars(game.focusIndex)[2] = 1;
                            game.effectLayer.spawn(getX(idx), getY(idx), (short) 4, (byte) 0, (byte) 0, false, "",
                                    (byte) 0, (byte) 0);
                            deactivate(idx, true);
                            game.triggerShake();
                        }
                    }
                }
                break;
            }
            case 17: {
                if (getMode(idx) != 2)
                    break;
                if (game.focusIndex == -1) {
                    // The first mode-2 actor of this kind to update claims the focus. The byte
                    // cast wraps indexes above 127.
                    game.focusIndex = (byte) idx;
                }
                if (game.cutsceneStep == 1) {
                    applyVelocity(idx, (byte) 1, (byte) 0);
                    // Moves right one unit per frame until its right edge reaches the left edge of
                    // the view.
                    if (getX(idx) + getWidth(idx) >= TileMap.getViewX()) {
                        game.cutsceneStep = 2;
                        applyVelocity(idx, (byte) 0, (byte) 0);
                    }
                } else if (game.cutsceneStep == 6) {
                    // Starts moving left only after 20 ticks of step 6. a[16] only counts during
                    // step 6.
                    if (a[16] > 20) {
                        applyVelocity(idx, (byte) -1, (byte) 0);
                    }
                    if (a[16] % 10 == 0) {
                        // Java's % keeps the sign of nextInt. The x offset is therefore -19..19
                        // and the y offset -49..-11.
                        game.effectLayer.spawn(getX(idx) + game.random.nextInt() % 20,
                                getY(idx) + game.random.nextInt() % 20 - 30, (short) 4, (byte) 0, (byte) 0,
                                false, "", (byte) 0, (byte) 0);
                        game.triggerShake();
                    }
                    a[16]++;
                    if (!isActive(idx))
                        deactivate(idx, true);
                }
                // a[2] on this actor is set by the param-1 drop that touches it.
                if (a[2] == 1) {
                    if (game.cutsceneStep == 5) {
                        game.cutsceneStep = 6;
                    }
                }
                break;
            }
            case 38: {
                int speed = 8;
                int size = 30;
                if (a[2] == 0) {
                    if (getDirection(idx) != 1)
                        setAnimation(idx, 1, 0);
                    applyVelocity(idx, (byte) 0, (byte) -speed);
                    if (getY(idx) < TileMap.getViewY()) {
                        setAnimation(idx, 0, 0);
                        a[2] = 1;
                        sendEvent(idx, game.targets[getIndex(idx)][0], getY(idx));
                        game.targets[getIndex(idx)][3] = 1;
                    }
                } else if (a[2] == 1) {
                    // Falls only while getDirection is not 2. The landing below sets animation 2.
                    if (getDirection(idx) != 2)
                        applyVelocity(idx, (byte) 0, (byte) speed);
                    if (GameShop.overlapsRectSprite(game.targets[getIndex(idx)][0] - (size >> 1),
                            game.targets[getIndex(idx)][1] - (size >> 1), size, size, this, idx)) {
                        // Unlike the mode-2 drop, this actor is not removed on landing. Only
                        // falling past the view bottom removes it.
                        if (getDirection(idx) != 2)
                            setAnimation(idx, 2, 0);
                        game.triggerShake();
                        if (GameShop.overlapsRectSprite(game.targets[getIndex(idx)][0] - size,
                                game.targets[getIndex(idx)][1] - size, size << 1, size << 1, game.hero, 0)) {
                            game.hero.takeDamage((byte) 10);
                        }
                        game.targets[getIndex(idx)][0] = 0;
                        game.targets[getIndex(idx)][1] = 0;
                        game.targets[getIndex(idx)][3] = 0;
                    }
                    if (getY(idx) > TileMap.getViewY() + GameShop.screenHeight) {
                        deactivate(idx, true);
                        game.targets[getIndex(idx)][0] = 0;
                        game.targets[getIndex(idx)][1] = 0;
                        game.targets[getIndex(idx)][3] = 0;
                    }
                }
                break;
            }
            case 40: {
                if (getDirection(idx) == 1) {
                    // Damage is applied on every frame of overlap while direction is 1. No
                    // cooldown is kept here.
                    if (GameShop.overlapsTile(this, idx, game.hero, 0)) {
                        game.hero.takeDamage((byte) 6);
                    }
                }
                break;
            }
            default:
                break;
        }
        // Runs for every kind, including actors deactivated above on this frame.
        updateFrame(idx);
    }

    /**
     * Checks this actor against the aim point, the hero's attack box and the
     * live shots of the bullet layer. On a hit lowers the actor's counter in
     * slot 0, marks it as hit when targetGroup is 0 and returns true.
     */
    private boolean tryAttack(int idx, byte targetGroup, boolean enableGun, boolean enableHit, boolean enableSlam,
            boolean enableDart) {
        short[] a = getVars(idx);
        // Only one source is tested per call: the aim point first, then the dart, then the bullet
        // layer. An aim hit always takes 300, whatever the group.
        if (game.aimMode && game.aimHeld && GameShop.overlapsRect(this, idx, game.aimX, game.aimY, 1, 1)) {
            if (targetGroup == 0) {
                // a[12] and a[14] are only ever raised from 0 to 1. The hit effect therefore
                // starts once while a[14] stays 1.
                if (a[12] == 0)
                    a[12] = 1;
                if (a[14] == 0) {
                    a[14] = 1;
                    startHitEffect(idx, (byte) 9, 1);
                }
            }
            a[0] -= 300;
            return true;
        } else if (GameShop.savedSlot == 2 && enableDart
                && GameShop.overlapsRect(this, idx, game.hero.fxX, game.hero.fxY, game.hero.fxW, game.hero.fxH)) {
            if (targetGroup == 0) {
                if (a[3] != 11) {
                    if (a[12] == 0)
                        a[12] = 1;
                    if (a[14] == 0) {
                        a[14] = 1;
                        startHitEffect(idx, (byte) 9, 1);
                    }
                    // Dart and gun damage both come from the hero's levelStats row for savedSlot.
                    a[0] -= game.hero.levelStats[GameShop.savedSlot][0];
                    return true;
                }
            } else {
                a[0] -= game.hero.levelStats[GameShop.savedSlot][0];
                return true;
            }
        } else {
            // The first bullet that hits returns at once, so at most one bullet counts per call.
            for (int i = 0; i < game.bulletLayer.size(); i++) {
                if (!(game.bulletLayer.isInactive(i))) {
                    // With group 0, an actor whose a[3] is 11 is hit only by kind-4 bullets.
                    if (targetGroup != 0 || a[3] != 11 || game.bulletLayer.getKind(i) == 4) {
                        switch (game.bulletLayer.getKind(i)) {
                            case 1:
                                // A mode-1 slam shot is removed with a blast but takes nothing
                                // from a[0]. With enableSlam off, mode-1 shots take the plain 60
                                // path below.
                                if (enableSlam && game.bulletLayer.getMode(i) == 1) {
                                    if (GameShop.isColliding(this, idx, game.bulletLayer, i)) {
                                        game.bulletLayer
                                                .spawn(game.bulletLayer.getX(i), game.bulletLayer.getY(i), (short) 4,
                                                        (byte) 0, (byte) 0, false, "", (byte) 1, (byte) 0);
                                        game.triggerShake();
                                        game.bulletLayer.deactivate(i, true);
                                        if (targetGroup == 0) {
                                            if (a[12] == 0)
                                                a[12] = 1;
                                            if (a[14] == 0) {
                                                a[14] = 1;
                                                startHitEffect(idx, (byte) 9, 1);
                                            }
                                            return true;
                                        }
                                        return true;
                                    }
                                } else if (GameShop.isColliding(this, idx, game.bulletLayer, i)) {
                                    game.effectLayer.spawnDebris(game.bulletLayer.getX(i), game.bulletLayer.getY(i),
                                            (byte) GameShop.abs(game.random.nextInt() % 2));
                                    a[0] -= 60;
                                    game.bulletLayer.deactivate(i, true);
                                    if (targetGroup == 0) {
                                        if (a[12] == 0)
                                            a[12] = 1;
                                        if (a[14] == 0) {
                                            a[14] = 1;
                                            startHitEffect(idx, (byte) 9, 1);
                                        }
                                        return true;
                                    }
                                    return true;
                                }
                                break;
                            case 4:
                                // Kind-4 hits use a radius of 30 around the bullet against 5
                                // around this actor. The bullet is not removed, so it can hit
                                // again on later frames and hit other actors.
                                if (enableHit && game.bulletLayer.getIndex(i) == 0)
                                    if (GameShop.circlesOverlap(game.bulletLayer.getX(i), game.bulletLayer.getY(i), 30,
                                            getX(idx), getY(idx), 5)) {
                                        a[0] -= 30;
                                        if (targetGroup == 0) {
                                            if (a[12] == 0)
                                                a[12] = 1;
                                            if (a[14] == 0) {
                                                a[14] = 1;
                                                startHitEffect(idx, (byte) 9, 1);
                                            }
                                            return true;
                                        }
                                        return true;
                                    }
                                if (enableSlam && game.bulletLayer.getIndex(i) == 1
                                        && GameShop.circlesOverlap(game.bulletLayer.getX(i), game.bulletLayer.getY(i), 30,
                                                getX(idx), getY(idx), 5)) {
                                    a[0] -= 30;
                                    if (targetGroup == 0) {
                                        if (a[12] == 0)
                                            a[12] = 1;
                                        if (a[14] == 0) {
                                            a[14] = 1;
                                            startHitEffect(idx, (byte) 9, 1);
                                        }
                                        return true;
                                    }
                                    return true;
                                }
                                break;
                            case 30:
                                if (enableGun && GameShop.isColliding(this, idx, game.bulletLayer, i)) {
                                    a[0] -= game.hero.levelStats[GameShop.savedSlot][0];
                                    game.effectLayer.spawnDebris(game.bulletLayer.getX(i), game.bulletLayer.getY(i),
                                            (byte) GameShop.abs(game.random.nextInt() % 2));
                                    game.bulletLayer.deactivate(i, true);
                                    if (targetGroup == 0) {
                                        if (a[12] == 0)
                                            a[12] = 1;
                                        if (a[14] == 0) {
                                            a[14] = 1;
                                            startHitEffect(idx, (byte) 9, 1);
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
        return false;
    }

    /**
     * Per-frame update of moving shots and timed blasts; removes the actor as
     * soon as it is no longer active.
     */
    private void thinkSecondary(int idx) {
        // Inactive actors are removed before any kind logic runs.
        if (!(isActive(idx))) {
            deactivate(idx, true);
        } else {
            short[] a = getVars(idx);
            switch (getKind(idx)) {
                case 1:
                    switch (getMode(idx)) {
                        case 1:
                            if (a[2] == 0) {
                                // Pick the sprite matching the heading.
                                switch ((byte) getRange(idx)) {
                                    case 0:
                                        setAnimation(idx, 4, 0);
                                        break;
                                    case 1:
                                        setAnimation(idx, 2, 0);
                                        break;
                                    case 2:
                                        setFlip(idx, true);
                                        setAnimation(idx, 4, 0);
                                        break;
                                    case 3:
                                        setFlip(idx, true);
                                        setAnimation(idx, 1, 0);
                                        break;
                                    case 4:
                                        setFlip(idx, true);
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
                            // Index and param serve as the per-frame dx and dy.
                            applyVelocity(idx, getIndex(idx), getParam(idx));
                            if (!isActive(idx)) {
                                deactivate(idx, true);
                                updateFrame(idx);
                                return;
                            }
                            if (isVisibleAt(getX(idx), getY(idx))) {
                                // The blast is spawned into this layer rather than the effect
                                // layer.
                                spawn(getX(idx), getY(idx), (short) 4, (byte) 0, (byte) 0, false, "", (byte) 1,
                                        (byte) 0);
                                deactivate(idx, true);
                                game.triggerShake();
                                updateFrame(idx);
                                return;
                            }
                            updateFrame(idx);
                            return;
                        case 3:
                            applyVelocity(idx, getIndex(idx), getParam(idx));
                            if (!isActive(idx)) {
                                deactivate(idx, true);
                            }
                            updateFrame(idx);
                            return;
                    }
                    // Other kind-1 modes only animate here.
                    updateFrame(idx);
                    return;
                case 18: {
                    applyVelocity(idx, getIndex(idx), getParam(idx));
                    // Each phase lasts range / 6 ticks, except the second, which lasts twice that.
                    // Example: range 60 gives 10. Animation 2 runs below tick 10, 1 over 11..29, 0
                    // over 31..39, 1 over 41..49 and 2 above 50. Ticks 10, 30, 40 and 50 keep the
                    // previous animation. The blast fires at tick 61. The byte cast wraps results
                    // above 127.
                    a[1] = (short) (byte) (getRange(idx) / 6);
                    if (a[16] < a[1]) {
                        if (getDirection(idx) != 2)
                            setAnimation(idx, 2, 0);
                    } else if (a[16] > a[1] && a[16] < a[1] * 3) {
                        if (getDirection(idx) != 1)
                            setAnimation(idx, 1, 0);
                    } else if (a[16] > a[1] * 3 && a[16] < a[1] * 4) {
                        if (getDirection(idx) != 0)
                            setAnimation(idx, 0, 0);
                    } else if (a[16] > a[1] * 4 && a[16] < a[1] * 5) {
                        if (getDirection(idx) != 1)
                            setAnimation(idx, 1, 0);
                    } else if (a[16] > a[1] * 5) {
                        if (getDirection(idx) != 2)
                            setAnimation(idx, 2, 0);
                    }
                    a[16]++;
                    if (a[16] > getRange(idx)) {
                        game.bulletLayer.spawn(getX(idx), getY(idx), (short) 4, (byte) 1, (byte) 0, false, "",
                                (byte) 0, (byte) 0);
                        deactivate(idx, true);
                        game.triggerShake();
                    }
                    break;
                }
                case 30: {
                    if (getIndex(idx) == 100) {
                        if (a[2] == 0) {
                            a[2] = 1;
                            // The velocity is set once on the first frame. a[0] and a[1] are then
                            // read as the base heading.
                            setVelocity(idx);
                        }
                        int jx = 0, jy = 0;
                        if (getParam(idx) == -10 || getParam(idx) == -11 || getParam(idx) == -12
                                || getParam(idx) == -13 || getParam(idx) == -14) {
                            jx = 0;
                            jy = 0;
                        } else if (GameShop.abs(a[0]) < GameShop.abs(a[1])) {
                            if (game.frameCounter % 5 == 0) {
                                if (idx % 2 == 0)
                                    jx = -1;
                                else
                                    jx = 1;
                            }
                        } else if (GameShop.abs(a[1]) < GameShop.abs(a[0])) {
                            if (game.frameCounter % 5 == 0) {
                                if (idx % 2 == 0)
                                    jy = -1;
                                else
                                    jy = 1;
                            }
                        }
                        // This jitter is added for one frame only and a[0] and a[1] stay
                        // unchanged. This differs from the kind-1 shot, whose drift builds up in
                        // its vars.
                        applyVelocity(idx, (byte) (a[0] + jx), (byte) (a[1] + jy));
                        if (!(isActive(idx))) {
                            deactivate(idx, true);
                        } else {
                            if (isVisibleAt(getX(idx), getY(idx))) {
                                game.effectLayer.spawn(getX(idx), getY(idx), (short) 5,
                                        (byte) GameShop.abs(game.random.nextInt() % 2), (byte) 0, false, "",
                                        (byte) 0, (byte) 0);
                                deactivate(idx, true);
                            }
                        }
                        // Params -10 to -14 get no jitter and expire on their ninth tick here,
                        // when a[16] reaches 9.
                        if (getParam(idx) == -10 || getParam(idx) == -11 || getParam(idx) == -12
                                || getParam(idx) == -13 || getParam(idx) == -14) {
                            a[16]++;
                            if (a[16] > 8) {
                                game.effectLayer.spawn(getX(idx), getY(idx), (short) 5,
                                        (byte) GameShop.abs(game.random.nextInt() % 2), (byte) 0, false, "",
                                        (byte) 0, (byte) 0);
                                deactivate(idx, true);
                            }
                        }
                    }
                    break;
                }
            }
            updateFrame(idx);
        }
    }

}
