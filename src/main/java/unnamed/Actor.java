package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
    public long timer;
    public int dir;
    public int col;
    public int row;
    private int imageOffsetX;
    private int imageOffsetY;
    private int velocityX = 0;
    public int velocityY = 0;
    public int type;
    private int frame = 0;
    public boolean hidden = false;
    public int tickInterval;
    public boolean onGrid;
    public boolean pending;
    public boolean stopped = false;
    public boolean triggered = false;
    private static Actor[] pool;
    public static int poolHead;
    public static int poolTail;
    private static boolean poolUninitialized = true;

    public final void extendTimer(long delta) {
        this.timer += delta;
    }

    public final void resetTime() {
        this.timer = System.currentTimeMillis();
    }

    // Takes an actor from a fixed ring buffer of 60; returns null when the pool is exhausted.
    public static Actor obtain() {
        if (poolUninitialized) {
            pool = new Actor[60];
            poolHead = 0;
            poolTail = 59;

            for (int index = 0; index < 60; ++index) {
                pool[index] = new Actor();
            }

            poolUninitialized = false;
        }

        if (poolHead == poolTail) {
            return null;
        } else {
            Actor actor = pool[poolHead];
            poolHead = (poolHead + 1) % 60;
            return actor;
        }
    }

    public final void recycle() {
        pool[poolTail] = this;
        poolTail = (poolTail + 1) % 60;
    }

    public final void init(int col, int row, int type, int frame) {
        this.col = col;
        this.row = row;
        this.type = type;
        this.frame = frame;
        this.onGrid = true;
        this.pending = true;
        this.tickInterval = -1;
        this.hidden = false;
        this.stopped = false;
        this.triggered = false;
        this.updateOffsets();
    }

    public final int getAbsoluteFrame() {
        return this.type + this.frame;
    }

    public final void setType(int type) {
        this.type = type;
        this.frame = 0;
        this.updateOffsets();
    }

    public final void setFrame(int absoluteFrame) {
        this.frame = absoluteFrame - this.type;
        this.updateOffsets();
    }

    private void updateOffsets() {
        this.imageOffsetX = AssetCache.getOffsetX(this.type + this.frame);
        this.imageOffsetY = AssetCache.getOffsetY(this.type + this.frame);
    }

    public final void nextFrame() {
        ++this.frame;
        this.updateOffsets();
    }

    public final void prevFrame() {
        --this.frame;
        this.updateOffsets();
    }

    public final boolean isMoving() {
        return this.type == 15;
    }

    public static boolean isSolidTile(int type) {
        return type == 1 || type == 2 || type == 16;
    }

    public static boolean isWalkableTile(int type) {
        return type == 7 || type == 16;
    }

    public final boolean isSolid() {
        return this.type == 24;
    }

    public final boolean isSolidOrMoving() {
        return this.isSolid() || this.isMoving();
    }

    public final boolean isFlagged() {
        return this.type == 6;
    }

    public final boolean isSwitch() {
        return this.type == 8 || this.type == 23;
    }

    public final boolean isLarge() {
        return this.type >= 1000;
    }

    public final boolean isSpecial() {
        return this.type == 11;
    }

    public final boolean isTimed() {
        return this.type == 1000;
    }

    public final boolean isFlying() {
        return this.type == 99;
    }

    public final int getGroup() {
        return this.type - 11;
    }

    // Ends the actor's requested move; one that is still pending then settles or falls on its next update.
    public final void stop() {
        this.dir = -1;
    }

    public final boolean isVisible() {
        return !this.hidden;
    }

    // True while the actor is placed at pixel coordinates rather than on a map cell.
    public final boolean isOffGrid() {
        return !this.onGrid;
    }

    // The tile image shown by the sparkle when the player is caught or another actor is taken.
    public final int sparkleKind() {
        return this.isSolid() ? 1014 : 1015;
    }

    public final void invalidateFrame() {
        this.tickInterval = -1;
    }

    public final void draw(Graphics graphics) {
        if (this.hidden && this.isFlying()) {
            return;
        }

        if (!this.onGrid) {
            this.drawOffGrid(graphics);
            return;
        }

        Image image = AssetCache.getInstance().getImage(this.type, this.frame);
        if (this.stopped && (this.isMoving() || this.isFlying())) {
            this.drawMarker(graphics, GameThread.columnToScreenX(this.col), GameThread.rowToScreenY(this.row), 3);
        }

        graphics.drawImage(image, GameThread.columnToScreenX(this.col) + this.imageOffsetX,
                GameThread.rowToScreenY(this.row) + this.imageOffsetY, Graphics.BOTTOM | Graphics.LEFT);
        if (this.stopped) {
            this.drawMarker(graphics, GameThread.columnToScreenX(this.col), GameThread.rowToScreenY(this.row), 5);
        }
    }

    private void drawMarker(Graphics graphics, int screenX, int screenY, int markerType) {
        if (!this.stopped) {
            return;
        }

        int offsetX = -2;
        int offsetY = 5;
        switch (this.type) {
            case 6:
                offsetX = -2;
                offsetY = -2;
                break;
            case 11:
                offsetX = -5;
                offsetY = -5;
                break;
            default:
                break;
        }

        Image markerImage = AssetCache.getInstance().getImage(markerType, 0);
        graphics.drawImage(markerImage, screenX + offsetX, screenY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void drawOffGrid(Graphics graphics) {
        Image image = AssetCache.getInstance().getImage(this.type, this.frame);
        if (this.stopped && this.isMoving()) {
            this.drawMarker(graphics, GameThread.toScreenX(this.col) + this.imageOffsetX,
                    GameThread.toScreenY(this.row) + this.imageOffsetY, 3);
        }

        graphics.drawImage(image, GameThread.toScreenX(this.col) + this.imageOffsetX,
                GameThread.toScreenY(this.row) + this.imageOffsetY, Graphics.BOTTOM | Graphics.LEFT);
        if (this.stopped) {
            this.drawMarker(graphics, GameThread.toScreenX(this.col) + this.imageOffsetX,
                    GameThread.toScreenY(this.row) + this.imageOffsetY, 5);
        }
    }

    private void move(int deltaX, int deltaY) {
        this.col += deltaX;
        this.row += deltaY;
    }

    public final void applyVelocity() {
        this.move(this.velocityX, this.velocityY);
    }

    public final void setVelocity(int velocityX, int velocityY) {
        this.velocityX = velocityX;
        this.velocityY = velocityY;
    }
}
