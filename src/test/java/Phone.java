import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the packaged game in the emulator without a window and drives it as a player would, with
 * key codes. The game's classes belong to the emulator's class loader, so they are reached by
 * reflection.
 */
public class Phone
{

    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public MIDlet midlet;
    public Object canvas;

    /**
     * Starts the game and waits for its main menu.
     */
    public static Phone start(String... extra) throws Exception
    {
        String args[] = new String[4 + extra.length];
        System.arraycopy(extra, 0, args, 0, extra.length);
        System.arraycopy(new String[] {"--resizableDevice", "96", "65", System.getProperty("game.jar")}, 0, args, extra.length, 4);
        org.microemu.app.Headless.main(args);
        Phone phone = new Phone();
        long end = System.currentTimeMillis() + 20000;
        while(phone.canvas == null)
        {
            if(System.currentTimeMillis() > end)
            {
                throw new AssertionError("the game did not start");
            }
            Thread.sleep(50);
            phone.midlet = MIDletBridge.getCurrentMIDlet();
            if(phone.midlet != null && phone.midlet.getClass().getName().equals("cMIDlet"))
            {
                phone.canvas = Display.getDisplay(phone.midlet).getCurrent();
            }
        }
        return phone;
    }

    /**
     * Waits for the main menu, pressing a key to end the logo.
     */
    public Phone toMenu() throws Exception
    {
        waitFor("the logo", () -> num("gameState") == 10 && num("stateTimer") > 31);
        press(FIRE);
        waitFor("the main menu", () -> num("gameState") == 11 && num("subStep") == 2);
        return this;
    }

    /**
     * Play, New game: waits until the first level plays.
     */
    public Phone newGame() throws Exception
    {
        press(FIRE);
        press(FIRE);
        waitFor("play", () -> num("gameState") == 12);
        return this;
    }

    public void typeCode() throws Exception
    {
        for(int code : new int[] {49, 57, 51, 55, 49})
        {
            press(code);
        }
    }

    /**
     * From the main menu with the code typed: Play, Select level, the level, and waits for play.
     */
    public void selectLevel(int index) throws Exception
    {
        press(FIRE);
        press(DOWN);
        press(FIRE);
        for(int i = 0; i < index; i++)
        {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("play", () -> num("gameState") == 12);
    }

    public Object player() throws Exception
    {
        return get("player");
    }

    public int playerNum(String name) throws Exception
    {
        return ((Number)get(player(), name)).intValue();
    }

    /**
     * Puts the player's feet at the top left of a cell, a shortcut to a place in the level.
     */
    public void moveTo(int column, int row) throws Exception
    {
        set(player(), "posX", (column * 8 + 4) << 8);
        set(player(), "posY", row * 8 << 8);
    }

    public Object get(String name) throws Exception
    {
        return get(null, name);
    }

    public int num(String name) throws Exception
    {
        return ((Number)get(name)).intValue();
    }

    public Object get(Object object, String name) throws Exception
    {
        Class<?> type = object == null ? canvas.getClass() : object.getClass();
        return type.getField(name).get(object);
    }

    public void set(Object object, String name, Object value) throws Exception
    {
        Field field = (object == null ? canvas.getClass() : object.getClass()).getField(name);
        field.set(object, value);
    }

    /**
     * Presses and releases a key, then waits until a frame begun after the press has been drawn,
     * so that the next press is seen apart even on a slow machine. A game that has ended draws
     * no more frames, so the wait gives up after three seconds.
     */
    public void press(int code) throws Exception
    {
        key(true, code);
        key(false, code);
        long frame = (Long)get("frameStart");
        long end = System.currentTimeMillis() + 3000;
        for(int frames = 0; frames < 2 && System.currentTimeMillis() < end;)
        {
            Thread.sleep(5);
            if((Long)get("frameStart") != frame)
            {
                frame = (Long)get("frameStart");
                frames++;
            }
        }
    }

    /**
     * Goes through the emulator's event queue, the thread that also paints, as a real key does.
     */
    public void key(boolean down, int code) throws Exception
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        if(down)
        {
            display.keyPressed(code);
        } else
        {
            display.keyReleased(code);
        }
    }

    public interface Check
    {
        boolean holds() throws Exception;
    }

    public void waitFor(String what, Check check) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while(!check.holds())
        {
            if(System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * The main menu entry under the cursor, as a text index of entry 7.
     */
    public int menuEntry() throws Exception
    {
        byte menu[] = (byte[])get("currentMenu");
        return menu[num("cursor")];
    }

    public String text(int index) throws Exception
    {
        return new String(((byte[][])get("texts"))[index], "ISO-8859-1");
    }
}
