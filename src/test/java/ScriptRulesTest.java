/*
 * Exercises the script interpreter directly on the running game: argument parsing,
 * case-insensitive variables, and the =, <, >, ! conditions. It then runs commands that fill the
 * bag, restore stats, turn the player, add an actor and open a message. Each test reuses the game
 * when the other has already started it.
 */
import org.junit.Assert;
import org.junit.Test;

/** The script language (runCommand) in a running game: arguments, variables, conditions and the commands the data uses. */
public class ScriptRulesTest {
    @Test
    public void argumentsVariablesAndConditions() {
        GameCanvas game = GameHarness.game != null ? GameHarness.game : GameHarness.newRole("coder");
        // The first character is the command, and the arguments after it are counted from 1, split
        // at commas.
        Assert.assertEquals("/m1.map", game.getArg("3/m1.map,/t.png", 1));
        Assert.assertEquals("/t.png", game.getArg("3/m1.map,/t.png", 2));
        Assert.assertEquals(3, game.getIntArg("<5,l,9,3", 4));
        Assert.assertEquals(-1, game.getIntArg("8met,-1", 2));
        // A missing integer argument reads as 0, and a missing boolean as false.
        Assert.assertEquals(0, game.getIntArg("<5,l", 3));
        Assert.assertTrue(game.getBoolArg("4hi,1500,TRUE", 3));
        Assert.assertFalse(game.getBoolArg("4hi,1500", 3));

        // var.s defines s and met; the town script set s to 1
        Assert.assertEquals(1, game.getVariable("s"));
        Assert.assertEquals(0, game.getVariable("met"));
        game.runCommand("7Gem,4");
        Assert.assertTrue(game.evalCondition("gem=4"));
        Assert.assertTrue(game.evalCondition("GEM<5"));
        Assert.assertFalse(game.evalCondition("gem>4"));
        Assert.assertFalse(game.evalCondition("gem!4"));
        Assert.assertTrue(game.evalCondition("gem!3"));
        Assert.assertTrue(game.evalCondition("unset=0"));
        Assert.assertFalse(game.evalCondition("gem"));
        // Command 8 leaves gem at -2 rather than 4 minus 2, and negative numbers parse in
        // conditions.
        game.runCommand("8gem,-2");
        Assert.assertEquals(-2, game.getVariable("gem"));
        Assert.assertTrue(game.evalCondition("gem<-1"));
    }

    @Test
    public void commandsActOnTheGame() {
        GameCanvas game = GameHarness.game != null ? GameHarness.game : GameHarness.newRole("coder");
        Actor p = GameCanvas.player;
        int free = 0;
        // The first slot holding -1 is where the next item goes.
        while (GameCanvas.bagItems[free] != -1) {
            free++;
        }
        game.runCommand("O7,false");
        Assert.assertEquals(7, GameCanvas.bagItems[free]);

        p.hp = 3;
        p.mp = 2;
        p.energy = 1;
        game.runCommand("V");
        Assert.assertEquals(p.maxHp, p.hp);
        Assert.assertEquals(p.maxMp, p.mp);
        Assert.assertEquals(p.maxEnergy, p.energy);

        game.runCommand(">l");
        Assert.assertEquals(2, p.direction);
        int count = GameCanvas.actors.size();
        // Tile (2,10) with 16-pixel tiles places the actor at 32,160; r gives direction 4, and id
        // 1 picks /n1.s.
        game.runCommand("<1,r,2,10");
        Assert.assertEquals(count + 1, GameCanvas.actors.size());
        Actor villager = (Actor) GameCanvas.actors.lastElement();
        Assert.assertEquals(32, villager.posX);
        Assert.assertEquals(160, villager.posY);
        Assert.assertEquals(4, villager.direction);
        Assert.assertEquals("/n1.s", villager.script);

        // Command 4 shows its text as a message page in state 14.
        game.runCommand("4hello,0,true");
        Assert.assertEquals(14, GameCanvas.gameState);
        Assert.assertEquals("hello", game.pageLines[0]);
        GameHarness.settle(); // the message closes by itself after the default 1000 ms
        Assert.assertEquals(11, GameCanvas.gameState);
    }
}
