/*
 * Runs the game on top of GameCanvas, and both render and keyPressed switch on getState(), so each
 * state has its own drawing and its own key handler. The constructor sets up the two commands and
 * starts loading step 1. loadStep fills in the shared sheet, the high scores and the music flag,
 * and, for a game, the hero and the dialog. In play, each page left adds its points to score and
 * queues the hero sequence of the next page; the last page passes the score to recordScore, and
 * the high-score screen then takes a three-letter name. The right soft key saves score and page to
 * record 2, which 继续游戏 reads back.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The game: state 1 the menu, 2 the scripted scene, 8 paused, 14 an error, 22 the high scores.
 */
public class MainCanvas extends GameCanvas {
    /**
     * The scene's dialog, a page per speaker: [name]<hero's sequence,points in hundreds>{message}.
     */
    public static final String SCRIPT =
            "[勇者]<0,10>{村长，我来帮忙了。}"
            + "[村长]<1,20>{太好了！村外的森林里出现了怪物，每天晚上都来偷吃庄稼，大家都很害怕。请你去森林看看，把怪物赶走吧。}"
            + "[勇者]<2,30>{交给我吧，天亮之前一定回来。}"
            + "[村长]<3,40>{一路小心，我们等你的好消息！}";
    /**
     * The second entry fills the inside of the panel, as 0x808000 does for drawRoundedPanel in
     * GameCanvasTest; here the panel is drawn with no corner image.
     */
    private static final int[] PANEL_COLORS = { 0x604020, 0xFFF0D0 };
    public TextBox textBox = new TextBox();
    public AnimatedSprite hero;
    /**
     * Which letter of the name being entered is selected, 0 to 2.
     */
    public int column;
    /**
     * True after a save, until the next key: the menu then shows statusText.
     */
    public boolean showStatus;

    public MainCanvas(MainMidlet midlet) {
        super(midlet);
        leftCommand = new Command("确定", Command.OK, 1);
        rightCommand = new Command("返回", Command.BACK, 1);
        addCommand(leftCommand);
        addCommand(rightCommand);
        setCommandListener(this);
        menuCursor = createCounter();
        startLoading(1, false);
    }

    public void loadStep(int step) {
        if (step == 1) {
            spriteSheet = script.loadImage("key.png");
            loadHighScores();
            // Record 1 holds the flag that the 音乐 row writes; with no record yet, musicEnabled
            // keeps the value it already had.
            int[] music = readRecord(1);
            if (music != null) {
                musicEnabled = music[0];
            }
            loadMusic("bg.mid");
        } else if (step == 2) {
            hero = new AnimatedSprite(script.loadImage("hero.png"), script.loadSprite("hero.bin", 0));
            hero.setImageAt(hero.image, 0, 64, 24);
            hero.changeAnimation(0, true);
            textBox.configureText(SCRIPT, 8, 100 + lineHeight, 3, 160, 0, 1);
            textBox.advance();
        }
    }

    public void tick() {
    }

    public void update() {
    }

    private String[] menuItems() {
        // The list is built on each call, so the 音乐 row shows 开 or 关 for the current musicEnabled.
        return new String[] { "开始游戏", "继续游戏", musicEnabled == MUSIC_ENABLED_FLAG ? "音乐 开" : "音乐 关", "高分榜", "退出" };
    }

    public void render(Graphics g) {
        switch (getState()) {
            case 1:
                drawScrollingBackground(g, 0x203050, 0x304068, null);
                drawMenu(g, 0xFFFFFF, menuCursor.value, menuItems(), screenWidth >> 1, 50, 24, Graphics.TOP | Graphics.HCENTER);
                if (showStatus) {
                    drawColoredString(statusText, screenWidth >> 1, 20, Graphics.TOP | Graphics.HCENTER, 0xFFE080);
                }
                drawSoftKeys(g, 0);
                break;
            case 2:
                clearScreen(g, 0xFFFFFF);
                hero.drawRelative(g, false, 0, 0);
                drawRoundedPanel(g, null, PANEL_COLORS, true, 2, 96, 172, lineHeight * 4 + 8);
                textBox.drawCurrentLine(8, 100, 0x604020);
                textBox.drawTyping();
                drawColoredString("分数 " + score, 4, 4, 0, 0);
                drawSoftKeys(g, 1);
                break;
            case 8:
                clearScreen(g, 0);
                drawColoredString("暂停", screenWidth >> 1, screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER, 0xFFFFFF);
                break;
            case 14:
                clearScreen(g, 0);
                drawError();
                break;
            case 22:
                clearScreen(g, 0);
                // A row is highlighted, with column marking its letter, only while a new high
                // score waits for its name; -1 highlights none.
                drawHighScores(g, null, null, null, newHighScore ? rankIndex : -1, column, 0xFFFFFF);
                drawSoftKeys(g, newHighScore ? 0 : 2);
                break;
        }
    }

    /**
     * The device sends negative codes for its navigation and soft keys; the engine's codes are
     * those with the sign dropped.
     */
    protected void keyPressed(int keyCode) {
        int k = Math.abs(keyCode);
        // Keys pressed during loading are dropped before showStatus is cleared, so the save
        // message outlives them.
        if (!initDone) {
            return;
        }
        showStatus = false;
        switch (getState()) {
            case 1:
                menuKey(k);
                break;
            case 2:
                playKey(k);
                break;
            case 8:
                changeState(savedState);
                playMusic(-1);
                break;
            case 14:
                midlet.exitApp();
                break;
            case 22:
                highScoreKey(k);
                break;
        }
    }

    private void menuKey(int k) {
        // handle moves the cursor for navigation keys and wraps it over rows 0 to 4; the rest of
        // the method acts only on fire or code 6.
        menuCursor.handle(k, 4, 1);
        if (!(Counter.isFireKey(k) | k == 6)) {
            return;
        }
        switch (menuCursor.value) {
            case 0:
                score = 0;
                textBox.reset();
                startLoading(2, true);
                break;
            case 1:
                // Record 2 holds score and then page, in the order playKey saves them; with no
                // record the menu stays as it is, which PlayTest checks.
                int[] saved = readRecord(2);
                if (saved != null) {
                    score = saved[0];
                    textBox.reset();
                    textBox.currentPage = saved[1];
                    startLoading(2, true);
                }
                break;
            case 2:
                musicEnabled = musicEnabled == MUSIC_ENABLED_FLAG ? 0 : MUSIC_ENABLED_FLAG;
                saveRecords(null, true);
                if (musicEnabled == MUSIC_ENABLED_FLAG) {
                    playMusic(-1);
                } else {
                    stopMusic();
                }
                break;
            case 3:
                loadHighScores();
                changeState(22);
                break;
            case 4:
                midlet.exitApp();
                break;
        }
    }

    private void playKey(int k) {
        if (k == 7) {
            // Code 7 saves score and page to record 2, for example 3000 and 2 after two pages,
            // then goes back to the menu with the status line shown.
            saveRecords(new int[] { score, textBox.currentPage }, false);
            showStatus = true;
            changeState(1);
            return;
        }
        // Page and points are read before handleKey, so the points added belong to the page being
        // left: leaving page 0 adds 10 × 100 = 1000.
        int page = textBox.currentPage;
        int points = textBox.currentValue() * 100;
        textBox.handleKey(k);
        // When the dialog hides after the last page, that page's points are added and the round
        // ends in recordScore; the four pages give 10000 in all, and name entry starts at the
        // first letter.
        if (!textBox.active) {
            score += points;
            column = 0;
            recordScore();
        } else if (textBox.currentPage != page) {
            score += points;
            // Only a change of page scores, so a key that stays on the page adds nothing. The key
            // of the new page, for example 1 when page 1 opens, is queued as the hero's next
            // sequence.
            hero.setPendingSequence(textBox.currentKey(), 0);
        }
    }

    private void highScoreKey(int k) {
        if (!newHighScore) {
            if (Counter.isFireKey(k) | k == 6 | k == 7) {
                changeState(1);
            }
        } else if (k == 3 | k == KEY_NUM4) {
            column = Math.max(0, column - 1);
        } else if (k == 4 | k == KEY_NUM6) {
            column = Math.min(nameLetters.length - 1, column + 1);
        } else if (Counter.isFireKey(k) | k == 6) {
            highScoreNames[rankIndex] = new String(nameLetters);
            saveHighScores();
            newHighScore = false;
            changeState(1);
        } else {
            // Any other key steps the selected letter through a counter bounded at 25, that is A
            // to Z; HighScoreTest shows the up key taking A round to Z.
            Counter letter = createCounter();
            letter.value = nameLetters[column] - 'A';
            letter.handle(k, 25, 1);
            nameLetters[column] = (char) ('A' + letter.value);
        }
    }
}
