import java.io.InputStream;

/**
 * Everything that lives in a level: the player (type 1), guards (2), zones that run an event when
 * the player enters them (10, 11, 12, 50) and props (5, 51, 52, 53, 55; a type 5 prop is a
 * pickup). Positions are 8.8 fixed point; a sprite's frame hangs from the position by its offset.
 * think() moves and decides, act() animates and counts down, and GameCanvas draws in between.
 */
public class Actor
{

    /**
     * Action sets per slot, as actions.pak holds them: a count byte, then per action a length byte
     * and that many frame indices. Slot 0 serves every actor whose level slot is empty.
     */
    public static byte animData[][][];
    public static int cellWidth;
    public static int cellHeight;
    // Player moves, in 8.8 fixed point per frame. A jump of 4 px a frame slowed by 0.3 px a frame
    // rises about 23 px, so a ledge two cells up is the highest it reaches.
    public static final int JUMP_SPEED = -1024;
    public static final int GRAVITY = 80;
    public static final int MAX_FALL = 1536;
    public static final int CHARGE_FULL = 120;
    public static final int LIFE_FULL = 60;
    // Guard moves and sight.
    public static final int PATROL_SPEED = 128;
    public static final int CHASE_SPEED = 320;
    public static final int SIGHT_RANGE = 64;
    public static final int SHOT_DAMAGE = 5;
    // Frames a knocked-out guard stays before it is removed.
    public static final int KNOCKED_OUT_TIME = 45;
    // Actions, the same numbers in the player's and the guards' banks.
    public static final int ACTION_STAND = 0;
    public static final int ACTION_WALK = 1;
    public static final int ACTION_LOW = 2;
    public static final int ACTION_AIR = 3;
    public static final int ACTION_ATTACK = 4;
    public static final int ACTION_DOWN = 5;
    // Guard states: homeState is one of the first two.
    public static final int STATE_STAND = 0;
    public static final int STATE_PATROL = 1;
    public static final int STATE_CHASE = 2;
    public int type;
    public int id;
    public int flags;
    public int posX;
    public int posY;
    /**
     * World pixels x1 y1 x2 y2, x2 and y2 outside; rebuilt by every getBounds.
     */
    public int box[] = new int[4];
    /**
     * Player: [0] vertical speed, [2] sideways speed of a jump to the side, [5] rounds, [6] guards
     * knocked out, [7] charge, [9] frames left of an attack. Guard: [1] alert
     * frames left, [2] frames since its last shot, [3] patrol width, [5] alert level, [12] sight
     * range. Zone: [3] width, [4] height, [5] event. Pickup: [5] rounds.
     */
    public int stats[] = new int[16];
    /**
     * The player's life, 0 to 60.
     */
    public int timer;
    public int state;
    public int homeState;
    public Actor target;
    /**
     * Frames left before removal when positive; -1 keeps the frame set by a script or a prop's
     * record instead of playing an action.
     */
    public int lifeTime;
    public int groupIds[] = new int[2];
    public SpriteBank spriteBank;
    public int frame;
    public int action;
    public int actionStep;
    public int homeX;

    /**
     * With data, the actor is set up from a script record and registered in group; without, it is
     * a bare sprite holder such as the HUD.
     */
    public Actor(SpriteBank bank, int type, int data[], int group)
    {
        spriteBank = bank;
        this.type = type;
        if(data != null)
        {
            init(type, data);
            GameCanvas.registerActor(this, group);
        }
    }

    public static void load(InputStream in, int slot)
    {
        byte actions[][] = new byte[0][];
        try
        {
            actions = new byte[in.read() & 0xff][];
            for(int i = 0; i < actions.length; i++)
            {
                actions[i] = new byte[in.read() & 0xff];
                for(int j = 0; j < actions[i].length; j++)
                {
                    actions[i][j] = (byte)in.read();
                }
            }
        }
        catch(Exception ex) { }
        animData[slot] = actions;
    }

    /**
     * data[0] is the id and data[1], data[2] the position in pixels; the rest depends on the type.
     */
    public void init(int type, int data[])
    {
        this.type = type;
        id = data[0];
        posX = data[1] << 8;
        posY = data[2] << 8;
        for(int i = 0; i < stats.length; i++)
        {
            stats[i] = 0;
        }
        flags = 0;
        target = null;
        lifeTime = 0;
        action = -1;
        setAction(ACTION_STAND);
        switch(type)
        {
        case 1:
            timer = LIFE_FULL;
            stats[5] = data[3];
            stats[7] = CHARGE_FULL;
            flags = 0x80;
            break;

        case 2:
            // data[3] patrol width in pixels, data[4] flags such as 0x80 (faces right)
            stats[3] = data[3];
            flags = data[4];
            homeX = posX;
            homeState = data[3] > 0 ? STATE_PATROL : STATE_STAND;
            state = homeState;
            stats[12] = SIGHT_RANGE;
            break;

        case 10:
        case 11:
        case 12:
        case 50:
            // armed from the start; data[3] and data[4] size, data[5] event
            flags = 1;
            stats[3] = data[3];
            stats[4] = data[4];
            stats[5] = data[5];
            break;

        default:
            // props show frame data[3]; a pickup gives data[5] rounds
            lifeTime = -1;
            frame = data[3];
            stats[5] = data[5];
            break;
        }
    }

    public void setFrame(int i)
    {
        frame = i;
    }

    public int getStat(int i)
    {
        return stats[i];
    }

    public void setStat(int i, int value)
    {
        stats[i] = value;
    }

    /**
     * The box of the current frame around the position, or a zone's size from its corner.
     */
    public int[] getBounds()
    {
        int x = posX >> 8;
        int y = posY >> 8;
        if(spriteBank == null)
        {
            box[0] = x;
            box[1] = y;
            box[2] = x + stats[3];
            box[3] = y + stats[4];
        } else
        {
            spriteBank.setFrame(frame);
            box[0] = x + SpriteBank.frameOffsetX;
            box[1] = y + SpriteBank.frameOffsetY;
            box[2] = box[0] + SpriteBank.frameWidth;
            box[3] = box[1] + SpriteBank.frameHeight;
        }
        return box;
    }

    public boolean overlaps(int rect[])
    {
        int b[] = getBounds();
        return b[0] < rect[2] && rect[0] < b[2] && b[1] < rect[3] && rect[1] < b[3];
    }

    /**
     * Draws in the world: actors that face left are mirrored.
     */
    public void draw(int viewX, int viewY)
    {
        paint(viewX, viewY, (type == 1 || type == 2) && (flags & 0x80) == 0 ? 1 : 0);
    }

    /**
     * Draws the frame as it is, at ((posX - viewX) >> 8) + cameraOffsetX and the same for y.
     */
    public void drawAt(int viewX, int viewY)
    {
        paint(viewX, viewY, 0);
    }

    private void paint(int viewX, int viewY, int mirror)
    {
        if(spriteBank != null)
        {
            spriteBank.draw(frame, ((posX - viewX) >> 8) + GameCanvas.cameraOffsetX, ((posY - viewY) >> 8) + GameCanvas.cameraOffsetY, mirror);
        }
    }

    public void think()
    {
        switch(type)
        {
        case 1:
            thinkPlayer();
            break;

        case 2:
            thinkGuard();
            break;

        case 5:
            if(GameCanvas.player != null && overlaps(GameCanvas.player.getBounds()))
            {
                GameCanvas.player.stats[5] += stats[5];
                GameCanvas.unregisterActor(this);
            }
            break;

        case 10:
        case 11:
        case 12:
        case 50:
            // disarms first, so the event itself may arm the zone again
            if((flags & 1) != 0 && GameCanvas.player != null && overlaps(GameCanvas.player.getBounds()))
            {
                flags &= ~1;
                GameCanvas.processEvent(stats[5], this);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Plays the current action one frame a frame, counts down a knocked-out guard's removal and
     * the player's attack, and refills the player's charge.
     */
    public void act()
    {
        if(lifeTime > 0 && --lifeTime == 0)
        {
            GameCanvas.unregisterActor(this);
            return;
        }
        if(type == 1)
        {
            stats[7] += GameCanvas.chargeTimeTable[GameCanvas.levelIndex];
            if(stats[7] > CHARGE_FULL)
            {
                stats[7] = CHARGE_FULL;
            }
            if(stats[9] > 0)
            {
                stats[9]--;
            }
        }
        if(spriteBank != null && lifeTime != -1)
        {
            byte frames[] = actionFrames(action);
            if(frames != null && frames.length > 0)
            {
                frame = frames[actionStep % frames.length];
                actionStep++;
            }
        }
    }

    public void setAction(int a)
    {
        if(a != action)
        {
            action = a;
            actionStep = 0;
            byte frames[] = actionFrames(a);
            if(frames != null && frames.length > 0)
            {
                frame = frames[0];
            }
        }
    }

    /**
     * Player actions come from slot 1 + level, guards' from 7 + level, type 55 from 19 + level and
     * the others from 13 + level, or from slot 0 when that slot is empty.
     */
    public byte[] actionFrames(int a)
    {
        if(animData == null)
        {
            return null;
        }
        int slot = 13;
        if(type == 1)
        {
            slot = 1;
        } else
        if(type == 2)
        {
            slot = 7;
        } else
        if(type == 55)
        {
            slot = 19;
        }
        byte set[][] = animData[slot + GameCanvas.levelIndex];
        if(set == null || set.length == 0)
        {
            set = animData[0];
        }
        if(set == null || a < 0 || a >= set.length)
        {
            return null;
        }
        return set[a];
    }

    /**
     * Life changes by amount, clamped to 0..60, and the push moves the actor; a push up throws it
     * into the air. Life 0 loses the level.
     */
    public void applyEvent(int amount, int dx, int dy)
    {
        timer += amount;
        if(timer > LIFE_FULL)
        {
            timer = LIFE_FULL;
        }
        if(timer <= 0)
        {
            timer = 0;
            GameCanvas.processEvent(1001, this);
        }
        if(dx != 0)
        {
            moveX(dx);
        }
        if(dy < 0)
        {
            stats[0] = dy;
            flags |= 0x200;
        }
    }

    /**
     * Gravity while in the air (flag 0x200): lands on solid cells, stops under them, and loses the
     * level once the player falls below the map.
     */
    public void onLand()
    {
        stats[0] += GRAVITY;
        if(stats[0] > MAX_FALL)
        {
            stats[0] = MAX_FALL;
        }
        posY += stats[0];
        int b[] = getBounds();
        if(hitsSolid(b[0], b[1], b[2], b[3]))
        {
            if(stats[0] > 0)
            {
                posY = (posY >> 8) - b[3] + floorDiv(b[3] - 1, cellHeight) * cellHeight << 8;
                flags &= ~0x200;
                stats[2] = 0;
            } else
            {
                posY = (posY >> 8) + (floorDiv(b[1], cellHeight) + 1) * cellHeight - b[1] << 8;
            }
            stats[0] = 0;
        }
        if(b[1] > GameCanvas.level.height * cellHeight)
        {
            GameCanvas.processEvent(1001, this);
        }
    }

    public static int floorDiv(int a, int b)
    {
        return a >= 0 ? a / b : (a + 1) / b - 1;
    }

    /**
     * True when any cell of the last layer under the rectangle (x2 and y2 outside) is solid.
     */
    public static boolean hitsSolid(int x1, int y1, int x2, int y2)
    {
        for(int cy = floorDiv(y1, cellHeight); cy <= floorDiv(y2 - 1, cellHeight); cy++)
        {
            for(int cx = floorDiv(x1, cellWidth); cx <= floorDiv(x2 - 1, cellWidth); cx++)
            {
                if(GameCanvas.level.isSolid(cx, cy))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves sideways and stops flush against a solid cell, on a whole pixel.
     */
    public void moveX(int dx)
    {
        posX += dx;
        int b[] = getBounds();
        if(hitsSolid(b[0], b[1], b[2], b[3]))
        {
            if(dx > 0)
            {
                posX = (posX >> 8) - b[2] + floorDiv(b[2] - 1, cellWidth) * cellWidth << 8;
            } else
            {
                posX = (posX >> 8) + (floorDiv(b[0], cellWidth) + 1) * cellWidth - b[0] << 8;
            }
        }
    }

    public boolean onGround()
    {
        int b[] = getBounds();
        return hitsSolid(b[0], b[3], b[2], b[3] + 1);
    }

    /**
     * True when no solid cell lies on row y between x1 and x2.
     */
    public static boolean clearLine(int x1, int x2, int y)
    {
        int cy = floorDiv(y, cellHeight);
        int from = floorDiv(Math.min(x1, x2), cellWidth);
        int to = floorDiv(Math.max(x1, x2), cellWidth);
        for(int cx = from; cx <= to; cx++)
        {
            if(GameCanvas.level.isSolid(cx, cy))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The distance in pixels to other when it stands ahead of this actor, level with it and with
     * a clear line between them, or -1.
     */
    public int distanceAhead(Actor other)
    {
        int a[] = getBounds();
        int ax = (a[0] + a[2]) / 2;
        int top = a[1];
        int bottom = a[3];
        int b[] = other.getBounds();
        int dx = (b[0] + b[2]) / 2 - ax;
        if(b[1] >= bottom || top >= b[3] || ((flags & 0x80) != 0 ? dx < 0 : dx > 0))
        {
            return -1;
        }
        int y = (Math.max(top, b[1]) + Math.min(bottom, b[3])) / 2;
        return clearLine(ax, ax + dx, y) ? Math.abs(dx) : -1;
    }

    public void thinkPlayer()
    {
        // guards set exposure again this frame, and walking upright sets noise again
        flags &= ~(0x2000 | 0x1000);
        boolean control = this == GameCanvas.player;
        int keys = control ? GameCanvas.lastKeys : 0;
        int pressed = control ? GameCanvas.pressedKeys : 0;
        boolean inAir = (flags & 0x200) != 0;
        int speed = GameCanvas.maxSpeedTable[GameCanvas.levelIndex] << 5;
        if((pressed & GameCanvas.keyDown) != 0 && !inAir)
        {
            flags ^= 8;
        }
        if((flags & 8) != 0)
        {
            speed >>= 1;
        }
        int dx = 0;
        if((keys & GameCanvas.keyLeft) != 0)
        {
            dx = -speed;
            flags &= ~0x80;
        } else
        if((keys & GameCanvas.keyRight) != 0)
        {
            dx = speed;
            flags |= 0x80;
        } else
        if(inAir)
        {
            dx = stats[2];
        }
        if(dx != 0)
        {
            moveX(dx);
            if((flags & 8) == 0 && !inAir)
            {
                flags |= 0x1000;
            }
        }
        if(!inAir)
        {
            int jump = pressed & (GameCanvas.keyUp | GameCanvas.keyNum1 | GameCanvas.keyNum3);
            if(jump != 0 && (flags & 8) != 0)
            {
                // up from a crouch stands up first
                flags &= ~8;
            } else
            if(jump != 0)
            {
                stats[0] = JUMP_SPEED;
                stats[2] = 0;
                if((jump & GameCanvas.keyNum1) != 0)
                {
                    stats[2] = -speed;
                    flags &= ~0x80;
                }
                if((jump & GameCanvas.keyNum3) != 0)
                {
                    stats[2] = speed;
                    flags |= 0x80;
                }
                flags |= 0x200;
            } else
            if(!onGround())
            {
                stats[0] = 0;
                flags |= 0x200;
            }
        }
        if((pressed & GameCanvas.keyFire) != 0 && stats[7] >= CHARGE_FULL)
        {
            attack();
        }
        if(!control && (flags & 0x200) != 0)
        {
            // GameCanvas runs gravity only for the player it controls
            onLand();
        }
        if(stats[9] > 0)
        {
            setAction(ACTION_ATTACK);
        } else
        if((flags & 0x200) != 0)
        {
            setAction(ACTION_AIR);
        } else
        if((flags & 8) != 0)
        {
            setAction(ACTION_LOW);
        } else
        {
            setAction(dx != 0 ? ACTION_WALK : ACTION_STAND);
        }
    }

    /**
     * With rounds, shoots the first guard ahead in sight (loud); without, strikes a guard within
     * arm's reach (quieter). Either empties the charge.
     */
    public void attack()
    {
        stats[7] = 0;
        stats[9] = 3;
        Actor hit = null;
        boolean shot = stats[5] > 0;
        if(shot)
        {
            stats[5]--;
            int nearest = -1;
            for(int i = 0; i < GameCanvas.activeCount; i++)
            {
                Actor a = GameCanvas.activeActors[i];
                if(a != null && a.type == 2 && (a.flags & 0x10000) == 0)
                {
                    int d = distanceAhead(a);
                    if(d >= 0 && (nearest < 0 || d < nearest))
                    {
                        nearest = d;
                        hit = a;
                    }
                }
            }
        } else
        {
            int b[] = getBounds();
            int reach[] = {
                b[0] - cellWidth, b[1], b[2] + cellWidth, b[3]
            };
            if((flags & 0x80) != 0)
            {
                reach[0] = b[0];
            } else
            {
                reach[2] = b[2];
            }
            for(int i = 0; i < GameCanvas.activeCount && hit == null; i++)
            {
                Actor a = GameCanvas.activeActors[i];
                if(a != null && a.type == 2 && (a.flags & 0x10000) == 0 && a.overlaps(reach))
                {
                    hit = a;
                }
            }
        }
        if(hit != null)
        {
            hit.stats[5] = -1;
            hit.flags = hit.flags & ~9 | 0x10000;
            hit.lifeTime = KNOCKED_OUT_TIME;
            hit.target = null;
            hit.setAction(ACTION_DOWN);
            stats[6]++;
        }
        // the noise reaches the guards that are still up
        GameCanvas.raiseGauge(this, shot ? 2 : 1);
    }

    public void thinkGuard()
    {
        if(stats[5] == -1)
        {
            return;
        }
        Actor player = GameCanvas.player;
        flags &= ~9;
        boolean sees = false;
        if(player != null && player.type == 1)
        {
            int range = stats[12];
            if((player.flags & 8) != 0)
            {
                // a crouching player is half as visible
                range >>= 1;
            }
            int d = distanceAhead(player);
            if(d >= 0 && d <= range)
            {
                sees = true;
                flags |= 1;
                boolean far = d > range >> 1;
                if(far)
                {
                    flags |= 8;
                }
                player.flags |= 0x2000;
                GameCanvas.savedGauge += far ? 1 : 3;
                if(stats[1] < GameCanvas.damageTable[1][GameCanvas.levelIndex])
                {
                    stats[1] = GameCanvas.damageTable[1][GameCanvas.levelIndex];
                }
            }
        }
        if(GameCanvas.gaugeFull)
        {
            stats[5] = sees ? 4 : 3;
        } else
        if(stats[1] > 0)
        {
            stats[5] = 2;
            stats[1]--;
        } else
        {
            stats[5] = 0;
        }
        if(stats[5] == 4)
        {
            target = player;
            state = STATE_CHASE;
        }
        int dx = 0;
        switch(state)
        {
        case STATE_CHASE:
            if(target != null)
            {
                int tx = target.posX - posX;
                if(tx > 0)
                {
                    flags |= 0x80;
                } else
                {
                    flags &= ~0x80;
                }
                if(Math.abs(tx) > 4 * cellWidth << 8)
                {
                    dx = tx > 0 ? CHASE_SPEED : -CHASE_SPEED;
                }
                if(sees && ++stats[2] >= GameCanvas.shootCooldownTable[GameCanvas.levelIndex])
                {
                    stats[2] = 0;
                    target.applyEvent(-SHOT_DAMAGE, tx > 0 ? 256 : -256, 0);
                }
            }
            break;

        case STATE_PATROL:
            dx = (flags & 0x80) != 0 ? PATROL_SPEED : -PATROL_SPEED;
            if(stats[5] == 3)
            {
                dx <<= 1;
            }
            if(stats[5] == 2)
            {
                dx = 0;
            }
            if(posX + dx > homeX + (stats[3] << 8) || posX + dx < homeX)
            {
                flags ^= 0x80;
                dx = 0;
            }
            break;

        default:
            // a guard that stands looks around while it is alert
            if(stats[5] >= 2 && (GameCanvas.stateTimer & 15) == 0)
            {
                flags ^= 0x80;
            }
            break;
        }
        if(dx != 0)
        {
            // turns at walls and ledges instead of walking into them
            int b[] = getBounds();
            int front = dx > 0 ? b[2] : b[0] - 1;
            if(hitsSolid(front, b[1], front + 1, b[3]) || !hitsSolid(front, b[3], front + 1, b[3] + 1))
            {
                if(state != STATE_CHASE)
                {
                    flags ^= 0x80;
                }
            } else
            {
                moveX(dx);
            }
        }
        setAction(stats[5] == 4 ? ACTION_ATTACK : dx != 0 ? ACTION_WALK : stats[5] >= 2 ? ACTION_LOW : ACTION_STAND);
    }
}
