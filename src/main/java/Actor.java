/*
 * Models one entity on a staggered tile board, with behaviour chosen by type: player units (0),
 * walking units (1, 2), pushable boxes (3), doors (4), switches (5, 6, 8, 11, 12), tiles that
 * toggle blocking (7), moving platforms (9, 10) and pickups (13, 14). Each actor keeps a logical
 * cell (col, row) and a pixel position (drawX, drawY). update() advances movement once per tick,
 * and draw() renders and finishes animation phases, whose ends then change the map. Cell ownership
 * is shared with the map through cellMarks (positive id), cellObjects (negative id) and blocked,
 * and through the static actorTable keyed by the id as a decimal string. After construction,
 * load() reads the per-type data in stream order.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Actor {
    public byte type;
    public short col = 5;
    public short row = 23;
    public byte dir = 0;
    /**
     * Written together with dir by setFacing. handleCommand changes dir alone, so updateMove sees
     * the two differ and spends that tick only turning.
     */
    private byte initialDir;
    public boolean idle = true;
    /**
     * game is the parent's owner and map is the parent itself. Turn, banner and actor-list calls
     * go to game; cell arrays and path queries go to map.
     */
    private MissionCanvas game;
    private MissionCanvas map;
    /**
     * Vector of two-byte cells that stepAlongPath consumes from the front, one cell per completed
     * step.
     */
    private Vector pathList;
    /**
     * Target cell {col, row} of the current move. updatePlatform overwrites its two bytes in
     * place, so the constructor gives every actor its own array.
     */
    public byte[] path;
    public short frameOffset;
    public Sprite sprite;
    /**
     * Main mode read by update and drawByState: 0 rests and takes input, 1 moves by type or
     * moveMode, 2 follows pathList, 3 plays the dying pose, 7 fades out, and 12 to 15 hold fixed
     * poses.
     */
    public byte state;
    public byte stage;
    /**
     * Sub-step counter within one cell move. It is 0 only between cells, which is where moves are
     * chosen and input is accepted.
     */
    public byte step = 0;
    public byte speed;
    public int drawX;
    public int drawY;
    public boolean movingFlag;
    public boolean onLayerL;
    public boolean occupied;
    private byte frameCounter;
    private byte animTick;
    /**
     * Mark found on the cell before this actor took it, written back when the actor leaves.
     * Byte.MIN_VALUE means the cell was empty.
     */
    public byte savedTile;
    public boolean isGuard;
    public boolean hidden;
    private boolean onBox;
    private boolean canUnlock;
    public boolean hasRider;
    private boolean pendingSelect;
    public boolean pathQueued;
    /**
     * Board indices the actor watches, with -1 for unused slots. Only a type-2 load allocates the
     * six slots.
     */
    public short[] watchedCells;
    public String name;
    public String description;
    public String talkText;
    public byte requiredCount;
    public boolean selected;
    public boolean solid;
    public boolean ready;
    public boolean hovered;
    public boolean riding;
    private boolean reverse;
    private boolean flip;
    /**
     * Key of the record store that saveStats and loadStats use, as a decimal string.
     */
    public byte uid;
    /**
     * Always the constructor's src plus 1. It is written positive into cellMarks, negative into
     * cellObjects, and as a decimal string into actorTable.
     */
    public byte id;
    /**
     * Set by setMode. update sends 0, 1 and 3 to updateMove, 2 to updatePush, and 5 to the
     * platform-boarding step.
     */
    public byte moveMode;
    public boolean queued;
    /**
     * Waypoint the platform heads for next. It starts at 1, so the first leg goes to the second
     * waypoint.
     */
    private byte pathIndex;
    public boolean isItem;
    public String tip;
    public boolean isTrap;
    public byte gun;
    public byte hp;
    public byte team;
    public byte[] payload;
    /**
     * Actor found by checkTarget in the cell ahead, or null when that cell is empty or holds a
     * type-0 actor.
     */
    private Actor blocker;
    public boolean showsMessage;
    public byte maxHp = 0;
    public String message;
    /**
     * Device phase: 0 at rest, 1 animating toward 3, 3 active, 2 animating back to 0. The draw
     * methods move it from 1 or 2 once the sprite finishes.
     */
    public byte phase;
    public boolean scripted;
    private Actor pushedBox;
    public byte[] switchTargets;
    public byte[] waypointsX;
    public byte[] waypointsY;
    public Actor rider;
    private Actor platform;
    /**
     * Pair of actor ids claimed when this door finishes animating, with -1 for none. Type-6
     * switches fill it in.
     */
    public byte[] pendingTarget;
    public byte[] doorCols;
    public byte[] doorRows;
    public boolean attacking;
    public boolean boarding;
    public boolean isPlatform;
    public boolean isSwitch;
    /**
     * Id of the actor that applyTileState hands the turn to next, or -1 to end the chain with
     * notifyTurn.
     */
    public byte pendingTile;
    /**
     * When 1, draw puts atlas frame 0 over the actor.
     */
    public byte alertFlag;
    public boolean fading;
    private byte pauseTicks;
    private short lastDrawX;
    private short lastDrawY;
    public boolean startsClosed;
    public byte subType;
    public boolean returning;
    /**
     * Negative id written by registerTile. A platform writes it back into its layer after every
     * step.
     */
    public byte lastMark;
    public boolean highlighted;
    public boolean flashing;
    private byte flashTicks;
    public boolean dead;
    public boolean needPath;
    public boolean running;
    public boolean acting;
    public boolean effectActive;
    public short cost;

    /**
     * Starts every actor as a visible, idle unit with 3 of 3 hp and gun 0. savedTile begins as the
     * empty mark, and pendingTarget and pendingTile begin at -1 for nothing pending. Because id is
     * src plus 1, src 0 becomes id 1.
     */
    public Actor(MissionCanvas parent, byte src, byte uid) {
        this.speed = 7;
        this.pathIndex = 1;
        this.savedTile = Byte.MIN_VALUE;
        this.canUnlock = true;
        this.path = new byte[2];
        this.game = parent.owner;
        this.map = parent;
        this.id = (byte)(src + 1);
        this.uid = uid;
        this.state = 0;
        this.hidden = false;
        this.pendingTarget = new byte[]{-1, -1};
        this.pendingSelect = false;
        this.pendingTile = -1;
        this.hp = 3;
        this.maxHp = (byte)3;
        this.gun = 0;
    }

    /**
     * Only type-0 actors probe. It takes the cell that findPath gives for the current dir, and
     * clears the alert on the previous blocker before choosing a new one. It returns true only
     * when a guard, switch or box ahead still has its one-time message and this actor is not
     * standing on a box. The banner is then shown and showsMessage is cleared, so a second probe
     * of the same box returns false.
     */
    private boolean checkTarget() {
        block10 : {
            byte occupantMark;
            if (this.type != 0) {
                return false;
            }
            byte[] target = this.map.findPath(this.col, this.row, this.dir);
            if (this.blocker != null) {
                this.blocker.alertFlag = 0;
            }
            if (target == null) {
                return false;
            }
            // The blocker is assigned inside the condition. An empty cell or another type-0 actor
            // leaves blocker null and stops the probe.
            if ((occupantMark = this.map.cellMarks[target[1] * this.map.mapColsCount + target[0]]) == Byte.MIN_VALUE || (this.blocker = this.map.findActor(occupantMark)).type == 0) {
                this.blocker = null;
                return false;
            }
            if (this.blocker.isSwitch && !this.onBox) {
                // A switch already in phase 3 gets no alert marker; the break skips straight to
                // the message test.
                if (this.blocker.phase == 3) break block10;
                this.blocker.alertFlag = 1;
            }
        }
        if (!(this.blocker.isGuard || this.blocker.isSwitch || this.blocker.type == 3) || this.onBox || this.blocker.phase == 3 || !this.blocker.showsMessage) {
            return false;
        }
        this.game.setBanner(this.blocker.message);
        this.blocker.showsMessage = false;
        return true;
    }

    /**
     * Path following for state 2. An empty list ends the action at once. movingFlag means the
     * actor walked facing backwards, so dir is flipped back whenever a path ends.
     */
    private void stepAlongPath() {
        int size = this.pathList.size();
        if (size <= 0) {
            this.state = 1;
            this.pathQueued = false;
            if (this.movingFlag) {
                this.dir = MissionCanvas.reverseDir(this.dir);
                this.movingFlag = false;
            }
            this.endAction();
            return;
        }
        // Between cells, take the head of the list and aim at it.
        if (this.step == 0) {
            this.path = (byte[])this.pathList.elementAt(0);
            this.dir = MissionCanvas.dirBetween((byte)this.col, (byte)this.row, this.path[0], this.path[1]);
        }
        // The names do not match moveStep's parameters. moveStep receives stepSpeed as its tick
        // limit, totalSteps as its x delta and stepSize as its y delta. A normal step is 4 ticks
        // of 4 by 2 pixels and a queued step is 8 ticks of 2 by 1; both cover 16 by 8 pixels.
        int totalSteps = this.queued ? 2 : 4;
        int stepSize = this.queued ? 1 : 2;
        int stepSpeed = this.queued ? 7 : 3;
        this.moveStep(this.dir, this.step, (byte)stepSpeed, (byte)totalSteps, (byte)stepSize);
        // After the last tick, the head cell is dropped. If it was the only one left, the path is
        // done.
        if (this.step >= stepSpeed) {
            this.pathList.removeElementAt(0);
            if (size <= 1) {
                if (this.movingFlag) {
                    this.dir = MissionCanvas.reverseDir(this.dir);
                    this.movingFlag = false;
                }
                this.pathQueued = false;
                this.endAction();
            }
            this.step = 0;
        } else {
            ++this.step;
        }
    }

    /**
     * Type-7 tiles finishing their animation: phase 0 frees the cell and phase 3 blocks it. Then
     * the turn either passes to the actor named in pendingTile, once only because pendingTile is
     * reset, or returns to the current actor.
     */
    private void applyTileState() {
        switch (this.phase) {
            case 0: {
                this.map.blocked[this.map.cellIndex(this.col, this.row)] = false;
                break;
            }
            case 3: {
                this.map.blocked[this.map.cellIndex(this.col, this.row)] = true;
            }
        }
        if (this.pendingTile != -1) {
            this.assignSlot(this.pendingTile, (byte)-1);
            this.pendingTile = -1;
            return;
        }
        this.notifyTurn();
    }

    /**
     * Registers the actor with id slot in the game and centres the map on it. overwriteRel is
     * stored as that actor's pendingTile, so finishing its own animation can pass the turn on
     * again; -1 ends the chain.
     */
    private void assignSlot(byte slot, byte overwriteRel) {
        Actor unit = this.map.findActor(slot);
        this.game.addActor(unit);
        unit.pendingTile = overwriteRel;
        this.map.setTarget(unit.col, unit.row);
    }

    /**
     * Movement for a type-3 box in state 1. Between cells it stops when idle or when the cell
     * ahead is missing or blocked.
     */
    private void updateIdleMove() {
        if (this.idle && this.step == 0) {
            this.state = 0;
            return;
        }
        if (this.step == 0) {
            byte[] dest = this.map.findRoute((byte)this.col, (byte)this.row, this.dir, true);
            if (dest == null || this.map.cellBlocked(dest[0], dest[1])) {
                this.endAction();
                return;
            }
            this.path = dest;
        }
        this.advanceStep(this.dir, (byte)2, (byte)4);
        // A box that lands on a pad cell starts its own turn, and both the box and the current
        // actor are made idle so neither moves further.
        if (this.step == 0 && this.map.isPad(this.col, this.row)) {
            this.beginTurn();
            this.idle = true;
            this.game.currentActor.idle = true;
        }
    }

    /**
     * Guard check for each tick. A fight pair starts only when the current actor sits exactly on a
     * watched cell between steps, is not on a box, and subState is not 1.
     */
    private void checkAttackRange() {
        if (MissionCanvas.suppressInput) return;

        if (this.game.currentActor.step != 0) {
            return;
        }
        int length = this.watchedCells.length;
        int boardIdx = this.map.cellIndex(this.game.currentActor.col, this.game.currentActor.row);
        if (this.game.currentActor.onBox || MissionCanvas.subState == 1) {
            return;
        }
        for (int i = 0; i < length; ++i) {
            if (this.watchedCells[i] == -1 || boardIdx != this.watchedCells[i]) continue;
            this.game.enterFightPair(this.game.currentActor, this);
            return;
        }
    }

    /**
     * Runs only between cells. A negative handle other than Byte.MIN_VALUE in cellObjects names an
     * object-layer actor by its absolute value. Byte.MIN_VALUE has to be excluded first, because
     * its absolute value does not fit back into a byte.
     */
    private void interactWithTarget() {
        byte actorHandle;
        Actor trigger;
        if (this.step == 0 && (actorHandle = this.map.cellObjects[this.map.cellIndex(this.col, this.row)]) != Byte.MIN_VALUE && actorHandle < 0 && (trigger = this.map.findActor((byte)Math.abs(actorHandle))).isItem) {
            boolean collected = false;
            switch (trigger.type) {
                case 14: {
                    this.map.actorList.addElement(trigger);
                    break;
                }
                case 13: {
                    switch (trigger.subType) {
                        case 0: {
                            // Healing is capped at maxHp; a full-health pickup is still consumed,
                            // only with a different tip.
                            if (this.hp < this.maxHp) {
                                ++this.hp;
                                trigger.tip = GameText.healthRestoreText;
                            } else {
                                trigger.tip = GameText.healthRestoredText;
                            }
                            collected = true;
                            break;
                        }
                        case 1: {
                            ++this.maxHp;
                            trigger.tip = GameText.healthUpText;
                            collected = true;
                            break;
                        }
                        case 2: {
                            ++this.gun;
                            trigger.tip = GameText.damageUpText;
                            collected = true;
                            break;
                        }
                        case 3: {
                            this.map.actorList.addElement(trigger);
                            break;
                        }
                        case 4: {
                            // Exit pickups return before removeFromRegistry, so they stay on the
                            // board. With requiredCount 2 and one entry in actorList, the unit
                            // stops and talkText is shown; with two entries, play begins.
                            if (this.requiredCount > 0) {
                                if (this.map.actorList.size() < this.requiredCount) {
                                    this.endAction();
                                    this.game.currentActor.step = 0;
                                    this.game.setBanner(this.talkText);
                                } else {
                                    this.endAction();
                                    this.game.beginPlay();
                                }
                                return;
                            }
                            this.endAction();
                            this.game.beginPlay();
                            return;
                        }
                    }
                    break;
                }
            }
            // Every other pickup leaves actorTable and its cell. Only the stat pickups are
            // reported through collectItem.
            trigger.removeFromRegistry();
            if (collected) {
                this.game.collectItem(trigger);
            }
            this.endAction();
        }
    }

    /**
     * Rebuilds a guard's watched cells after it moves or turns. The old cells are reset to 0 in
     * cellTiles and their slots to -1 before the new ones are chosen.
     */
    private void updateNeighborMarks() {
        if (MissionCanvas.suppressInput) return;

        int length = this.watchedCells.length;
        for (int i = 0; i < length; ++i) {
            if (this.watchedCells[i] != -1) {
                this.map.cellTiles[this.watchedCells[i]] = 0;
            }
            this.watchedCells[i] = -1;
        }
        // The two cells ahead and the cells to either side of the second one
        byte[] lastPos = new byte[]{(byte)this.col, (byte)this.row};
        // Pass 0 only moves lastPos to the cell ahead. Pass 1 writes that cell to slot 3 and its
        // two side neighbours, when free, to slots 4 and 5, then moves lastPos once more. Slots 0
        // to 2 stay -1.
        for (int i = 0; i < 2; ++i) {
            if (i > 0) {
                if (this.map.isFree(lastPos)) {
                    this.watchedCells[i * 3] = (short)this.map.cellIndex(lastPos[0], lastPos[1]);
                }
                for (int j = 0; j < 2; ++j) {
                    if (lastPos == null) continue;
                    byte[] newPos = this.map.findPath(lastPos[0], lastPos[1], MissionCanvas.neighborDir(j == 0, this.dir));
                    if (!this.map.isFree(newPos)) continue;
                    this.watchedCells[i * 3 + j + 1] = (short)this.map.cellIndex(newPos[0], newPos[1]);
                }
            }
            if (lastPos == null) break;
            lastPos = this.map.findPath(lastPos[0], lastPos[1], this.dir);
        }
        // Marks each chosen cell with 1 in cellTiles, the value the reset above sets back to 0.
        for (int i = 0; i < length; ++i) {
            if (this.watchedCells[i] == -1) continue;
            this.map.cellTiles[this.watchedCells[i]] = 1;
        }
    }

    /**
     * drawByState draws state 3 and stores in hovered whether the sprite has finished.
     */
    public final void startDying() throws Exception {
        this.state = (byte)3;
        this.frameCounter = 0;
    }

    /**
     * The key must be built the same way registerTile builds it, as the decimal id. Only the layer
     * this actor lives on is cleared.
     */
    private void removeFromRegistry() {
        MissionCanvas.actorTable.remove(new StringBuffer().append("").append(this.id).toString());
        if (this.onLayerL) {
            this.map.cellObjects[this.map.cellIndex(this.col, this.row)] = Byte.MIN_VALUE;
        } else {
            this.map.cellMarks[this.map.cellIndex(this.col, this.row)] = Byte.MIN_VALUE;
        }
    }

    /**
     * State 7 counts draws in drawByState. With frameCounter starting at 0, the ninth draw, at
     * counter 8, clears the cell mark and hides the actor.
     */
    public final void activate() {
        this.frameCounter = 0;
        this.hidden = false;
        this.state = (byte)7;
    }

    // Fades in where it stands
    public final void appear() {
        // Writes this actor's id into its own layer at the current cell. tickFade then makes it
        // visible and idle once frameCounter reaches 8.
        this.markTile(this.id);
        this.frameCounter = 0;
        this.fading = true;
    }

    // Vanishes from the board
    public final void leave() {
        this.activate();
    }

    // Plays its action once, then holds the pose
    public final void act() {
        this.acting = true;
        this.state = 14;
    }

    /**
     * The actor is hidden and its cellMarks entry is cleared. With z, the saved mark is also
     * written back into its layer and it leaves map.actorList.
     */
    public final void remove(boolean z) {
        this.hidden = true;
        this.map.cellMarks[this.row * this.map.mapColsCount + this.col] = Byte.MIN_VALUE;
        if (z) {
            this.markTile(this.savedTile);
            this.map.actorList.removeElement(this);
        }
    }

    /**
     * The old cell is cleared first so no stale mark remains. The actor then moves and is
     * recentred, stays hidden while it fades in, and records what was on the new cell.
     */
    public final void placeAt(byte newCol, byte newRow) {
        this.markTile(Byte.MIN_VALUE);
        this.col = newCol;
        this.row = newRow;
        this.placeCentered(false);
        this.frameCounter = 0;
        this.fading = true;
        this.hidden = true;
        this.setTileMark(this.id);
    }

    /**
     * Called from draw before the hidden check, so a hidden actor still counts up. The nested
     * tests reduce to frameCounter at least 8.
     */
    private void tickFade() {
        if (!this.fading) return;

        if (this.frameCounter > 2) {
            if (this.frameCounter > 4) {
                if (this.frameCounter > 6) {
                    if (this.frameCounter >= 8) {
                        this.hidden = false;
                        this.state = 0;
                        this.fading = false;
                    }
                }
            }
        }
        ++this.frameCounter;
    }

    /**
     * Closed means phase 0 with both door cells blocked; resetTile then keeps the door in
     * cellMarks. Open means phase 3 with the cells free; registerTile then moves the door to the
     * cellObjects layer without blocking its own cell.
     */
    private void setDoorState(boolean closed) {
        this.phase = closed ? (byte)0 : (byte)3;
        for (int i = 0; i < this.doorRows.length; ++i) {
            this.map.blocked[this.doorRows[i] * this.map.mapColsCount + this.doorCols[i]] = closed;
        }
        if (closed) {
            this.resetTile();
        } else {
            this.registerTile(false);
        }
    }

    /**
     * Each id that resolves is registered with the game and deselected. The last one found becomes
     * selected and is centred, so at least one id must resolve. It returns that last actor.
     */
    private Actor claimTiles(byte[] cells) {
        Actor last = null;
        for (int i = 0; i < cells.length; ++i) {
            Actor actor = this.map.findActor(cells[i]);
            if (actor != null) {
                last = actor;
                actor.selected = false;
                this.game.addActor(last);
            }
        }
        last.selected = true;
        this.map.setTarget(last.col, last.row);
        return last;
    }

    /**
     * Type-4 door finishing its animation: phase 0 closes and phase 3 opens. A pending pair of
     * targets is claimed once and cleared; otherwise a selected door gives the turn back.
     */
    private void resolveAction() {
        switch (this.phase) {
            case 0: {
                this.setDoorState(true);
                break;
            }
            case 3: {
                this.setDoorState(false);
            }
        }
        if (this.pendingTarget[0] != -1) {
            this.claimTiles(this.pendingTarget);
            this.pendingTarget[0] = -1;
            this.pendingTarget[1] = -1;
            return;
        }
        if (this.selected) {
            this.notifyTurn();
        }
    }

    /**
     * Screen position is pixel position plus camera plus the caller's offset, minus camY.
     */
    public final void draw(Graphics g, int offX, int offY, short camY) {
        int drawX = this.drawX + this.map.camX + offX;
        int drawY = this.drawY + this.map.camY + offY - camY;
        this.tickFade();
        if (this.hidden) return;
        // While flashing, every draw whose counter has bit 1 set is skipped, so ticks 2, 3, 6, 7
        // and so on are not drawn. The end is checked only on skipped draws, so flashing stops at
        // tick 18.
        if (this.flashing && (++this.flashTicks & 2) != 0) {
            if (this.flashTicks >= 16) {
                this.flashTicks = 0;
                this.flashing = false;
            }
            return;
        }

        if (this.isItem) {
            this.drawSelf(g, drawX, drawY);
        } else {
            switch (this.type) {
                case 0:
                case 1:
                case 2: {
                    this.drawByState(g, drawX, drawY);
                    break;
                }
                case 3:
                case 5:
                case 6:
                case 8:
                case 11:
                case 12: {
                    this.drawAnimated(g, drawX, drawY);
                    break;
                }
                case 4: {
                    this.drawTimedState(g, drawX, drawY);
                    break;
                }
                case 7: {
                    this.drawFlipState(g, drawX, drawY);
                    break;
                }
                case 9:
                case 10: {
                    this.drawPlatform(g, drawX, drawY);
                    break;
                }
            }
        }
        // The alert marker is drawn one pixel left of the actor, on top of whichever body was
        // drawn.
        switch (this.alertFlag) {
            case 1: {
                this.game.atlas.setFrame(0);
                this.game.atlas.drawAt(g, drawX - 1, drawY);
            }
        }
    }

    /**
     * Fixed fight pose. It returns drawAt's result so the caller can wait for the frame's
     * animation to end.
     */
    public final boolean drawStrike(Graphics g, int x, int y) {
        this.sprite.setFrame(17);
        this.sprite.loopMode = 1;
        return this.sprite.drawAt(g, x, y);
    }

    /**
     * Type-7 tiles: phase 1 settles at 3 and phase 2 settles at 0 when the sprite finishes, and
     * applyTileState then updates the cell.
     */
    private void drawFlipState(Graphics g, int drawX, int drawY) {
        this.sprite.setFrame(this.phase);
        boolean animationFinished = this.sprite.drawAt(g, drawX, drawY);
        switch (this.phase) {
            case 1: {
                if (!animationFinished) break;
                this.phase = 3;
                this.applyTileState();
                break;
            }
            case 2: {
                if (!animationFinished) break;
                this.phase = 0;
                this.applyTileState();
            }
        }
    }

    /**
     * Same phase handling as drawFlipState, but for doors, with resolveAction applying the result.
     */
    private void drawTimedState(Graphics g, int drawX, int drawY) {
        this.sprite.setFrame(this.phase);
        boolean animationFinished = this.sprite.drawAt(g, drawX, drawY);
        switch (this.phase) {
            case 1: {
                if (!animationFinished) break;
                this.phase = 3;
                this.resolveAction();
                break;
            }
            case 2: {
                if (!animationFinished) break;
                this.phase = 0;
                this.resolveAction();
            }
        }
    }

    private void drawSelf(Graphics g, int drawX, int drawY) {
        this.sprite.setFrame(0);
        this.sprite.drawAt(g, drawX, drawY);
    }

    public final boolean drawHurt(Graphics g, int x, int y) {
        this.sprite.setFrame(18);
        this.sprite.loopMode = 1;
        return this.sprite.drawAt(g, x, y);
    }

    /**
     * While phase 1 plays, frameOffset falls by 3 per draw and is set to 3 when done; phase 2
     * raises it by 3 per draw and sets it to 16. The end of phase 1 fires the effect of each
     * switch type. Unscripted switches then move to the object layer without blocking.
     */
    private void drawAnimated(Graphics g, int drawX, int drawY) {
        this.sprite.setFrame(this.phase);
        boolean animationFinished = this.sprite.drawAt(g, drawX, drawY);
        switch (this.phase) {
            case 1: {
                this.frameOffset -= 3;
                if (!animationFinished) break;
                this.frameOffset = 3;
                this.phase = 3;
                switch (this.type) {
                    case 11:
                    case 12: {
                        Actor actor = this.map.findActor(this.payload[0]);
                        this.game.addActor(actor);
                        this.map.setTarget(actor.col, actor.row);
                        if (this.scripted) break;
                        this.registerTile(false);
                        break;
                    }
                    // A box finishing its animation joins the object layer, returns the turn, and
                    // makes the current actor probe again, since the cell ahead has changed.
                    case 3: {
                        this.registerTile(false);
                        this.notifyTurn();
                        this.game.currentActor.checkTarget();
                        break;
                    }
                    case 5:
                    case 6: {
                        // Type 5 and type 6 both activate the first two target ids. Type 6 also
                        // hands the next pair to the selected actor, which claims it when its own
                        // animation ends.
                        Actor actor = this.claimTiles(new byte[]{this.switchTargets[0], this.switchTargets[1]});
                        actor.pendingTarget[0] = -1;
                        actor.pendingTarget[1] = -1;
                        if (this.type == 6) {
                            actor.pendingTarget[0] = this.switchTargets[2];
                            actor.pendingTarget[1] = this.switchTargets[3];
                        }
                        if (this.scripted) break;
                        this.registerTile(false);
                        break;
                    }
                    case 8: {
                        this.assignSlot(this.payload[0], this.payload[1]);
                        if (this.scripted) break;
                        this.registerTile(false);
                    }
                }
                break;
            }
            case 2: {
                this.frameOffset += 3;
                if (!animationFinished) break;
                this.frameOffset = 16;
                this.phase = 0;
            }
        }
    }

    public final boolean drawWindUp(Graphics g, int x, int y) {
        this.sprite.setFrame(16);
        this.sprite.loopMode = 1;
        return this.sprite.drawAt(g, x, y);
    }

    /**
     * Draws units by state; states 4 to 6, 8 to 11 and any other unlisted value draw nothing.
     */
    private void drawByState(Graphics g, int drawX, int drawY) {
        this.lastDrawX = (short)drawX;
        this.lastDrawY = (short)drawY;
        switch (this.state) {
            case 0: {
                this.drawFrame(g, drawX, drawY, this.dir, true);
                break;
            }
            case 1: {
                this.drawWalking(g, drawX, drawY, this.dir);
                break;
            }
            case 2: {
                switch (this.stage) {
                    case 2: {
                        this.drawWalking(g, drawX, drawY, this.dir);
                    }
                }
                break;
            }
            case 3: {
                this.drawFrame(g, drawX, drawY, this.dir, true);
                this.hovered = this.sprite.drawAt(g, drawX, drawY);
                break;
            }
            // Same countdown as tickFade but in the other direction: at counter 8 the cell mark is
            // cleared and the actor is hidden.
            case 7: {
                if (this.frameCounter > 2) {
                    if (this.frameCounter > 4) {
                        if (this.frameCounter > 6) {
                            if (this.frameCounter >= 8) {
                                this.map.cellMarks[this.row * this.map.mapColsCount + this.col] = Byte.MIN_VALUE;
                                this.hidden = true;
                                this.state = 0;
                            }
                        }
                    }
                }
                ++this.frameCounter;
                break;
            }
            case 12: {
                this.sprite.setFrame(9);
                this.sprite.drawAt(g, drawX, drawY);
                break;
            }
            case 13: {
                this.sprite.setFrame(20);
                this.sprite.drawAt(g, drawX, drawY);
                break;
            }
            // Plays frame 19 once, then holds in state 13 and clears acting.
            case 14: {
                this.sprite.setFrame(19);
                this.sprite.loopMode = 1;
                boolean animationDone = this.sprite.drawAt(g, drawX, drawY);
                if (!animationDone) break;
                this.acting = false;
                this.state = 13;
                break;
            }
            case 15: {
                this.sprite.setFrame(19);
                this.sprite.drawAt(g, drawX, drawY);
            }
        }
    }

    public final boolean drawStance(Graphics g, int x, int y) {
        this.sprite.setFrame(this.isGuard ? 2 : 3);
        this.sprite.loopMode = 1;
        return this.sprite.drawAt(g, x, y);
    }

    private void drawPlatform(Graphics g, int drawX, int drawY) {
        this.sprite.loopMode = 1;
        this.sprite.setFrame(this.phase);
        boolean animationFinished = this.sprite.drawAt(g, drawX, drawY);
        switch (this.phase) {
            case 1: {
                if (!animationFinished) break;
                this.state = 1;
                this.phase = 2;
                this.notifyTurn();
            }
        }
    }

    /**
     * With animate set, flip toggles on every third call.
     */
    private void drawFrame(Graphics g, int drawX, int drawY, byte frameIndex, boolean animate) {
        this.sprite.setFrame(frameIndex);
        this.sprite.drawAt(g, drawX, drawY);
        if (animate) {
            if (this.animTick >= 2) {
                this.animTick = 0;
                this.flip = !this.flip;
            } else {
                ++this.animTick;
            }
        }
    }

    /**
     * Walking frame is 4 plus the direction, with the direction reversed when movingFlag is set;
     * queued single steps use frame 8. In modes 1 and 3 the end of the walk animation wakes the
     * current actor.
     */
    private void drawWalking(Graphics g, int drawX, int drawY, byte frameIndex) {
        int frame;
        if (this.movingFlag) {
            frameIndex = MissionCanvas.reverseDir(frameIndex);
        }
        switch (this.moveMode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5: {
                frame = this.queued ? 8 : frameIndex + 4;
                this.sprite.setFrame(frame);
            }
        }
        boolean animationDone = this.sprite.drawAt(g, drawX, drawY);
        if (!(this.moveMode != 3 && this.moveMode != 1 || !animationDone)) {
            this.game.currentActor.wakeUp();
        }
    }

    /**
     * Called halfway through each cell move, so col and row change while the pixels are still
     * between cells. Guards move their id and rebuild their watched cells.
     */
    private void onStepComplete() {
        if (this.isGuard) {
            this.markTile(Byte.MIN_VALUE);
            this.setPosition(this.path);
            this.markTile(this.id);
            this.updateNeighborMarks();
            return;
        }
        // The platform restores its negative mark on the new cell. It also moves its rider's cell,
        // because a riding actor skips its own update below.
        if (this.isPlatform) {
            this.markTile(Byte.MIN_VALUE);
            this.setPosition(this.path);
            if (this.hasRider) {
                this.rider.markTile(Byte.MIN_VALUE);
                this.rider.setPosition(this.path);
                this.rider.markTile(this.rider.id);
            }
            this.markTile(this.lastMark);
            return;
        }
        if (this.riding) {
            return;
        }
        // Ordinary actors put back what they found on the old cell. Pushers write their id
        // directly. Others go through setTileMark, which records the new cell's content and may
        // trigger a switch there.
        this.markTile(this.savedTile);
        this.setPosition(this.path);
        if (this.moveMode == 2) {
            this.markTile(this.id);
        } else {
            this.setTileMark(this.id);
        }
        // setFacing brings initialDir back in line with dir so the next tick is not taken as a
        // turn.
        this.setFacing(this.dir);
        if (!this.onBox) {
            this.canUnlock = true;
        }
        if (MissionCanvas.suppressInput) return;

        this.checkTarget();
    }

    /**
     * Sets occupied regardless of the argument; moveStep then shifts the camera against the actor
     * so it stays fixed on screen. With occupy, the actor also claims its cell and snaps its
     * pixels to the cell centre, using the same formula as placeCentered.
     */
    public final void occupy(boolean occupy) {
        this.occupied = true;
        this.map.snapTo((byte)this.col, (byte)this.row, false);
        int slotX = this.col * this.map.tileWidth + this.map.tileWidth / 2;
        int slotY = this.row * (this.map.tileHeight / 2) + this.map.tileHeight / 2;
        if (this.row % 2 != 0) {
            slotX += this.map.tileWidth / 2;
        }
        if (occupy) {
            this.map.cellMarks[this.row * this.map.mapColsCount + this.col] = this.id;
            this.drawX = slotX;
            this.drawY = slotY;
        }
    }

    /**
     * Gives control back to the current actor: isDialogContinue is set and the map is centred on
     * that actor.
     */
    private void notifyTurn() {
        this.game.isDialogContinue = true;
        this.map.setTarget(this.game.currentActor.col, this.game.currentActor.row);
    }

    private byte[] peekTiles() {
        byte[] result = this.map.findRoute((byte)this.col, (byte)this.row, this.dir, true);
        return result;
    }

    /**
     * Odd rows are shifted half a tile right. For example, tileWidth 32, tileHeight 16, col 2 and
     * row 3 give x = 64 + 16 + 16 = 96 and y = 24 + 8 = 32.
     */
    public final void placeCentered(boolean mark) {
        int slotX = this.col * this.map.tileWidth + this.map.tileWidth / 2;
        int slotY = this.row * (this.map.tileHeight / 2) + this.map.tileHeight / 2;
        if (this.row % 2 != 0) {
            slotX += this.map.tileWidth / 2;
        }
        if (mark) {
            this.setTileMark(this.id);
        }
        this.drawX = slotX;
        this.drawY = slotY;
    }

    /**
     * FIRE handling. A unit on foot first tries to board a platform in the object layer ahead,
     * which must be resting in state 1 and idle. It then steps off a box when nothing is ahead, or
     * walks onto a switch or box ahead.
     */
    private void handleSelection() {
        if (!this.riding) {
            byte[] target = this.map.findRoute((byte)this.col, (byte)this.row, this.dir, true);
            if (target != null) {
                byte occupant = this.map.cellObjects[this.map.cellIndex(target[0], target[1])];
                if (occupant < 0 && occupant != Byte.MIN_VALUE) {
                    Actor other = this.map.findActor((byte)Math.abs(occupant));
                    // Step onto a resting moving platform
                    if (other.isPlatform && other.state == 1 && other.idle) {
                        other.boarding = true;
                        this.boarding = true;
                        this.platform = other;
                        this.path = target;
                        this.setMode((byte)5);
                        return;
                    }
                }
            }
            if (this.onBox) {
                if (this.blocker == null) {
                    this.onBox = false;
                    this.setMode((byte)3);
                    this.occupied = false;
                }
                return;
            }
            // pendingSelect lets updateMove carry on into the blocker's cell, which it would
            // otherwise refuse.
            if (this.blocker != null && (this.blocker.isSwitch || this.blocker.type == 3)) {
                this.blocker.alertFlag = 0;
                this.pendingSelect = true;
                this.setMode((byte)1);
                this.occupied = false;
            }
        } else {
            // A rider can leave only while the platform rests and the cell ahead is not blocked.
            // returning lets updateMove take the move even if idle is set again before the next
            // tick.
            if (this.platform.idle) {
                byte[] target = this.map.findRoute((byte)this.col, (byte)this.row, this.dir, true);
                if (this.map.blocked[this.map.cellIndex(target[0], target[1])]) {
                    return;
                }
                this.platform.hasRider = false;
                this.platform.rider = null;
                this.riding = false;
                this.returning = true;
                this.setMode((byte)0);
            }
        }
    }

    /**
     * Input is taken only in state 0, so keys are ignored while any move or pose is running.
     */
    public final void handleKey(int keyCode, int action) {
        switch (this.state) {
            case 0: {
                if (action == Canvas.FIRE) {
                    this.handleSelection();
                } else {
                    this.handleCommand(action);
                }
            }
        }
    }

    /**
     * Setting idle makes updateMove, updatePush and updateIdleMove stop at the next cell boundary,
     * for both the actor and a box it pushes.
     */
    public final void wakeUp() {
        this.idle = true;
        if (this.pushedBox != null) {
            this.pushedBox.idle = true;
        }
    }

    /**
     * Maps keys to directions: up 0, down 1, left 2, right 3. Other keys leave validKey false and
     * do nothing unless the actor is riding, in which case it faces direction 0.
     */
    private void handleCommand(int keyCode) {
        boolean validKey = false;
        int direction = 0;
        switch (keyCode) {
            case Canvas.UP: {
                validKey = true;
                direction = 0;
                break;
            }
            case Canvas.LEFT: {
                validKey = true;
                direction = 2;
                break;
            }
            case Canvas.RIGHT: {
                validKey = true;
                direction = 3;
                break;
            }
            case Canvas.DOWN: {
                validKey = true;
                direction = 1;
            }
        }
        if (this.riding) {
            this.setFacing((byte)direction);
            return;
        }
        // Moves start only from rest and exactly on a cell.
        if (!this.idle || this.step != 0) {
            return;
        }
        if (validKey) {
            this.dir = (byte)direction;
            this.checkTarget();
            // Pushing a box ahead: the box faces the same way and starts its own move. Its
            // savedTile becomes this actor's id, so the cell the box vacates is marked for the
            // pusher. Both then move at the same speed.
            if (!this.onBox && this.blocker != null && this.blocker.type == 3) {
                this.blocker.alertFlag = 0;
                this.pushedBox = this.blocker;
                this.pushedBox.setFacing(this.dir);
                this.pushedBox.setMode((byte)0);
                this.pushedBox.savedTile = this.id;
                this.setMode((byte)2);
            } else {
                this.setMode((byte)0);
            }
        }
    }

    /**
     * Moves pixels by dx and dy in one of four diagonal screen directions, and moves the camera
     * the opposite way when occupied. The logical cell switches when step equals totalSteps / 2
     * (integer division); a limit of 3 switches at step 1 and a limit of 1 at step 0.
     */
    private void moveStep(byte direction, byte step, byte totalSteps, byte dx, byte dy) {
        switch (direction) {
            case 0: {
                if (this.occupied) {
                    this.map.camY += dy;
                    this.map.camX += dx;
                }
                this.drawX -= dx;
                this.drawY -= dy;
                if (step != totalSteps / 2) break;
                this.onStepComplete();
                break;
            }
            case 1: {
                if (this.occupied) {
                    this.map.camY -= dy;
                    this.map.camX -= dx;
                }
                this.drawY += dy;
                this.drawX += dx;
                if (step != totalSteps / 2) break;
                this.onStepComplete();
                break;
            }
            case 2: {
                if (this.occupied) {
                    this.map.camY -= dy;
                    this.map.camX += dx;
                }
                this.drawY += dy;
                this.drawX -= dx;
                if (step != totalSteps / 2) break;
                this.onStepComplete();
                break;
            }
            case 3: {
                if (this.occupied) {
                    this.map.camY += dy;
                    this.map.camX -= dx;
                }
                this.drawY -= dy;
                this.drawX += dx;
                if (step != totalSteps / 2) break;
                this.onStepComplete();
            }
        }
    }

    /**
     * Walking for modes 0, 1 and 3. Between cells it turns, probes and validates the next cell
     * before any pixels move.
     */
    private void updateMove() {
        if (this.idle && this.step == 0) {
            if (!this.returning) {
                this.state = 0;
                return;
            }
            this.returning = false;
        }
        if (this.step == 0) {
            byte[] target;
            if (this.initialDir != this.dir) {
                this.setFacing(this.dir);
                this.checkTarget();
                return;
            }
            // A missing or blocked cell ahead, or a banner just shown, ends the action without
            // moving.
            if ((target = this.map.findRoute((byte)this.col, (byte)this.row, this.dir, true)) == null || this.map.isBlocked(target[0], target[1], false)) {
                this.endAction();
                return;
            }
            if (this.checkTarget()) {
                this.endAction();
                return;
            }
            // With pendingSelect set, stepping onto a box marks the unit as on the box and stops
            // it from clearing that box's mark. Without it, any blocker stops a unit on foot, and
            // a unit on a box may continue only onto another box or must use FIRE to step off.
            if (this.pendingSelect) {
                if (this.blocker.type == 3) {
                    this.canUnlock = false;
                    this.onBox = true;
                }
                this.pendingSelect = false;
            } else if (this.blocker != null) {
                if (this.onBox) {
                    if (this.blocker.type != 3) {
                        this.endAction();
                        return;
                    }
                } else {
                    this.endAction();
                    return;
                }
            } else if (this.onBox) {
                this.endAction();
                return;
            }
            this.dir = MissionCanvas.dirBetween((byte)this.col, (byte)this.row, target[0], target[1]);
            this.path = target;
        }
        // Pixels advance first, so item pickup runs on the tick the move completes and step is
        // back at 0.
        this.advanceAnimation();
        this.interactWithTarget();
    }

    /**
     * The tick limit comes from the tile height. With tileHeight 16 and stepX 4 the limit is 3, so
     * four ticks of 4 by 2 pixels cover 16 by 8, the same as a normal path step.
     */
    private void advanceStep(byte direction, byte stepY, byte stepX) {
        byte totalSteps = (byte)(this.map.tileHeight / stepX - 1);
        this.moveStep(direction, this.step, totalSteps, stepX, stepY);
        if (this.step >= totalSteps) {
            this.step = 0;
        } else {
            ++this.step;
        }
    }

    /**
     * Faster walk: 8 by 4 pixels per tick with a tick limit of tileHeight / 8 - 1. For tileHeight
     * 16 the limit is 1, so a cell takes two ticks and the cell switch happens on the first.
     */
    private void advanceAnimation() {
        byte totalSteps = (byte)(this.map.tileHeight / 8 - 1);
        this.moveStep(this.dir, this.step, totalSteps, (byte)8, (byte)4);
        if (this.step >= totalSteps) {
            // A player unit that walked without the camera attached gets the camera once its first
            // step ends.
            if (this.type == 0 && !this.occupied) {
                this.occupied = true;
                this.map.snapTo((byte)this.col, (byte)this.row, false);
            }
            if (this.idle) {
                this.state = 0;
            }
            this.step = 0;
        } else {
            ++this.step;
        }
    }

    /**
     * Removes the actor from the board and wipes its watch marks; it relies on watchedCells, which
     * only a type-2 load allocates.
     */
    public final void clearTiles() {
        this.removeFromRegistry();
        int length = this.watchedCells.length;
        for (int i = 0; i < length; ++i) {
            if (this.watchedCells[i] != -1) {
                this.map.cellTiles[this.watchedCells[i]] = 0;
            }
            this.watchedCells[i] = -1;
        }
    }

    /**
     * Walkers keep to cells whose tileData low 6 bits equal team and that are not blocked. When
     * the cell ahead fails, they try one side, the other side, then turning back, and take the
     * first that passes.
     */
    private void updatePatrol() {
        byte[] path;
        if (this.step == 0 && (path = this.map.findPath((byte)this.col, (byte)this.row, this.dir)) != null) {
            int index = this.map.cellIndex(path[0], path[1]);
            byte cellValue = this.map.tileData[index];
            byte obstacleID = (byte)(cellValue & 63);
            if (obstacleID != this.team || this.map.isBlocked(path[0], path[1], true)) {
                byte lastDir = 0;
                for (byte i = 0; i < 3; ++i) {
                    switch (i) {
                        case 0: {
                            lastDir = MissionCanvas.neighborDir(false, this.dir);
                            break;
                        }
                        case 1: {
                            lastDir = MissionCanvas.neighborDir(true, this.dir);
                            break;
                        }
                        case 2: {
                            lastDir = MissionCanvas.reverseDir(this.dir);
                            break;
                        }
                    }
                    byte[] potentialPath;
                    if ((potentialPath = this.map.findPath((byte)this.col, (byte)this.row, lastDir)) == null) continue;
                    index = this.map.cellIndex(potentialPath[0], potentialPath[1]);
                    cellValue = this.map.tileData[index];
                    obstacleID = (byte)(cellValue & 63);
                    if (obstacleID != this.team || this.map.isBlocked(potentialPath[0], potentialPath[1], true)) continue;
                    this.setFacing(lastDir);
                    this.path = potentialPath;
                    break;
                }
                // A successful candidate makes dir equal lastDir. When none passes, lastDir is the
                // reverse direction, so the unit stays put this tick.
                if (lastDir != this.dir) return;
            } else {
                this.path = path;
            }
        }
        this.advanceStep(this.dir, (byte)2, (byte)4);
    }

    /**
     * Phase 0 starts the animation toward active and calls startGame. An active scripted device
     * starts animating back; an active unscripted one stays active.
     */
    public final void beginTurn() {
        this.sprite.loopMode = 1;
        switch (this.phase) {
            case 0: {
                this.phase = 1;
                this.game.startGame();
                return;
            }
            case 3: {
                if (this.scripted) {
                    this.phase = 2;
                }
                break;
            }
        }
    }

    /**
     * Mode 2. The pusher advances only if the box can move. It heads to the cell ahead, where the
     * box is, and both step together through advanceStep with the same arguments.
     */
    private void updatePush() {
        if (this.idle && this.step == 0) {
            this.checkTarget();
            this.state = 0;
            return;
        }
        if (this.step == 0) {
            // When the box has nowhere to go, both stop at once and the pusher probes again.
            byte[] target = this.pushedBox.peekTiles();
            if (target == null) {
                this.checkTarget();
                this.pushedBox.idle = true;
                this.pushedBox.state = 0;
                this.state = 0;
                this.idle = true;
                return;
            }
            if (this.map.cellBlocked(target[0], target[1])) {
                this.checkTarget();
                this.pushedBox.idle = true;
                this.pushedBox.state = 0;
                this.state = 0;
                this.idle = true;
                return;
            }
            this.path = this.map.findRoute((byte)this.col, (byte)this.row, this.dir, true);
        }
        this.advanceStep(this.dir, (byte)2, (byte)4);
    }

    /**
     * Neither update nor drawByState has a case for state 4, so a unit here neither moves nor
     * draws its body.
     */
    public final void pause() {
        this.state = 4;
    }

    /**
     * Defaults 3, 3 and 0 apply when a key is absent. Any exception ends the load quietly, keeping
     * whatever was already read.
     */
    private void loadStats() {
        try {
            RecordStorage rs = new RecordStorage();
            rs.open(new StringBuffer().append("").append(this.uid).toString());
            this.hp = (byte)rs.getInt("hp", 3);
            this.maxHp = (byte)rs.getInt("mhp", 3);
            this.gun = (byte)rs.getInt("gun", 0);
            rs.close();
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Reads fields in the exact order the data stream stores them, by type. Text is always read
     * from the stream so later reads stay aligned. When gameText is given, its next line replaces
     * the text, one line per field in the order read.
     */
    public static void load(Actor actor, DataInputStream inputStream, boolean loadFromSave, Actor actor2, GameText gameText) throws Exception {
        switch (actor.type) {
            case 0: {
                actor.setFacing(inputStream.readByte());
                actor.payload = new byte[4];
                for (int i = 0; i < 4; ++i) {
                    actor.payload[i] = inputStream.readByte();
                }
                actor.requiredCount = inputStream.readByte();
                // A visibility byte of 0 means the unit starts hidden. The byte after it is read
                // and skipped.
                actor.hidden = inputStream.readByte() == 0;
                inputStream.readByte();
                actor.description = inputStream.readUTF();
                if (gameText != null) {
                    actor.description = gameText.nextLine()[0];
                }
                actor.name = inputStream.readUTF();
                if (gameText != null) {
                    actor.name = gameText.nextLine()[0];
                }
                actor.talkText = inputStream.readUTF();
                if (gameText != null) {
                    actor.talkText = gameText.nextLine()[0];
                }
                // Stats come from the save store when resuming. Otherwise they are copied from
                // actor2 when one is given, or keep the constructor's 3, 3 and 0.
                if (loadFromSave) {
                    actor.loadStats();
                    break;
                }
                if (actor2 == null) break;
                actor.hp = actor2.hp;
                actor.maxHp = actor2.maxHp;
                actor.gun = actor2.gun;
                break;
            }
            case 1: {
                actor.setFacing(inputStream.readByte());
                inputStream.readUTF();
                inputStream.readUTF();
                inputStream.readUTF();
                actor.hidden = inputStream.readByte() == 0;
                break;
            }
            case 2: {
                // The behaviour byte comes first in the stream but is applied last. 0 marks a
                // trap, 1 only starts watching, and 2 also starts patrolling.
                byte behavior = inputStream.readByte();
                actor.isGuard = true;
                actor.watchedCells = new short[6];
                for (int i = 0; i < 6; ++i) {
                    actor.watchedCells[i] = -1;
                }
                actor.setFacing(inputStream.readByte());
                actor.team = inputStream.readByte();
                actor.gun = inputStream.readByte();
                actor.hp = inputStream.readByte();
                actor.maxHp = actor.hp;
                actor.hidden = inputStream.readByte() == 0;
                switch (behavior) {
                    case 0: {
                        actor.isTrap = true;
                        break;
                    }
                    case 1: {
                        actor.updateNeighborMarks();
                        break;
                    }
                    case 2: {
                        actor.setMode((byte)0);
                        actor.updateNeighborMarks();
                    }
                }
                break;
            }
            case 3: {
                actor.showsMessage = inputStream.readByte() == 0;
                actor.message = inputStream.readUTF();
                if (gameText == null) break;
                actor.message = gameText.nextLine()[0];
                break;
            }
            case 4: {
                // A byte of 0 means closed. Two door cells follow as column, row pairs, and the
                // doors are applied before the scripted flag is set.
                actor.startsClosed = inputStream.readByte() == 0;
                actor.doorCols = new byte[2];
                actor.doorRows = new byte[2];
                for (int i = 0; i < actor.doorCols.length; ++i) {
                    actor.doorCols[i] = inputStream.readByte();
                    actor.doorRows[i] = inputStream.readByte();
                }
                actor.setDoorState(actor.startsClosed);
                actor.scripted = true;
                break;
            }
            case 5: {
                actor.isSwitch = true;
                actor.scripted = false;
                actor.switchTargets = new byte[2];
                for (int i = 0; i < actor.switchTargets.length; ++i) {
                    actor.switchTargets[i] = inputStream.readByte();
                }
                actor.showsMessage = inputStream.readByte() == 0;
                actor.message = inputStream.readUTF();
                if (gameText == null) break;
                actor.message = gameText.nextLine()[0];
                break;
            }
            case 6: {
                actor.switchTargets = new byte[4];
                actor.isSwitch = true;
                actor.scripted = true;
                for (int i = 0; i < actor.switchTargets.length; ++i) {
                    actor.switchTargets[i] = inputStream.readByte();
                }
                break;
            }
            case 7: {
                actor.scripted = true;
                actor.setRaised(inputStream.readByte() == 1);
                break;
            }
            case 8: {
                actor.isSwitch = true;
                actor.payload = new byte[2];
                actor.payload[0] = inputStream.readByte();
                actor.payload[1] = inputStream.readByte();
                actor.scripted = inputStream.readByte() == 1;
                break;
            }
            case 9: 
            case 10: {
                // The waypoint count is followed by all X values, then all Y values. The platform
                // sits in the object layer and blocks its own cell.
                byte pointCount = inputStream.readByte();
                actor.waypointsX = MissionCanvas.readBytes(inputStream, pointCount);
                actor.waypointsY = MissionCanvas.readBytes(inputStream, pointCount);
                actor.isPlatform = true;
                actor.registerTile(true);
                break;
            }
            case 11: 
            case 12: {
                actor.payload = new byte[1];
                actor.payload[0] = inputStream.readByte();
                actor.isSwitch = true;
                actor.scripted = false;
                break;
            }
            case 13: 
            case 14: {
                actor.subType = inputStream.readByte();
                actor.tip = inputStream.readUTF();
                System.out.println(new StringBuffer().append("role.goodsTip=").append(actor.tip).toString());
                actor.isItem = true;
                actor.registerTile(false);
            }
        }
    }

    /**
     * Runs once per tick. Types 1, 2, 3, 9 and 10 in state 1 use their own movers; other types
     * dispatch by moveMode.
     */
    public final void update() {
        switch (this.state) {
            case 0: {
                if (!this.isGuard) break;
                this.checkAttackRange();
                break;
            }
            case 1: {
                switch (this.type) {
                    case 1: 
                    case 2: {
                        this.updatePatrol();
                        this.checkAttackRange();
                        return;
                    }
                    case 3: {
                        this.updateIdleMove();
                        return;
                    }
                    case 9: 
                    case 10: {
                        this.updatePlatform();
                        return;
                    }
                }
                switch (this.moveMode) {
                    case 0:
                    case 1:
                    case 3: {
                        this.updateMove();
                        break;
                    }
                    case 2: {
                        this.updatePush();
                        break;
                    }
                    // Boarding: the unit steps onto the platform cell and, once at a cell
                    // boundary, links itself as the rider and ends the action.
                    case 5: {
                        this.advanceAnimation();
                        if (this.step != 0) break;
                        this.platform.hasRider = true;
                        this.platform.rider = this;
                        this.platform.boarding = false;
                        this.riding = true;
                        this.endAction();
                    }
                }
                return;
            }
            case 2: {
                switch (this.stage) {
                    case 2: {
                        this.stepAlongPath();
                    }
                }
            }
        }
    }

    /**
     * Stats are stored as decimal strings, which loadStats reads back through getInt. Failures are
     * ignored.
     */
    public final void saveStats() {
        try {
            RecordStorage rs = new RecordStorage();
            rs.open(new StringBuffer().append("").append(this.uid).toString());
            rs.put("hp", new StringBuffer().append("").append(this.hp).toString());
            rs.put("mhp", new StringBuffer().append("").append(this.maxHp).toString());
            rs.put("gun", new StringBuffer().append("").append(this.gun).toString());
            rs.close();
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Raised means phase 3 with the cell blocked; lowered means phase 0 with it free. The actor
     * stays in the object layer either way.
     */
    private void setRaised(boolean raised) {
        this.phase = raised ? (byte)3 : (byte)0;
        this.registerTile(raised);
        this.map.blocked[this.map.cellIndex(this.col, this.row)] = raised;
    }

    /**
     * Writes the handle into whichever layer the actor lives on, cellObjects or cellMarks.
     */
    private void markTile(byte actorHandle) {
        this.map.setCellValue(this.onLayerL ? this.map.cellObjects : this.map.cellMarks, actorHandle, this.col, this.row);
    }

    // Remembers what was on the cell before this actor steps onto it
    private void setTileMark(byte tile) {
        // A box simply overwrites the mark. Other actors first save the old mark, then react to
        // what was there.
        if (this.type == 3) {
            this.map.cellMarks[this.row * this.map.mapColsCount + this.col] = tile;
            return;
        }
        this.savedTile = this.map.cellMarks[this.row * this.map.mapColsCount + this.col];
        if (this.savedTile != Byte.MIN_VALUE) {
            Actor occupant = (Actor)MissionCanvas.actorTable.get(new StringBuffer().append("").append(this.savedTile).toString());
            // An occupant that is not a box, or any occupant while canUnlock is false, becomes the
            // map's selection. A switch there starts its turn and halts the unit.
            if (!this.canUnlock || occupant.type != 3) {
                this.map.selectedActor = occupant;
                this.map.selectedX = (byte)this.col;
                this.map.selectedY = (byte)this.row;
                if (this.map.selectedActor != null && this.map.selectedActor.isSwitch) {
                    this.map.selectedActor.beginTurn();
                    this.canUnlock = true;
                    this.onBox = false;
                    this.idle = true;
                }
            } else if (this.canUnlock && this.type == 0 && !this.onBox) {
                this.savedTile = Byte.MIN_VALUE;
            }
        } else {
            // Moving onto an empty cell releases the previous selection; a scripted marks-layer
            // actor gets beginTurn, which sends it back from phase 3.
            if (this.map.selectedActor != null && this.map.selectedActor.scripted && !this.map.selectedActor.onLayerL) {
                this.map.selectedActor.beginTurn();
            }
            this.map.selectedActor = null;
        }
        this.map.cellMarks[this.row * this.map.mapColsCount + this.col] = tile;
    }

    private void setPosition(byte[] coords) {
        this.col = (short)coords[0];
        this.row = (short)coords[1];
    }

    public final void setFacing(byte dir) {
        // Keeping initialDir equal to dir marks the facing as settled for updateMove.
        this.initialDir = dir;
        this.dir = dir;
    }

    /**
     * Any call starts state 1, so update applies the given mode on the next tick.
     */
    private void setMode(byte moveMode) {
        this.idle = false;
        this.state = 1;
        this.moveMode = moveMode;
    }

    /**
     * Starts state 2, stage 2 with step reset, so stepAlongPath begins a fresh cell on the next
     * tick.
     */
    public final void setPath(Vector path) {
        this.pathList = path;
        this.state = 2;
        this.stage = 2;
        this.idle = false;
        this.pathQueued = true;
        this.step = 0;
    }

    // Moving platform: rests at each end, then walks its waypoints back and forth
    private void updatePlatform() {
        // At rest the platform waits until pauseTicks reaches 6 and nobody is boarding. Meanwhile
        // it shows the alert marker when the current actor stands on a neighbouring cell and the
        // platform has no rider.
        if (this.idle) {
            if (this.pauseTicks >= 6 && !this.boarding) {
                this.idle = false;
            } else {
                ++this.pauseTicks;
            }
            if (this.alertFlag == 0 && !this.hasRider) {
                for (byte direction = 0; direction < 4; ++direction) {
                    byte[] next = this.map.findPath(this.col, this.row, direction);
                    if (next != null && next[0] == this.game.currentActor.col && next[1] == this.game.currentActor.row) {
                        this.alertFlag = 1;
                        return;
                    }
                }
                return;
            }
            return;
        }
        this.alertFlag = 0;
        // Between cells the next waypoint is copied into path and the index moves one way. The
        // rider's pixels advance with the platform's, while its cell is updated in onStepComplete.
        if (this.step == 0) {
            this.path[0] = this.waypointsX[this.pathIndex];
            this.path[1] = this.waypointsY[this.pathIndex];
            this.dir = MissionCanvas.dirBetween((byte)this.col, (byte)this.row, this.path[0], this.path[1]);
            if (!this.reverse) {
                ++this.pathIndex;
            } else {
                --this.pathIndex;
            }
        }
        this.advanceStep(this.dir, (byte)2, (byte)4);
        if (this.hasRider) {
            this.rider.advanceStep(this.dir, (byte)2, (byte)4);
        }
        // Waypoints walk back and forth. With 3 waypoints the targets go 1, 2, then the index
        // reaches 3, resets to 1 and reverses; next come 1, 0, then the index reaches -1, resets
        // to 1 and reverses again.
        if (this.step == 0) {
            if (this.pathIndex < 0) {
                this.pathIndex = 1;
                this.reversePlatform();
                return;
            }
            if (this.pathIndex >= this.waypointsX.length) {
                this.pathIndex = (byte)(this.waypointsX.length - 2);
                this.reversePlatform();
            }
        }
    }

    /**
     * Each end of the route gives a fresh rest of at least 6 ticks before the next leg.
     */
    private void reversePlatform() {
        this.reverse = !this.reverse;
        this.idle = true;
        this.pauseTicks = 0;
    }

    /**
     * A queued single step finishes in pose state 12 rather than 0. Clearing queued returns later
     * path steps to normal speed.
     */
    public final void endAction() {
        this.idle = true;
        this.state = this.queued ? (byte)12 : (byte)0;
        this.queued = false;
    }

    /**
     * A one-cell path to the cell ahead. queued makes stepAlongPath use the slow 8-tick step and
     * endAction finish in state 12.
     */
    public final void startPath() {
        byte[] result = this.map.findPath(this.col, this.row, this.dir);
        Vector path = new Vector();
        path.addElement(result);
        this.setPath(path);
        this.queued = true;
    }

    /**
     * Moves the actor back to the marks layer at its cell. The cell is unblocked and savedTile is
     * cleared, so the actor has nothing to restore.
     */
    private void resetTile() {
        int index = this.map.cellIndex(this.col, this.row);
        this.map.cellObjects[index] = Byte.MIN_VALUE;
        this.map.blocked[index] = false;
        this.savedTile = Byte.MIN_VALUE;
        this.map.cellMarks[index] = this.id;
        this.onLayerL = false;
    }

    /**
     * Moves the actor into the object layer. Its own id is removed from cellMarks while any other
     * occupant's mark is kept. It is registered in actorTable under its decimal id, and its
     * negative id is written to cellObjects and kept in lastMark.
     */
    private void registerTile(boolean blocking) {
        int index = this.map.cellIndex(this.col, this.row);
        byte existing = this.map.cellMarks[index];
        if (existing != this.id) {
            this.map.cellMarks[index] = existing;
        } else {
            this.map.cellMarks[index] = Byte.MIN_VALUE;
        }
        MissionCanvas.actorTable.put(new StringBuffer().append("").append(this.id).toString(), this);
        this.map.cellObjects[index] = (byte)(-this.id);
        this.lastMark = (byte)(-this.id);
        this.onLayerL = true;
        // Except for doors, the current actor's savedTile is reset so it does not later write back
        // a mark that the layer change made stale.
        if (this.game.currentActor != null && this.type != 4) {
            this.game.currentActor.savedTile = Byte.MIN_VALUE;
        }
        this.map.blocked[index] = blocking;
    }
}
