import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One figure on the map (the player, an NPC, a monster or a hidden anchor), built from a type record of /x.spr.
public class Actor {
    public static final int DOWN = 1;
    public static final int LEFT = 2;
    public static final int UP = 3;
    public static final int RIGHT = 4;
    /**
     * The cardinal parts of each stance: 1-4 are the directions, 5-8 the diagonals down-left,
     * down-right, up-left and up-right.
     */
    static final int[][] STANCE_PARTS = {{DOWN}, {DOWN}, {LEFT}, {UP}, {RIGHT},
            {DOWN, LEFT}, {DOWN, RIGHT}, {UP, LEFT}, {UP, RIGHT}};
    /**
     * /x.spr is a big-endian 16-bit type count, then COLUMNS signed 16-bit cells per type, read
     * like the .g tables.
     */
    static final int COLUMNS = 18;

    int id;
    /** 1 = the player (and its probe copies); set by the caller. */
    int kind;
    /** Map position in pixels, and the same point on screen (posX + cameraX). */
    int posX;
    int posY;
    int screenX;
    int screenY;
    int width;
    int height;
    /** Collision box inside the frame. */
    int offsetX;
    int offsetY;
    int hitWidth;
    int hitHeight;
    /** Added to posY for the draw order. */
    int depthOffset;
    int speed;
    /** 1 DOWN, 2 LEFT, 3 UP, 4 RIGHT. */
    byte direction = DOWN;
    int stance = DOWN;
    int[] stances = STANCE_PARTS[DOWN];
    int frame;
    int frameCount;
    boolean active = true;
    boolean visible = true;
    boolean moving;
    boolean animated;
    boolean talkable;
    boolean scaleFlag;
    /** Run on contact or on the action key; null when the type has none. */
    String script;
    int hp;
    int maxHp;
    int mp;
    int maxMp;
    /** Stamina (体力). */
    int energy;
    int maxEnergy;
    int attack;
    int defense;
    int hitRate;
    int rank;
    int level;
    int exp;
    /** Money. */
    int gold;
    int strength;
    int agility;
    int vitality;
    int spirit;
    int bonusPoints;
    int skillPoints;
    int selectedSkill;
    int tier;
    int hitCombo;
    String playerCode = "";
    /** 0 = idle, otherwise the type given to performAction. */
    int actionState;
    int actionTimer;
    int hurtTimer;
    int regenTimer;
    String labelText;
    int labelTimer;
    /** Frames, 4 rows of frameCount: down, left, up, right. Null draws a plain box. */
    Image[] frames;

    public Actor(int type, int id) {
        this.id = id;
        int sheet = readValue(type, 0);
        this.width = readValue(type, 1);
        this.height = readValue(type, 2);
        this.frameCount = Math.max(1, readValue(type, 3));
        this.offsetX = readValue(type, 4);
        this.offsetY = readValue(type, 5);
        this.hitWidth = readValue(type, 6);
        this.hitHeight = readValue(type, 7);
        this.depthOffset = readValue(type, 8);
        this.speed = readValue(type, 9);
        this.hp = this.maxHp = readValue(type, 10);
        this.attack = readValue(type, 11);
        this.defense = readValue(type, 12);
        this.rank = readValue(type, 13);
        this.mp = this.maxMp = readValue(type, 14);
        this.energy = this.maxEnergy = readValue(type, 15);
        this.hitRate = readValue(type, 16);
        int flags = readValue(type, 17);
        this.talkable = (flags & 1) != 0;
        this.scaleFlag = (flags & 2) != 0;
        this.animated = (flags & 4) != 0;
        this.moving = this.animated && this.speed > 0;
        String name = "/n" + type + ".s";
        if (findLoader(name) != null) {
            this.script = name;
        }
        name = "/s" + sheet + ".png";
        ResourceLoader loader = sheet >= 0 ? findLoader(name) : null;
        if (loader != null && GameMidlet.canvas != null) {
            this.frames = GameMidlet.canvas.loadImageSet(loader, name, this.width, this.height, false, false);
        }
    }

    /**
     * A copy for probing a move (resolveAttack): same id and state, frames shared, registered
     * nowhere.
     */
    public Actor(Actor a) {
        this.id = a.id;
        this.kind = a.kind;
        this.posX = a.posX;
        this.posY = a.posY;
        this.screenX = a.screenX;
        this.screenY = a.screenY;
        this.width = a.width;
        this.height = a.height;
        this.offsetX = a.offsetX;
        this.offsetY = a.offsetY;
        this.hitWidth = a.hitWidth;
        this.hitHeight = a.hitHeight;
        this.depthOffset = a.depthOffset;
        this.speed = a.speed;
        this.direction = a.direction;
        this.stance = a.stance;
        this.stances = a.stances;
        this.frame = a.frame;
        this.frameCount = a.frameCount;
        this.active = a.active;
        this.visible = a.visible;
        this.moving = a.moving;
        this.animated = a.animated;
        this.talkable = a.talkable;
        this.scaleFlag = a.scaleFlag;
        this.script = a.script;
        this.hp = a.hp;
        this.maxHp = a.maxHp;
        this.mp = a.mp;
        this.maxMp = a.maxMp;
        this.energy = a.energy;
        this.maxEnergy = a.maxEnergy;
        this.attack = a.attack;
        this.defense = a.defense;
        this.hitRate = a.hitRate;
        this.rank = a.rank;
        this.level = a.level;
        this.selectedSkill = a.selectedSkill;
        this.frames = a.frames;
    }

    static int readValue(int type, int col) {
        byte[] d = GameCanvas.spriteData;
        int i = 2 + (type * COLUMNS + col) * 2;
        if (d == null || type < 0 || type >= ((d[0] & 255) << 8 | d[1] & 255) || i + 1 >= d.length) {
            return 0;
        }
        return d[i] << 8 | d[i + 1] & 255;
    }

    /**
     * The level pack when it holds the entry, else the common pack, else null.
     */
    static ResourceLoader findLoader(String name) {
        if (GameCanvas.mainPak != null && GameCanvas.mainPak.indexOf(name) >= 0) {
            return GameCanvas.mainPak;
        }
        if (GameCanvas.commonPak != null && GameCanvas.commonPak.indexOf(name) >= 0) {
            return GameCanvas.commonPak;
        }
        return null;
    }

    static int toTicks(int ms) {
        int delay = GameCanvas.frameDelay > 0 ? GameCanvas.frameDelay : 80;
        return Math.max(1, ms / delay);
    }

    /**
     * Timers, the end of an action (which strikes through the canvas), death of a non-player and
     * the player's hp regeneration.
     */
    public void update() {
        if (this.labelTimer > 0) {
            this.labelTimer--;
        }
        if (this.hurtTimer > 0) {
            this.hurtTimer--;
        }
        if (this.kind != 1 && this.hp <= 0) {
            this.active = false;
            this.moving = false;
            this.actionState = 0;
            return;
        }
        if (this.actionState != 0) {
            this.actionTimer--;
            if (this.actionTimer <= 0) {
                this.actionState = 0;
                GameMidlet.canvas.resolveAttack(this);
            }
        }
        if (this.kind == 1) {
            // One hp plus one per 10 vitality every 10 ticks, while alive (the game kills below 0).
            this.regenTimer++;
            if (this.regenTimer >= 10 && this.hp >= 0) {
                this.regenTimer = 0;
                this.hp = Math.min(this.maxHp, this.hp + 1 + this.vitality / 10);
            }
        } else {
            // A monster stands still while an action plays.
            this.moving = this.animated && this.speed > 0 && this.actionState == 0;
        }
    }

    public void draw(Graphics g, int cameraX, int cameraY) {
        this.screenX = this.posX + cameraX;
        this.screenY = this.posY + cameraY;
        if (!this.visible || this.hurtTimer % 2 == 1) {
            return;
        }
        if (this.frames != null && this.frames.length > 0) {
            int i = (this.direction - 1) * this.frameCount + this.frame;
            if (i < 0 || i >= this.frames.length) {
                i = 0;
            }
            g.drawImage(this.frames[i], this.screenX, this.screenY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(this.kind == 1 ? 0x3060FF : this.attack > 0 ? 0xE03030 : 0x30C030);
            g.fillRect(this.screenX, this.screenY, this.width, this.height);
        }
    }

    public boolean showsLabel() {
        return this.labelTimer > 0 && this.labelText != null;
    }

    /**
     * The say() text, centred above the actor where draw() last put it.
     */
    public void drawLabel(Graphics g) {
        int x = this.screenX + this.width / 2 - g.getFont().stringWidth(this.labelText) / 2;
        int y = this.screenY - g.getFont().getHeight();
        g.setColor(0);
        g.drawString(this.labelText, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(this.labelText, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void say(String text, int ms) {
        this.labelText = text;
        this.labelTimer = toTicks(ms);
    }

    /**
     * Turns without touching the stance, so a diagonal stance survives its parts.
     */
    public void setFacing(int dir) {
        this.direction = (byte) dir;
    }

    public void setStance(int s) {
        if (s < 1 || s >= STANCE_PARTS.length) {
            s = DOWN;
        }
        this.stance = s;
        this.stances = STANCE_PARTS[s];
        this.direction = (byte) this.stances[0];
    }

    /**
     * A step in map coordinates; the camera has followed, so the screen position stays.
     */
    public void move(int dir) {
        this.posX += this.stepX(dir);
        this.posY += this.stepY(dir);
        this.walk();
    }

    /**
     * A step on screen, kept inside [minX, maxX - width] x [minY, maxY - height]; the map
     * position moves by the same amount.
     */
    public void clampTo(int dir, int minX, int minY, int maxX, int maxY) {
        int x = Math.max(minX, Math.min(this.screenX + this.stepX(dir), maxX - this.width));
        int y = Math.max(minY, Math.min(this.screenY + this.stepY(dir), maxY - this.height));
        this.posX += x - this.screenX;
        this.posY += y - this.screenY;
        this.screenX = x;
        this.screenY = y;
        this.walk();
    }

    int stepX(int dir) {
        return dir == LEFT ? -this.speed : dir == RIGHT ? this.speed : 0;
    }

    /** Halved in a diagonal stance. */
    int stepY(int dir) {
        int step = this.stance > 4 ? this.speed / 2 : this.speed;
        return dir == UP ? -step : dir == DOWN ? step : 0;
    }

    void walk() {
        this.moving = true;
        this.frame = (this.frame + 1) % this.frameCount;
    }

    /**
     * Back to the map origin with no action, text or animation; stats stay.
     */
    public void reset() {
        this.posX = 0;
        this.posY = 0;
        this.screenX = 0;
        this.screenY = 0;
        this.frame = 0;
        this.moving = false;
        this.actionState = 0;
        this.actionTimer = 0;
        this.hurtTimer = 0;
        this.labelTimer = 0;
    }

    /**
     * Struck by the player: blinks a moment and turns to face him. The caller changes hp.
     */
    public void onHit() {
        this.hurtTimer = 6;
        this.setFacing((GameCanvas.player.direction + 1) % 4 + 1);
    }

    /**
     * Starts an action of the given type lasting ms milliseconds; at its end update() strikes.
     * Ignored while another action plays.
     */
    public void performAction(byte type, int ms) {
        if (this.actionState != 0) {
            return;
        }
        this.actionState = type;
        this.actionTimer = toTicks(ms);
    }

    /**
     * True when the point lies in the collision box of a living (active) actor, edges included:
     * callers test a mover's far corners at x + hitWidth and y + hitHeight.
     */
    public boolean containsPoint(int x, int y) {
        int left = this.posX + this.offsetX;
        int top = this.posY + this.offsetY;
        return this.active && x >= left && x <= left + this.hitWidth && y >= top && y <= top + this.hitHeight;
    }
}
