import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Draws the tile map through an off-screen buffer, parses and holds ranking data, and shows the
 * pay-by-SMS forms.
 */
public class GameCanvas extends BaseCanvas implements Runnable, CommandListener {
    static final int[] hpTable = {30, 20, 30, 63, 45, 65, 97};
    static final int[] menuWidths = {13, 15, 14, 14, 17, 16, 15};
    static byte gameState;
    static Image mapBuffer;
    static byte[] bagItems;
    public static StatsPanel saveStore = new StatsPanel();
    Command exitCommand;
    Command actionCommand;
    Form createForm;
    Form form;
    String[] rankNames = new String[3];
    String[][] playerNames = new String[3][10];
    String[][] playerScores = new String[3][10];
    Image backgroundImage;
    Image[] tileImages;
    int cameraX;
    int cameraY;
    int mapWidth;
    int mapHeight;
    int tileWidth;
    int tileHeight;
    String[] skillDescs;
    public int scrollX;
    public int scrollY;

    /**
     * Draws one map cell into g, relative to the window's top-left tile: tile x=5 with startX=3
     * and tileWidth 16 lands at px=32. Cells outside the map are skipped. The cell is cleared to
     * black, then layer 0, then layer 1 on top. A tile value v selects tileImages[v-1], so 0 means
     * empty.
     */
    public void drawTile(Graphics g, int x, int y, int startX, int startY) {
        if (x >= 0 && y >= 0 && x < this.mapWidth && y < this.mapHeight) {
            int px = (x - startX) * this.tileWidth;
            int py = (y - startY) * this.tileHeight;
            g.setColor(0);
            g.fillRect(px, py, this.tileWidth, this.tileHeight);
            if (this.getTileValue(x, y, 0) != 0) {
                this.drawImage(g, this.tileImages[this.getTileValue(x, y, 0) - 1], px, py);
            }

            if (this.getTileValue(x, y, 1) > 0) {
                this.drawImage(g, this.tileImages[this.getTileValue(x, y, 1) - 1], px, py);
            }

        }
    }

    /**
     * Draws only layer 1 and does not clear the cell, so whatever the buffer already holds there
     * stays underneath.
     */
    public void drawOverlayTile(Graphics g, int x, int y, int startX, int startY) {
        if (x >= 0 && y >= 0 && x < this.mapWidth && y < this.mapHeight) {
            int px = (x - startX) * this.tileWidth;
            int py = (y - startY) * this.tileHeight;
            if (this.getTileValue(x, y, 1) > 0) {
                this.drawImage(g, this.tileImages[this.getTileValue(x, y, 1) - 1], px, py);
            }

        }
    }

    /**
     * Clears the whole buffer and redraws every visible tile. scrollX/scrollY record the tile
     * origin the buffer now matches. Loops run from bottom-right to top-left, so where tile images
     * spill into neighbouring cells, upper-left tiles are painted last and end up on top.
     */
    public void renderFullMap() {
        Graphics buffer = mapBuffer.getGraphics();
        buffer.setColor(0);
        buffer.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
        int startX = this.getTileX();
        int startY = this.getTileY();
        int visibleCols = this.getMaxTileX();
        int visibleRows = this.getMaxTileY();
        int endY = startY + visibleRows;
        int endX = startX + visibleCols;

        for (int tileY = endY - 1; tileY >= startY; --tileY) {
            for (int tileX = endX - 1; tileX >= startX; --tileX) {
                this.drawTile(buffer, tileX, tileY, startX, startY);
            }
        }

        this.scrollX = startX;
        this.scrollY = startY;
    }

    /**
     * Repaints layer 1 over the existing buffer without clearing it. The buffer must already hold
     * a full render for the same window.
     */
    public void renderOverlayMap() {
        Graphics buffer = mapBuffer.getGraphics();
        int startX = this.getTileX();
        int startY = this.getTileY();
        int visibleCols = this.getMaxTileX();
        int visibleRows = this.getMaxTileY();
        int endY = startY + visibleRows;
        int endX = startX + visibleCols;

        for (int tileY = endY - 1; tileY >= startY; --tileY) {
            for (int tileX = endX - 1; tileX >= startX; --tileX) {
                this.drawOverlayTile(buffer, tileX, tileY, startX, startY);
            }
        }

        this.scrollX = startX;
        this.scrollY = startY;
    }

    public void drawMap(Graphics g) {
        // Adds whole tiles' worth of |camera| back to the camera offset: cameraX -37 with
        // tileWidth 16 gives -37 + 32 = -5.
        int screenX = this.cameraX + Math.abs(this.cameraX) / this.tileWidth * this.tileWidth;
        int screenY = this.cameraY + Math.abs(this.cameraY) / this.tileHeight * this.tileHeight;
        this.drawImage(g, mapBuffer, screenX, screenY);
    }

    /**
     * Returns the first of the first 30 bag slots holding either key, or -1. bagItems must have at
     * least 30 entries.
     */
    public int indexOfKey(int key1, int key2) {
        for (int i = 0; i < 30; ++i) {
            if (bagItems[i] == key1 || bagItems[i] == key2) {
                return i;
            }
        }

        return -1;
    }

    public void drawDigitString(Graphics g, Image imgNum, String codeStr, int recX, int recY, int widthPerChar, int spacing) {
        int x = 0;
        int y = 0;
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        codeStr = "100";

        for (int number1 = 0; number1 < codeStr.length(); ++number1) {
            int code = codeStr.substring(number1, number1 + 1).hashCode();
            x = number1 * (widthPerChar + spacing) + recX;
            y = recY;
            if (code == 42) {
                code = 58;
            }

            int digit = code - 48;
            g.setClip(x, y, widthPerChar, imgNum.getHeight());
        }

        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        g.setClip(0, 0, 176, 208);
        g.drawString("bbbbbb", x, y, 0);
    }

    public void onTick(int gameTime) {
    }

    public void drawBackground(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        g.drawImage(this.backgroundImage, 0, 0, 20);
    }

    public void drawHelpScreen(Graphics g, boolean inGame) {
        this.drawFrame(g, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight, inGame);
        g.setColor(255, 255, 255);
        g.drawString("导航键：控制移动", 10, 30, 0);
        g.drawString("确定键：攻击或对话", 10, 50, 0);
        g.drawString("数字键：换魔法", 10, 70, 0);
    }

    public void onStateEvent(int eventCode, int param) {
        switch(eventCode) {
            case 0:
                gameState = 45;
                this.repaint();
                break;
            case 1:
                // Ranking data: ';'-separated sections, each a ','-separated list of count then name/score pairs
                String txt = new String(saveStore.data, 0, saveStore.data.length).trim();
                String[] allData = new String[3];

                for(int i = 0; i < 3; ++i) {
                    allData[i] = this.splitField(txt, i + 2, ";");

                    int prize;
                    for(prize = 0; prize < 10; ++prize) {
                        // Every slot is reset so ranks beyond the stored count show placeholders.
                        this.playerNames[i][prize] = "***";
                        this.playerScores[i][prize] = "0";
                    }

                    // The count is capped at 10 to fit the arrays. A non-numeric count throws
                    // NumberFormatException, and a negative one adds no entries.
                    prize = Integer.valueOf(this.splitField(allData[i], 1, ",")).intValue();
                    if (prize > 10) {
                        prize = 10;
                    }

                    for(int j = 0; j < prize; ++j) {
                        this.playerNames[i][j] = this.splitField(allData[i], 2 + j * 2, ",");
                        // A name stored as the text "null" is shown as the placeholder.
                        if (this.playerNames[i][j] != null && this.playerNames[i][j].compareTo("null") == 0) {
                            this.playerNames[i][j] = "***";
                        }

                        this.playerScores[i][j] = this.splitField(allData[i], 3 + j * 2, ",");
                    }

                    // Section 5 holds the three rank names as comma fields.
                    String allPrizes = this.splitField(txt, 5, ";");
                    this.rankNames[0] = this.splitField(allPrizes, 1, ",");
                    this.rankNames[1] = this.splitField(allPrizes, 2, ",");
                    this.rankNames[2] = this.splitField(allPrizes, 3, ",");
                }

                gameState = 47;
                break;
            case 3:
            case 101:
                // Only the first such event starts a fetch. Later ones switch to state 46 instead.
                if (!StatsPanel.started) {
                    StatsPanel.started = true;
                    saveStore.fetch();
                } else {
                    gameState = 46;
                }
        }

    }

    /**
     * Returns true only if the connection opened, the message was sent and the connection closed.
     * Any Throwable while sending gives false, and the connection is still closed.
     */
    public boolean sendSms(String strAddr, String strMsg) {
        MessageConnection msgConnection = null;
        TextMessage textMessage = null;
        boolean isSend = true;

        try {
            String addr = "sms://" + strAddr;
            msgConnection = (MessageConnection)Connector.open(addr);
            textMessage = (TextMessage)msgConnection.newMessage("text");
            textMessage.setAddress(addr);
            textMessage.setPayloadText(strMsg);
            msgConnection.send(textMessage);
        } catch (Throwable e) {
            isSend = false;
        }

        if (msgConnection != null) {
            try {
                msgConnection.close();
                return isSend;
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    public void showEndForm() {
        this.form = new Form("游戏结束");
        this.form.append("点击复活人物将在原地满血复活，资费1.0元。");
        // 4 is Command.OK and 2 is Command.BACK. These fields are shared with showCreateForm, so
        // they hold whichever form was shown last.
        this.actionCommand = new Command("复活", 4, 1);
        this.exitCommand = new Command("退出", 2, 1);
        this.form.addCommand(this.actionCommand);
        this.form.addCommand(this.exitCommand);
        this.form.setCommandListener(this);
        Game.display.setCurrent(this.form);
    }

    public void showCreateForm() {
        this.createForm = new Form("新建角色");
        this.createForm.append("点击排名将获得战绩评估，资费1.0元；点击退出将退出游戏。");
        this.actionCommand = new Command("排名", 4, 1);
        // 7 is Command.EXIT.
        this.exitCommand = new Command("退出", 7, 1);
        this.createForm.addCommand(this.actionCommand);
        this.createForm.addCommand(this.exitCommand);
        this.createForm.setCommandListener(this);
        Game.display.setCurrent(this.createForm);
    }

    /**
     * Reads up to the first 4 bytes of a resource as a string in the default encoding. A missing
     * resource or read error gives "". A short read leaves the remaining bytes zero.
     */
    public String readResourceHeader(String fileName) {
        String strRet = "";
        InputStream reader = null;
        byte[] bytes = new byte[4];

        try {
            reader = this.getClass().getResourceAsStream(fileName);
            reader.read(bytes);
            reader.close();
            strRet = new String(bytes);
            reader = null;
        } catch (Exception e) {
            System.out.println("readUTF Error." + e.toString());
            reader = null;
        } finally {
            reader = null;
        }

        return strRet;
    }
}
