/*
 * Actor keeps a fixed pool of sprite slots, stored as parallel arrays indexed by slot number.
 * allocate sizes the arrays and marks every slot free. add then fills slots in order, and spawn
 * reuses the next free slot, wrapping back to 0. Animation data comes from CharacterSprites:
 * setAnimation loads an action entry and then a frame entry, and update advances the frame timer
 * and the frames on each call. paint and paintAll walk the occupied slots, updating them and
 * recomputing their visibility, and then pass the visible ones to a SpriteLayer or draw them
 * directly. The constructors create no arrays and release drops them all, so allocate must run
 * before any per-slot method and again after release.
 */
package app.resource;

import javax.microedition.lcdui.Graphics;

/**
 * Subclasses hook in through onAnimationEnd, tick, onNameSet and paintExtra, which do nothing
 * here.
 */
public class Actor {

	private byte[] frameTicks;

	private byte[] velXBase;

	private byte[] velYBase;

	/**
	 * Counts calls within the current frame, starting at 1. A negative value, which only spawn
	 * sets, makes the next update reload the animation from frame 0.
	 */
	private byte[] frameTimer;

	/**
	 * The frame index that a looping animation returns to when it runs past its last frame.
	 */
	private byte[] loopStart;

	/**
	 * The animation to chain to when the current one ends while pendingAnim is set.
	 */
	private byte[] nextAnim;

	/**
	 * Half extents around the position, used by updateVisible when testing overlap with the view.
	 */
	private byte[] halfWidth;

	private byte[] halfHeight;

	private byte[] spriteType;

	private byte[] layer;

	private byte[] priority;

	private byte[] offsetX;

	private byte[] offsetY;

	private byte[] width;

	private byte[] height;

	private byte[] hitOffsetX;

	private byte[] hitOffsetY;

	private byte[] hitWidth;

	private byte[] hitHeight;

	private byte[] imageIndex;

	private byte[] velX;

	private byte[] velY;

	private byte[] animId;

	private byte[] spriteGroup;

	private short[] spriteId;

	private short[] frameCount;

	private short[] frameIndex;

	private short[] param;

	/**
	 * A 16-bit key built from bytes 1 and 0 of the action entry; loadFrame passes it to
	 * getFrameEntry.
	 */
	private short[] sortKey;

	private short[] kind;

	/**
	 * loadAction replaces this buffer with the returned entry and reads bytes 0 to 5 and byte 7,
	 * so the entry needs at least 8 bytes.
	 */
	private byte[] animBytes = new byte[6];

	/**
	 * loadFrame replaces this buffer and reads bytes 0 to 11 of the frame entry.
	 */
	private byte[] frameBytes = new byte[12];

	/**
	 * The slot that add writes next and where spawn begins its search.
	 */
	private int nextSlot;

	/**
	 * The first slot scanned by paint and paintAll. Both move it to lookBack slots before the
	 * first visible slot they find.
	 */
	private int scanStart;

	private int[] posX;

	private int[] posY;

	private String[] names;

	protected short[][] shapes;

	private boolean[] flipped;

	private boolean[] pendingAnim;

	private boolean[] loops;

	private boolean[] visible;

	private boolean[] free;

	/**
	 * When true, every scan starts at slot 0 and paintAll never stops early.
	 */
	private boolean forceDraw;

	public int noIndex = -1;

	public byte typeCode;

	public int lookBack = 4;

	private StringBuffer idChars = new StringBuffer();

	private int slotCount;

	public Actor(boolean forceDraw) {
		this.forceDraw = forceDraw;
		this.scanStart = 0;
	}

	public Actor() {
		this.forceDraw = false;
		this.scanStart = 0;
	}

	/**
	 * All slots start free, unflipped and invisible, and nextSlot is 0. shapes rows stay null
	 * until add or spawn fills the slot. kind.length serves as the capacity for getCapacity and
	 * for every scan.
	 */
	public final void allocate(int capacity, byte typeCode) {
		this.frameTicks = new byte[capacity];
		this.velXBase = new byte[capacity];
		this.velYBase = new byte[capacity];
		this.frameTimer = new byte[capacity];
		this.loopStart = new byte[capacity];
		this.nextAnim = new byte[capacity];
		this.offsetY = new byte[capacity];
		this.width = new byte[capacity];
		this.height = new byte[capacity];
		this.offsetX = new byte[capacity];
		this.hitOffsetX = new byte[capacity];
		this.hitOffsetY = new byte[capacity];
		this.hitWidth = new byte[capacity];
		this.hitHeight = new byte[capacity];
		this.imageIndex = new byte[capacity];
		this.velX = new byte[capacity];
		this.velY = new byte[capacity];
		this.animId = new byte[capacity];
		this.halfWidth = new byte[capacity];
		this.halfHeight = new byte[capacity];
		this.spriteType = new byte[capacity];
		this.spriteGroup = new byte[capacity];
		this.layer = new byte[capacity];
		this.priority = new byte[capacity];
		this.frameCount = new short[capacity];
		this.frameIndex = new short[capacity];
		this.param = new short[capacity];
		this.names = new String[capacity];
		this.sortKey = new short[capacity];
		this.kind = new short[capacity];
		this.shapes = new short[capacity][];
		this.spriteId = new short[capacity];
		this.posX = new int[capacity];
		this.posY = new int[capacity];
		this.flipped = new boolean[capacity];
		this.pendingAnim = new boolean[capacity];
		this.loops = new boolean[capacity];
		this.visible = new boolean[capacity];
		this.free = new boolean[capacity];
		this.nextSlot = 0;
		this.typeCode = typeCode;

		for(int i = 0; i < this.kind.length; i++) {
			this.free[i] = true;
			this.idChars.append((char)i);
			this.slotCount++;
		}

	}

	/**
	 * Writes into slot nextSlot without checking free, then advances nextSlot by one, so
	 * successive calls fill consecutive slots. Sprites added here start flipped.
	 */
	protected final void add(byte spriteGroup, short spriteId, int x, int y, short kind, byte spriteType, short param, String name, byte halfWidth, byte halfHeight, byte initAnim, short[] shapes, byte layer, byte priority) {
		this.spriteId[this.nextSlot] = spriteId;
		this.posX[this.nextSlot] = x;
		this.posY[this.nextSlot] = y;
		this.spriteType[this.nextSlot] = spriteType;
		this.param[this.nextSlot] = param;
		this.names[this.nextSlot] = name;
		this.onNameSet(name);
		this.halfWidth[this.nextSlot] = halfWidth;
		this.halfHeight[this.nextSlot] = halfHeight;
		this.spriteGroup[this.nextSlot] = spriteGroup;
		this.kind[this.nextSlot] = kind;
		this.free[this.nextSlot] = false;
		this.flipped[this.nextSlot] = true;
		this.shapes[this.nextSlot] = shapes;
		this.layer[this.nextSlot] = layer;
		this.priority[this.nextSlot] = priority;
		// Comes last because loadAction reads spriteGroup, which must already be stored for this
		// slot.
		this.setAnimation(this.nextSlot, initAnim, 0);
		this.nextSlot++;
	}

	public final void setPosition(int index, int x, int y) {
		this.posX[index] = x;
		this.posY[index] = y;
	}

	public final void setVelocity(int index, byte velX, byte velY) {
		this.velX[index] = velX;
		this.velY[index] = velY;
	}

	public final void setFlipped(int index, boolean flipped) {
		this.flipped[index] = flipped;
	}

	public final void setParam(int index, byte param) {
		this.param[index] = param;
	}

	public final void setVisible(int index, boolean visible) {
		this.visible[index] = visible;
	}

	public final void setFree(int index, boolean free) {
		this.free[index] = free;
	}

	public final void setPendingAnim(int index, byte animId) {
		this.pendingAnim[index] = true;
		this.nextAnim[index] = animId;
	}

	public final short[] getShapes(int index) {
		return this.shapes[index];
	}

	/**
	 * Mirrors the box about the sprite's x when flipped: offset 3 and width 10 give -13 flipped
	 * and 3 unflipped. The result is cast to byte.
	 */
	public final byte getLeftX(int index) {
		int t = 0;
		return (byte)(this.flipped[index] ? -this.offsetX[index] - this.width[index] : this.offsetX[index]);
	}

	public final byte getOffsetY(int index) {
		return this.offsetY[index];
	}

	public final byte getWidth(int index) {
		return this.width[index];
	}

	public final byte getHeight(int index) {
		return this.height[index];
	}

	public final byte getHitX(int index) {
		int t = 0;
		return (byte)(this.flipped[index] ? -this.hitOffsetX[index] - this.hitWidth[index] : this.hitOffsetX[index]);
	}

	public final byte getHitOffsetY(int index) {
		return this.hitOffsetY[index];
	}

	public final byte getHitWidth(int index) {
		return this.hitWidth[index];
	}

	public final byte getHitHeight(int index) {
		return this.hitHeight[index];
	}

	public final int getAnimId(int index) {
		return this.animId[index];
	}

	public final int getImageIndex(int index) {
		return this.imageIndex[index];
	}

	public final void setX(int index, int x) {
		this.posX[index] = x;
	}

	public final void setY(int index, int y) {
		this.posY[index] = y;
	}

	public final void setLookBack(int lookBack) {
		this.lookBack = lookBack;
	}

	public final int getX(int index) {
		return this.posX[index];
	}

	public final int getY(int index) {
		return this.posY[index];
	}

	public final int getVelX(int index) {
		return this.velX[index];
	}

	public final int getVelY(int index) {
		return this.velY[index];
	}

	public final short getParam(int index) {
		return this.param[index];
	}

	public final boolean isFlipped(int index) {
		return this.flipped[index];
	}

	public final boolean hasPendingAnim(int index) {
		return this.pendingAnim[index];
	}

	public final byte getSpriteType(int index) {
		return this.spriteType[index];
	}

	public final short getKind(int index) {
		return this.kind[index];
	}

	public final boolean isFree(int index) {
		return this.free[index];
	}

	public final boolean isVisible(int index) {
		return this.visible[index];
	}

	public final byte getLayer(int index) {
		return this.layer[index];
	}

	public final byte getPriority(int index) {
		return this.priority[index];
	}

	public final int getCapacity() {
		return this.kind.length;
	}

	/**
	 * Adds the velocity once. update recomputes that velocity from the current frame on each call.
	 */
	public final void move(int index) {
		this.posX[index] = this.posX[index] + this.velX[index];
		this.posY[index] = this.posY[index] + this.velY[index];
	}

	/**
	 * loadAction must run before loadFrame, because it sets the sortKey and frameCount that frame
	 * lookup uses. It also resets frameTimer to 1.
	 */
	public final void setAnimation(int index, int animId, int frameIndex) {
		this.frameIndex[index] = (short)frameIndex;
		this.animId[index] = (byte)animId;
		this.loadAction(index);
		this.loadFrame(index);
	}

	private final void loadAction(int index) {
		this.animBytes = CharacterSprites.getActionEntry(this.spriteGroup[index], this.animId[index]);
		// The & 255 stops byte 0 from sign-extending: bytes 1 = 2 and 0 = -1 give 767, not -1.
		this.sortKey[index] = (short)(this.animBytes[1] << 8 | this.animBytes[0] & 255);
		this.loops[index] = this.animBytes[2] != 0;
		this.loopStart[index] = this.animBytes[3];
		this.nextAnim[index] = this.animBytes[4];
		this.pendingAnim[index] = this.animBytes[5] != 0;
		// Byte 6 of the action entry is skipped.
		this.frameCount[index] = this.animBytes[7];
		this.frameTimer[index] = 1;
	}

	private final void loadFrame(int index) {
		this.frameBytes = CharacterSprites.getFrameEntry(this.spriteGroup[index], this.frameIndex[index], this.sortKey[index]);
		this.imageIndex[index] = this.frameBytes[0];
		this.frameTicks[index] = this.frameBytes[1];
		this.velXBase[index] = this.frameBytes[2];
		this.velYBase[index] = this.frameBytes[3];
		this.offsetX[index] = this.frameBytes[4];
		this.offsetY[index] = this.frameBytes[5];
		this.width[index] = this.frameBytes[6];
		this.height[index] = this.frameBytes[7];
		this.hitOffsetX[index] = this.frameBytes[8];
		this.hitOffsetY[index] = this.frameBytes[9];
		this.hitWidth[index] = this.frameBytes[10];
		this.hitHeight[index] = this.frameBytes[11];
	}

	/**
	 * With frameTicks 3 the timer goes 1, 2, 3, and the third call moves to the next frame, so
	 * each frame lasts 3 calls. A frameTicks of 1 or less advances on every call.
	 */
	public final void update(int index) {
		if(this.frameTimer[index] < 0) {
			this.setAnimation(index, this.animId[index], 0);
		}

		if(this.frameTimer[index] >= this.frameTicks[index]) {
			this.frameIndex[index] = (short)(this.frameIndex[index] + 1);
			this.frameTimer[index] = 1;
			// advanceAnim wraps or clamps frameIndex before loadFrame reads it, so no frame at
			// index frameCount is ever looked up.
			this.advanceAnim(index);
			this.loadFrame(index);
		} else {
			this.frameTimer[index] = (byte)(this.frameTimer[index] + 1);
			this.advanceAnim(index);
		}

		// The x speed is mirrored when flipped: a base of 2 gives -2.
		this.velX[index] = this.flipped[index] ? (byte)(-this.velXBase[index]) : this.velXBase[index];
		this.velY[index] = this.velYBase[index];
	}

	public void onAnimationEnd(int index) {
	}

	/**
	 * At the end of the frames, a looping animation returns to loopStart and any other stays on
	 * its last frame. With pendingAnim set it then switches to nextAnim from frame 0. Without
	 * pendingAnim the timer restarts and onAnimationEnd is called.
	 */
	private final void advanceAnim(int index) {
		if(this.pendingAnim[index]) {
			if(this.frameIndex[index] >= this.frameCount[index]) {
				if(this.loops[index]) {
					this.frameIndex[index] = this.loopStart[index];
				} else {
					this.frameIndex[index] = (short)(this.frameIndex[index] - 1);
				}

				this.setAnimation(index, this.nextAnim[index], 0);
			}
		} else if(this.frameIndex[index] >= this.frameCount[index]) {
			if(this.loops[index]) {
				this.frameIndex[index] = this.loopStart[index];
			} else {
				this.frameIndex[index] = (short)(this.frameIndex[index] - 1);
			}

			this.frameTimer[index] = 1;
			this.onAnimationEnd(index);
		}

	}

	public byte getTypeCode() {
		return this.typeCode;
	}

	/**
	 * Updates every occupied slot from scanStart on and hands the visible ones to spriteLayer. The
	 * first visible slot moves scanStart lookBack slots before it for the next call: first visible
	 * at 10 with lookBack 4 gives 6. Earlier slots are then neither updated nor drawn, unless
	 * forceDraw resets the start to 0.
	 */
	public void paint(Graphics g, SpriteLayer spriteLayer, boolean sorted) {
		try {
			this.scanStart = this.forceDraw ? 0 : this.scanStart;
			boolean seenVisible = false;

			for(int index = this.scanStart; index < this.kind.length; index++) {
				if(!this.free[index]) {
					this.update(index);
					this.tick(index);
					this.updateVisible(index);
					if(!seenVisible && this.visible[index]) {
						this.scanStart = index - this.lookBack < 0 ? 0 : index - this.lookBack;
						seenVisible = true;
					}

					if(this.visible[index]) {
						// Positions are narrowed to short before insertion, so values outside the
						// short range wrap.
						spriteLayer.insert(sorted, this.typeCode, (short)index, (short)this.posX[index], (short)this.posY[index], this.imageIndex[index], this.spriteGroup[index], this.flipped[index]);
					}
				}
			}
		} catch (Exception ex) {
			System.out.println("move Expection " + ex);
		}

	}

	public void paintExtra(Graphics g, int index) {
	}

	/**
	 * Draws the slot's current image at its position, then calls the paintExtra hook for the same
	 * slot.
	 */
	public final void paintSprite(Graphics g, int index) {
		CharacterSprites.drawSprite(g, this.posX[index], this.posY[index], this.spriteGroup[index],
				this.imageIndex[index], this.flipped[index]);
		this.paintExtra(g, index);
	}

	/**
	 * Per-slot hook, called right after update in both paint loops.
	 */
	public void tick(int index) {
	}

	public void onNameSet(String name) {
	}

	public void setName(String name, int index) {
		this.names[index] = name;
	}

	public short getSpriteId(int index) {
		return this.spriteId[index];
	}

	public int getNextSlot() {
		return this.nextSlot;
	}

	/**
	 * Returns null when no occupied slot holds the id.
	 */
	public String getNameBySprite(short spriteId) {
		int index = this.findIndex(spriteId);
		return index < 0 ? null : this.names[index];
	}

	public String getName(int index) {
		return this.names[index];
	}

	/**
	 * Returns the lowest occupied slot with the id, or -1. Every spawned sprite gets id 0, so
	 * findIndex(0) returns the lowest of them.
	 */
	public int findIndex(short spriteId) {
		int result = -1;

		for(int i = 0; i < this.spriteId.length; i++) {
			if(!this.free[i] && this.spriteId[i] == spriteId) {
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * Both branches apply the same strict overlap test, so the result does not depend on the
	 * previous state. With halfWidth 8, screen x -8 gives -8 + 8 = 0, which is not visible, while
	 * -7 is visible.
	 */
	public final void updateVisible(int index) {
		short screenX = TileMap.toScreenX(this.posX[index]);
		short screenY = TileMap.toScreenY(this.posY[index]);
		if(this.visible[index]) {
			if(screenX + this.halfWidth[index] <= 0 || screenY + this.halfHeight[index] <= 0 || screenX - this.halfWidth[index] >= TileMap.getViewWidth() || screenY - this.halfHeight[index] >= TileMap.getViewHeight()) {
				this.visible[index] = false;
			}
		} else if(screenX + this.halfWidth[index] > 0 && screenY + this.halfHeight[index] > 0 && screenX - this.halfWidth[index] < TileMap.getViewWidth() && screenY - this.halfHeight[index] < TileMap.getViewHeight()) {
			this.visible[index] = true;
		} else {
			this.visible[index] = false;
		}

	}

	/**
	 * Object data from findObjectInfo supplies halfWidth, halfHeight, spriteGroup and the first
	 * animation id. The slot starts visible with spriteId 0, and afterwards nextSlot sits just
	 * past the filled slot.
	 */
	public final void spawn(int x, int y, short kind, byte spriteType, byte param, boolean flipped, String name, byte layer, byte priority) {
		int index = 0;
		boolean found = false;

		try {
			// When nextSlot is at or past the last index, the search restarts at 0; with capacity
			// 10, nextSlot 9 becomes 0.
			this.nextSlot = this.nextSlot >= this.kind.length - 1 ? 0 : this.nextSlot;
			int startSlot = this.nextSlot;

			for(int i = this.nextSlot; i < this.kind.length; i++) {
				if(this.free[i]) {
					index = i;
					found = true;
					break;
				}

				this.nextSlot++;
			}

			if(found) {
				byte[] objectData = CharacterSprites.findObjectInfo(kind, spriteType);
				this.nextSlot = (short)index;
				this.spriteId[index] = 0;
				this.posX[index] = x;
				this.posY[index] = y;
				this.spriteType[index] = spriteType;
				this.param[index] = param;
				this.names[index] = name;
				this.halfWidth[index] = objectData[0];
				this.halfHeight[index] = objectData[1];
				this.spriteGroup[index] = objectData[2];
				this.kind[index] = kind;
				this.free[index] = false;
				this.visible[index] = true;
				this.flipped[index] = flipped;
				this.layer[index] = layer;
				this.priority[index] = priority;
				// Only animId is stored here; the negative timer makes the first update load the
				// animation and frame.
				this.frameTimer[index] = -1;
				this.animId[index] = objectData[3];
				this.shapes[index] = CharacterSprites.getSpriteRow();
				this.nextSlot++;
				return;
			}

			// When no slot is free, the retry scans from 0, finds nothing and returns with
			// startSlot 0, so it recurses at most once and nothing is spawned.
			this.nextSlot = 0;
			// retry from the first slot, unless this scan already started there
			if(startSlot != 0) {
				this.spawn(x, y, kind, spriteType, param, flipped, name, layer, priority);
			}
			return;
		} catch (Exception ex) {
			System.out.println("ActiveSprite Err: " + ex.toString() + " ,SpriteTypeId: " + kind);
		}

	}

	/**
	 * Works like paint but draws each visible slot with paintSprite. Once a visible slot has been
	 * seen, the first occupied slot that is not visible ends the scan unless forceDraw is set, so
	 * visible slots past that gap are neither updated nor drawn in this call.
	 */
	public final void paintAll(Graphics g) {
		try {
			this.scanStart = this.forceDraw ? 0 : this.scanStart;
			boolean seenVisible = false;

			for(int index = this.scanStart; index < this.kind.length; index++) {
				if(!this.free[index]) {
					this.update(index);
					this.tick(index);
					this.updateVisible(index);
					if(!seenVisible && this.visible[index]) {
						this.scanStart = index - this.lookBack < 0 ? 0 : index - this.lookBack;
						seenVisible = true;
					}

					if(!this.forceDraw && !this.visible[index] && seenVisible) {
						break;
					}

					if(this.visible[index]) {
						this.paintSprite(g, index);
					}
				}
			}
		} catch (Exception ex) {
			System.out.println("Paint Expection " + ex);
		}

	}

	/**
	 * Nulls every per-slot array and resets nextSlot and scanStart, then requests garbage
	 * collection and sleeps 500 ms. Any exception, including an interruption, is ignored. typeCode
	 * and lookBack keep their values.
	 */
	public final void release() {
		try {
			this.frameTicks = null;
			this.velXBase = null;
			this.velYBase = null;
			this.frameTimer = null;
			this.loopStart = null;
			this.nextAnim = null;
			this.halfWidth = null;
			this.halfHeight = null;
			this.spriteType = null;
			this.layer = null;
			this.priority = null;
			this.offsetX = null;
			this.offsetY = null;
			this.width = null;
			this.height = null;
			this.hitOffsetX = null;
			this.hitOffsetY = null;
			this.hitWidth = null;
			this.hitHeight = null;
			this.imageIndex = null;
			this.velX = null;
			this.velY = null;
			this.animId = null;
			this.spriteGroup = null;
			this.frameCount = null;
			this.frameIndex = null;
			this.param = null;
			this.names = null;
			this.sortKey = null;
			this.kind = null;
			this.shapes = null;
			this.spriteId = null;
			this.nextSlot = 0;
			this.scanStart = 0;
			this.posX = null;
			this.posY = null;
			this.flipped = null;
			this.pendingAnim = null;
			this.loops = null;
			this.visible = null;
			this.free = null;
			System.gc();
			Thread.sleep(500L);
		} catch (Exception ex) {
		}

	}
}
