import static org.junit.Assert.*;

import org.junit.Test;

// The rules under the menus: string lookup and the menu scripts. The game stays in its intro,
// which reads neither.
public class MenuRulesTest {

    static final int IF = 0x10000000, ELSE = 0x20000000, END = 0x30000000, RETURN = 0x40000000,
            COPY = 0x50000000, JUMP = 0x70000000, SET = 0x80000000;

    @Test
    public void stringsFromTwelveOnAreShiftedByTheLanguageOffset() {
        GameCanvas game = Phone.start();
        assertEquals("Sound", game.getString(12));
        assertEquals("You", game.getString(3));
        game.saveData[3] = 3;
        assertEquals("Options", game.getString(12));
        assertEquals("You", game.getString(3));
        game.saveData[3] = 0;
    }

    @Test
    public void scriptsBranchNestCopyJumpAndReturn() {
        GameCanvas game = Phone.start();
        int[] program = {
            99, RETURN, -1,
            7, IF | 60 << 8 | 1, IF | 61 << 8 | 5, SET | 62 << 8 | 9, END, ELSE, SET | 62 << 8 | 3, END,
            COPY | 59 << 8 | 62, JUMP | 0x0e << 8, RETURN, SET | 62 << 8 | 7, -1
        };
        byte[] data = game.saveData;

        data[60] = 1;
        data[61] = 5;
        assertEquals(1, game.runScript(7, program));
        assertEquals(0x8000000e, game.pendingMenuId);
        assertEquals(9, data[62]);
        assertEquals(9, data[59]);

        // the inner test fails: the outer else stays off
        data[61] = 0;
        data[62] = 0;
        game.runScript(7, program);
        assertEquals(0, data[62]);

        // the outer test fails: the skipped inner block keeps the nesting balanced
        data[60] = 0;
        data[61] = 5;
        game.runScript(7, program);
        assertEquals(3, data[62]);
        assertEquals(3, data[59]);

        // a set is saved in the record store at once
        byte[] stored = new byte[88];
        game.loadRecord("S", stored);
        assertEquals(3, stored[62]);

        assertEquals(0, game.runScript(99, program));
        assertEquals(6, game.runScript(8, program));
    }
}
