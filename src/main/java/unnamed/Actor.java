package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
    public long elapsed;
    public int state;
    public int x;
    public int y;
    private int imageOffsetX;
    private int imageOffsetY;
    private int velocityX = 0;
    public int velocityY = 0;
    public int type;
    private int frame = 0;
    public boolean hidden = false;
    public int lastFrame;
    public boolean useMapCoords;
    public boolean dirty;
    public boolean marked = false;
    public boolean reversed = false;
    private static Actor[] pool;
    public static int poolHead;
    public static int poolTail;
    private static boolean poolUninitialized = true;

    public final void addElapsed(long delta) {
        this.elapsed += delta;
    }

    public final void resetTime() {
        this.elapsed = System.currentTimeMillis();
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

    public final void setup(int x, int y, int type, int frame) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.frame = frame;
        this.useMapCoords = true;
        this.dirty = true;
        this.lastFrame = -1;
        this.hidden = false;
        this.marked = false;
        this.reversed = false;
        this.updateOffsets();
        if (type == -1) {
            return;
        }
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

    public final boolean isTypeFifteen() {
        return this.type == 15;
    }

    public static boolean isShotType(int type) {
        return type == 1 || type == 2 || type == 16;
    }

    public static boolean isHitType(int type) {
        return type == 7 || type == 16;
    }

    public final boolean isType24() {
        return this.type == 24;
    }

    public final boolean isSpecial() {
        return this.isType24() || this.isTypeFifteen();
    }

    public final boolean isType6() {
        return this.type == 6;
    }

    public final boolean isPickup() {
        return this.type == 8 || this.type == 23;
    }

    public final boolean isBigType() {
        return this.type >= 1000;
    }

    public final boolean isType11() {
        return this.type == 11;
    }

    public final boolean isTypeThousand() {
        return this.type == 1000;
    }

    public final boolean isType99() {
        return this.type == 99;
    }

    public final int getTypeOffset() {
        return this.type - '\u000b';
    }

    // Ends the actor's requested move; one that is still pending then settles or falls on its next update.
    public final void stop() {
        this.state = -1;
    }

    public final boolean isVisible() {
        return !this.hidden;
    }

    // True while the actor is placed at pixel coordinates rather than on a map cell.
    public final boolean isActive() {
        return !this.useMapCoords;
    }

    // The tile image shown by the sparkle when the player is caught or another actor is taken.
    public final int sparkleKind() {
        return this.isType24() ? 1014 : 1015;
    }

    public final void invalidateFrame() {
        this.lastFrame = -1;
    }

    public final void draw(Graphics graphics) {
        if (this.hidden && this.isType99()) {
            return;
        }

        if (!this.useMapCoords) {
            this.drawAtMap(graphics);
            return;
        }

        Image image = AssetCache.getInstance().getImage(this.type, this.frame);
        if (this.marked && (this.isTypeFifteen() || this.isType99())) {
            this.drawMarker(graphics, GameThread.columnToScreenX(this.x), GameThread.rowToScreenY(this.y), 3);
        }

        graphics.drawImage(image, GameThread.columnToScreenX(this.x) + this.imageOffsetX,
                GameThread.rowToScreenY(this.y) + this.imageOffsetY, 36);
        if (this.marked) {
            this.drawMarker(graphics, GameThread.columnToScreenX(this.x), GameThread.rowToScreenY(this.y), 5);
        }
    }

    private void drawMarker(Graphics graphics, int screenX, int screenY, int markerType) {
        if (!this.marked) {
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
        graphics.drawImage(markerImage, screenX + offsetX, screenY + offsetY, 36);
    }

    public final void drawAtMap(Graphics graphics) {
        Image image = AssetCache.getInstance().getImage(this.type, this.frame);
        if (this.marked && this.isTypeFifteen()) {
            this.drawMarker(graphics, GameThread.toScreenX(this.x) + this.imageOffsetX,
                    GameThread.toScreenY(this.y) + this.imageOffsetY, 3);
        }

        graphics.drawImage(image, GameThread.toScreenX(this.x) + this.imageOffsetX,
                GameThread.toScreenY(this.y) + this.imageOffsetY, 36);
        if (this.marked) {
            this.drawMarker(graphics, GameThread.toScreenX(this.x) + this.imageOffsetX,
                    GameThread.toScreenY(this.y) + this.imageOffsetY, 5);
        }
    }

    private void move(int deltaX, int deltaY) {
        this.x += deltaX;
        this.y += deltaY;
    }

    public final void applyVelocity() {
        this.move(this.velocityX, this.velocityY);
    }

    public final void setVelocity(int velocityX, int velocityY) {
        this.velocityX = velocityX;
        this.velocityY = velocityY;
    }
}
